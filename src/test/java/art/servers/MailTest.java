/*
 * Sends one message through Shared.mailNotificacion to a local GreenMail SMTP server, once for
 * each entry in the configured list of SMTP servers. Passwords in that list are given encrypted
 * with Licence.encrypt. The return value is true only when the sending works for the whole list,
 * yet a failing entry does not stop the others from sending.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.utils.licence.Licence;
import art.library.utils.mail.MailMessage;
import art.library.utils.mail.SMTPConfiguration;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MailTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Every configuration points at the same loopback server and account, and only the port and
     * password vary.
     */
    private static SMTPConfiguration smtp(int port, String password) {
        SMTPConfiguration configuration = new SMTPConfiguration();
        configuration.smtpHost = "127.0.0.1";
        configuration.smtpPort = port;
        configuration.smtpFrom = "server@localhost";
        configuration.smtpUser = "server";
        configuration.smtpPassword = password;
        return configuration;
    }

    @Test
    void theMessageGoesThroughEveryServerWithItsPasswordDecrypted() throws Exception {
        // An SMTP server on loopback port 17025 with the user server and the password secret.
        GreenMail mail = new GreenMail(new ServerSetup(17025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.setUser("server@localhost", "server", "secret");
        mail.start();
        try {
            MailMessage message = new MailMessage();
            message.to.add("operator@localhost");
            message.subject = "Alarm";
            message.body = "Memory";
            // Two entries for the same server, so one notification produces two received messages.
            Shared.configuration.lsmtp = List.of(smtp(17025, Licence.encrypt("secret")), smtp(17025, Licence.encrypt("secret")));
            assertTrue(Shared.mailNotificacion(null, message));
            assertTrue(mail.waitForIncomingEmail(5000, 2));
            assertEquals("Alarm", mail.getReceivedMessages()[0].getSubject());

            // One password is encrypted from a wrong value and the other is left unencrypted. The
            // call reports false, while at least one more message still arrives.
            Shared.configuration.lsmtp = List.of(smtp(17025, Licence.encrypt("wrong")), smtp(17025, "secret"));
            assertFalse(Shared.mailNotificacion(null, message));
            assertTrue(mail.waitForIncomingEmail(5000, 3));
        } finally {
            // Clears the server list so other tests see no SMTP configuration.
            Shared.configuration.lsmtp = null;
            mail.stop();
        }
    }
}
