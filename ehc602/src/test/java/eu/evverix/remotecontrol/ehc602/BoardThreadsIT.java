package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.hal.Gpio;

/**
 * The threads the program runs for the board itself: the LEDs, the WiFi button with its access
 * point and factory reset, and the Internet check, reached as a user reaches them (the button's
 * and LEDs' GPIO value files, the iw stand-in's stations, the web API).
 */
class BoardThreadsIT {

	/**
	 * These are in LED order, so leds() reads as a string with LED0 first and the WiFi LED last.
	 * "0" means on, because the pins are active low.
	 */
	private static final int[] LED_PINS = { Gpio.LED0_GPIO_NUM, Gpio.LED1_GPIO_NUM, Gpio.LED2_GPIO_NUM,
			Gpio.LED3_GPIO_NUM, Gpio.LED4_GPIO_NUM, Gpio.LED5_GPIO_NUM };
	private static final int WIFI_LED = Gpio.LED5_GPIO_NUM;
	private static final ObjectMapper JSON = new ObjectMapper();

	@TempDir
	Path boardDir;

	@Test
	void ledsButtonAccessPointInternetCheckAndFactoryReset() throws Exception {
		// the LEDs are off (pins high) before the program starts, so its "waiting for test" shows
		for (int pin : LED_PINS) {
			Files.createDirectories(boardDir.resolve("gpio/gpio" + pin));
			pin(pin, 1);
		}
		try (Board board = Board.launch(boardDir, "-test_wait", "3")) {
			// While it waits for a tester, the program lights every LED.
			Board.await(() -> leds().equals("000000"), 30);
			assertEquals("000000", leds(), "waiting for test: all on");
			board.awaitPort(3001, 90);
			Board.await(() -> leds().equals("011111"), 10);
			assertEquals("011111", leds(), "idle: the first LED on");
			// Turns LED0 off behind the program's back, to check that the LEDs manager writes it
			// on again.
			pin(Gpio.LED0_GPIO_NUM, 1);
			Board.await(() -> pin(Gpio.LED0_GPIO_NUM) == 0, 5);
			assertEquals(0, pin(Gpio.LED0_GPIO_NUM), "running: the LEDs manager keeps the first LED on");
			String token = board.login("Plant-2024");

			// a press shorter than 3 s does nothing; a longer one starts the access point and lights its LED
			button(0);
			Thread.sleep(1000);
			release();
			assertEquals(0, count(board, "wifi_start"));
			// Now counts 1, measured from the new press.
			assertBetween(3000, 4000, holdUntil(board, "wifi_start", 1));
			release();
			Board.await(() -> pin(WIFI_LED) == 0, 3);
			assertEquals(0, pin(WIFI_LED));
			assertTrue(active(board, token));

			// while it is on, a short press leaves it on and a press longer than 3 s stops it
			button(0);
			Thread.sleep(1000);
			release();
			assertEquals(1, count(board, "wifi_stop"), "the one at start");
			assertTrue(active(board, token));
			// The window goes up to 4.7 s, wider than for a start.
			assertBetween(3000, 4700, holdUntil(board, "wifi_stop", 2));
			release();
			Board.await(() -> pin(WIFI_LED) == 1, 3);
			assertEquals(1, pin(WIFI_LED));
			assertFalse(active(board, token));

			// held past 10 s it goes off again and its LED blinks for the factory reset; a release cancels it
			long pressed = System.currentTimeMillis();
			assertBetween(3000, 4000, holdUntil(board, "wifi_start", 2));
			holdUntil(board, "wifi_stop", 3);
			// The access point went on at 3 s and went off again at 10 s.
			assertBetween(10000, 11500, System.currentTimeMillis() - pressed);
			boolean on = false, off = false;
			// 25 samples 100 ms apart: 2.5 s in which the LED must be seen both on and off.
			for (int i = 0; i < 25; i++, Thread.sleep(100)) {
				on |= pin(WIFI_LED) == 0;
				off |= pin(WIFI_LED) == 1;
			}
			assertTrue(on && off, "blinking");
			release();
			// The release cancels the reset: the LED is off, the program runs on and no reboot was
			// logged.
			assertEquals(1, pin(WIFI_LED));
			assertTrue(board.process.isAlive());
			assertFalse(board.commands().contains("reboot"));

			// it stays on while a station is connected, and stops after the keepalive time (1 minute) without one
			assertEquals(200, board.call("PUT", "/api/network/wifi/keepalive", "{\"keepaliveTime\":\"1\"}", token).statusCode());
			Files.writeString(boardDir.resolve("state/wifi_stations"), "02:00:00:00:00:01\n");
			// Start number 3 of this run. A connected station keeps it on past the keepalive.
			holdUntil(board, "wifi_start", 3);
			release();
			checkInternet(board, token);
			Thread.sleep(5000);
			Files.writeString(boardDir.resolve("state/wifi_stations"), "");
			long left = System.currentTimeMillis();
			// Still 3: wifi_stop must not come at once when the station leaves.
			assertEquals(3, count(board, "wifi_stop"));
			assertTrue(active(board, token));
			Board.await(() -> count(board, "wifi_stop") == 4, 75);
			assertEquals(4, count(board, "wifi_stop"));
			// The keepalive of 1 minute counts from the moment the station went, with 10 s of
			// slack.
			assertBetween(60000, 70000, System.currentTimeMillis() - left);
			assertFalse(active(board, token));

			// hostapd.conf takes the SSID; with the keepalive "forever" the access point stays on across a restart
			assertTrue(board.call("PUT", "/api/network/wifi/ssid", "{\"ssid\":\"Plant room\"}", token).body().contains("ok"));
			assertTrue(hostapd().contains("\nssid=Plant room\n"), hostapd());
			board.call("PUT", "/api/network/wifi/keepalive", "{\"keepaliveTime\":\"forever\"}", token);
			holdUntil(board, "wifi_start", 4);
			release();
			Board.await(() -> active(board, token), 5);
		}

		// The same board folder, so commands.log and the saved WiFi settings carry over from the
		// first run.
		try (Board board = Board.start(boardDir, "-test_wait", "1")) {
			// 5 = the four starts of the first run (holds counting 1 to 4) plus one here without a
			// press.
			Board.await(() -> count(board, "wifi_start") == 5 && pin(WIFI_LED) == 0, 10);
			assertEquals(5, count(board, "wifi_start"), "started again without a press");
			assertEquals(0, pin(WIFI_LED));
			Path app = board.app();
			Path network = boardDir.resolve("etc/systemd/network/20-wired-eth0.network");
			Files.writeString(app.resolve("config/upload/plant.json"), "{}");
			Files.writeString(boardDir.resolve("home/pi/docker/proj/plant.prj"), "project");
			// An interface name the factory file does not have, so the comparison with restore/
			// below proves a restore.
			Files.writeString(network, "[Match]\nName=eth9\n");

			// held 3 s (access point off), 10 s more, then 30 s of blinking: factory reset and reboot
			long pressed = System.currentTimeMillis();
			button(0);
			assertTrue(board.process.waitFor(70, TimeUnit.SECONDS), "the reboot ends the program");
			button(1);
			// 3 + 10 + 30 s, as above, with 4 s of slack.
			assertBetween(43000, 47000, System.currentTimeMillis() - pressed);
			assertTrue(board.commands().contains("\nsudo reboot\n"), board.commands());
			try (Stream<Path> files = Files.list(app.resolve("config/site"))) {
				assertEquals(0, files.count(), "site folder wiped");
			}
			try (Stream<Path> files = Files.list(app.resolve("config/upload"))) {
				assertEquals(0, files.count(), "upload folder wiped");
			}
			assertEquals(Files.readString(app.resolve("restore/20-wired-eth0.network")), Files.readString(network));
			// The SSID set to "Plant room" before is back to its factory value.
			assertTrue(hostapd().contains("\nssid=EHC602 [000000000000]\n"), hostapd());
			for (String folder : new String[] { "host", "user", "proj", "lic", "etc" })
				assertTrue(Files.isDirectory(boardDir.resolve("home/pi/docker/" + folder)), folder);
			assertFalse(Files.exists(boardDir.resolve("home/pi/docker/proj/plant.prj")));
		}
	}

