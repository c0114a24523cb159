/*
 * Stand-in for the vendor JDBC driver's connection type, which is not part of this project. The
 * pool stand-in, PoolingDataSource, hands its connections out as this type.
 */
package oracle.jdbc;

import java.sql.Connection;

/**
 * A connection of the vendor's driver.
 */
public interface OracleConnection extends Connection {}
