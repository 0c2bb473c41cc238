/*
 * Plain JSON holder for the general settings under the keys Language, Window title and Window
 * icon; each field is null until the JSON sets it.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("General")
public class ConfigurationGeneral {

    @JsonProperty("Language")
    public String language;

    @JsonProperty("Window title")
    public String windowTitle;

    @JsonProperty("Window icon")
    public String windowIcon;

    public ConfigurationGeneral() {

        language = null;
        windowTitle = null;
        windowIcon = null;

    }

}
