// Stand-in for the mail server (SMTP) the program would send its mails through; it writes each mail to the log and keeps it in memory instead of delivering it.
package lish.backend.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class MailServer {
	private static final Logger logger = Logger.getLogger(MailServer.class.getName());

	public record Mail(String to, String subject, String text) {
	}

	private static final List<Mail> mails = new CopyOnWriteArrayList<>();

	public static void send(String to, String subject, String text) {
		logger.info("Mail to " + to + ": " + subject + "\n" + text);
		mails.add(new Mail(to, subject, text));
	}

	public static List<Mail> getMails() {
		return mails;
	}
}
