/*
 * Runs one board process, started by Board.start, through a fixed sequence of ordered tests. Each
 * test calls the HTTP API and checks status codes, JSON answers, files under the board's app
 * directory and the command log the board records. The static fields carry state from test to
 * test: token is replaced at each login, password follows each successful change, and board is
 * replaced when the board is started again after the first reboot. The helpers ok, status and
 * login wrap Board.call: ok fails the test on any answer other than 200, while status returns the
 * code so a test can assert a refusal.
 */
package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import eu.evverix.remotecontrol.ehc602.util.CryptoUtils;

/**
 * The local web API on port 3001 (accounts, settings, security, diagnostics, restart) and the
 * logger control port 6011, called as the web front end and a technician call them. One program
 * start serves the jobs in order; the two that reboot the board come last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalApiIT {
	static final ObjectMapper JSON = new ObjectMapper();

	@TempDir
	static Path boardDir;
	static Board board;
	/**
	 * ok sends this token with every call, so calls through ok only make sense once test 1 has
	 * logged in.
	 */
	static String token;
	/**
	 * Starts as the factory password and is updated after each successful change. Test 7 logs in
	 * with it after the reboot, so any test that changes the password must also update this field.
	 */
	static String password = "CHANGE_ME_DEFAULT_PASSWORD";

	@BeforeAll
	static void start() throws Exception {
		board = Board.start(boardDir, "-test_wait", "1");
	}

	@AfterAll
	static void stop() throws Exception {
		// board may have been replaced in test 7, so this closes the latest process.
		board.close();
	}

	/**
	 * Parses the body as JSON, so endpoints that answer with raw text or bytes are called through
	 * board.call directly, as the log-file checks do.
	 */
	static JsonNode ok(String method, String path, String body) throws Exception {
		HttpResponse<String> response = board.call(method, path, body, token);
		assertEquals(200, response.statusCode(), path + " " + response.body());
		return JSON.readTree(response.body());
	}

	/**
	 * The token is passed in explicitly so a test can try no token, an unknown one or an earlier
	 * one.
	 */
	static int status(String method, String path, String body, String withToken) throws Exception {
		return board.call(method, path, body, withToken).statusCode();
	}

	/**
	 * Logs in without a token and asserts the changePassword flag in the answer. "yes" means the
	 * password must be replaced before other calls are allowed. It returns the new token but does
	 * not store it in the token field.
	 */
	static String login(String user, String pass, String changePassword) throws Exception {
		JsonNode answer = JSON.readTree(board.call("POST", "/api/account/login",
				"{\"username\":\"" + user + "\",\"password\":\"" + pass + "\"}", null).body());
		assertEquals(changePassword, answer.get("changePassword").asText());
		return answer.get("token").asText();
	}

	/**
	 * The username is always admin, and the result field is "ok" or "error".
	 */
	static String changePassword(String withToken, String old, String now) throws Exception {
		return JSON.readTree(board.call("POST", "/api/account/password",
				"{\"username\":\"admin\",\"password\":\"" + old + "\",\"newPassword\":\"" + now + "\"}", withToken).body())
				.get("result").asText();
	}

	static String file(String path) throws Exception {
		return Files.readString(board.app().resolve(path));
	}

	/**
	 * Returns an empty string instead of throwing, so it can be polled inside a Board.await
	 * lambda; an empty result just does not match yet.
	 */
	static String commands() {
		try {
			return board.commands();
		} catch (Exception e) {
			return "";
		}
	}

	static void logger(String command) throws Exception {
		Board.tcp(6011, command + "\r\n", 300);
	}

	@Test
	@Order(1)
	void accountLogsInChangesThePasswordAndLogsOut() throws Exception {
		assertEquals(401, status("GET", "/api/account/info", null, null));
		assertEquals(401, status("GET", "/api/account/info", null, "no-such-token"));
		assertEquals(401, status("POST", "/api/account/login", "{\"username\":\"admin\",\"password\":\"wrong\"}", null));
		// A malformed JSON body is answered with 500, not 401.
		assertEquals(500, status("POST", "/api/account/login", "{username", null));

		// the factory password logs in, but nothing else is allowed until it is changed
		token = login("admin", password, "yes");
		assertEquals(401, status("GET", "/api/account/info", null, token));
		assertEquals("error", changePassword(token, "wrong", "Secret1!"));
		assertEquals("ok", changePassword(token, password, "Secret1!"));
		password = "Secret1!";
		// The configuration stores the password as CryptoUtils' SHA-256 form, so the check looks
		// for that hash as a quoted JSON string.
		assertTrue(file("config/site/configuration.json").contains("\"" + CryptoUtils.encryptSHA256(password) + "\""));

		JsonNode info = ok("GET", "/api/account/info", null);
		assertEquals("admin", info.at("/accounts/0/userName").asText());
		assertFalse(info.at("/accounts/0/changePassword").asBoolean());
		((ObjectNode) info.at("/accounts/0")).put("userDescription", "Service");
		ok("POST", "/api/account/info", info.toString());
		assertEquals("Service", ok("GET", "/api/account/info", null).at("/accounts/0/userDescription").asText());

		ok("POST", "/api/account/logout", "{\"username\":\"admin\"}");
		// After logout the old token is refused, and the next login returns a fresh one with
		// changePassword "no".
		assertEquals(401, status("GET", "/api/account/info", null, token));
		token = login("admin", password, "no");
	}

	@Test
	@Order(2)
	void oneTimePasswordIsMailedAndLogsIn() throws Exception {
		// Port 10025 is the one the mail configuration below points at. The server is stopped in
		// finally so a failed assertion does not leave the port bound.
		GreenMail smtp = new GreenMail(new ServerSetup(10025, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			ok("PUT", "/api/mail/config", "{\"enabled\":true,\"fromDescr\":\"EHC\",\"smtp\":{\"service\":\"smtpNoAuth\","
					+ "\"host\":\"127.0.0.1\",\"port\":10025,\"mail\":\"ehc@site.test\",\"password\":\"\"},"
					+ "\"to\":[{\"mail\":\"alarms@site.test\"},{\"mail\":\"tech@site.test\",\"sendPasswordRecovery\":true}]}");
			// An unknown user still gets HTTP 200, with the error reported only in the result
			// field.
			assertEquals("mail_error", ok("POST", "/api/account/requestotp", "{\"username\":\"nobody\"}").get("result").asText());
			assertEquals("ok", ok("POST", "/api/account/requestotp", "{\"username\":\"admin\"}").get("result").asText());

			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			assertEquals(1, smtp.getReceivedMessages().length);
			assertEquals("tech@site.test", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
			Matcher code = Pattern.compile("password: (\\w{10})").matcher(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]));
			assertTrue(code.find());

			// while the one-time password is in use, no token is authorized until it is replaced
			String otpToken = login("admin", code.group(1), "yes");
			assertEquals(401, status("GET", "/api/account/info", null, otpToken));
			// Even the token from before the one-time password is refused at this point.
			assertEquals(401, status("GET", "/api/account/info", null, token));
			assertEquals("ok", changePassword(otpToken, code.group(1), "Secret2!"));
			password = "Secret2!";
			// Once the password is replaced, the same one-time-password token becomes authorized.
			assertEquals(200, status("GET", "/api/account/info", null, otpToken));
			login("admin", password, "no");
		} finally {
			smtp.stop();
		}
	}

	@Test
	@Order(3)
	void settingsLanguageDescriptionInfoAndDateTimeMode() throws Exception {
		// Reading the language settings needs no token, while changing them does.
		assertEquals("Europe/Rome", JSON.readTree(board.call("GET", "/api/settings/language", null, null).body()).get("timezone").asText());
		assertEquals(401, status("PUT", "/api/settings/language", "{\"language\":\"it\",\"timezone\":\"Europe/London\"}", null));
		ok("PUT", "/api/settings/language", "{\"language\":\"it\",\"timezone\":\"Europe/London\"}");
		assertEquals("it", ok("GET", "/api/settings/language", null).get("language").asText());
		// The timezone change shows up as a timedatectl command in the board's command log.
		assertTrue(board.commands().contains("timedatectl set-timezone Europe/London"), board.commands());
		assertEquals(500, status("PUT", "/api/settings/language", "{timezone", token));
		ok("PUT", "/api/settings/language", "{\"language\":\"en\",\"timezone\":\"Europe/Rome\"}");

		ok("PUT", "/api/settings/description", "{\"description\":\"Plant room 2\"}");
		assertEquals("Plant room 2", ok("GET", "/api/settings/description", null).get("description").asText());

		JsonNode info = ok("GET", "/api/settings/info", null);
		assertEquals("Plant room 2", info.get("description").asText());
		assertEquals("EHC602", info.get("model").asText());
		assertEquals(Product.getSwVersionComplete(), info.get("fw").asText());
		assertEquals("2", info.get("hwRev").asText());
		assertEquals("000000000000", info.get("sn").asText());
		assertEquals("1.0.0", info.get("fwAgent").asText());
		assertEquals(0, info.get("ports").size());

		assertEquals("ntp", ok("GET", "/api/settings/datetime/mode", null).get("mode").asText());
		// a manual time is refused outside manual mode; manual mode stops NTP
		assertEquals("error", ok("PUT", "/api/settings/datetime/manual", "{\"datetime\":\"2030-05-06T07:08\"}").get("result").asText());
		ok("PUT", "/api/settings/datetime/mode", "{\"mode\":\"manual\",\"servers\":[]}");
		assertEquals("manual", ok("GET", "/api/settings/datetime/mode", null).get("mode").asText());
		assertTrue(board.commands().contains("timedatectl set-ntp 0"), board.commands());
		// Even in manual mode a free-form date is refused; the accepted form is the one the GET
		// below returns, for example 2030-05-06T07:08.
		assertEquals("error", ok("PUT", "/api/settings/datetime/manual", "{\"datetime\":\"6 May 2030\"}").get("result").asText());
		assertTrue(ok("GET", "/api/settings/datetime/manual", null).get("datetime").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d"));
	}

	@Test
	@Order(4)
	void securityStatusSavesHttpsAndRunsTheWebServerScript() throws Exception {
		assertFalse(ok("GET", "/api/security/status", null).get("httpsEnabled").asBoolean());
		ok("PUT", "/api/security/status", "{\"httpsEnabled\":true}");
		assertTrue(ok("GET", "/api/security/status", null).get("httpsEnabled").asBoolean());
		assertTrue(JSON.readTree(file("config/site/configuration.json")).at("/security/httpsEnabled").asBoolean());
		// The result of Board.await is not checked; the next assertion reports the failure and
		// prints the command log.
		Board.await(() -> commands().contains("restart_webserver enable"), 10);
		assertTrue(board.commands().contains("restart_webserver enable"), board.commands());
	}

	@Test
	@Order(5)
	void diagnosticsOfSystemBacnetNetworkAndLogFiles() throws Exception {
		// cpu2 is set to 600000, so it appears as the third of the four frequencies; the other
		// cores read 1200000.
		Files.writeString(board.dir.resolve("state/cpu_temp"), "61.5");
		Files.writeString(board.dir.resolve("cpufreq/cpu2/scaling_cur_freq"), "600000");
		JsonNode system = ok("GET", "/api/diagnostic/system", null);
		assertEquals(61.5, system.get("cpuTemp").asDouble());
		assertEquals("[1200000,1200000,600000,1200000]", system.get("cpuSpeed").toString());

		Path agentLog = board.dir.resolve("home/pi/ehc602/bacnet/agent1/log");
		Files.createDirectories(agentLog);
		Files.writeString(agentLog.resolve("stats.json"), "{\n  \"rx\": 5\n}\n");
		// The line without pipe-separated fields is dropped, which leaves two entries; the text of
		// the second is the part after its second pipe, timeout.
		Files.writeString(agentLog.resolve("agent.log"), "10:00|INFO|agent started\nnoise\n10:01|ERROR|timeout\n");
		JsonNode stats = ok("GET", "/api/diagnostic/bacnet/stats/rs485_1", null);
		assertEquals("rs485_1", stats.get("port").asText());
		assertEquals(5, stats.get("rx").asInt());
		JsonNode log = ok("GET", "/api/diagnostic/bacnet/log/rs485_1", null);
		assertEquals(2, log.size());
		assertEquals("timeout", log.get(1).get("text").asText());

		List<Integer> ports = new ArrayList<>();
		ok("GET", "/api/diagnostic/network/ports", null).forEach(port -> ports.add(port.get("ipport").asInt()));
		// The list of listening ports includes the API port 3001 and the logger port 6011.
		assertTrue(ports.contains(3001) && ports.contains(6011), ports.toString());

		assertFalse(ok("GET", "/api/diagnostic/log/status", null).get("enabled").asBoolean());
		assertEquals("trace", ok("PUT", "/api/diagnostic/log/status", "{\"enabled\":true,\"level\":\"trace\"}").get("level").asText());
		Files.createDirectories(board.app().resolve("log"));
		Files.writeString(board.app().resolve("log/ehc.log.1"), "older log\n");
		JsonNode files = ok("GET", "/api/diagnostic/log/file", null);
		// Two files: the current ehc.log and the ehc.log.1 written above.
		assertEquals(2, files.size(), files.toString());
		assertEquals("older log\n", board.call("GET", "/api/diagnostic/log/file/ehc.log.1", null, token).body());
		assertEquals(3, board.call("GET", "/api/diagnostic/log/view/3", null, token).body().split("\n").length);

		// Uses a plain HttpClient because the zip body is binary, while Board.call returns a
		// String body. The bearer token is sent in double quotes.
		HttpResponse<byte[]> zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:3001/api/diagnostic/log/file/all"))
				.header("Authorization", "Bearer \"" + token + "\"").build(), HttpResponse.BodyHandlers.ofByteArray());
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
				names.add(entry.getName());
		}
		assertEquals(List.of("ehc.log", "ehc.log.1"), names.stream().sorted().toList());

		assertEquals("ok", ok("DELETE", "/api/diagnostic/log/file/ehc.log.1", null).get("result").asText());
		assertFalse(Files.exists(board.app().resolve("log/ehc.log.1")));
		// Turns logging off again before the logger-port test.
		ok("PUT", "/api/diagnostic/log/status", "{\"enabled\":false,\"level\":\"\"}");
	}

	@Test
	@Order(6)
	void loggerPortStartsPausesResumesAndStopsTheLog() throws Exception {
		Path log = board.app().resolve("log/ehc.log");
		// a client that resets its connection leaves the port serving the next one
		try (Socket dropped = new Socket("127.0.0.1", 6011)) {
			dropped.getOutputStream().write("log_".getBytes());
			// A linger time of 0 makes close send a reset instead of a normal close, with the
			// partial command "log_" still unsent.
			dropped.setSoLinger(true, 0);
		}
		logger("log_start warning");
		Board.await(() -> level("warning"), 10);
		assertTrue(level("warning"));

		logger("log_start trace");
		Board.await(() -> level("trace"), 10);
		// the port handles a command when the sender closes, so each is given a moment
		String line = "GET request: http://localhost:3001/api/security/status";
		logger("log_pause");
		Thread.sleep(500);
		// split with limit -1 keeps trailing empty parts, so the length is always the number of
		// occurrences plus one; a log holding the line twice splits into 3. Comparing lengths
		// therefore compares counts.
		int logged = Files.readString(log).split(line, -1).length;
		ok("GET", "/api/security/status", null);
		// While the log is paused, the request adds no line.
		assertEquals(logged, Files.readString(log).split(line, -1).length);
		logger("log_resume");
		Thread.sleep(500);
		ok("GET", "/api/security/status", null);
		// After resume, exactly one more request line appears.
		assertEquals(logged + 1, Files.readString(log).split(line, -1).length);

		logger("log_stop");
		Board.await(() -> level("off"), 10);
		assertTrue(level("off"));
		assertFalse(ok("GET", "/api/diagnostic/log/status", null).get("enabled").asBoolean());
	}

	/** Whether the log runs at this level, as the API tells, and configuration.json keeps it. */
	static boolean level(String level) {
		try {
			// The level must match in both places. AssertionError is caught because ok asserts
			// status 200, so a failing call just reads as "not yet" while polling.
			return ok("GET", "/api/diagnostic/log/status", null).get("level").asText().equals(level)
					&& JSON.readTree(file("config/site/configuration.json")).at("/logger/level").asText().equals(level);
		} catch (Exception | AssertionError e) {
			return false;
		}
	}

	@Test
	@Order(7)
	void manualTimeAndRestartRebootTheBoard() throws Exception {
		// the time is the wall-clock time of the zone chosen after the start, not of the start zone
		ok("PUT", "/api/settings/language", "{\"language\":\"en\",\"timezone\":\"Asia/Tokyo\"}");
		// Marks the current length of the command log so the substring below keeps only commands
		// issued after the change.
		int mark = board.commands().length();
		ok("PUT", "/api/settings/datetime/manual", "{\"datetime\":\"2030-05-06T07:08\"}");
		// waitFor returns true only if the process ends within 30 s; the process ending is how the
		// reboot shows.
		assertTrue(board.process.waitFor(30, TimeUnit.SECONDS), "the board did not reboot");
		String commands = board.commands().substring(mark);
		// The requested 2030-05-06T07:08 is passed to date as 06 May 2030 07:08:00. The two
		// contains checks cover the order stop, set date, write hardware clock, reboot.
		assertTrue(commands.contains("docker stop bems\nsudo date -s 06 May 2030 07:08:00\n"), commands);
		assertTrue(commands.contains("date -s 06 May 2030 07:08:00\nsudo hwclock -w\nhwclock -w\nsudo reboot\n"), commands);

		// after the reboot the new password still holds; a restart stops the program and reboots
		board = Board.start(boardDir, "-test_wait", "1");
		token = login("admin", password, "no");
		// Asking whether a restart is in progress needs no token, but starting one needs a token,
		// as the 401 below shows.
		assertEquals("false", JSON.readTree(board.call("GET", "/api/restart", null, null).body()).get("restarting").asText());
		assertEquals(401, status("POST", "/api/restart", null, null));
		mark = board.commands().length();
		ok("POST", "/api/restart", null);
		assertEquals("true", JSON.readTree(board.call("GET", "/api/restart", null, null).body()).get("restarting").asText());
		assertTrue(board.process.waitFor(30, TimeUnit.SECONDS), "the board did not reboot");
		commands = board.commands().substring(mark);
		// endsWith makes sure the reboot is the last command logged.
		assertTrue(commands.contains("docker stop bems\n") && commands.endsWith("sudo reboot\nreboot \n"), commands);
	}
}
