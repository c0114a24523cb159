package oracle.ml;

/**
 * Logs the opening and closing of connections and the requests on them.
 */
public interface MongoAccessLog {

  /**
   * Why a connection was closed.
   */
  enum CloseReason {
    CLIENT,
    SERVER,
    ERROR,
    TIMEOUT
  }

  /**
   * The fields of one request, logged once endRequest is called.
   */
  interface RequestLog {

    RequestLog put(String key, String value);

    RequestLog put(String key, long value);

    RequestLog put(String key, boolean value);

    RequestLog put(String key, Object[] values);

    RequestLog beginObject(String key);

    RequestLog endObject();

    void endRequest(MongoOp result);
  }

  void open(String host, int lbport, String client, String clientPort, String host2);

  void close(
      String host, String client, String portNumber, String host2, CloseReason reason, String msg);

  RequestLog startRequest(MongoContext ctx, String cmdName, int size);
}
