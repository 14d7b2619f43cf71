package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.evverix.remotecontrol.ehc602.comm.RadioConcentratorsDiscoveryThread;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;

/**
 * The gateways and port services as a user selects them (/api/ports, /api/portforwarding,
 * /api/service), reached by clients on their TCP and UDP ports, with the field devices as stand-ins:
 * Modbus slaves (stubs/devices/modbus_slave.py) on both RS485 ports and on loopback port 1470 (a
 * YLC700 on Ethernet), C-Bus units (stubs/devices/cbus_peer.py) on the C-Bus port, and a C-Bus
 * alarms server in this class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewaysIT {
	static final ObjectMapper JSON = new ObjectMapper();
	static final HexFormat HEX = HexFormat.ofDelimiter(" ");

	@TempDir
	static Path dir;
	Board board;
	String token;
	Path modbus, cbus;

	@BeforeAll
	void start() throws Exception {
		board = Board.start(dir.resolve("board"), "-test_wait", "1");
		token = board.login("Gateway-1357");
		// slave 1: a meter; 3 and 4: YLC700 units (info registers from 0xFC1C: firmware, compatibility, model,
		// speed, -, connection); 81: a radio sensor concentrator
		modbus = dir.resolve("modbus.json");
		// Keys 64540 to 64545 are 0xFC1C to 0xFC21.
		String ylcInfo = "\"64540\": 3012, \"64541\": 1, \"64542\": 106, \"64543\": 0, \"64544\": 0, \"64545\": 2";
		Files.writeString(modbus, "{\"1\": {\"input\": {\"500\": 215, \"501\": 480}, \"holding\": {\"0\": 7, \"1\": 0}},"
				+ "\"3\": {\"input\": {" + ylcInfo + ", \"0\": 31, \"1\": 32}}, \"4\": {\"input\": {" + ylcInfo + ", \"0\": 41, \"1\": 42}},"
				+ "\"81\": {\"holding\": {\"0\": 77}}}");
		board.standIn("modbus_slave.py", modbus.toString(), "--rtu", board.tty("ttyUSB1"), "--rtu", board.tty("ttyUSB2"), "--tcp", "1470");
		cbus = dir.resolve("cbus.json");
		Files.writeString(cbus, "{\"units\": {\"5\": {\"32\": [1, 2, 3]}, \"6\": {\"32\": [4], \"34\": [5, 6]}}}");
		board.standIn("cbus_peer.py", cbus.toString(), board.tty("ttyUSB0"));
	}

	@AfterAll
	void stop() throws Exception {
		if (board != null)
			board.close();
	}

	@Test
	@Order(1)
	void modbusTransparentConvertsTcpToRtuAndPassesRtuThrough() throws Exception {
		call("PUT", "/api/service/modbus_transparent/rs485_2",
				"{\"protocol\":\"modbus_tcp\",\"baudrate\":19200,\"parity\":\"even\",\"bits\":8,\"stopBits\":\"2\",\"timeout\":1000}");
		ports("undefined", "modbus_transparent", "undefined");
		// MBAP request (transaction 0x0102) for input registers 500-501 of slave 1: the RTU reply comes back under the same header
		byte[] read = hex("01 02 00 00 00 06 01 04 01 f4 00 02");
		// 0x00d7 = 215 and 0x01e0 = 480, the values of input registers 500 and 501 of slave 1.
		assertEquals("01 02 00 00 00 07 01 04 04 00 d7 01 e0", await(() -> ask(1472, read, 1500), "01 02 00 00 00 07", 20));
		// A single-register write is answered with the request itself; holding register 1 then
		// holds 0x1234.
		assertEquals("00 09 00 00 00 06 01 06 00 01 12 34", ask(1472, hex("00 09 00 00 00 06 01 06 00 01 12 34"), 1500));
		assertEquals(0x1234, JSON.readTree(modbus.toFile()).get("1").get("holding").get("1").asInt());
		// no slave 2; slave 1 answers an unknown register with an exception, which the gateway does not pass on
		assertEquals("", ask(1472, hex("00 0a 00 00 00 06 02 04 01 f4 00 01"), 2500));
		assertEquals("", ask(1472, hex("00 0b 00 00 00 06 01 04 00 63 00 01"), 2500));
		// the service's serial settings are the port's (a pseudo-terminal refuses the parity bit itself, so
		// parity shows as input parity checking)
		List<String> stty = stty("ttyUSB2");
		assertTrue(stty.containsAll(List.of("19200", "inpck", "cs8", "cstopb")), stty.toString());

		// RTU over TCP: the frames pass as they are; a wrong CRC gets nothing
		call("PUT", "/api/service/modbus_transparent/rs485_2",
				"{\"protocol\":\"modbus_rtu\",\"baudrate\":9600,\"parity\":\"none\",\"bits\":8,\"stopBits\":\"1\",\"timeout\":1000}");
		byte[] rtu = rtu(1, 4, 0x01, 0xf4, 0x00, 0x02);
		assertEquals("01 04 04 00 d7 01 e0 4b a4", await(() -> ask(1472, rtu, 1500), "01 04", 20));
		// Index 7 is the last byte of the 8-byte frame: the second CRC byte.
		rtu[7]++;
		assertEquals("", ask(1472, rtu, 2500));
		stty = stty("ttyUSB2");
		assertTrue(stty.containsAll(List.of("9600", "-inpck", "cs8", "-cstopb")), stty.toString());
	}

	@Test
	@Order(2)
	void cbusTransparentAnswersAndAlarmsAreForwardedToTheServer() throws Exception {
		// Port 0 takes a free port. The server listens on loopback only and has a backlog of 4.
		try (ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
			List<String> alarms = new ArrayList<>();
			Thread alarmsServer = new Thread(() -> {
				// the alarms server acknowledges each alarm frame to its unit and register
				try (Socket s = server.accept()) {
					// An alarm frame is 7 bytes long. Bytes 1 and 2 are the unit and register that
					// the acknowledge is sent back to.
					byte[] alarm = s.getInputStream().readNBytes(7);
					synchronized (alarms) {
						alarms.add(HEX.formatHex(alarm));
					}
					s.getOutputStream().write(cbusFrame(alarm[1], alarm[2], 0xB1, 0x55));
				} catch (IOException e) {
					// the program closed the connection
				}
			});
			alarmsServer.start();
			call("PUT", "/api/service/cbus_transparent", "{\"protocol\":\"cbus\",\"baudrate\":9600,\"parity\":\"none\",\"bits\":8,"
					+ "\"stopBits\":\"1\",\"timeout\":2000,\"serverEnabled\":true,\"serverUrl\":\"127.0.0.1\",\"serverPort\":" + server.getLocalPort() + "}");
			ports("undefined", "undefined", "cbus_transparent");

			// Checksum: 0xB1+0x05+0x00+0x05+0x20+1+2+3 = 225 = 0xE1.
			assertEquals("b1 05 00 05 20 01 02 03 e1", await(() -> ask(10001, cbusFrame(5, 0, 0x20), 1500), "b1", 20));
			// a write is answered with its header, and unit 6 keeps the data
			assertEquals("b1 06 00 02 21 da", ask(10001, cbusFrame(6, 0, 0x21, 9, 8), 1500));
			assertEquals("[9,8]", JSON.readTree(cbus.toFile()).get("units").get("6").get("32").toString());
			// a monitoring request (0xB8 with the wanted commands): every answer, up to the end frame
			assertEquals("b1 05 00 05 20 01 02 03 e1 b1 06 00 04 20 09 08 ec b1 06 00 04 22 05 06 e8 b1 00 00 02 bc 6f",
					ask(10001, cbusFrame(0, 0, 0xB8, 0x20, 0x22), 3000));
			// a wrong checksum is not sent on, and a unit that is not there leaves the client without an answer
			byte[] bad = cbusFrame(5, 0, 0x20);
			// Index 5 is the checksum of this 6-byte frame.
			bad[5]++;
			assertEquals("", ask(10001, bad, 2500));
			// 3500 ms of quiet outlasts the service's 2000 ms timeout.
			assertEquals("", ask(10001, cbusFrame(9, 0, 0x20), 3500));

			// unit 6 raises an alarm: the server gets it, and its acknowledge reaches the unit
			ObjectNode state = (ObjectNode) JSON.readTree(cbus.toFile());
			state.putArray("alarms").addObject().put("addr", 6).put("reg", 1).putArray("data").add(7);
			Files.writeString(cbus, state.toString());
			alarmsServer.join(20000);
			assertEquals("[b1 06 01 03 b0 07 72]", alarms.toString());
			assertTrue(await(() -> JSON.readTree(cbus.toFile()).get("alarms").get(0).has("ack"), 10), Files.readString(cbus));
			// 85 is the 0x55 the alarms server sent.
			assertEquals("[85]", JSON.readTree(cbus.toFile()).get("alarms").get(0).get("ack").toString());
		}
	}

	@Test
	@Order(3)
	void ylcServiceRoutesRequestsBySlaveAddress() throws Exception {
		// the YLC unit on Ethernet takes loopback port 1470, so the service listens on 1480
		call("PUT", "/api/portforwarding", "{\"id\":\"ylc_rs485_1\",\"service\":\"ylc\",\"from\":{\"port\":\"all\",\"ipport\":1480,"
				+ "\"ipprotocol\":\"tcp\"},\"to\":{\"port\":\"rs485_1\"}}");
		call("PUT", "/api/service/ylc", ylcService("modbus_rtu"));
		call("POST", "/api/ylc/device", ylc("22222222-0000-0000-0000-000000000003", "rs485_1", 3, ""));
		call("POST", "/api/ylc/device", ylc("22222222-0000-0000-0000-000000000004", "eth0", 4, "127.0.0.1"));
		ports("ylc", "undefined", "undefined");

		// RTU framing: unit 3 on RS485 answers; no unit has address 9; a wrong CRC gets nothing
		assertEquals("03 04 04 00 1f 00 20 " + HEX.formatHex(crc(3, 4, 4, 0, 0x1f, 0, 0x20)),
				await(() -> ask(1480, rtu(3, 4, 0, 0, 0, 2), 2000), "03 04", 30));
		assertEquals("", ask(1480, rtu(9, 4, 0, 0, 0, 2), 2500));
		byte[] bad = rtu(3, 4, 0, 0, 0, 2);
		// Index 6 is the first CRC byte of this 8-byte frame.
		bad[6]++;
		assertEquals("", ask(1480, bad, 2500));

		// Modbus TCP framing: unit 4 on Ethernet answers under the client's header
		call("PUT", "/api/service/ylc", ylcService("modbus_tcp"));
		byte[] tcp = hex("00 07 00 00 00 06 04 04 00 00 00 02");
		// 0x29 and 0x2a are unit 4's registers 0 and 1 (41 and 42).
		assertEquals("00 07 00 00 00 07 04 04 04 00 29 00 2a", await(() -> ask(1480, tcp, 2000), "00 07", 30));
		String diag = call("GET", "/api/ylc/diag/comm", null);
		assertTrue(diag.contains("\"address\":4,\"port\":\"eth0\",\"ip\":\"127.0.0.1\",\"model\":\"YLC 740 v2n\",\"fwVersion\":\"730.12.01\""), diag);
	}

	@Test
	@Order(4)
	void bacnetTransparentRunsItsAgentAndWritesItsConfiguration() throws Exception {
		Path agent1 = board.dir.resolve("home/pi/ehc602/bacnet/agent1/config.json");
		Path agent2 = board.dir.resolve("home/pi/ehc602/bacnet/agent2/config.json");
		// the forwarded port of the first port's agent: the loopback interface, UDP 47820
		call("PUT", "/api/portforwarding", "{\"id\":\"bacnet_transparent_rs485_1\",\"service\":\"bacnet_transparent\",\"from\":{\"port\":\"local\","
				+ "\"ipport\":47820,\"ipprotocol\":\"udp\"},\"to\":{\"port\":\"rs485_1\"}}");
		ports("bacnet_transparent", "bacnet_transparent", "undefined");
		JsonNode bip = JSON.readTree(agent1.toFile()).get("bacnet_conf").get("bip_conf");
		assertEquals("localhost", bip.get("iface_name").asText());
		// 47820 is the port from the forwarding entry set just above.
		assertEquals(47820, bip.get("bacnet_port").asInt());
		// each agent's BBMD table: the default entry and its companion agent's port
		assertTrue(await(() -> bbmd(agent1).equals("[47808, 47810]") && bbmd(agent2).equals("[47808, 47820]"), 20),
				Files.readString(agent1) + Files.readString(agent2));
		assertTrue(await(() -> agentRunning(1) && agentRunning(2), 40), board.commands());

		// an agent that ends is started again
		new ProcessBuilder("pkill", "-f", "^maintask1 ").start().waitFor();
		assertTrue(await(() -> !agentRunning(1), 5));
		assertTrue(await(() -> agentRunning(1), 40), board.commands());

		// the BBMD switch off: the first agent's default entries go
		call("PUT", "/api/service/bbmd/rs485_1", "{\"bbmdDefault\":\"disabled\"}");
		assertTrue(await(() -> bbmd(agent1).equals("[]"), 20), Files.readString(agent1));
		assertEquals("[47808, 47820]", bbmd(agent2));

		// the service ends with its agents (once running again: the reload may end the old agent after the new start)
		assertTrue(await(() -> agentRunning(1) && agentRunning(2), 40), board.commands());
		ports("undefined", "undefined", "undefined");
		assertTrue(await(() -> !agentRunning(1) && !agentRunning(2), 20), board.commands());
		assertTrue(board.commands().contains("kill_agent agent2"), board.commands());
	}

	@Test
	@Order(5)
	void radioConcentratorsAreDiscoveredAndReachedOnPort7554() throws Exception {
		ports("virtual_device", "undefined", "undefined");
		assertTrue(await(() -> call("GET", "/api/vdev/devices", null).contains("00000000-0000-0000-0000-111111111111"), 10));
		ObjectNode dev = JSON.createObjectNode().put("id", "33333333-0000-0000-0000-000000000081").put("enabled", true).put("category", "csw")
				.put("model", "csw868").put("address", 81).put("protocol", "modbus").put("connection", "00000000-0000-0000-0000-111111111111")
				.put("isExposed", "no").put("virtualAddress", 30).put("description", "csw868 81").put("automaticallyAdded", "no")
				.put("radioPollingPeriod", 0);
		dev.putObject("options");
		call("POST", "/api/vdev/devices", dev.toString());
		// the monitoring service starts again with the concentrator
		ports("virtual_device", "undefined", "undefined");

		String query = constant("MESSAGGIO_RICERCA_DISPOSITIVO");
		String expected = constant("MESSAGGIO_RISPOSTA_DISPOSITIVO_RILEVATO") + ";7554:81:Concentratore sonde radio #81";
		assertEquals(expected, await(() -> discover(query), expected, 20));
		// an RTU frame on TCP 7554 goes to the RS485 port of the monitoring service
		assertEquals("51 03 02 00 4d " + HEX.formatHex(crc(0x51, 3, 2, 0, 0x4d)), ask(7554, rtu(81, 3, 0, 0, 0, 1), 4000));
	}

	// ---- helpers

	String call(String method, String path, String body) {
		try {
			return board.call(method, path, body, token).body();
		} catch (Exception e) {
			// Failures come back as text instead of being thrown, and the assertions then fail on
			// the content.
			return e.toString();
		}
	}

	/** Sets the services of rs485_1, rs485_2 and cbus (mbus unused), as the web front end's port page does. */
	void ports(String rs485_1, String rs485_2, String cbus) throws Exception {
		call("PUT", "/api/ports", "[{\"id\":\"rs485_1\",\"service\":\"" + rs485_1 + "\"},{\"id\":\"rs485_2\",\"service\":\"" + rs485_2 + "\"},"
				+ "{\"id\":\"mbus\",\"service\":\"undefined\"},{\"id\":\"cbus\",\"service\":\"" + cbus + "\"}]");
		// the services start again 2 s later
		Thread.sleep(3500);
	}

	static String ylcService(String protocol) {
		return "{\"protocol\":\"" + protocol + "\",\"enableDataExchange\":false,\"enableAlarms\":false,\"sendAlarms\":false,\"commTimeout\":\"std\"}";
	}

	static String ylc(String id, String connection, int address, String ip) {
		return "{\"id\":\"" + id + "\",\"enabled\":true,\"description\":\"YLC " + address + "\",\"connection\":\"" + connection
				+ "\",\"address\":" + address + ",\"ip\":\"" + ip + "\",\"enableDatalogger\":false}";
	}

	/** The speed and flags of a serial port as the program set them (stty of its device in the board's /dev). */
	List<String> stty(String port) throws Exception {
		// The board's /dev entry is a link to a pseudo-terminal; it is read through the program's
		// /proc root, which needs Linux and the same user.
		Path pts = Files.readSymbolicLink(Path.of("/proc/" + board.process.pid() + "/root/dev/" + port));
		Process p = new ProcessBuilder("stty", "-a", "-F", pts.toString()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor(5, TimeUnit.SECONDS);
		// The output is split on whitespace and semicolons, so each flag or number is an item of
		// the list.
		return List.of(out.split("[\\s;]+"));
	}

	/** Sends a request on a TCP port of the program and returns what comes back until it is quiet (hex). */
	static String ask(int port, byte[] request, int quietMs) {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(quietMs);
			socket.getOutputStream().write(request);
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[512];
			// Ends when the program closes the connection or stays quiet for quietMs.
			for (int n; (n = in.read(buffer)) > 0;)
				answer.write(buffer, 0, n);
		} catch (SocketTimeoutException e) {
			// quiet: the answer is complete
		} catch (IOException e) {
			// The exception text never starts with a hex prefix, so the await with an expected
			// start keeps asking.
			return e.toString();
		}
		return HEX.formatHex(answer.toByteArray());
	}

	static String discover(String query) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(2000);
			byte[] data = query.getBytes();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 7553));
			DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
			socket.receive(reply);
			return new String(reply.getData(), 0, reply.getLength());
		} catch (IOException e) {
			return e.toString();
		}
	}

	/** A message of the discovery protocol, as the program's discovery thread names it. */
	static String constant(String name) throws Exception {
		// The private static field is read by reflection, so the test uses the program's own
		// messages.
		java.lang.reflect.Field field = RadioConcentratorsDiscoveryThread.class.getDeclaredField(name);
		field.setAccessible(true);
		return (String) field.get(null);
	}

	String bbmd(Path config) {
		try {
			List<Integer> ports = new ArrayList<>();
			for (JsonNode entry : JSON.readTree(config.toFile()).get("bacnet_conf").get("bip_conf").get("bbmd"))
				ports.add(entry.get("port").asInt());
			return ports.toString();
		} catch (IOException e) {
			return e.toString();
		}
	}

	static boolean agentRunning(int agent) {
		try {
			return new ProcessBuilder("pgrep", "-f", "^maintask" + agent + " ").start().waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	static byte[] hex(String text) {
		return HEX.parseHex(text);
	}

	static byte[] crc(int... bytes) {
		byte[] frame = rtu(bytes);
		return new byte[] { frame[frame.length - 2], frame[frame.length - 1] };
	}

	/**
	 * Two zero bytes are left at the end for addCrc; crc() returns the frame's last two bytes.
	 */
	static byte[] rtu(int... bytes) {
		byte[] frame = new byte[bytes.length + 2];
		for (int i = 0; i < bytes.length; i++)
			frame[i] = (byte) bytes[i];
		return ModbusProtocol.addCrc(frame);
	}

	static byte[] cbusFrame(int address, int register, int command, int... data) {
		byte[] frame = new byte[6 + data.length];
		frame[0] = (byte) 0xB1;
		frame[1] = (byte) address;
		frame[2] = (byte) register;
		// The length byte counts the command and checksum bytes plus the data.
		frame[3] = (byte) (2 + data.length);
		frame[4] = (byte) command;
		for (int i = 0; i < data.length; i++)
			frame[5 + i] = (byte) data[i];
		int sum = 0;
		// Sums every byte but the last, keeping only the low 8 bits. For example cbusFrame(6, 0,
		// 0x21) sums 0xB1+6+0+2+0x21 = 218 = 0xDA.
		for (int i = 0; i < frame.length - 1; i++)
			sum += frame[i] & 0xFF;
		frame[frame.length - 1] = (byte) sum;
		return frame;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static boolean await(Check condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			try {
				// An exception counts as "not yet", and the condition is tried again 300 ms later.
				if (condition.ok())
					return true;
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(300);
		}
		return false;
	}

	/** Asks until the answer starts as expected (the services start again some seconds after a change) and returns the last answer. */
	static String await(Supplier<String> ask, String start, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Asks at least once, even when seconds is 0.
		String answer = ask.get();
		while (!answer.startsWith(start) && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			answer = ask.get();
		}
		return answer;
	}
}
