/*
 * Serves database access from a fixed map of host to (username to DataSource). getDatabaseServices
 * wraps a host's inner map in StandaloneDatabaseServices. That class lists the users, hands out
 * connections, and authenticates by opening a connection with the given credentials. It reports
 * unlimited service limits and fixed default settings. A host with no entry yields null.
 */
package oracle.ml.jetty.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.ml.DatabaseServices;
import oracle.ml.DatabaseSettings;
import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServerVersion;
import oracle.ml.MongoSodaException;
import oracle.ml.ServiceLimits;
import oracle.ucp.jdbc.ValidConnection;

import org.bson.UuidRepresentation;

public class StandaloneDatabaseServicesManager implements DatabaseServicesManager {

  protected static final Logger LOG =
      Logger.getLogger(StandaloneDatabaseServicesManager.class.getName());

  /**
   * Filled through an unchecked cast in the constructor, so entries of the wrong type fail only
   * when they are used.
   */
  Map<String, Map<String, DataSource>> tenants;

  public class StandaloneDatabaseServices implements DatabaseServices {

    private Map<String, DataSource> datasources;
    private String host;

    /**
     * A null map becomes an empty one, so getUsers is empty, getConnection returns null and
     * authenticate returns false.
     */
    public StandaloneDatabaseServices(Map<String, DataSource> das, String host) {
      if (das != null) {
        datasources = das;
      } else {
        datasources = new HashMap<>();
      }
      this.host = host;
    }

    @Override
    public List<String> getUsers(MongoAccessLog.RequestLog log) {
      // Copies the key set into a new list, so changes made by the caller do not reach the map.
      Set<String> keys = datasources.keySet();
      List<String> result = new ArrayList<String>(keys.size());
      result.addAll(keys);
      return result;
    }

    @Override
    public Connection getConnection(String username, MongoAccessLog.RequestLog log)
        throws MongoSodaException {
      // An unknown user yields null rather than an exception; the cast needs the data source to
      // return an Oracle driver connection.
      DataSource ds = datasources.get(username);
      if (ds == null) {
        return null;
      }

      try {
        return (OracleConnection) ds.getConnection();
      } catch (SQLException e) {
        throw new MongoSodaException(e);
      }
    }

    @Override
    public boolean authenticate(String username, char[] password, MongoAccessLog.RequestLog log)
        throws MongoSodaException {
      DataSource ds = datasources.get(username);
      if (ds == null) {
        return false;
      }
      // The connection only proves the credentials and is closed at once. A SQLException, such as
      // a rejected password, is logged at FINE and rethrown, so failed logins surface as
      // exceptions, not as false.
      try (Connection con = ds.getConnection(username, new String(password))) {
        return con != null;
      } catch (SQLException e) {
        LOG.fine("Authentication failed: " + e.getLocalizedMessage());
        throw new MongoSodaException(e);
      }
    }

    @Override
    public void release() {}

    @Override
    public String getHost() {
      return host;
    }

    /**
     * Requires a UCP pooled connection; setInvalid tells the pool not to hand this connection out
     * again.
     */
    @Override
    public void setDirty(Connection conn) throws MongoSodaException {
      try {
        ((ValidConnection) conn).setInvalid();
      } catch (SQLException e) {
        throw new MongoSodaException(e);
      }
    }

    @Override
    public ServiceLimits getServiceLimits() {
      // Long.MAX_VALUE in every limit means requests are never throttled.
      return new ServiceLimits() {
        @Override
        public long getMaxTCPConnections() {
          return Long.MAX_VALUE;
        }

        @Override
        public long getMaxTCPConnectionRate() {
          return Long.MAX_VALUE;
        }

        @Override
        public long getRequestRate() {
          return Long.MAX_VALUE;
        }
      };
    }

    @Override
    public DatabaseSettings getDatabaseSettings() {
      // Builds a new object on every call; getVersion parses the default version constant each
      // time.
      return new DatabaseSettings() {
        @Override
        public MongoServerVersion getVersion() {
          try {
            return new MongoServerVersion(MongoConfiguration.MONGO_DEFAULT_VERSION);
          } catch (MongoSodaException e) {
            throw new IllegalStateException(); // Should never happen
          }
        }

        @Override
        public UuidRepresentation getLegacyUuidRepresentation() {
          // Returns null when the default is absent or is not an exact UuidRepresentation constant
          // name.
          if (MongoConfiguration.DEFAULT_MONGO_LEGACY_UUID_REPRESENTATION != null) {
            try {
              return UuidRepresentation
                  .valueOf(MongoConfiguration.DEFAULT_MONGO_LEGACY_UUID_REPRESENTATION);
            } catch (RuntimeException e) {
              return null;
            }
          } else {
            return null;
          }
        }
      };
    }
  }

  public StandaloneDatabaseServicesManager(Map<?, ?> tenants) {
    this.tenants = (Map<String, Map<String, DataSource>>) tenants;
  }

  @Override
  public DatabaseServices getDatabaseServices(String host) {
    Map<String, DataSource> datasources = tenants.get(host);
    return datasources == null ? null : new StandaloneDatabaseServices(datasources, host);
  }
}
