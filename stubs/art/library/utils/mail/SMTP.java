// Stand-in for the maker's library, written for this project: sends a MailMessage through Angus Mail.
package art.library.utils.mail;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class SMTP {

    private final SMTPConfiguration configuration;

    public SMTP(SMTPConfiguration configuration) {
        this.configuration = configuration;
    }

    public void send(MailMessage mailMessage) throws Exception {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", configuration.smtpHost);
        properties.put("mail.smtp.port", String.valueOf(configuration.smtpPort));
        properties.put("mail.smtp.auth", String.valueOf(configuration.smtpUser != null));
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(configuration.smtpFrom));
        for (String to : mailMessage.to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        }
        message.setSubject(mailMessage.subject);
        message.setText(mailMessage.body);
        if (configuration.smtpUser != null) {
            Transport.send(message, configuration.smtpUser, configuration.smtpPassword);
        } else {
            Transport.send(message);
        }
    }
}
