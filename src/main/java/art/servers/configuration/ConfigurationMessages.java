/*
 * Collects one language's messages as identifier and text pairs from whatever JSON keys appear,
 * looks one up by identifier, and can sort them by identifier.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

// The messages of one language, written as "identifier": "message"
public class ConfigurationMessages {

    private List<String[]> lmessage;

    public ConfigurationMessages() {

        lmessage = new ArrayList<>();

    }

    /**
     * Jackson calls this for each JSON key with no matching property; duplicate identifiers are
     * all kept, in arrival order.
     */
    @JsonAnySetter
    public void setMessage(String identifier, String message) {

        lmessage.add(new String[] {identifier, message});

    }

    // Throws when the identifier has no message
    @JsonIgnore
    public String getMessage(String identifier) throws Exception {

        // Linear scan, so with duplicates the first pair in list order wins.
        for (String[] message : lmessage)
            if (message[0].equals(identifier))
                return message[1];

        throw new Exception("No message for " + identifier);

    }

    @JsonIgnore
    public void sort() {

        // The sort is stable, so equal identifiers keep their relative order and the same one is
        // still found first.
        lmessage.sort(Comparator.comparing((String[] message) -> message[0]));

    }

}
