/*
 * Drives one board through two starts against its HTTP API on localhost:3001 and checks the files
 * it writes under the temporary board folder. The first start sets ports, forwarding, port
 * services and WiFi, takes a backup, then changes the network, which ends that process. The second
 * start checks the new network mode, refuses a zip with an escaping entry, changes two settings
 * and restores the earlier backup, which again ends the process. The backup bytes are the one
 * value carried from the first start into the second, and the restore checks depend on that backup
 * being taken before the network change.
 */
package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Network and WiFi, serial ports, port forwarding, port services and the site backup, as the web
 * front end calls them; the network change and the restore reboot the board, so each ends a start.
 */
class SiteSettingsIT {

	/**
	 * Set on the first login and used by every later one; boardDir persists across both starts, so
	 * the second login finds this password already in place.
	 */
	private static final String PASSWORD = "Site-Pass-1";

	/**
	 * JUnit gives the test a fresh folder, and both Board starts use it, so the files the first
	 * start writes are what the second start reads and restores over.
	 */
	@TempDir
	Path boardDir;

	@Test
	void portsServicesWifiBackupThenNetworkAndRestore() throws Exception {
		// Filled in the first start and uploaded in the second; it was taken before the switch to
		// dual mode, so it still holds the earlier mode that the restore must bring back.
		byte[] backup;
		// These paths mirror the device's file system inside boardDir: the site config folder, the
		// second BACnet agent's config file and the systemd network folder.
		Path site = boardDir.resolve("home/pi/ehc602/backend/config/site");
		Path agent2 = boardDir.resolve("home/pi/ehc602/bacnet/agent2/config.json");
		Path network = boardDir.resolve("etc/systemd/network");

		try (Board board = Board.start(boardDir, "-test_wait", "1")) {
			String token = login(board);

			// ports: the chosen service listens, bus devices follow, RS485 terminator on its GPIO
			ok(board.call("PUT", "/api/ports/rs485_1", "{\"id\":\"rs485_1\",\"service\":\"modbus_transparent\",\"terminator\":\"disabled\"}", token));
			ok(board.call("PUT", "/api/ports/rs485_2", "{\"id\":\"rs485_2\",\"service\":\"virtual_device\",\"terminator\":\"enabled\"}", token));
			board.awaitPort(1472, 60);
			board.awaitPort(1471, 60);
			// Setting rs485_2 to virtual_device adds this id to monitoring.json; setting it back
			// to undefined below removes it again, as the assertFalse checks.
			assertTrue(Files.readString(site.resolve("monitoring.json")).contains("00000000-0000-0000-0000-222222222222"));
			// The GPIO value file may be missing or still old right after the PUT; read returns an
			// empty string on any failure, so the poll just tries again until gpio17 holds 1 for
			// the enabled terminator.
			Board.await(() -> "1".equals(read(boardDir.resolve("gpio/gpio17/value"))), 60);
			assertEquals("1", read(boardDir.resolve("gpio/gpio17/value")));
			ok(board.call("PUT", "/api/ports/rs485_2", "{\"id\":\"rs485_2\",\"service\":\"undefined\",\"terminator\":\"enabled\"}", token));
			assertFalse(Files.readString(site.resolve("monitoring.json")).contains("00000000-0000-0000-0000-222222222222"));
			assertTrue(Files.readString(site.resolve("services.json")).contains("\"modbus_transparent\""));
			// An unknown port id is still answered with 200, while a body that is not JSON gives
			// 500; the test pins both answers.
			assertEquals(200, board.call("PUT", "/api/ports/nosuch", "{\"id\":\"nosuch\",\"service\":\"virtual_device\"}", token).statusCode());
			assertEquals(500, board.call("PUT", "/api/ports/rs485_1", "{bad", token).statusCode());
			assertTrue(board.call("GET", "/api/ports", null, token).body().contains("{\"id\":\"rs485_1\",\"service\":\"modbus_transparent\""));

			// port forwarding: Modbus transparent moves to localhost:1480; the BACnet agent follows its rule
			ok(board.call("PUT", "/api/portforwarding", "{\"id\":\"modbus_transparent_rs485_1\",\"service\":\"modbus_transparent\","
					+ "\"from\":{\"port\":\"local\",\"ipport\":1480,\"ipprotocol\":\"tcp\"},\"to\":{\"port\":\"rs485_1\"}}", token));
			ok(board.call("PUT", "/api/portforwarding", "{\"id\":\"bacnet_transparent_rs485_2\",\"service\":\"bacnet_transparent\","
					+ "\"from\":{\"port\":\"lo\",\"ipport\":47820,\"ipprotocol\":\"udp\"},\"to\":{\"port\":\"rs485_2\"}}", token));
			assertTrue(Files.readString(agent2).matches("(?s).*\"iface_name\":\"lo\",\"bacnet_port\":47820.*"), Files.readString(agent2));
			assertTrue(board.call("GET", "/api/portforwarding/modbus_transparent_rs485_1", null, token).body().contains("\"ipport\":1480"));
			// A missing forwarding rule is answered with the literal body null.
			assertEquals("null", board.call("GET", "/api/portforwarding/nosuch", null, token).body());
			assertEquals(500, board.call("PUT", "/api/portforwarding", "nojson", token).statusCode());

			// port services: saved in services.json or the agent's config, and the services reload
			ok(board.call("PUT", "/api/service/modbus_transparent/rs485_1", "{\"protocol\":\"modbus_tcp\",\"baudrate\":19200,\"parity\":\"even\",\"bits\":8,\"stopBits\":\"1\",\"timeout\":1000}", token));
			ok(board.call("PUT", "/api/service/ylc", "{\"protocol\":\"modbus_tcp\",\"enableDataExchange\":true,\"enableAlarms\":false,\"sendAlarms\":false,\"commTimeout\":\"std\"}", token));
			ok(board.call("PUT", "/api/service/cbus_transparent", "{\"protocol\":\"cbus\",\"baudrate\":4800,\"parity\":\"none\",\"bits\":8,\"stopBits\":\"1\",\"timeout\":2000,\"serverEnabled\":false,\"serverUrl\":\"\",\"serverPort\":10002}", token));
			ok(board.call("PUT", "/api/service/bbmd/rs485_2", "{\"bbmdDefault\":\"disabled\"}", token));
			ok(board.call("PUT", "/api/service/bacnet_transparent/rs485_2", "{\"bacnet_conf\":{\"bip_conf\":{\"iface_name\":\"lo\",\"bacnet_port\":47820,\"bbmd\":[]},\"mstp_conf\":{\"mstp_led_activity\":6,\"mstp_led_polarity\":1}}}", token));
			assertTrue(board.call("GET", "/api/service/modbus_transparent/rs485_1", null, token).body().contains("\"protocol\":\"modbus_tcp\",\"baudrate\":19200"));
			assertTrue(board.call("GET", "/api/service/ylc", null, token).body().contains("\"enableDataExchange\":true"));
			assertTrue(board.call("GET", "/api/service/cbus_transparent", null, token).body().contains("\"baudrate\":4800"));
			assertTrue(board.call("GET", "/api/service/bbmd/rs485_2", null, token).body().contains("disabled"));
			// This read-back and the services.json check below expect spaces around the colon,
			// while the modbus and ylc reads above match compact JSON.
			assertTrue(board.call("GET", "/api/service/bacnet_transparent/rs485_2", null, token).body().contains("\"mstp_led_activity\" : 6"));
			assertTrue(Files.readString(site.resolve("services.json")).contains("\"baudrate\" : 4800"));
			// Port mbus has no modbus_transparent settings and gives 404; bad JSON sent to ylc
			// gives 400, unlike the 500 from the ports and forwarding endpoints.
			assertEquals(404, board.call("GET", "/api/service/modbus_transparent/mbus", null, token).statusCode());
			assertEquals(400, board.call("PUT", "/api/service/ylc", "{bad", token).statusCode());
			// Pauses three seconds before polling port 1480, the localhost port that the
			// modbus_transparent forwarding rule set above, which the reloaded services must open.
			Thread.sleep(3000);
			board.awaitPort(1480, 60);

			// WiFi: hostapd.conf, keepalive and the access point switch
			ok(board.call("PUT", "/api/network/wifi/password", "{\"password\":\"newpass99\"}", token));
			ok(board.call("PUT", "/api/network/wifi/ssid", "{\"ssid\":\"SiteAP\"}", token));
			ok(board.call("PUT", "/api/network/wifi/keepalive", "{\"keepaliveTime\":\"forever\"}", token));
			ok(board.call("PUT", "/api/network/wifi/status", "{\"active\":true}", token));
			// hostapd.conf is read right after the PUTs with no wait, so both lines must already
			// be written when each PUT returns. Each is matched with its trailing newline, so a
			// longer value would not pass.
			String hostapd = Files.readString(boardDir.resolve("etc/hostapd/hostapd.conf"));
			assertTrue(hostapd.contains("ssid=SiteAP\n") && hostapd.contains("wpa_passphrase=newpass99\n"), hostapd);
			assertTrue(board.call("GET", "/api/network/wifi/settings", null, token).body().contains("\"keepaliveTime\" : \"forever\""));
			// commands turns an exception during polling into an empty string, counted as not yet;
			// the assertion after it repeats the check with the command log as its message.
			Board.await(() -> commands(board).contains("wifi_start"), 60);
			assertTrue(board.commands().contains("wifi_start"), board.commands());

			// network status and ping of this machine
			assertTrue(board.call("GET", "/api/network/status", null, token).body().contains("\"id\":\"wan\""));
			// The ping body is cut from ,"latency" to its end because the latency varies. A body
			// ending in ,"latency":... } loses that whole tail, closing brace included, which is
			// why the expected string has no closing brace.
			assertEquals("{\"address\":\"127.0.0.1\",\"port\":\"lo\",\"status\":\"up\"",
					board.call("POST", "/api/network/ping", "{\"address\":\"127.0.0.1\",\"port\":\"lo\"}", token).body().replaceAll("(?s),\"latency\".*", ""));

			// backup: the site and upload folders and the agents' configs
			backup = send(token, "GET", "/api/site/config/backup", HttpRequest.BodyPublishers.noBody(), "application/json").body();
			List<String> names = entries(backup);
			// Names are relative to the program's home folder (backend/..., bacnet/...), which is
			// what lets a restore unpack them in place.
			assertTrue(names.containsAll(List.of("backend/config/site/services.json", "backend/config/site/configuration.json", "bacnet/agent2/config.json")), names.toString());

			// network: files rewritten, saved, agents moved to the new interface, then the reboot
			ok(board.call("PUT", "/api/network/config", "{\"mode\":\"dual\",\"interfaces\":["
					+ "{\"id\":\"eth0\",\"description\":\"ETH-1\",\"dhcp\":false,\"ip\":\"10.10.0.5\",\"mask\":\"255.255.255.0\",\"gateway\":\"10.10.0.1\",\"dns\":[\"10.10.0.1\",\"\"]},"
					+ "{\"id\":\"eth1\",\"description\":\"ETH-2\",\"dhcp\":true,\"ip\":\"\",\"mask\":\"\",\"gateway\":\"\",\"dns\":[\"\",\"\"]}]}", token));
			// The network change ends the board process; waitFor is true only if it exits within
			// 60 seconds, and the file checks below run only after that.
			assertTrue(board.process.waitFor(60, TimeUnit.SECONDS));
			assertTrue(Files.readString(network.resolve("20-wired-eth0.network")).contains("Address=10.10.0.5/24"));
			// Leaving the earlier mode removes the br0 network file; the restore later brings it
			// back.
			assertFalse(Files.exists(network.resolve("25-virt-br0.network")));
			assertTrue(Files.readString(site.resolve("configuration.json")).contains("\"mode\" : \"dual\""));
			assertTrue(board.commands().contains("reboot"));
		}

		// Same boardDir, so this start runs on what the first one left: dual mode and the password
		// already changed.
		try (Board board = Board.start(boardDir, "-test_wait", "1")) {
			String token = login(board);
			assertTrue(board.call("GET", "/api/network/config", null, token).body().contains("\"mode\":\"dual\""));

			// a zip whose entries lie outside the program's folder is refused, before any reboot
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("../outside.json"));
				zip.write("{}".getBytes(StandardCharsets.US_ASCII));
			}
			// The bad zip is answered with 500, and isAlive right after shows it did not end the
			// process.
			assertEquals(500, restore(token, bytes.toByteArray()).statusCode());
			assertTrue(board.process.isAlive());

