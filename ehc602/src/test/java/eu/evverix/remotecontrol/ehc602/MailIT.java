/*
 * Runs the board's mail set-up end to end. Two GreenMail servers listen on dynamic loopback ports,
 * one for SMTP and one for SMTPS, the SMTPS one using a self-signed certificate made with keytool.
 * A Python relay process writes each cloud mail as a JSON line to a file. A Board is started in
 * the temporary folder. Through the board's HTTP API, the mail configuration is set for each
 * sender with put, and a test mail is sent with send. The results are then checked in GreenMail's
 * inbox and in the relay file. Last, a recovery code is requested and used to log in. The board is
 * closed by try-with-resources before the finally block stops the relay and GreenMail.
 */
package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Mail as the web front end sets it up: the test mail through each of the four senders (GreenMail
 * as SMTP and SMTPS server, stubs/devices/mail_relay.py as the cloud relay), and the
 * password-recovery mail of /api/account/requestotp.
 */
class MailIT {
	@TempDir
	Path boardDir;

	@Test
	void testMailThroughEachSenderAndRecoveryMail() throws Exception {
		// the SMTPS server's certificate names 127.0.0.1, and the board trusts it as it would a public one
		Path keys = boardDir.resolve("smtp.p12");
		Files.createDirectories(boardDir.resolve("trust"));
		keytool("-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-keystore", keys.toString());
		// The certificate is exported as PEM into the trust folder.
		keytool("-exportcert", "-rfc", "-keystore", keys.toString(), "-file", boardDir.resolve("trust/smtp.pem").toString());
		// GreenMail reads this property for its TLS keystore, so it must be set before the servers
		// are built and started.
		System.setProperty("greenmail.tls.keystore.file", keys.toString());
		// Port 0 with dynamicPort lets each server take a free port, which is read back through
		// getSmtp() and getSmtps().
		GreenMail smtp = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort(), new ServerSetup(0, "127.0.0.1", "smtps").dynamicPort() });
		smtp.setUser("site@board.test", "site@board.test", "secret");
		smtp.start();
		// Binds a free loopback port and releases it at once, which leaves a port with nothing
		// listening for the "down" case.
		int down;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			down = socket.getLocalPort();
		}
		Path relayed = boardDir.resolve("relay.jsonl");
		// inheritIO shows the relay's output in the test log.
		Process relay = new ProcessBuilder("python3", Board.REPO.resolve("stubs/devices/mail_relay.py").toString(), relayed.toString(), "80").inheritIO().start();
		try (Board board = Board.start(boardDir)) {
			String token = board.login("Plant-2024");
			// Before any PUT, the configured sender is the cloud relay.
			assertTrue(board.call("GET", "/api/mail/config", null, token).body().contains("\"service\":\"climatelcloud\""));

			// server down, then the same sender once the port is set right: the new port is used
			String to = "[{\"mail\":\"alarms@site.test\",\"sendAlarms\":true,\"sendPasswordRecovery\":false,\"sendCsvData\":false}]";
			put(board, token, "smtpNoAuth", down, to);
			// No server answers on the down port, so the board reports an error and GreenMail
			// receives nothing.
			assertEquals("{\"destMail\":\"tech@site.test\",\"result\":\"error\"}", send(board, token, "down"));
			put(board, token, "smtpNoAuth", smtp.getSmtp().getPort(), to);
			assertTrue(board.call("GET", "/api/mail/config", null, token).body().contains("\"port\":" + smtp.getSmtp().getPort() + ","));
			assertEquals("{\"destMail\":\"tech@site.test\",\"result\":\"ok\"}", send(board, token, "noauth"));
			put(board, token, "smtpSSL", smtp.getSmtps().getPort(), to);
			assertEquals("{\"destMail\":\"tech@site.test\",\"result\":\"ok\"}", send(board, token, "ssl"));
			// GreenMail offers no STARTTLS, so this sender goes on in clear text after EHLO, as it may
			put(board, token, "smtpSTARTTLS", smtp.getSmtp().getPort(), to);
			assertEquals("{\"destMail\":\"tech@site.test\",\"result\":\"ok\"}", send(board, token, "starttls"));
			MimeMessage[] mails = smtp.getReceivedMessages();
			// Only the three successful sends arrive, in the order they were sent: noauth, ssl,
			// starttls.
			assertEquals(3, mails.length);
			for (int i = 0; i < 3; i++) {
				assertEquals(new String[] { "noauth", "ssl", "starttls" }[i], mails[i].getSubject());
				assertArrayEquals(new InternetAddress[] { new InternetAddress("tech@site.test") }, mails[i].getAllRecipients());
				// The sender's display name comes from fromDescr.
				assertEquals(new InternetAddress("site@board.test", "Plant room"), mails[i].getFrom()[0]);
				assertEquals("", GreenMailUtil.getBody(mails[i]));
			}

			// The cloud sender is given port 0, and its mail shows up only in the relay file.
			put(board, token, "climatelcloud", 0, to);
			assertEquals("{\"destMail\":\"tech@site.test\",\"result\":\"ok\"}", send(board, token, "cloud"));
			// The first relay line is the cloud test mail.
			assertEquals("{\"code\": \"YOUR_APP_CODE\", \"from\": \"site@board.test\", \"fromtxt\": \"Plant room\", \"to\": \"tech@site.test\", "
					+ "\"subject\": \"cloud\", \"text\": \"\", \"path\": \"/iot/rest/sendMail.php\"}", Files.readAllLines(relayed).get(0));

			// password recovery goes only to the recipients flagged for it
			String otp = "{\"username\":\"admin\"}";
			// The recipient list holds only an alarms recipient, so recovery reports that mail is
			// not configured.
			assertTrue(board.call("POST", "/api/account/requestotp", otp, null).body().contains("\"mail_not_configured\""));
			put(board, token, "climatelcloud", 0, "[{\"mail\":\"owner@site.test\",\"sendAlarms\":false,\"sendPasswordRecovery\":true,\"sendCsvData\":false},"
					+ "{\"mail\":\"alarms@site.test\",\"sendAlarms\":true,\"sendPasswordRecovery\":false,\"sendCsvData\":false}]");
			assertTrue(board.call("POST", "/api/account/requestotp", otp, null).body().contains("\"ok\""));
			List<String> lines = Files.readAllLines(relayed);
			assertEquals(2, lines.size());
			// The second relay line is the recovery mail, addressed only to the recipient with
			// sendPasswordRecovery set.
			assertTrue(lines.get(1).contains("\"fromtxt\": \"EHC 602 password recovery\", \"to\": \"owner@site.test\", \"subject\": \"Password recovery - "), lines.get(1));
			// The code is the ten word characters after "as your password: ".
			Matcher code = Pattern.compile("as your password: (\\w{10})").matcher(lines.get(1));
			assertTrue(code.find(), lines.get(1));
			String login = board.call("POST", "/api/account/login", "{\"username\":\"admin\",\"password\":\"" + code.group(1) + "\"}", null).body();
			// Logging in with the mailed code asks for a password change.
			assertTrue(login.contains("\"changePassword\" : \"yes\""), login);
		} finally {
			relay.destroy();
			smtp.stop();
		}
	}

	private static void keytool(String... args) throws Exception {
		// keytool is taken from the running JDK, and both calls share the alias smtp and the store
		// password changeit.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin/keytool").toString(), "-alias", "smtp", "-storepass", "changeit"));
		command.addAll(List.of(args));
		// A non-zero keytool exit fails the test here.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	private static void put(Board board, String token, String service, int port, String to) throws Exception {
		String mail = "{\"enabled\":true,\"smtp\":{\"service\":\"" + service + "\",\"host\":\"127.0.0.1\",\"port\":" + port
				+ ",\"mail\":\"site@board.test\",\"password\":\"secret\"},\"fromDescr\":\"Plant room\",\"to\":" + to + "}";
		assertEquals(200, board.call("PUT", "/api/mail/config", mail, token).statusCode());
	}

	private static String send(Board board, String token, String subject) throws Exception {
		// The body is stripped, so trailing whitespace does not break the exact comparisons.
		return board.call("POST", "/api/mail/send", "{\"destMail\":\"tech@site.test\",\"subject\":\"" + subject + "\"}", token).body().strip();
	}
}
