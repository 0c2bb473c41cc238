/*
 * Debug listener settings read from JSON (port, connection limit, address prefixes), with allowed
 * deciding whether a client address may connect.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

@JsonRootName("Listener debug")
public class ConfigurationListenerDEBUG {

    @JsonProperty("Port")
    public int port;

    @JsonProperty("Maximum connections")
    public int maximumConnections;

    // Address prefixes, such as 127.* or 10.1.2.
    @JsonProperty("Allowed addresses")
    public List<String> allowedAddresses;

    public ConfigurationListenerDEBUG() {

        allowedAddresses = null;

    }

    @JsonIgnore
    public boolean allowed(String address) {

        // Each "*" is removed and the rest is used as a prefix, so "10.*" becomes "10." and
        // matches any address starting with it; an empty list refuses every address.
        for (String allowedAddress : allowedAddresses)
            if (address.startsWith(allowedAddress.replace("*", "")))
                return true;

        return false;

    }

}