			// Two settings change after the backup so the restore has something to undo: rs485_1
			// becomes undefined and the agent's LED activity goes from 6 to 7.
			ok(board.call("PUT", "/api/ports/rs485_1", "{\"id\":\"rs485_1\",\"service\":\"undefined\",\"terminator\":\"disabled\"}", token));
			ok(board.call("PUT", "/api/service/bacnet_transparent/rs485_2", "{\"bacnet_conf\":{\"bip_conf\":{},\"mstp_conf\":{\"mstp_led_activity\":7}}}", token));
			// Restoring the first start's backup ends the process again. Afterwards services.json
			// has modbus_transparent back, the mode is bridge as before the dual change, br0's
			// file exists and the LED activity is 6 again.
			assertEquals(200, restore(token, backup).statusCode());
			assertTrue(board.process.waitFor(60, TimeUnit.SECONDS));
			assertTrue(Files.readString(site.resolve("services.json")).contains("\"service\" : \"modbus_transparent\""));
			assertTrue(Files.readString(site.resolve("configuration.json")).contains("\"mode\" : \"bridge\""));
			assertTrue(Files.exists(network.resolve("25-virt-br0.network")));
			assertTrue(Files.readString(agent2).contains("\"mstp_led_activity\" : 6"));
		}
	}

	/** Logs in as the service user, setting the password on the first login as the front end asks. */
	private static String login(Board board) throws Exception {
		// Tries the site password first, so the second start logs straight in; an answer without a
		// token means the password is not set yet.
		String answer = board.call("POST", "/api/account/login", "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}", null).body();
		if (!answer.contains("token")) {
			// Logs in with the factory default password, changes the password using that token,
			// then logs in again with the new one.
			String first = token(board.call("POST", "/api/account/login", "{\"username\":\"admin\",\"password\":\"CHANGE_ME_DEFAULT_PASSWORD\"}", null).body());
			board.call("POST", "/api/account/password", "{\"username\":\"admin\",\"password\":\"CHANGE_ME_DEFAULT_PASSWORD\",\"newPassword\":\"" + PASSWORD + "\"}", first);
			answer = board.call("POST", "/api/account/login", "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}", null).body();
		}
		return token(answer);
	}

	/**
	 * Pulls the value of "token" : "..." out of the pretty-printed login body, so { "token" :
	 * "abc" } gives abc; with no match, replaceAll returns the body unchanged.
	 */
	private static String token(String answer) {
		return answer.replaceAll("(?s).*\"token\" : \"([^\"]+)\".*", "$1");
	}

	/**
	 * The body becomes the failure message, so the server's error text shows in the report.
	 */
	private static void ok(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
	}

	/**
	 * Returns trimmed contents, or an empty string on any failure such as a missing file, so it
	 * can be polled inside Board.await.
	 */
	private static String read(Path file) {
		try {
			return Files.readString(file).trim();
		} catch (Exception e) {
			return "";
		}
	}

	private static String commands(Board board) {
		try {
			return board.commands();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Sends to the fixed address localhost:3001 and returns bytes, so binary bodies like the
	 * backup zip stay intact; the bearer token is sent inside double quotes.
	 */
	private static HttpResponse<byte[]> send(String token, String method, String path, HttpRequest.BodyPublisher body, String type) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:3001" + path)).method(method, body)
				.header("Content-Type", type).header("Authorization", "Bearer \"" + token + "\"").build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Uploads a file as the front end's restore form does (multipart, one file field). */
	private static HttpResponse<byte[]> restore(String token, byte[] file) throws Exception {
		// Builds one form part named file with the fixed boundary b0undary; the file bytes go in
		// unchanged between the part header and the closing --b0undary--.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"site.ehcbck\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(file);
		body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.US_ASCII));
		return send(token, "POST", "/api/site/config/restore", HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()), "multipart/form-data; boundary=b0undary");
	}

	/**
	 * Reads the zip from memory and collects every entry name in stored order.
	 */
	private static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
				names.add(entry.getName());
		}
		return names;
	}
}
