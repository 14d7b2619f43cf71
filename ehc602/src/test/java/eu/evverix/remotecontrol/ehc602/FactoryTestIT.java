package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A factory tester's session at start-up: over TCP (-testport), then over the serial test port. */
class FactoryTestIT {

	@TempDir
	Path boardDir;

	@Test
	void testerRunsTheTestCommandsOverTcpAndOverTheSerialTestPort() throws Exception {
		// The tester's socket connects first, before any probe could take the tester's place.
		try (Board board = Board.launch(boardDir, "-testport", "7000", "-test_wait", "60");
				Socket socket = connect(7000)) {
			Line tester = new Line(socket.getInputStream(), socket.getOutputStream());
			// waiting mode runs nothing but testmode enter
			tester.say("get_model");
			assertEquals("OK", tester.ask("testmode enter"));
			// After testmode enter, an unknown command gets no reply either.
			tester.say("no_such_command");
			assertEquals("get_model = 10004", tester.ask("get_model"));

			// A single value gets E1 instead of OK.
			assertEquals("E1", tester.ask("sn w 1"));
			// 'X gives a character's code: 'E is 0x45, as sn r shows.
			assertEquals("OK", tester.ask("sn w 'E,'H,'C,'6,'0,'2,'0,'0,'0,'1,'2,'3"));
			assertEquals("sn = 0x45,0x48,0x43,0x36,0x30,0x32,0x30,0x30,0x30,0x31,0x32,0x33", tester.ask("sn r"));
			assertTrue(Files.readString(board.app().resolve("config/factory/commissioning.json")).contains("\"EHC602000123\""));

			// LEDs 0, 2 and 5 on: their pins go low
			assertEquals("OK", tester.ask("dgo w led 0x25"));
			assertEquals("dgo led = 0x0025", tester.ask("dgo r led"));
			// Read in LED order 0 to 5: gpio0 is LED0, gpio6 is LED2 and gpio24 is LED5, and these
			// three read low.
			assertEquals("0 1 0 1 1 0", gpio(board, 0) + " " + gpio(board, 5) + " " + gpio(board, 6) + " "
					+ gpio(board, 2) + " " + gpio(board, 3) + " " + gpio(board, 24));
			// the WiFi button held (low), an M-Bus overcurrent (high), then both back
			Files.writeString(board.dir.resolve("gpio/gpio4/value"), "0\n");
			Files.writeString(board.dir.resolve("gpio/gpio1/value"), "1\n");
			assertEquals("dgi btnon", tester.ask("dgi r btn"));
			assertEquals("mbus_oc = 1", tester.ask("mbus_oc r"));
			// Both inputs are put back so the later steps see them idle.
			Files.writeString(board.dir.resolve("gpio/gpio4/value"), "1\n");
			Files.writeString(board.dir.resolve("gpio/gpio1/value"), "0\n");
			assertEquals("OK", tester.ask("s4 w 2 1"));
			assertEquals("s4 r 2 = 1", tester.ask("s4 r 2"));
			assertEquals("1", gpio(board, 17));

			// RS485 1 sends to its device end; what RS485 2's device sends is read back
			try (InputStream rs485a = new FileInputStream(board.tty("ttyUSB1"));
					OutputStream rs485b = new FileOutputStream(board.tty("ttyUSB2"))) {
				assertEquals("OK", tester.ask("comm config 1 9600"));
				// Hex, decimal and character forms can be mixed: 0x41 is 'A', 66 is 'B'.
				assertEquals("OK", tester.ask("comm tx 1 0x41,66,'C"));
				assertEquals("ABC", new Line(rs485a, null).read(3000));
				rs485b.write(new byte[] { 1, (byte) 0xFE });
				assertEquals("comm rx 2 = 0x01,0xFE", tester.ask("comm rx 2"));
			}

			board.standIn("mbus_meter.py", "--tty", board.tty("ttyAMA1"), "--address", "5", "--id", "87654321", "--value", "0x06=4660");
			assertEquals("OK", tester.ask("mbus config 4 5 2400 e"));
			assertEquals("OK", tester.ask("mbus tx 4"));
			assertEquals("OK", tester.ask("mbus status 4"));
			// Id 87654321 appears as 0x21,0x43,0x65,0x87 and 4660 (0x1234) as 0x34,0x12, low byte
			// first; "0x.." matches bytes the test does not fix.
			assertTrue(tester.ask("mbus rx 4").matches("mbus 4 = 0x68,0x15,0x15,0x68,0x08,0x05,0x72,0x21,0x43,0x65,0x87,"
					+ "(0x..,){8}0x04,0x06,0x34,0x12,0x00,0x00,0x..,0x16"));

			assertTrue(tester.ask("rtc r").matches("rtc = \\d\\d:\\d\\d:\\d\\d-\\d\\d/\\d\\d/\\d{4}"));
			// The date is taken as day/month: 01/02 becomes "01 Feb".
			assertEquals("OK", tester.ask("rtc w 10:20:30-01/02/2030"));
			assertTrue(board.commands().contains("date -s 01 Feb 2030 10:20:30"), board.commands());
			assertEquals("OK", tester.ask("tz w Europe/Paris"));
			assertEquals("tz = Europe/Paris", tester.ask("tz r"));
			assertEquals("OK", tester.ask("mac w eth1 02:11:22:33:44:55"));
			// the board's eth1 takes the new address at its next start
			assertEquals("mac = 02:00:00:00:60:21", tester.ask("mac r eth1"));
			assertTrue(tester.ask("hostid").startsWith("hostid = "));
			assertTrue(board.commands().contains("docker exec bems /bin/sh -c cat /etc/machine-id"));

			assertEquals("OK", tester.ask("eth start"));
			try (Socket echo = connect(999)) {
				echo.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
				assertEquals("OK = ping", new Line(echo.getInputStream(), null).read(3000));
			}
			assertEquals("OK", tester.ask("eth stop"));

			Path network = board.dir.resolve("etc/systemd/network/20-wired-eth0.network");
			String factory = Files.readString(network);
			Files.writeString(network, "[Match]\nName=eth0\n");
			assertEquals("OK", tester.ask("password Secret1"));
			// The password command puts back the factory network file as well as setting the WiFi
			// passphrase.
			assertEquals(factory, Files.readString(network));
			assertTrue(Files.readString(board.dir.resolve("etc/hostapd/hostapd.conf")).contains("wpa_passphrase=Secret1"));

			// the normal start goes on
			assertEquals("OK", tester.ask("testmode exit"));
			board.awaitPort(3001, 60);
		}

		// The same board again, tested over the other end of its serial test port
		try (var links = Files.list(boardDir.resolve("tty"))) {
			for (Path link : (Iterable<Path>) links::iterator)
				Files.delete(link);
		}
		try (Board board = Board.launch(boardDir, "-test_wait", "60")) {
			Path port = boardDir.resolve("tty/ttyAMA0");
			Board.await(() -> Files.exists(port), 30);
			try (InputStream in = new FileInputStream(port.toFile()); OutputStream out = new FileOutputStream(port.toFile())) {
				Line tester = new Line(in, out);
				String answer = "";
				// The program may not read the port yet: each try waits up to 10 s for a reply,
				// for up to 60 tries.
				for (int i = 0; i < 60 && !answer.equals("OK"); i++)
					answer = tester.ask("testmode enter");
				assertEquals("OK", answer);
				// Late replies to earlier tries are dropped, so the next ask reads its own reply.
				tester.read(1500);
				assertEquals("sn = 0x45,0x48,0x43,0x36,0x30,0x32,0x30,0x30,0x30,0x31,0x32,0x33", tester.ask("sn r"));
				// This session shows the eth1 address written in the first one.
				assertEquals("mac = 02:11:22:33:44:55", tester.ask("mac r eth1"));
				assertEquals("OK", tester.ask("shutdown"));
			}
			assertTrue(board.process.waitFor(30, TimeUnit.SECONDS));
			assertTrue(board.commands().contains("shutdown -h now"), board.commands());
			assertFalse(board.commands().contains("reboot"), board.commands());
		}
	}

