// Stand-in for the maker's library, written for this project: a plain text mail.
package art.library.utils.mail;

import java.util.ArrayList;
import java.util.List;

public class MailMessage {

    public List<String> to = new ArrayList<>();
    public String subject;
    public String body;
}
