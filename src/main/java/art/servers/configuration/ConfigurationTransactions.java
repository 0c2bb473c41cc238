/*
 * Configuration type with no fields or methods of its own.
 */
package art.servers.configuration;

public class ConfigurationTransactions {

}
