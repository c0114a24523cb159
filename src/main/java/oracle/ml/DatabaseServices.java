/*
 * Declares what the server needs from one tenant: its users, password checks and connections,
 * marking a connection dirty, releasing the tenant, and its limits and settings.
 */
package oracle.ml;

import java.sql.Connection;
import java.util.List;

/**
 * A tenant's users, password checks, connections, limits and settings.
 */
public interface DatabaseServices {

  List<String> getUsers(MongoAccessLog.RequestLog log);

  Connection getConnection(String username, MongoAccessLog.RequestLog log)
      throws MongoSodaException;

  boolean authenticate(String username, char[] password, MongoAccessLog.RequestLog log)
      throws MongoSodaException;

  void release();

  String getHost();

  void setDirty(Connection conn) throws MongoSodaException;

  ServiceLimits getServiceLimits();

  DatabaseSettings getDatabaseSettings();
}
