package oracle.ml;

/**
 * The reply to a request.
 */
public interface MongoOp {

  /**
   * The bytes of the reply.
   */
  int size();
}
