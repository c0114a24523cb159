/*
 * Caches a snapshot of per-database settings (server version and legacy UUID representation) for a
 * fixed time to live. The values start from the MongoConfiguration and are overridden by
 * properties for the database. get returns the cached snapshot and queries again when none exists
 * or the current one has expired. querySettings reads through the services' properties function
 * when there is one, and otherwise reads a property table over an ADMIN connection. Values that
 * cannot be read or parsed fall back to the configuration defaults and are logged only at FINE.
 */
package oracle.ml.jetty.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.DatabaseSettings;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoServerVersion;
import oracle.ml.MongoSodaException;

import org.bson.UuidRepresentation;

public class ORDSCachedDatabaseSettings {

  protected static final Logger LOG = Logger.getLogger(ORDSCachedDatabaseSettings.class.getName());

  /**
   * Read from the system property mongo.settings.ttl in seconds; the default 60 becomes 60000 ms.
   * A non-numeric value throws NumberFormatException when the class initializes.
   */
  private static long SETTINGS_TTL =
      TimeUnit.SECONDS.toMillis(Integer.parseInt(System.getProperty("mongo.settings.ttl", "60")));

  final ORDSDatabaseServicesManager.ORDSDatabaseServices dbServices;
  final MongoConfiguration config;
  /**
   * volatile so that a snapshot published by one thread is seen by others; it is always replaced
   * whole, never changed in place.
   */
  volatile DatabaseSettingsImpl settings;

  class DatabaseSettingsImpl implements DatabaseSettings
  { 
    final MongoServerVersion        version;
    final UuidRepresentation        legacyUuidRepresentation;
    /**
     * Absolute epoch milliseconds, fixed when the snapshot is built.
     */
    final long                      expires;
  
    public DatabaseSettingsImpl(MongoServerVersion version, UuidRepresentation legacyUuidRepresentation) {
      this.version = version;
      this.legacyUuidRepresentation = legacyUuidRepresentation;
      this.expires = System.currentTimeMillis() + SETTINGS_TTL;
    }
    
    public MongoServerVersion getVersion() {
      return version;
    }
    
    public UuidRepresentation getLegacyUuidRepresentation() {
      return legacyUuidRepresentation;
    }
    
    public long expires() {
      return expires;
    }
  }

  public ORDSCachedDatabaseSettings(
      ORDSDatabaseServicesManager.ORDSDatabaseServices dbServices, MongoConfiguration config) {
    this.dbServices = dbServices;
    this.config = config;
    settings = null;
  }

  /**
   * There is no lock, so concurrent callers that see an expired snapshot may each run a query. The
   * last write wins, and each caller still gets a complete snapshot.
   */
  public DatabaseSettings get() {
    DatabaseSettingsImpl settings = this.settings;
    if (settings == null || System.currentTimeMillis() > settings.expires()) {
      // the settings have not been initialized or they have expired
      settings = querySettings();
      this.settings = settings;
    }
    return settings;
  }

  private DatabaseSettingsImpl querySettings() {
    Function<String, String> properties = dbServices.properties();
    if (properties == null) {
      return getSettingsFromAdminUser();
    }

    MongoServerVersion version = config.getVersion();
    try {
      String versionStr = properties.apply("mongo.version");
      if (versionStr != null) {
        version = new MongoServerVersion(versionStr);
      }
    } catch (RuntimeException | MongoSodaException e) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine(MongoServer.renderException(e));
      }
    }

    UuidRepresentation legacyUuidRepresentation = config.getLegacyUuidRepresentation();
    try {
      String legacyUuidRepresentationStr = properties.apply("mongo.legacyUuidRepresentation");
      if (legacyUuidRepresentationStr != null) {
        legacyUuidRepresentation =
            parseLegacyUuidRepresentation(
                legacyUuidRepresentationStr, legacyUuidRepresentation);
      }
    } catch (RuntimeException e) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine(MongoServer.renderException(e));
      }
    }

    return new DatabaseSettingsImpl(version, legacyUuidRepresentation);
  }

  private DatabaseSettingsImpl getSettingsFromAdminUser() {
    MongoServerVersion version = config.getVersion();
    UuidRepresentation legacyUuidRepresentation = config.getLegacyUuidRepresentation();

    // try-with-resources closes the statement and the connection. Rows with other keys are
    // ignored, and a key that repeats takes the value of its last row.
    try (Connection con = dbServices.getConnection("ADMIN", null);
        PreparedStatement stmt =
            con.prepareStatement(
                "select key, value from user_ords_properties where key = 'mongo.version'"
                    + " or key = 'mongo.legacyUuidRepresentation'"); ) {
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        String key = rs.getString(1);
        String value = rs.getString(2);
        switch (key) {
          case "mongo.version":
            version = new MongoServerVersion(value);
            break;

          case "mongo.legacyUuidRepresentation":
            legacyUuidRepresentation =
                parseLegacyUuidRepresentation(value, legacyUuidRepresentation);
            break;
        }
      }
    } catch (SQLException | MongoSodaException e) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine(MongoServer.renderException(e));
      }
    }
    return new DatabaseSettingsImpl(version, legacyUuidRepresentation);
  }

  /**
   * Enum.valueOf needs the exact constant name, so "standard" instead of "STANDARD" returns def; a
   * null value also returns def, because valueOf throws NullPointerException.
   */
  private UuidRepresentation parseLegacyUuidRepresentation(
      String value, UuidRepresentation def) {
    try {
      return UuidRepresentation.valueOf(value);
    } catch (RuntimeException e) {
      return def;
    }
  }
}
