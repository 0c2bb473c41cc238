// Stand-in for the maker's library, written for this project: one SMTP server to send mail through.
package art.library.utils.mail;

public class SMTPConfiguration {

    public String smtpHost;
    public int smtpPort = 25;
    public String smtpUser;
    public String smtpPassword;
    public String smtpFrom;
}
