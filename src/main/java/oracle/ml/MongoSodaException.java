package oracle.ml;

/**
 * A checked failure of a database or Mongo operation, made from its cause or from a message.
 */
public class MongoSodaException extends Exception {

  private static final long serialVersionUID = 1L;

  public MongoSodaException(Throwable cause) {
    super(cause);
  }

  public MongoSodaException(String message) {
    super(message);
  }
}