	/**
	 * The network status shows, for each Ethernet interface this machine has, the Internet check's
	 * ping of 127.0.0.1 (the stand-in install's address) through it.
	 */
	private void checkInternet(Board board, String token) throws Exception {
		String eth0 = ipv4("eth0");
		// Without an IPv4 address on eth0 there is no ping to wait for, so the condition holds at
		// once.
		Board.await(() -> eth0 == null || status(board, token, "eth0").get("latency").asLong() >= 0, 30);
		for (String id : new String[] { "eth0", "eth1" }) {
			JsonNode item = status(board, token, id);
			String ip = ipv4(id);
			assertEquals(ip == null ? "N/A" : ip, item.get("ip").asText(), id);
			assertEquals(ip == null ? "down" : "up", item.get("wanstatus").asText(), id);
			// A negative latency means no ping result, so it must match whether the interface has
			// an IPv4 address.
			assertEquals(ip != null, item.get("latency").asLong() >= 0, id);
		}
		// The WAN entry mirrors eth0.
		assertEquals(status(board, token, "eth0").get("wanstatus"), status(board, token, "wan").get("wanstatus"));
	}

	/**
	 * Returns the first IPv4 address of an interface that is up. Returns null when the interface
	 * is missing or down or has no IPv4 address.
	 */
	private static String ipv4(String name) throws IOException {
		NetworkInterface ni = NetworkInterface.getByName(name);
		if (ni != null && ni.isUp())
			for (InetAddress address : Collections.list(ni.getInetAddresses()))
				if (address instanceof Inet4Address)
					return address.getHostAddress();
		return null;
	}

