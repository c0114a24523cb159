package oracle.ml;

import org.bson.UuidRepresentation;

/**
 * A tenant's server version and legacy UUID representation.
 */
public interface DatabaseSettings {

  MongoServerVersion getVersion();

  UuidRepresentation getLegacyUuidRepresentation();
}
