package com.cyvatec;

public class Mailer {

	public static String send_mail(String localHost, String to, String cc, String bcc, String from, String subject, String body, String smtpServer, String user, String pass, boolean ssl, boolean html, java.io.File[] attachments) {
		return "";
	}
}
