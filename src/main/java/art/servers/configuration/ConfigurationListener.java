/*
 * Listener settings bound by Jackson from the keys named in @JsonProperty: a local address and
 * port, an external address and port, a timeout, a connection count and a connection timeout.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("Listener")
public class ConfigurationListener {

    @JsonProperty("Address")
    public String address;

    @JsonProperty("Port")
    public int port;

    @JsonProperty("Address external")
    public String addressExternal;

    @JsonProperty("Port external")
    public int portExternal;

    @JsonProperty("Timeout")
    public int timeout;

    @JsonProperty("Connections")
    public int connections;
            
    @JsonProperty("Timeout connection")
    public int timeoutConnection;

    public ConfigurationListener() {

        // When the key is absent from the JSON, the connection timeout keeps this 0.
        timeoutConnection = 0;
        
    }
    
}
