package oracle.ml;

/**
 * A dotted server version such as "4.2.0".
 */
public class MongoServerVersion {

  private final String version;

  /**
   * Throws MongoSodaException when version is not numbers separated by dots.
   */
  public MongoServerVersion(String version) throws MongoSodaException {
    if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
      throw new MongoSodaException("Invalid server version: " + version);
    }
    this.version = version;
  }

  @Override
  public String toString() {
    return version;
  }
}
