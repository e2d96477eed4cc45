/*
 * Sends one e-mail on its own thread: the fields are filled through the constructor or setters,
 * then start() runs run(), which takes server, port, credentials, SSL, debug and the default
 * addresses from the SMTPProperties singleton. An empty or missing recipient list falls back to
 * the configured to-address, and a mail with neither is dropped with an error. Every failure, from
 * address parsing to the SMTP transfer, is caught and logged inside run, so the caller gets
 * neither a result nor an exception.
 */
package oracle.rat.tfa.util;

import java.util.Date;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import oracle.rat.tfa.singletons.SMTPProperties;

/** Sends one e-mail through the SMTP server of smtp.properties, in its own thread. */
public class Notification extends Thread {

	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String message;

	public Notification() {
		setName("Notification");
	}

	public Notification(String from, String to, String cc, String bcc, String subject, String message) {
		this();
		this.from = from;
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
		this.subject = subject;
		this.message = message;
	}

	/**
	 * Set fields before start(): writes made before start are visible to run, while later ones
	 * race with it.
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public void run() {
		try {
			final SMTPProperties smtp = SMTPProperties.getInstance();
			String recipients = (to == null || to.trim().isEmpty()) ? smtp.getToAddress() : to;
			if (recipients == null || recipients.trim().isEmpty()) {
				TFACLogger.logger.error("Notification not sent: no recipient address");
				return;
			}
			// A null sender or the exact value "tfa" is replaced by the configured from-address;
			// any other text is used as given.
			String sender = (from == null || from.equals("tfa")) ? smtp.getFromAddress() : from;

			java.util.Properties props = new java.util.Properties();
			props.put("mail.smtp.host", smtp.getHost());
			props.put("mail.smtp.port", smtp.getPort());
			props.put("mail.smtp.auth", String.valueOf(smtp.isAuthRequired()));
			if (smtp.isSSL()) {
				props.put("mail.smtp.ssl.enable", "true");
			}
			Session session;
			if (smtp.isAuthRequired()) {
				// The credentials are read from the singleton only when the server asks for
				// authentication, not when the session is built.
				session = Session.getInstance(props, new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(smtp.getUsername(), smtp.getPassword());
					}
				});
			} else {
				session = Session.getInstance(props);
			}
			session.setDebug(smtp.isDebug());

			MimeMessage mail = new MimeMessage(session);
			if (sender != null) {
				mail.setFrom(new InternetAddress(sender));
			}
			mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
			if (cc != null) {
				mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			}
			if (bcc != null) {
				mail.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
			}
			mail.setSubject(subject);
			// A null message becomes an empty body.
			mail.setText(message == null ? "" : message);
			mail.setSentDate(new Date());
			Transport.send(mail);
			TFACLogger.logger.info("Notification sent to " + recipients + " : " + subject);
		} catch (Exception e) {
			TFACLogger.logger.error("Failed to send notification to " + to + " : " + e.getMessage(), e);
		}
	}
}