	private static String gpio(Board board, int pin) throws IOException {
		return Files.readString(board.dir.resolve("gpio/gpio" + pin + "/value")).trim();
	}

	/** Connects as soon as the port listens: a probe would be taken for the tester. */
	private static Socket connect(int port) throws Exception {
		// Makes about 300 tries 200 ms apart, roughly a minute, before giving up.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i > 300)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/** A text line link: commands end in CR, so do the replies. */
	private static class Line {
		private final InputStream m_in;
		private final OutputStream m_out;

		Line(InputStream in, OutputStream out) {
			m_in = in;
			m_out = out;
		}

		/** Sends a command and returns its reply, without the CR ("" when none comes). */
		String ask(String command) throws Exception {
			// m_out is null on read-only links; only read() may be used on those.
			m_out.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
			m_out.flush();
			StringBuilder reply = new StringBuilder();
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				// Polls available() so a silent link ends the wait at the 10 s deadline instead of
				// blocking in read(). On timeout the partial reply is returned.
				if (m_in.available() == 0) {
					Thread.sleep(20);
					continue;
				}
				int c = m_in.read();
				if (c == '\r')
					return reply.toString();
				reply.append((char) c);
			}
			return reply.toString();
		}

		/** Sends a command that gets no reply, and gives the program time to take it alone. */
		void say(String command) throws Exception {
			// Nothing may be pending before the command, or a later reply would be blamed on it.
			assertEquals("", read(0));
			m_out.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
			m_out.flush();
			assertEquals("", read(500));
		}

		/** What arrives until the link is quiet for ms. */
		String read(int ms) throws Exception {
			StringBuilder text = new StringBuilder();
			long end = System.currentTimeMillis() + ms;
			// Each character that arrives pushes the deadline to 300 ms later. With ms 0 this
			// still drains whatever is already pending.
			while (System.currentTimeMillis() < end || m_in.available() > 0) {
				if (m_in.available() > 0) {
					// One byte is one char, which holds for the ASCII the link carries.
					text.append((char) m_in.read());
					end = System.currentTimeMillis() + 300;
				} else
					Thread.sleep(20);
			}
			return text.toString();
		}
	}
}
