package oracle.ml;

/**
 * The times of a connection's last request, in milliseconds.
 */
public interface MongoStats {

  long getLastRequestTime();

  long getLastRequestStopTime();
}
