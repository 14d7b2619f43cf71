package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Field devices configured through /api/vdev and /api/ylc as a user does, answered by the device
 * stand-ins on the board's serial ports and on loopback, and read back through the API, the
 * virtual-device Modbus TCP server and the datalogger database.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MonitoringIT {
	static final String RS485_1 = "00000000-0000-0000-0000-111111111111";
	static final String SENSOR = "11111111-0000-0000-0000-000000000005";
	static final String METER = "11111111-0000-0000-0000-000000000007";
	static final String ABSENT = "11111111-0000-0000-0000-000000000009";
	static final String CBUS = "00000000-0000-0000-0000-444444444444";
	static final String UPX = "11111111-0000-0000-0000-000000000100";
	static final ObjectMapper JSON = new ObjectMapper();

	@TempDir
	static Path dir;
	Board board;
	String token;
	Path modbusState;
	Path cbusState;
	final List<Process> standIns = new ArrayList<>();

	@BeforeAll
	void start() throws Exception {
		// the site's season marker: label 7, read from the remote node's label 3; the UPX798 clock follows the controller's
		Path site = Files.createDirectories(dir.resolve("board/home/pi/ehc602/backend/config/site"));
		Files.writeString(site.resolve("labels.properties"), "7=0,21,0,0,127.0.0.1,3,season,Season marker\n");
		Files.writeString(site.resolve("taw.json"), "{\"seasonFlag\":7,\"dateAutomaticUpdate\":true}");
		board = Board.start(dir.resolve("board"), "-test_wait", "1");
		token = login();
		modbusState = dir.resolve("modbus.json");
		writeModbus(215, 650);
		standIns.add(standIn("modbus_slave.py", modbusState.toString(), "--rtu", tty("ttyUSB1"), "--rtu", tty("ttyUSB2"), "--tcp", "502"));
		cbusState = dir.resolve("cbus.json");
		Files.writeString(cbusState, "{\"upx\":100,\"clock_offset_min\":-90,\"aps\":{"
				+ "\"1\":{\"num\":1,\"descr\":\"Flat 1\",\"season\":1,\"setpoints\":[205,190,180],"
				+ "\"eps\":[{\"status\":1,\"temp\":215,\"rssi\":-60,\"zone\":1}]},"
				+ "\"2\":{\"num\":2,\"descr\":\"Flat 2\",\"season\":0,\"setpoints\":[210,190,180],"
				+ "\"eps\":[{\"status\":5,\"temp\":187,\"rssi\":-70,\"zone\":1}]}}}");
		standIns.add(standIn("cbus_units.py", cbusState.toString(), tty("ttyUSB0")));

		call("PUT", "/api/ports", "[{\"id\":\"rs485_1\",\"service\":\"virtual_device\"},{\"id\":\"rs485_2\",\"service\":\"undefined\"},"
				+ "{\"id\":\"mbus\",\"service\":\"undefined\"},{\"id\":\"cbus\",\"service\":\"virtual_device\"}]");
		Board.await(() -> devices().contains(RS485_1) && devices().contains(CBUS), 10);
		addDevice(SENSOR, "mdbsensor", "sac020", 5, RS485_1, 10, null);
		addDevice(METER, "emr1", "iem2055", 7, RS485_1, 11, null);
		addDevice(ABSENT, "mdbsensor", "sac020", 9, RS485_1, 12, null);
		addDevice(UPX, "cbusdev", "upx798c1", 100, CBUS, 20, "numApartments");
	}

	@AfterAll
	void stop() throws Exception {
		for (Process p : standIns)
			p.destroy();
		if (board != null)
			board.close();
	}

	@Test
	void rs485DevicesArePolledAndServedOnTheApiAndTheModbusServer() throws Exception {
		assertTrue(await(() -> status(SENSOR).contains("\"status\":\"ok\""), 90), status(SENSOR));
		assertTrue(await(() -> status(METER).contains("\"status\":\"ok\""), 30), status(METER));
		String measures = call("GET", "/api/vdev/diag/measures/" + SENSOR, null);
		assertTrue(measures.contains("{\"status\":\"ok\",\"descr\":\"temperature\",\"unit\":\"°C\",\"value\":\"21.5\"}"), measures);
		assertTrue(measures.contains("\"descr\":\"co2\",\"unit\":\"ppm\",\"value\":\"650\""), measures);
		measures = call("GET", "/api/vdev/diag/measures/" + METER, null);
		assertTrue(measures.contains("\"descr\":\"voltage\",\"unit\":\"V\",\"value\":\"230.0\""), measures);
		assertTrue(measures.contains("\"descr\":\"activePosEnergy\",\"unit\":\"kWh\",\"value\":\"123.456\""), measures);

		// the virtual devices on the Modbus TCP server: temperature in tenths, humidity, CO2; the meter's voltage as a float
		assertEquals(List.of(215, 48, 650), modbusTcp(10, 4, 0, 3));
		assertEquals(List.of(0x4366, 0), modbusTcp(11, 4, 0, 2));

		// a device that does not answer is in error with a timeout
		assertTrue(await(() -> status(ABSENT).contains("\"status\":\"error\",\"errorDetail\":\"timeout\""), 30), status(ABSENT));

		// a new value of the device is read on demand
		writeModbus(198, 720);
		String request = JSON.readTree(call("GET", "/api/vdev/diag/forced/read/" + SENSOR, null)).get("requestId").asText();
		String state = "";
		for (int i = 0; i < 60 && !state.contains("completed") && !state.contains("error"); i++, Thread.sleep(500))
			state = call("GET", "/api/vdev/diag/forced/status/" + request, null);
		assertTrue(state.contains("\"completed\""), state);
		assertTrue(call("GET", "/api/vdev/diag/measures/" + SENSOR, null).contains("\"value\":\"19.8\""));
		assertEquals(List.of(198, 48, 720), modbusTcp(10, 4, 0, 3));
	}

	@Test
	void upx798ReadsItsApartmentsAndFollowsTheSeasonMarkerAndTheDate() throws Exception {
		assertTrue(await(() -> status(UPX).contains("\"status\":\"ok\""), 90), status(UPX));
		// each apartment: status, 3 zone set points, season, then 7 registers an end point (type, temperature, correction,
		// RSSI in dBm from the raw byte, valve, alarms, zone); the second apartment from register 145
		assertEquals(List.of(0, 205, 190, 180, 1, 0, 215, 0, 0xFF98), modbusTcp(20, 4, 0, 9));
		// the second apartment's end point: valve closed (status bit 0), an alarm (status bit 2)
		assertEquals(List.of(210), modbusTcp(20, 4, 146, 1));
		assertEquals(List.of(187, 0, 0xFF93, 0, 2), modbusTcp(20, 4, 151, 5));
		// the season marker (remote label 3 = 0.0: winter) is written to the apartment in summer, and the unit's clock is set
		for (int i = 0; i < 8 && !(cbus().get("aps").get("1").get("season").asInt() == 0 && cbus().get("clock_offset_min").asInt() != -90); i++) {
			Thread.sleep(5000);
			forcedRead(UPX);
		}
		assertEquals(0, cbus().get("aps").get("1").get("season").asInt(), cbus().toString());
		int rome = java.time.ZoneId.of("Europe/Rome").getRules().getOffset(java.time.Instant.now()).getTotalSeconds() / 60;
		assertTrue(Math.abs(cbus().get("clock_offset_min").asInt() - rome) <= 1, cbus().toString());
	}

	// ---- helpers

	JsonNode cbus() throws Exception {
		return JSON.readTree(cbusState.toFile());
	}

	String forcedRead(String id) throws Exception {
		String request = JSON.readTree(call("GET", "/api/vdev/diag/forced/read/" + id, null)).get("requestId").asText();
		String state = "";
		for (int i = 0; i < 60 && !state.contains("completed") && !state.contains("error"); i++, Thread.sleep(500))
			state = call("GET", "/api/vdev/diag/forced/status/" + request, null);
		return state;
	}

	String login() throws Exception {
		String first = JSON.readTree(board.call("POST", "/api/account/login",
				"{\"username\":\"admin\",\"password\":\"CHANGE_ME_DEFAULT_PASSWORD\"}", null).body()).get("token").asText();
		board.call("POST", "/api/account/password",
				"{\"username\":\"admin\",\"password\":\"CHANGE_ME_DEFAULT_PASSWORD\",\"newPassword\":\"Monitor-2468\"}", first);
		return JSON.readTree(board.call("POST", "/api/account/login",
				"{\"username\":\"admin\",\"password\":\"Monitor-2468\"}", null).body()).get("token").asText();
	}

	String call(String method, String path, String body) {
		try {
			return board.call(method, path, body, token).body();
		} catch (Exception e) {
			return e.toString();
		}
	}

	String devices() {
		return call("GET", "/api/vdev/devices", null);
	}

	void addDevice(String id, String category, String model, int address, String connection, int virtualAddress, String option) throws Exception {
		ObjectNode dev = JSON.createObjectNode().put("id", id).put("enabled", true).put("category", category).put("model", model)
				.put("address", address).put("protocol", "modbus").put("connection", connection).put("isExposed", "yes")
				.put("virtualAddress", virtualAddress).put("description", model + " " + address).put("automaticallyAdded", "no")
				.put("radioPollingPeriod", 0);
		ObjectNode options = dev.putObject("options");
		if (option != null)
			options.put(option, "2");
		call("POST", "/api/vdev/devices", dev.toString());
	}

	String status(String id) {
		try {
			for (JsonNode item : JSON.readTree(call("GET", "/api/vdev/diag/status", null)))
				if (item.get("id").asText().equals(id))
					return item.toString();
		} catch (Exception e) {
			// not ready yet
		}
		return "";
	}

	static boolean await(Supplier<Boolean> condition, int seconds) throws InterruptedException {
		Board.await(condition::get, seconds);
		return condition.get();
	}

	String tty(String name) {
		return board.dir.resolve("tty/" + name).toString();
	}

	Process standIn(String name, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("python3", Board.REPO.resolve("stubs/devices/" + name).toString()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(name + ".out").toFile()).start();
	}

	/**
	 * The SAC020 at 5 (input registers 500..505) and the iEM2055 meter at 7 on RS485, and the remote node (unit 250 on
	 * TCP port 502) whose label 3 holds the float 0.0 at 60006.
	 */
	void writeModbus(int temperature, int co2) throws Exception {
		String state = "{\"5\":{\"input\":{\"500\":" + temperature + ",\"501\":480,\"502\":0,\"503\":0,\"504\":0,\"505\":" + co2 + "}},"
				+ "\"7\":{\"input\":{\"3000\":0,\"3001\":5,\"3028\":0,\"3029\":230,\"3054\":0,\"3055\":1,\"3084\":0,\"3085\":1,"
				+ "\"3212\":0,\"3213\":0,\"3214\":1,\"3215\":57920,\"3228\":0,\"3229\":0,\"3230\":0,\"3231\":1000}},"
				+ "\"250\":{\"holding\":{\"60006\":0,\"60007\":0}}}";
		Path tmp = modbusState.resolveSibling("modbus.tmp");
		Files.writeString(tmp, state);
		Files.move(tmp, modbusState, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	/** Reads registers of a virtual device from the program's Modbus TCP server (port 1471). */
	static List<Integer> modbusTcp(int unit, int function, int address, int count) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 1471)) {
			socket.setSoTimeout(5000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeShort(1);
			out.writeShort(0);
			out.writeShort(6);
			out.writeByte(unit);
			out.writeByte(function);
			out.writeShort(address);
			out.writeShort(count);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			in.readFully(new byte[7]);
			assertEquals(function, in.readUnsignedByte());
			int bytes = in.readUnsignedByte();
			List<Integer> values = new ArrayList<>();
			for (int i = 0; i < bytes / 2; i++)
				values.add(in.readUnsignedShort());
			return values;
		}
	}
}
