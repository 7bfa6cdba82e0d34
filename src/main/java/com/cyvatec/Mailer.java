/*
 * Sends one email over SMTP with JavaMail, as a multipart message: a UTF-8 text or HTML body, then
 * any attachments. It reports the outcome as a string, "Success" or "Error: " with the exception,
 * which is also logged, so callers never receive an exception.
 */
package com.cyvatec;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mailer {

	// smtpServer is "host" or "host:port"; ssl asks for TLS (implicit on port 465, else STARTTLS)
	public static String send_mail(String localHost, String to, String cc, String bcc, String from, String subject, String body, String smtpServer, String user, String pass, boolean ssl, boolean html, File[] attachments) {
		// A server without a port uses 25. An empty user turns SMTP authentication off and
		// connects without credentials, and both connect and read time out after 30 seconds.
		try {
			String host = smtpServer.trim();
			String port = "25";
			if (host.indexOf(":") >= 0) {
				port = host.substring(host.indexOf(":") + 1).trim();
				host = host.substring(0, host.indexOf(":"));
			}
			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", port);
			props.put("mail.smtp.localhost", localHost);
			props.put("mail.smtp.connectiontimeout", "30000");
			props.put("mail.smtp.timeout", "30000");
			props.put("mail.smtp.auth", "" + !user.equals(""));
			props.put("mail.smtp.ssl.checkserveridentity", "true");
			if (ssl && port.equals("465"))
				props.put("mail.smtp.ssl.enable", "true");
			else if (ssl) {
				props.put("mail.smtp.starttls.enable", "true");
				props.put("mail.smtp.starttls.required", "true");
			}
			Session session = Session.getInstance(props);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(body, html ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
			Multipart parts = new MimeMultipart();
			parts.addBodyPart(text);
			for (int x = 0; attachments != null && x < attachments.length; x++) {
				MimeBodyPart file = new MimeBodyPart();
				file.attachFile(attachments[x]);
				parts.addBodyPart(file);
			}
			msg.setContent(parts);
			Transport transport = session.getTransport("smtp");
			transport.connect(host, Integer.parseInt(port), user.equals("") ? null : user, user.equals("") ? null : pass);
			try {
				transport.sendMessage(msg, msg.getAllRecipients());
			} finally {
				transport.close();
			}
			return "Success";
		} catch (Exception e) {
			Common.debug(1, e);
			return "Error: " + e;
		}
	}
}
