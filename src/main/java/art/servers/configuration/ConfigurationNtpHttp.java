/*
 * Settings for reading time over HTTP, bound by Jackson: the URL, an optional proxy address and
 * port, a timeout, a maximum allowed delay and a polling value. @JsonPropertyOrder fixes the key
 * order when written back to JSON, and the constructor's null and 0 values remain for absent keys.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({
    "URL",
    "Proxy address",
    "Proxy port",
    "Timeout",
    "Maximum allowed delay",
    "Polling"
})
public class ConfigurationNtpHttp {

    @JsonProperty("URL")
    public String URL;

    @JsonProperty("Proxy address")
    public String proxyAddress;

    @JsonProperty("Proxy port")
    public int proxyPort;

    @JsonProperty("Timeout")
    public int timeout;

    @JsonProperty("Maximum allowed delay")
    public int maximumAllowedDelay;
    
    @JsonProperty("Polling")
    public int polling;

    public ConfigurationNtpHttp() {

        URL = null;
        proxyAddress = null;
        proxyPort = 0;
        timeout = 0;
        maximumAllowedDelay = 0;
        polling = 0;

    }

}