	/**
	 * Wraps failures unchecked, so it can be used inside Board.await's BooleanSupplier.
	 */
	private static JsonNode status(Board board, String token, String id) {
		try {
			for (JsonNode item : JSON.readTree(board.call("GET", "/api/network/status", null, token).body()))
				if (item.get("id").asText().equals(id))
					return item;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("no " + id + " in the network status");
	}

	private static boolean active(Board board, String token) {
		try {
			return JSON.readTree(board.call("GET", "/api/network/wifi/status", null, token).body()).get("active").asBoolean();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Presses the WiFi button (unless it is held already: a write while held could be read as a
	 * release) and holds it until the board command has run count times in all; returns the ms held.
	 */
	private long holdUntil(Board board, String command, int count) throws Exception {
		long pressed = System.currentTimeMillis();
		if (pin(Gpio.WIFI_BUTTON_GPIO_NUM) != 0)
			button(0);
		// Equality is asserted below, so a command that ran too often is caught as well.
		Board.await(() -> count(board, command) >= count, 15);
		long held = System.currentTimeMillis() - pressed;
		assertEquals(count, count(board, command), command);
		return held;
	}

	/** Releases the button, and leaves it released for longer than the thread's slowest look at it (1 s). */
	private void release() throws Exception {
		button(1);
		Thread.sleep(1500);
	}

	private void button(int value) throws IOException {
		pin(Gpio.WIFI_BUTTON_GPIO_NUM, value);
	}

	private static void assertBetween(long min, long max, long value) {
		assertTrue(value >= min && value <= max, value + " not in " + min + ".." + max);
	}

	private static int count(Board board, String command) {
		try {
			// Counts only lines that are exactly the command and one space.
			return (int) board.commands().lines().filter(line -> line.equals(command + " ")).count();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String leds() {
		StringBuilder leds = new StringBuilder();
		for (int pin : LED_PINS)
			leds.append(pin(pin));
		return leds.toString();
	}

	private int pin(int pin) {
		try {
			return Files.readString(boardDir.resolve("gpio/gpio" + pin + "/value")).trim().equals("0") ? 0 : 1;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void pin(int pin, int value) throws IOException {
		Files.writeString(boardDir.resolve("gpio/gpio" + pin + "/value"), Integer.toString(value));
	}

	private String hostapd() throws IOException {
		return Files.readString(boardDir.resolve("etc/hostapd/hostapd.conf"));
	}
}
