// Stand-in for the maker's library, written for this project: named values a remote client sends.
package art.library.interop;

import java.util.LinkedHashMap;
import java.util.Map;

public class InteropParameters {

    public Map<String, Object> parameters = new LinkedHashMap<>();

    public Object getParameterValue(String name) {
        return parameters.get(name);
    }
}
