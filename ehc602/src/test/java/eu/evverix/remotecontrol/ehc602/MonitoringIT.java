package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
	static final String YLC = "22222222-0000-0000-0000-000000000003";
	static final String GATEWAY = "11111111-0000-0000-0000-000000000020";
	static final String MBUS = "00000000-0000-0000-0000-333333333333";
	static final String CDP = "11111111-0000-0000-0000-000000000021";
	static final String HEAT_METER = "11111111-0000-0000-0000-000000000001";
	static final String CSW = "11111111-0000-0000-0000-000000000040";
	static final ObjectMapper JSON = new ObjectMapper();
	static final ZoneId ROME = ZoneId.of("Europe/Rome");

	@TempDir
	static Path dir;
	Board board;
	String token;
	Path modbusState;
	Path cbusState;
	int clockAhead;

	@BeforeAll
	void start() throws Exception {
		// the site's season marker: label 7, read from the remote node's label 3; the UPX798 clock follows the controller's
		Path site = Files.createDirectories(dir.resolve("board/home/pi/ehc602/backend/config/site"));
		Files.writeString(site.resolve("labels.properties"), "7=0,21,0,0,127.0.0.1,3,season,Season marker\n");
		Files.writeString(site.resolve("taw.json"), "{\"seasonFlag\":7,\"dateAutomaticUpdate\":true}");
		// the board's clock is set so many whole minutes ahead that it starts in the hour of the datalogger's daily check
		// (12) and reaches the quarter hour 12:15, when the datalogger logs, three to four minutes after the start, when
		// the devices have been read
		ZonedDateTime then = Instant.ofEpochSecond(((System.currentTimeMillis() / 1000 + 180) / 60 + 1) * 60).atZone(ROME);
		ZonedDateTime quarter = then.withHour(12).withMinute(15);
		clockAhead = (int) Duration.between(then, quarter.isBefore(then) ? quarter.plusDays(1) : quarter).toMinutes();
		Files.writeString(dir.resolve("board/clock"), "+" + clockAhead * 60 + "s");
		board = Board.start(dir.resolve("board"), "-test_wait", "1");
		token = board.login("Monitor-2468");
		Board.tcp(6011, "log_start info\r\n", 500);
		// alarms are logged when mail is on; the SMTP server on loopback is absent, so no mail leaves
		call("PUT", "/api/mail/config", "{\"enabled\":true,\"smtp\":{\"service\":\"smtpNoAuth\",\"host\":\"127.0.0.1\",\"port\":2525,"
				+ "\"mail\":\"ehc602@localhost\",\"password\":\"\"},\"fromDescr\":\"EHC602\",\"to\":[{\"mail\":\"tech@localhost\","
				+ "\"sendAlarms\":true,\"sendPasswordRecovery\":false,\"sendCsvData\":false}]}");
		modbusState = dir.resolve("modbus.json");
		writeModbus(215, 650);
		board.standIn("modbus_slave.py", modbusState.toString(), "--rtu", board.tty("ttyUSB1"), "--rtu", board.tty("ttyUSB2"), "--tcp", "502");
		cbusState = dir.resolve("cbus.json");
		Files.writeString(cbusState, "{\"upx\":100,\"clock_offset_min\":-90,\"aps\":{"
				+ "\"1\":{\"num\":1,\"descr\":\"Flat 1\",\"season\":1,\"setpoints\":[205,190,180],"
				+ "\"eps\":[{\"status\":1,\"temp\":215,\"rssi\":-60,\"zone\":1}]},"
				+ "\"2\":{\"num\":2,\"descr\":\"Flat 2\",\"season\":0,\"setpoints\":[210,190,180],"
				+ "\"eps\":[{\"status\":5,\"temp\":187,\"rssi\":-70,\"zone\":1}]}}}");
		board.standIn("cbus_units.py", cbusState.toString(), board.tty("ttyUSB0"));
		board.standIn("mbus_meter.py", "--tty", board.tty("ttyAMA1"), "--address", "1", "--value", "0x06=1234", "--value", "0x13=5678");

		call("PUT", "/api/service/ylc", "{\"protocol\":\"modbus_rtu\",\"enableDataExchange\":true,\"enableAlarms\":true,"
				+ "\"sendAlarms\":false,\"commTimeout\":\"std\"}");
		call("POST", "/api/ylc/device", "{\"id\":\"" + YLC + "\",\"enabled\":true,\"description\":\"Boiler room\","
				+ "\"connection\":\"rs485_2\",\"address\":3,\"ip\":\"\",\"enableDatalogger\":false}");
		call("PUT", "/api/ports", "[{\"id\":\"rs485_1\",\"service\":\"virtual_device\"},{\"id\":\"rs485_2\",\"service\":\"ylc\"},"
				+ "{\"id\":\"mbus\",\"service\":\"virtual_device\"},{\"id\":\"cbus\",\"service\":\"virtual_device\"}]");
		Board.await(() -> devices().contains(RS485_1) && devices().contains(MBUS) && devices().contains(CBUS), 10);
		addDevice(SENSOR, "mdbsensor", "sac020", 5, RS485_1, 10, null);
		addDevice(METER, "emr1", "iem2055", 7, RS485_1, 11, null);
		addDevice(ABSENT, "mdbsensor", "sac020", 9, RS485_1, 12, null);
		addDevice(UPX, "cbusdev", "upx798c1", 100, CBUS, 20, "numApartments");
		addDevice(GATEWAY, "mbusgtw", "cmc42x", 20, RS485_1, 0, null);
		addDevice(CDP, "mbusgtw", "cdpv2", 21, RS485_1, 0, null);
		addDevice(HEAT_METER, "hmr", "stdmbusmeter", 1, MBUS, 30, null);
		addDevice(CSW, "csw", "csw868", 40, RS485_1, 40, null);
	}

	@AfterAll
	void stop() throws Exception {
		if (board != null)
			board.close();
	}

	@Test
	void rs485DevicesArePolledAndServedOnTheApiAndTheModbusServer() throws Exception {
		// what the front end offers: the categories and the models of one
		assertTrue(call("GET", "/api/vdev/categories", null).contains("{\"id\":\"mdbsensor\",\"description\":\"Modbus room sensors\"}"));
		JsonNode models = JSON.readTree(call("GET", "/api/vdev/models/cbusdev", null));
		assertEquals("upx798c1 5", models.get(0).get("id").asText() + " " + models.get(0).get("pollingPeriod").asInt());
		assertTrue(await(() -> read(SENSOR), 90), status(SENSOR));
		assertTrue(await(() -> read(METER), 30), status(METER));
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
		// and once deleted it is neither configured nor polled nor served
		call("DELETE", "/api/vdev/devices/" + ABSENT, null);
		assertTrue(await(() -> status(ABSENT).isEmpty() && !devices().contains(ABSENT), 30), status(ABSENT));
		assertTrue(await(() -> {
			try {
				return modbusTcp(12, 4, 0, 1).equals(List.of(0xFFFF));
			} catch (Exception e) {
				return false;
			}
		}, 30));

		// a new value of the device is read on demand
		writeModbus(198, 720);
		String state = forcedRead(SENSOR);
		assertTrue(state.contains("\"completed\""), state);
		assertEquals("{ \"status\" : \"error\" }", call("GET", "/api/vdev/diag/forced/status/" + java.util.UUID.randomUUID(), null), "a request never made");
		assertTrue(call("GET", "/api/vdev/diag/measures/" + SENSOR, null).contains("\"value\":\"19.8\""));
		assertEquals(List.of(198, 48, 720), modbusTcp(10, 4, 0, 3));

		// the devices are registered in the datalogger database
		try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:sqlite:" + board.app().resolve("datalogger/datalogger.db"));
				java.sql.ResultSet rows = db.createStatement().executeQuery("SELECT id, category, model, address FROM tbl_devices ORDER BY id")) {
			List<String> found = new ArrayList<>();
			while (rows.next())
				found.add(rows.getString(1) + " " + rows.getString(2) + " " + rows.getString(3) + " " + rows.getString(4));
			assertTrue(found.containsAll(List.of(SENSOR + " mdbsensor sac020 5", METER + " emr1 iem2055 7")), found.toString());
		}
	}

	@Test
	void upx798ReadsItsApartmentsAndFollowsTheSeasonMarkerAndTheDate() throws Exception {
		assertTrue(await(() -> read(UPX), 90), status(UPX));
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
		// the end point alarm was raised at the first read and ceases when the unit clears it
		Path alarms = board.app().resolve("log/alarms.log");
		assertTrue(await(() -> read(alarms).contains("AP: 2 - Flat 2,\"Alarms on end point 1:\nAlarm 2"), 30), read(alarms));
		ObjectNode state = (ObjectNode) cbus();
		((ObjectNode) state.get("aps").get("2").get("eps").get(0)).put("status", 1);
		Files.writeString(dir.resolve("cbus.tmp"), state.toString());
		Files.move(dir.resolve("cbus.tmp"), cbusState, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		forcedRead(UPX);
		assertTrue(await(() -> read(alarms).contains("Alarms ceased on end point 1:\nAlarm 2"), 30), read(alarms));

		int rome = ROME.getRules().getOffset(Instant.now()).getTotalSeconds() / 60;
		assertTrue(Math.abs(cbus().get("clock_offset_min").asInt() - rome - clockAhead) <= 1, cbus().toString());
	}

	@Test
	void dataloggerLogsTheDevicesAtTheQuarterHourAndExportsToFtpAtTheDailyCheck() throws Exception {
		String[] row = { "" };
		assertTrue(await(() -> !(row[0] = loggedRow()).isEmpty(), 300), "no row logged");
		assertTrue(row[0].matches(SENSOR + " \\d{4}-\\d\\d-\\d\\d 12:15:00 (21.5|19.8) 48.0 (650|720).*"), row[0]);

		// the daily check, in the hour the board started, exported the tables into the FTP folder
		Path ftp = board.dir.resolve("home/pi/ftp");
		List<String> exported;
		try (java.util.stream.Stream<Path> files = Files.list(ftp)) {
			exported = files.map(f -> f.getFileName().toString()).filter(n -> n.matches("dl_.*\\.zip")).toList();
		}
		assertEquals(1, exported.size(), exported.toString());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(ftp.resolve(exported.get(0))))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entries.add(e.getName());
		}
		assertTrue(entries.containsAll(List.of("readme.txt", "tbl_devices.csv", "tbl_data_mdb_sensor.csv", "tbl_data_emr_mp.csv")), entries.toString());
	}

	String loggedRow() {
		try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:sqlite:" + board.app().resolve("datalogger/datalogger.db"));
				java.sql.ResultSet rows = db.createStatement().executeQuery("SELECT * FROM tbl_data_mdb_sensor")) {
			return rows.next() ? rows.getString(1) + " " + rows.getString(2) + " " + rows.getString(3) + " " + rows.getString(4) + " " + rows.getString(5) : "";
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void ylcUnitIsPolledOverRs485() throws Exception {
		assertTrue(call("GET", "/api/ylc/device", null).contains("\"address\":3"));
		String[] comm = { "" };
		assertTrue(await(() -> (comm[0] = call("GET", "/api/ylc/diag/comm", null)).contains("\"status\":\"ok\""), 90), comm[0]);
		assertTrue(comm[0].contains("\"address\":3,\"port\":\"rs485_2\""), comm[0]);
		assertTrue(comm[0].contains("\"model\":\"YLC 740 v2\",\"fwVersion\":\"731.05.03\""), comm[0]);
		assertTrue(comm[0].contains("\"baudrate\":9600"), comm[0]);
		// its shared data, the first one valid
		String[] ext = { "" };
		assertTrue(await(() -> (ext[0] = call("GET", "/api/ylc/diag/ext", null)).contains("\"value\":"), 60), ext[0]);
		assertTrue(ext[0].contains("\"isValid\":true,\"value\":215,\"address\":3"), ext[0]);

		// changed, then removed: it is no longer polled
		call("PUT", "/api/ylc/device/" + YLC, "{\"id\":\"" + YLC + "\",\"enabled\":true,\"description\":\"Plant room\","
				+ "\"connection\":\"rs485_2\",\"address\":3,\"ip\":\"\",\"enableDatalogger\":false}");
		assertTrue(call("GET", "/api/ylc/device", null).contains("\"description\":\"Plant room\""));
		call("DELETE", "/api/ylc/device/" + YLC, null);
		assertEquals("[]", call("GET", "/api/ylc/device", null).trim());
		assertTrue(await(() -> !call("GET", "/api/ylc/diag/comm", null).contains("\"address\":3"), 30), call("GET", "/api/ylc/diag/comm", null));
	}

	@Test
	void gatewayMetersAreAddedAutomaticallyAndDataPointsDownloaded() throws Exception {
		JsonNode added = JSON.readTree(call("GET", "/api/vdev/auto/add?id=" + GATEWAY + "&numMeters=1", null));
		assertEquals(1, added.size(), added.toString());
		ObjectNode meter = (ObjectNode) added.get(0);
		assertEquals("cmcmeter hmr 60 " + GATEWAY + " false", meter.get("model").asText() + " " + meter.get("category").asText() + " "
				+ meter.get("virtualAddress").asInt() + " " + meter.get("connection").asText() + " " + meter.get("enabled").asBoolean());
		String id = meter.get("id").asText();
		call("PUT", "/api/vdev/devices/" + id, meter.put("enabled", true).toString());
		assertTrue(await(() -> read(id), 60), status(id));
		String measures = call("GET", "/api/vdev/diag/measures/" + id, null);
		assertTrue(measures.contains("\"value\":\"1234.5\""), measures);

		// the meters of a Resi gateway come from its configuration file (the gateway's CSV export)
		String csv = "Address;Name;Type;Content;ID;Unit;Scale;Source\r\n"
				+ "HR1;E1;UINT32;Energy: 0 KWh;1;;;Flat 1 [S:12345678] [P:5]\r\n"
				+ "HR3;V1;UINT32;Volume: 0 m3;2;;;Flat 1 [S:12345678] [P:5]\r\n"
				+ "HR5;E2;UINT32;Energy: 0 KWh;3;;;Flat 2 [S:87654321] [P:6]\r\n";
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"cdp.csv\"\r\nContent-Type: text/csv\r\n\r\n"
				+ csv + "\r\n--XyZ--\r\n";
		String loaded = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:3001/api/vdev/auto/loadfile/" + CDP))
				.header("Authorization", "Bearer \"" + token + "\"").header("Content-Type", "multipart/form-data; boundary=XyZ")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
		List<String> meters = new ArrayList<>();
		for (JsonNode m : JSON.readTree(loaded))
			meters.add(m.get("model").asText() + " " + m.get("address").asInt() + " " + m.get("description").asText() + " " + m.get("connection").asText());
		assertEquals(List.of("ief276 5 Flat 1 " + CDP, "ief276 6 Flat 2 " + CDP), meters, loaded);
		assertTrue(Files.exists(board.app().resolve("config/upload/mbusgtw_s_21_b_0.csv")));

		// the data points of the virtual devices, a CSV file each, zipped
		HttpResponse<byte[]> zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:3001/api/vdev/datapoint/downloadcsv"))
				.header("Authorization", "Bearer \"" + token + "\"").build(), HttpResponse.BodyHandlers.ofByteArray());
		List<String> files = new ArrayList<>();
		String sensorCsv = "";
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				files.add(e.getName());
				if (e.getName().endsWith("-10.csv"))
					sensorCsv = new String(in.readAllBytes());
			}
		}
		assertTrue(files.contains("sac020_5-Evverix_SAC020_air_quality_sensor_(temperature,_humidity,_CO2)-10.csv"), files.toString());
		assertTrue(sensorCsv.contains("temperature"), sensorCsv);
	}

	@Test
	void radioSensorsAreFoundByTheAutomaticSearchAndKept() throws Exception {
		assertTrue(await(() -> read(CSW), 90), status(CSW));
		JsonNode found = JSON.readTree(call("GET", "/api/vdev/auto/search/" + CSW, null));
		assertEquals(1, found.size(), found.toString());
		JsonNode sensor = found.get(0);
		assertEquals("sensor stu868 1 " + CSW + " false yes", sensor.get("category").asText() + " " + sensor.get("model").asText() + " "
				+ sensor.get("address").asInt() + " " + sensor.get("connection").asText() + " " + sensor.get("enabled").asBoolean() + " "
				+ sensor.get("automaticallyAdded").asText());
		String id = sensor.get("id").asText();
		// once kept it is read with its concentrator (its first read only marks it as read)
		call("PUT", "/api/vdev/auto/confirm/" + CSW, "{}");
		String measures = "";
		for (int i = 0; i < 8 && !measures.contains("\"value\":\"21.5\""); i++) {
			Thread.sleep(5000);
			forcedRead(CSW);
			measures = call("GET", "/api/vdev/diag/measures/" + id, null);
		}
		assertTrue(measures.contains("\"value\":\"21.5\""), measures);
		assertTrue(status(id).contains("\"status\":\"ok\""), status(id));
	}

	@Test
	void mbusHeatMeterIsReadOnTheMbusPort() throws Exception {
		assertTrue(await(() -> read(HEAT_METER), 90), status(HEAT_METER));
		String measures = call("GET", "/api/vdev/diag/measures/" + HEAT_METER, null);
		// the meter's records: energy 1234 kWh (VIF 0x06), volume 5678 l (VIF 0x13)
		assertTrue(measures.contains("{\"status\":\"ok\",\"descr\":\"Heating energy\",\"unit\":\"MWh\",\"value\":\"1.234\"}"), measures);
		assertTrue(measures.contains("{\"status\":\"ok\",\"descr\":\"Volume\",\"unit\":\"m³\",\"value\":\"5.678\"}"), measures);
	}

	// ---- helpers

	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}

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

	/** The device has been read: its status is ok and it has a last successful read (ok is also the status before any read). */
	boolean read(String id) {
		return status(id).contains("\"status\":\"ok\"") && !status(id).contains("\"lastSuccessComm\":\"\"");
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

	/**
	 * The SAC020 at 5 (input registers 500..505) and the iEM2055 meter at 7 on RS485, and the remote node (unit 250 on
	 * TCP port 502) whose label 3 holds the float 0.0 at 60006, and the YLC700 at 3 on RS485 2: its information block at
	 * 0xFC1C (firmware 31.05, compatibility 3, model 8, 9600 baud, RS485), its shared data at 592 and its shared data
	 * inputs at holding 57600; the CMC 42x M-Bus gateway at 20, whose first meter (input registers 4050..4079) has the
	 * id 12345678 (BCD, low word first) and the heat energy 1234.5 (float, low word first).
	 */
	void writeModbus(int temperature, int co2) throws Exception {
		String ylcShared = "", ylcInputs = "", cmcMeter = "\"4050\":22136,\"4051\":4660";
		for (int i = 2; i < 30; i++)
			cmcMeter += ",\"" + (4050 + i) + "\":" + (i == 8 ? 0x5000 : i == 9 ? 0x449A : 0);
		for (int i = 0; i < 32; i++) {
			ylcShared += ",\"" + (592 + i) + "\":" + (i == 0 ? 215 : 3270);
			ylcInputs += ",\"" + (57600 + i) + "\":0";
		}
		// a radio sensor concentrator (model 3) with 2 joined probes, 6 compact registers each; probe 1 a room sensor
		// (model 3, version 1) at 21.5 °C, probe 2 empty
		String csw = "\"0\":0,\"1\":769,\"2\":6,\"14\":2";
		for (int i = 3; i < 14; i++)
			csw += ",\"" + i + "\":0";
		for (int i = 0; i < 48; i++)
			csw += ",\"" + (2000 + i) + "\":0" + (i < 12 ? ",\"" + (200 + i) + "\":" + (i == 0 ? 769 : i == 3 ? 215 : 0) + ",\"" + (12000 + i) + "\":" + (i == 0 ? 769 : 0) : "");
		String state = "{\"40\":{\"input\":{" + csw + "}},\"5\":{\"input\":{\"500\":" + temperature + ",\"501\":480,\"502\":0,\"503\":0,\"504\":0,\"505\":" + co2 + "}},"
				+ "\"7\":{\"input\":{\"3000\":0,\"3001\":5,\"3028\":0,\"3029\":230,\"3054\":0,\"3055\":1,\"3084\":0,\"3085\":1,"
				+ "\"3212\":0,\"3213\":0,\"3214\":1,\"3215\":57920,\"3228\":0,\"3229\":0,\"3230\":0,\"3231\":1000}},"
				+ "\"250\":{\"holding\":{\"60006\":0,\"60007\":0}},"
				+ "\"3\":{\"input\":{\"64540\":3105,\"64541\":3,\"64542\":8,\"64543\":0,\"64544\":0,\"64545\":2,\"511\":0" + ylcShared
				+ "},\"holding\":{\"57664\":0" + ylcInputs + "}},"
				+ "\"20\":{\"input\":{" + cmcMeter + "},\"holding\":{\"2009\":0,\"2010\":0,\"2011\":7}}}";
		Path tmp = modbusState.resolveSibling("modbus.tmp");
		Files.writeString(tmp, state);
		Files.move(tmp, modbusState, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	/** Reads registers of a virtual device from the program's Modbus TCP server (port 1471), asking again on no answer (a loaded machine can take seconds). */
	static List<Integer> modbusTcp(int unit, int function, int address, int count) throws Exception {
		for (int attempt = 1;; attempt++) {
			try {
				return modbusTcpOnce(unit, function, address, count);
			} catch (java.net.SocketTimeoutException e) {
				if (attempt == 3)
					throw e;
			}
		}
	}

	static List<Integer> modbusTcpOnce(int unit, int function, int address, int count) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 1471)) {
			socket.setSoTimeout(10000);
			// the request in one write, as a Modbus client sends it
			socket.getOutputStream().write(new byte[] { 0, 1, 0, 0, 0, 6, (byte) unit, (byte) function, (byte) (address >> 8), (byte) address,
					(byte) (count >> 8), (byte) count });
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
