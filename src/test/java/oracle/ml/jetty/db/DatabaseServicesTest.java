/*
 * Tests both service managers against one in-memory H2 database that has ADMIN and SCOTT users and
 * a user_ords_properties table. It covers standalone lookups, users, passwords, connections and
 * limits, then ORDS settings taken from a lookup or from the table, and their caching. The tests
 * share the static database and table, so each table-backed test first rewrites the rows it needs
 * with rows().
 */
package oracle.ml.jetty.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.ml.DatabaseServices;
import oracle.ml.DatabaseSettings;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoSodaException;
import oracle.ucp.jdbc.PoolingDataSource;

import org.bson.UuidRepresentation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One in-memory H2 database stands in for the tenant's; the connection sa keeps it alive.
 * Surefire sets mongo.settings.ttl to 1 second.
 */
class DatabaseServicesTest {

  /**
   * NON_KEYWORDS lets H2 accept key and value as column names.
   */
  static final String URL = "jdbc:h2:mem:tenant;NON_KEYWORDS=KEY,VALUE";
  static Connection sa;
  static Map<String, Map<String, DataSource>> tenants;
  /**
   * Empty properties give the defaults 4.2.0 and STANDARD, which are the fallbacks the settings
   * tests compare against.
   */
  static final MongoConfiguration CONFIG = new MongoConfiguration(new Properties());

  @BeforeAll
  static void createDatabase() throws SQLException {
    sa = DriverManager.getConnection(URL, "sa", "");
    sa.createStatement()
        .execute(
            "create user ADMIN password 'admin' admin; create user SCOTT password 'tiger';"
                + " create table user_ords_properties(key varchar(100), value varchar(100))");
    // Both pools use the same URL, so SCOTT's and ADMIN's connections reach one database.
    tenants =
        Map.of(
            "tenant",
            Map.of(
                "ADMIN", new PoolingDataSource(URL, "ADMIN", "admin"),
                "SCOTT", new PoolingDataSource(URL, "SCOTT", "tiger")));
  }

  /**
   * A new manager on each call, so no services object is shared between tests.
   */
  static DatabaseServices standalone() {
    return new StandaloneDatabaseServicesManager(tenants).getDatabaseServices("tenant");
  }

  /**
   * A new manager on each call starts with an empty settings cache. A null lookup makes the
   * settings come from the table.
   */
  static DatabaseSettings ordsSettings(Function<String, String> lookup) {
    return new ORDSDatabaseServicesManager(tenants, CONFIG, lookup)
        .getDatabaseServices("tenant")
        .getDatabaseSettings();
  }

