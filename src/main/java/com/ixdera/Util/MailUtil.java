/*
 * Sends one plain-text email through an SMTP server with username and password login, and reports
 * success as a boolean instead of throwing.
 */
package com.ixdera.Util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailUtil {

	/**
	 * 通过smtp服务器发送一封文本邮件，成功返回true
	 */
	public static boolean send(String smtp, String from, String to, String subject, String content,
			final String username, final String password) {
		// 端口等设置可由系统属性给出，如mail.smtp.port
		Properties props = new Properties(System.getProperties());
		// Host and auth are set on props itself, so they take precedence over system properties
		// with the same keys, which act only as defaults.
		props.put("mail.smtp.host", smtp);
		props.put("mail.smtp.auth", "true");
		// The session asks this authenticator for the given credentials when it logs in.
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		});
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
			message.setSubject(subject, "UTF-8");
			message.setText(content, "UTF-8");
			// Transport.send connects, sends and closes in one call. A failure here or a bad
			// address surfaces as a MessagingException.
			Transport.send(message);
			return true;
		} catch (MessagingException e) {
			e.printStackTrace();
			return false;
		}
	}
}
