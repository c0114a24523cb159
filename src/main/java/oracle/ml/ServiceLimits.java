package oracle.ml;

/**
 * The limits that the server applies to a tenant.
 */
public interface ServiceLimits {

  long getMaxTCPConnections();

  long getMaxTCPConnectionRate();

  long getRequestRate();
}
