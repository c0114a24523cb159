package oracle.ml.jetty.db;

import oracle.ml.DatabaseServices;

/**
 * Finds a tenant's database services by host.
 */
public interface DatabaseServicesManager {

  DatabaseServices getDatabaseServices(String host);
}