  /** Replaces the rows of user_ords_properties with these keys and values. */
  static void rows(String... keyValues) throws SQLException {
    sa.createStatement().execute("delete from user_ords_properties");
    try (PreparedStatement insert =
        sa.prepareStatement("insert into user_ords_properties(key, value) values (?, ?)")) {
      // keyValues must have an even length. With ("a", "b", "c"), i reaches 2 and keyValues[3]
      // throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < keyValues.length; i += 2) {
        insert.setString(1, keyValues[i]);
        insert.setString(2, keyValues[i + 1]);
        insert.executeUpdate();
      }
    }
  }

  static int sessionId(Connection con) throws SQLException {
    // H2's session_id() identifies the physical session, so two pooled handles on one physical
    // connection report the same number.
    ResultSet rs = con.createStatement().executeQuery("select session_id()");
    rs.next();
    return rs.getInt(1);
  }

  @Test
  void tenantLookup() {
    assertNull(new StandaloneDatabaseServicesManager(tenants).getDatabaseServices("other"));
    assertEquals("tenant", standalone().getHost());
  }

  @Test
  void users() {
    List<String> users = standalone().getUsers(null);
    // The order getUsers returns is not relied on. sort(null) uses natural order and needs the
    // list to be modifiable.
    users.sort(null);
    assertEquals(List.of("ADMIN", "SCOTT"), users);
  }

  @Test
  void authenticate() throws MongoSodaException {
    DatabaseServices services = standalone();
    assertTrue(services.authenticate("SCOTT", "tiger".toCharArray(), null));
    // An unknown user gives false, while a known user with a wrong password throws.
    assertFalse(services.authenticate("NOBODY", "tiger".toCharArray(), null));
    assertThrows(
        MongoSodaException.class,
        () -> services.authenticate("SCOTT", "wrong".toCharArray(), null));
  }

  @Test
  void connection() throws Exception {
    DatabaseServices services = standalone();
    try (Connection con = services.getConnection("SCOTT", null)) {
      assertInstanceOf(OracleConnection.class, con);
      assertEquals("SCOTT", con.getMetaData().getUserName());
    }
    // An unknown user gets a null connection rather than an exception.
    assertNull(services.getConnection("NOBODY", null));
  }

  @Test
  void dirtyConnectionIsNotHandedOutAgain() throws Exception {
    DatabaseServices services = standalone();
    Connection con = services.getConnection("SCOTT", null);
    int first = sessionId(con);
    con.close();
    con = services.getConnection("SCOTT", null);
    // A plain close put the physical connection back in the pool, so the next handle has the same
    // session.
    assertEquals(first, sessionId(con));
    services.setDirty(con);
    con.close();
    try (Connection next = services.getConnection("SCOTT", null)) {
      // After setDirty, close shuts the physical connection, and the pool must open a new session.
      assertNotEquals(first, sessionId(next));
    }
  }

  @Test
  void limits() {
    // The standalone limits are unlimited, expressed as Long.MAX_VALUE.
    assertEquals(Long.MAX_VALUE, standalone().getServiceLimits().getMaxTCPConnections());
    assertEquals(Long.MAX_VALUE, standalone().getServiceLimits().getMaxTCPConnectionRate());
    assertEquals(Long.MAX_VALUE, standalone().getServiceLimits().getRequestRate());
  }

  @Test
  void standaloneSettings() {
    DatabaseSettings settings = standalone().getDatabaseSettings();
    // Standalone services report the defaults, 4.2.0 and STANDARD.
    assertEquals(MongoConfiguration.MONGO_DEFAULT_VERSION, settings.getVersion().toString());
    assertEquals(
        UuidRepresentation.valueOf(MongoConfiguration.DEFAULT_MONGO_LEGACY_UUID_REPRESENTATION),
        settings.getLegacyUuidRepresentation());
  }

  @Test
  void ordsSettingsFromLookup() {
    DatabaseSettings settings =
        ordsSettings(
            Map.of("mongo.version", "5.0.1", "mongo.legacyUuidRepresentation", "JAVA_LEGACY")::get);
    assertEquals("5.0.1", settings.getVersion().toString());
    assertEquals(UuidRepresentation.JAVA_LEGACY, settings.getLegacyUuidRepresentation());

    // "five" fails the digits-and-dots pattern and "java_legacy" fails the case-sensitive valueOf,
    // so both values fall back to CONFIG's.
    settings =
        ordsSettings(
            Map.of("mongo.version", "five", "mongo.legacyUuidRepresentation", "java_legacy")::get);
    // MongoServerVersion does not override equals. This passes only when the fallback returns
    // CONFIG's own version object.
    assertEquals(CONFIG.getVersion(), settings.getVersion());
    assertEquals(CONFIG.getLegacyUuidRepresentation(), settings.getLegacyUuidRepresentation());
  }

  @Test
  void ordsSettingsFromAdminTable() throws SQLException {
    rows("mongo.version", "6.0.0", "mongo.legacyUuidRepresentation", "PYTHON_LEGACY");
    DatabaseSettings settings = ordsSettings(null);
    assertEquals("6.0.0", settings.getVersion().toString());
    assertEquals(UuidRepresentation.PYTHON_LEGACY, settings.getLegacyUuidRepresentation());

    // the bad version stops the reading: the row before it is kept, the version falls back
    rows("mongo.legacyUuidRepresentation", "C_SHARP_LEGACY", "mongo.version", "six");
    settings = ordsSettings(null);
    assertEquals(CONFIG.getVersion(), settings.getVersion());
    assertEquals(UuidRepresentation.C_SHARP_LEGACY, settings.getLegacyUuidRepresentation());
  }

  @Test
  void ordsSettingsAreKeptForTheirTtl() throws Exception {
    rows("mongo.version", "6.0.0");
    // One manager is kept across the calls, because it holds a single services object, and so a
    // single cache, per host.
    DatabaseServicesManager manager = new ORDSDatabaseServicesManager(tenants, CONFIG, null);
    DatabaseSettings first = manager.getDatabaseServices("tenant").getDatabaseSettings();
    rows("mongo.version", "7.0.0");
    // Within the TTL the cached object is returned, even though the table now says 7.0.0.
    assertSame(first, manager.getDatabaseServices("tenant").getDatabaseSettings());
    // 1100 ms exceeds the 1-second TTL with 100 ms to spare, so the next call reads the table
    // again.
    Thread.sleep(1100);
    DatabaseSettings next = manager.getDatabaseServices("tenant").getDatabaseSettings();
    assertEquals("7.0.0", next.getVersion().toString());
  }
}
