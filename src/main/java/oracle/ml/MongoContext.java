package oracle.ml;

/**
 * The connection and request that the server is handling.
 */
public interface MongoContext {

  String getClientAddress();

  String getPortNumber();

  DatabaseServices getDatabaseServices();

  int getRequestId();

  MongoStats getStats();
}
