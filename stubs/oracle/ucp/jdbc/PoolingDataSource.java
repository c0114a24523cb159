/*
 * Stand-in for the vendor's connection pool and database, which are not part of this project. It
 * opens its connections through java.sql.DriverManager on the JDBC URL that it is given (H2 in
 * the tests and the example) and pools them.
 */
package oracle.ucp.jdbc;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

/**
 * Hands out pooled connections as OracleConnection and ValidConnection. Closing one puts its
 * physical connection back for the next getConnection(), unless setInvalid was called on it; then
 * closing closes it for real.
 */
public class PoolingDataSource implements DataSource {

  private final String url;
  private final String user;
  private final String password;
  private final Queue<Connection> idle = new ConcurrentLinkedQueue<>();

  public PoolingDataSource(String url, String user, String password) {
    this.url = url;
    this.user = user;
    this.password = password;
  }

  @Override
  public Connection getConnection() throws SQLException {
    Connection physical = idle.poll();
    if (physical == null) {
      physical = DriverManager.getConnection(url, user, password);
    }
    return pooled(physical);
  }

  /**
   * Opens a connection with these credentials, so that the database checks them.
   */
  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    return DriverManager.getConnection(url, username, password);
  }

  private Connection pooled(Connection physical) {
    boolean[] invalid = {false};
    return (Connection)
        Proxy.newProxyInstance(
            PoolingDataSource.class.getClassLoader(),
            new Class<?>[] {OracleConnection.class, ValidConnection.class},
            (proxy, method, args) -> {
              switch (method.getName()) {
                case "setInvalid":
                  invalid[0] = true;
                  return null;
                case "close":
                  if (invalid[0]) {
                    physical.close();
                  } else {
                    idle.add(physical);
                  }
                  return null;
                default:
                  try {
                    return method.invoke(physical, args);
                  } catch (InvocationTargetException e) {
                    throw e.getCause();
                  }
              }
            });
  }

  @Override
  public PrintWriter getLogWriter() {
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) {}

  @Override
  public void setLoginTimeout(int seconds) {}

  @Override
  public int getLoginTimeout() {
    return 0;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new SQLException("Not a wrapper");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return false;
  }
}
