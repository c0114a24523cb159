/*
 * Builds one in-memory H2 database with ADMIN and SCOTT users and a user_ords_properties table. It
 * then drives one tenant's services in order: lookups and password checks, a connection marked
 * dirty, settings read from the table and from a lookup, and last one request through the
 * asynchronous access log. The log is flushed with writeLog and read back from its file.
 */
package oracle.ml.jetty;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.ml.DatabaseServices;
import oracle.ml.DatabaseSettings;
import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoContext;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoStats;
import oracle.ml.ServiceLimits;
import oracle.ml.jetty.db.ORDSDatabaseServicesManager;
import oracle.ml.jetty.db.StandaloneDatabaseServicesManager;
import oracle.ucp.jdbc.PoolingDataSource;

/**
 * Plays the calling server's part: runs each job of the library once over an in-memory H2
 * database and prints what comes back. The argument is the absolute path of the access log.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // NON_KEYWORDS lets H2 accept key and value as the column names of user_ords_properties.
    String url = "jdbc:h2:mem:example;NON_KEYWORDS=KEY,VALUE";
    // This connection stays open until the end, which keeps the in-memory database alive while the
    // pools open and close their own connections.
    Connection sa = DriverManager.getConnection(url, "sa", "");
    sa.createStatement()
        .execute(
            "create user ADMIN password 'admin' admin; create user SCOTT password 'tiger';"
                + " create table user_ords_properties(key varchar(100), value varchar(100))");
    PreparedStatement insert =
        sa.prepareStatement("insert into user_ords_properties(key, value) values (?, ?)");
    // Only mongo.version is inserted, so the table-backed settings below should show 6.0.0.
    insert.setString(1, "mongo.version");
    insert.setString(2, "6.0.0");
    insert.executeUpdate();
    // There is one tenant, "tenant". Its user names map to pools on the same URL, and ADMIN is the
    // user whose table the ORDS settings read.
    Map<String, Map<String, DataSource>> tenants =
        Map.of(
            "tenant",
            Map.of(
                "ADMIN", new PoolingDataSource(url, "ADMIN", "admin"),
                "SCOTT", new PoolingDataSource(url, "SCOTT", "tiger")));
    MongoConfiguration config = new MongoConfiguration(new Properties());

    StandaloneDatabaseServicesManager standalone = new StandaloneDatabaseServicesManager(tenants);
    System.out.println("unknown host: " + standalone.getDatabaseServices("other"));
    DatabaseServices services = standalone.getDatabaseServices("tenant");
    System.out.println("host: " + services.getHost());
    // The example passes null wherever a RequestLog is asked for.
    System.out.println("users: " + services.getUsers(null));
    System.out.println("SCOTT/tiger: " + services.authenticate("SCOTT", "tiger".toCharArray(), null));
    // An unknown user gives false. SCOTT with a wrong password instead throws MongoSodaException,
    // whose cause carries the database's message.
    System.out.println("NOBODY: " + services.authenticate("NOBODY", "x".toCharArray(), null));
    try {
      services.authenticate("SCOTT", "wrong".toCharArray(), null);
    } catch (MongoSodaException e) {
      System.out.println("SCOTT/wrong: " + e.getCause().getMessage());
    }
    Connection con = services.getConnection("SCOTT", null);
    System.out.println("OracleConnection: " + (con instanceof OracleConnection)
        + ", user " + con.getMetaData().getUserName());
    // If setDirty marks the pooled connection invalid, close shuts the physical connection and
    // isClosed prints true. Otherwise the connection goes back to the idle queue still open.
    services.setDirty(con);
    con.close();
    System.out.println("after setDirty, connection closed: " + con.isClosed());
    // The test expects Long.MAX_VALUE for all three limits.
    ServiceLimits limits = services.getServiceLimits();
    System.out.println("limits: " + limits.getMaxTCPConnections() + " "
        + limits.getMaxTCPConnectionRate() + " " + limits.getRequestRate());
    print("standalone settings", services.getDatabaseSettings());
    services.release();

    // A null lookup makes the settings come from ADMIN's user_ords_properties table.
    DatabaseServices fromTable =
        new ORDSDatabaseServicesManager(tenants, config, null).getDatabaseServices("tenant");
    print("settings from user_ords_properties", fromTable.getDatabaseSettings());
    // Both calls fall within the cache's TTL, so they return the same object and this prints true.
    System.out.println("kept for the TTL: "
        + (fromTable.getDatabaseSettings() == fromTable.getDatabaseSettings()));
    // Only the UUID key is present, and JAVA_LEGACY is the exact name of a UuidRepresentation
    // constant.
    Map<String, String> lookup = Map.of("mongo.legacyUuidRepresentation", "JAVA_LEGACY");
    print("settings from the lookup", new ORDSDatabaseServicesManager(tenants, config, lookup::get)
        .getDatabaseServices("tenant").getDatabaseSettings());

    // args[0] must be an absolute path; the test shows that a relative name such as a.log is
    // rejected with IllegalArgumentException.
    MongoAsyncAccessLog.addFileHandler(args[0], 1_000_000, 1);
    MongoAsyncAccessLog log = new MongoAsyncAccessLog();
    // This queues an OPEN record with lbport 27017 and no host2.
    log.open("tenant", 27017, "127.0.0.1", "50000", null);
    MongoContext ctx = new MongoContext() {
      public String getClientAddress() {
        return "127.0.0.1";
      }

      public String getPortNumber() {
        return "50000";
      }

      public DatabaseServices getDatabaseServices() {
        return services;
      }

      public int getRequestId() {
        return 1;
      }

      public MongoStats getStats() {
        // The request start is set 12 ms before its stop, so the record's elapsed should be 12,
        // just as 1000 and 1015 give 15 in the test.
        long now = System.currentTimeMillis();
        return new MongoStats() {
          public long getLastRequestTime() {
            return now - 12;
          }

          public long getLastRequestStopTime() {
            return now;
          }
        };
      }
    };
    // Nothing is queued until endRequest. The reply size 200 is logged as sent and the 80 passed
    // here as received, while filter becomes a nested object and projection an array.
    log.startRequest(ctx, "find", 80)
        .put("db", "test")
        .beginObject("filter")
        .put("qty", 5L)
        .endObject()
        .put("projection", new Object[] {"name", true})
        .endRequest(() -> 200);
    log.close("tenant", "127.0.0.1", "50000", null, MongoAccessLog.CloseReason.CLIENT, "bye");
    // String concatenation runs left to right, so getSize is read before writeLog drains the queue
    // and isEmpty after.
    System.out.println("queued: " + log.getSize() + ", written: " + log.writeLog()
        + ", empty: " + log.isEmpty());
    // The file holds one JSON object per line.
    System.out.print(Files.readString(Path.of(args[0])));
    sa.close();
  }

  static void print(String what, DatabaseSettings settings) {
    System.out.println(what + ": version " + settings.getVersion()
        + ", legacy UUID " + settings.getLegacyUuidRepresentation());
  }
}
