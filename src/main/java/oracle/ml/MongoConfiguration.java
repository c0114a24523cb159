/*
 * Reads the Mongo version and legacy UUID representation once, in the constructor, so both getters
 * always return the same objects afterwards. A value that cannot be parsed does not raise an
 * error; it is replaced by its default constant.
 */
package oracle.ml;

import java.util.Properties;

import org.bson.UuidRepresentation;

/**
 * The server's settings, read from properties under the keys mongo.version and
 * mongo.legacyUuidRepresentation. A missing or bad value falls back to its constant.
 */
public class MongoConfiguration {

  public static final String MONGO_DEFAULT_VERSION = "4.2.0";

  /**
   * The name of an org.bson.UuidRepresentation constant.
   */
  public static final String DEFAULT_MONGO_LEGACY_UUID_REPRESENTATION = "STANDARD";

  private final MongoServerVersion version;
  private final UuidRepresentation legacyUuidRepresentation;

  public MongoConfiguration(Properties props) {
    version = parseVersion(props.getProperty("mongo.version", MONGO_DEFAULT_VERSION));
    UuidRepresentation representation;
    try {
      representation =
          UuidRepresentation.valueOf(
              props.getProperty(
                  "mongo.legacyUuidRepresentation", DEFAULT_MONGO_LEGACY_UUID_REPRESENTATION));
    } catch (IllegalArgumentException e) {
      // Enum valueOf is case-sensitive, so a value such as "java_legacy" throws and lands here,
      // which gives STANDARD.
      representation = UuidRepresentation.valueOf(DEFAULT_MONGO_LEGACY_UUID_REPRESENTATION);
    }
    legacyUuidRepresentation = representation;
  }

  private static MongoServerVersion parseVersion(String value) {
    try {
      return new MongoServerVersion(value);
    } catch (MongoSodaException e) {
      // This recursion stops after one step, because "4.2.0" matches the digits-and-dots pattern.
      // A value such as "five" or "4.x" lands here.
      return parseVersion(MONGO_DEFAULT_VERSION);
    }
  }

  public MongoServerVersion getVersion() {
    return version;
  }

  public UuidRepresentation getLegacyUuidRepresentation() {
    return legacyUuidRepresentation;
  }
}
