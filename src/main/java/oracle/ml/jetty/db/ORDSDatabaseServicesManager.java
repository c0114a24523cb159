package oracle.ml.jetty.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.sql.DataSource;

import oracle.ml.DatabaseServices;
import oracle.ml.DatabaseSettings;
import oracle.ml.MongoConfiguration;

/**
 * Standalone services whose database settings come from a properties lookup, or from the ADMIN
 * user's user_ords_properties table when the lookup is null, cached by ORDSCachedDatabaseSettings.
 * One ORDSDatabaseServices is kept per host, so that its cache lasts from call to call.
 */
public class ORDSDatabaseServicesManager extends StandaloneDatabaseServicesManager {

  final MongoConfiguration config;
  final Function<String, String> properties;
  final Map<String, ORDSDatabaseServices> services = new ConcurrentHashMap<>();

  public class ORDSDatabaseServices extends StandaloneDatabaseServices {

    final ORDSCachedDatabaseSettings settings;

    public ORDSDatabaseServices(Map<String, DataSource> das, String host) {
      super(das, host);
      settings = new ORDSCachedDatabaseSettings(this, config);
    }

    /**
     * The properties lookup, or null when the settings are read from the database.
     */
    public Function<String, String> properties() {
      return properties;
    }

    @Override
    public DatabaseSettings getDatabaseSettings() {
      return settings.get();
    }
  }

  public ORDSDatabaseServicesManager(
      Map<?, ?> tenants, MongoConfiguration config, Function<String, String> properties) {
    super(tenants);
    this.config = config;
    this.properties = properties;
  }

  @Override
  public DatabaseServices getDatabaseServices(String host) {
    Map<String, DataSource> datasources = tenants.get(host);
    return datasources == null
        ? null
        : services.computeIfAbsent(host, h -> new ORDSDatabaseServices(datasources, h));
  }
}
