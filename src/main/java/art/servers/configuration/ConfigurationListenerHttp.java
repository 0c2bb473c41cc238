/*
 * Configuration type that declares no fields or methods of its own.
 */
package art.servers.configuration;

public class ConfigurationListenerHttp {

}
