/*
 * Stand-in for the vendor connection pool's type of a pooled connection, which is not part of
 * this project. PoolingDataSource implements it on the connections it hands out.
 */
package oracle.ucp.jdbc;

import java.sql.SQLException;

/**
 * A pooled connection that can be marked invalid.
 */
public interface ValidConnection {

  /**
   * After this, closing the connection closes it for real, and the pool never hands it out again.
   */
  void setInvalid() throws SQLException;
}
