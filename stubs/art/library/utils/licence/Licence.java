// Stand-in for the maker's library, written for this project: a reversible encoding of its own, not the maker's cipher.
package art.library.utils.licence;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Licence {

    private static final String PREFIX = "enc:";

    public static String encrypt(String text) {
        return PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // Text that encrypt did not make is refused, so callers fall back to the plain text.
    public static String decrypt(String text) throws Exception {
        if (text == null || !text.startsWith(PREFIX)) {
            throw new Exception("Not encrypted");
        }
        return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
