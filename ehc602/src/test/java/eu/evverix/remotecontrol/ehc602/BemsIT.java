/*
 * Exercises the container API end to end against one board, started once for the whole class, with
 * a local docker registry folder prepared beforehand. Setup copies the registry account from the
 * factory bems-config.json into the registry's accounts file, starts the board, logs in and
 * changes the admin password. The tests run in the order given by @Order and build on one another:
 * the first installs an image, the second replaces it from the registry, the fourth needs the
 * container up, and the fifth removes every image. Helpers send authorised requests to port 3001
 * and poll the job status endpoints until a job ends.
 */
package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.TreeMap;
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

/** The BEMS container jobs of /api/container, on the board's docker stand-in and its registry. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BemsIT {
	/**
	 * Repository and tag written into each test image's manifest and expected back as the
	 * container's image name; the superseded image shows with the suffix -old.
	 */
	static final String IMAGE = "evverix/bems:latest";
	static final ObjectMapper JSON = new ObjectMapper();

	@TempDir
	static Path boardDir;
	static Board board;
	static String token;
	/**
	 * Root of the registry's docker.io tree; an image placed at repository/tag.tar under it is
	 * what a web update pulls, as the second test does.
	 */
	static Path registry;

	@BeforeAll
	static void start() throws Exception {
		// the registry of bems-config.json, with the factory's account and no image yet
		JsonNode repo = JSON.readTree(Board.REPO.resolve("ehc602/dist/backend/config/factory/bems-config.json").toFile()).get("repository");
		registry = Files.createDirectories(boardDir.resolve("state/docker/registry/docker.io"));
		// One account per line, user and password separated by a space, from the repository node
		// of the factory config.
		Files.writeString(registry.resolve("accounts"), repo.get("user").asText() + " " + repo.get("password").asText() + "\n");
		board = Board.start(boardDir, "-test_wait", "1");
		// The token from this login is the one every helper sends, including after the password
		// change below.
		token = JSON.readTree(board.call("POST", "/api/account/login", "{\"username\":\"admin\",\"password\":\"CHANGE_ME_DEFAULT_PASSWORD\"}", null).body()).get("token").asText();
		board.call("POST", "/api/account/password", "{\"username\":\"admin\",\"password\":\"CHANGE_ME_DEFAULT_PASSWORD\",\"newPassword\":\"Bems-1234\"}", token);
	}

	@AfterAll
	static void stop() throws Exception {
		board.close();
	}

	@Test
	@Order(1)
	void imageFromAFileRunsAContainerThatStopsAndRestarts() throws Exception {
		// With no image installed, status is an empty object and the image list an empty array.
		assertEquals("{}", get("/api/container/status").toString());
		assertEquals("[]", get("/api/container/image/all").toString());

		// The created time is the only content of the image config, so each distinct time gives a
		// distinct image id, computed alike by imageId.
		byte[] image = image("2024-03-01T10:00:00Z");
		assertEquals(200, send("POST", "/api/container/update/file", multipart("bems_v.1.tar", image)).statusCode());
		assertEquals("Update completed successfully.", awaitStatus("/api/container/update/status").get("message").asText());
		JsonNode status = get("/api/container/status");
		assertEquals(IMAGE, status.get("image").asText());
		assertTrue(status.get("status").asText().startsWith("Up"), status.toString());
		// memUsage reads like "512MiB / ..." while up; only the first word is compared, and an
		// exited container reports 0B / 0B.
		assertEquals("512MiB", status.get("memUsage").asText().split(" ")[0]);
		JsonNode images = get("/api/container/image/all");
		assertEquals(1, images.size());
		assertEquals(imageId("2024-03-01T10:00:00Z"), images.get(0).get("id").asText());
		assertTrue(images.get(0).get("defaultImage").asBoolean());

		// The host id is the board's machine-id file with its trailing newline trimmed.
		assertEquals(Files.readString(boardDir.resolve("machine-id")).trim(), get("/api/container/hostid").get("hostId").asText());
		assertTrue(call("GET", "/api/container/logs/5").body().contains("started " + IMAGE));
		call("POST", "/api/container/shutdown");
		assertTrue(get("/api/container/status").get("status").asText().startsWith("Exited"));
		assertEquals("0B / 0B", get("/api/container/status").get("memUsage").asText());
		call("POST", "/api/container/restart");
		assertTrue(get("/api/container/status").get("status").asText().startsWith("Up"));
	}

	@Test
	@Order(2)
	void updatesFallBackToTheOldImageAndPullFromTheRegistry() throws Exception {
		// The id of the image installed by the first test, which this test needs to have run.
		String old = get("/api/container/image/all").get(0).get("id").asText();

		// a file that is no image: the old image runs again
		send("POST", "/api/container/update/file", multipart("bems_v.2.tar", "no image".getBytes()));
		assertEquals("Update failed: the update file is not valid. The previous version is still in use.", awaitStatus("/api/container/update/status").get("message").asText());
		assertTrue(get("/api/container/status").get("status").asText().startsWith("Up"));
		assertEquals(IMAGE + " " + old, imageList());

		// the registry has no image yet: the old image runs again
		assertEquals("up", get("/api/container/repo/status").get("status").asText());
		call("POST", "/api/container/update/web");
		// A failed pull ends with code 3 here; awaitStatus returns at any code of 2 or more, so
		// the code itself tells success from failure.
		assertEquals(3, awaitStatus("/api/container/update/status").get("code").asInt());
		assertEquals(IMAGE + " " + old, imageList());
		assertTrue(get("/api/container/status").get("status").asText().startsWith("Up"));

		String pushed = imageId("2024-06-01T10:00:00Z");
		// The path evverix/bems/latest.tar matches the repository and tag of IMAGE, so the next
		// web update finds it.
		Files.write(Files.createDirectories(registry.resolve("evverix/bems")).resolve("latest.tar"), image("2024-06-01T10:00:00Z"));
		call("POST", "/api/container/update/web");
		assertEquals("Update completed successfully.", awaitStatus("/api/container/update/status").get("message").asText());
		// After a successful update the new image carries the tag and the previous one is kept as
		// latest-old, listed second.
		assertEquals(IMAGE + " " + pushed + ", " + IMAGE + "-old " + old, imageList());
		assertEquals(IMAGE, get("/api/container/status").get("image").asText());

		// For a body such as {"status":"ok"}, splitting on quotes gives {, status, :, ok, so index
		// 3 is the first value.
		assertEquals("ok", send("DELETE", "/api/container/image/" + old, body("{\"repository\":\"evverix/bems\",\"tag\":\"latest-old\"}")).body().split("\"")[3]);
		assertEquals(IMAGE + " " + pushed, imageList());
	}

	@Test
	@Order(3)
	void aLicenceGoesInAndComesOut() throws Exception {
		assertEquals("error", get("/api/container/license/info").get("status").asText());
		// The licence is key=value lines; the same four values come back from license/info.
		byte[] licence = "hostId=abc123\npoints=500\nauxPoints=20\nmaintDue=2030-01-31\n".getBytes();
		assertTrue(send("POST", "/api/container/license/upload", multipart("site.lic", licence)).body().contains("\"ok\""));
		JsonNode info = get("/api/container/license/info");
		assertEquals("ok abc123 500 20 2030-01-31", String.join(" ", info.get("status").asText(), info.get("hostId").asText(),
				info.get("points").asText(), info.get("auxPoints").asText(), info.get("maintDue").asText()));
		// A second licence is refused while one is installed.
		assertTrue(send("POST", "/api/container/license/upload", multipart("other.lic", licence)).body().contains("\"error\""));
		// the refused upload stays in the program's temp folder, which is this machine's /tmp
		Files.deleteIfExists(Path.of("/tmp/other.lic"));
		assertTrue(call("DELETE", "/api/container/license/remove").body().contains("\"ok\""));
		assertEquals("error", get("/api/container/license/info").get("status").asText());
		assertFalse(Files.exists(boardDir.resolve("home/pi/docker/lic/site.lic")));
	}

	@Test
	@Order(4)
	void aProjectBackupComesBackAndAnUnknownProjectIsLeftAlone() throws Exception {
		// projects as the BEMS application writes them
		Path proj = boardDir.resolve("home/pi/docker/proj");
		Files.writeString(Files.createDirectories(proj.resolve("plant/pages")).resolve("main.json"), "{\"page\":1}");
		Files.writeString(Files.createDirectories(proj.resolve("school")).resolve("site.json"), "{}");
		// byName returns a TreeMap, so the ids print in name order whatever order the API lists
		// them in.
		assertEquals("[plant, school]", byName(get("/api/container/projects/list"), "id").keySet().toString());

		call("POST", "/api/container/projects/backup/start");
		// awaitMessage also requires the message to start with the job name, so a finished status
		// whose message is about another job does not end the wait.
		assertEquals("Backup completed successfully.", awaitMessage("/api/container/projects/backup/status", "Backup").get("message").asText());
		// Built directly rather than through call, because the zip must arrive as bytes, not as a
		// string.
		HttpResponse<byte[]> download = HttpClient.newHttpClient().send(request("GET", "/api/container/projects/backup/download", HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		byte[] backup = download.body();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backup))) {
			StringBuilder entries = new StringBuilder();
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				entries.append(e.getName()).append(' ');
			assertTrue(entries.toString().contains("proj/plant/pages/main.json"), entries.toString());
		}

		// Projects are deleted by the numeric id the list gives, looked up here by name.
		call("DELETE", "/api/container/projects/delete/" + byName(get("/api/container/projects/list"), "id").get("plant"));
		assertFalse(Files.exists(proj.resolve("plant")));
		// An id no project has still answers 200 and deletes nothing, as the next line checks for
		// school.
		assertEquals(200, call("DELETE", "/api/container/projects/delete/99").statusCode());
		assertTrue(Files.exists(proj.resolve("school/site.json")));

		// The restore upload reports per project whether it already exists: plant was just
		// deleted, school was not.
		JsonNode check = JSON.readTree(send("POST", "/api/container/projects/restore/upload", multipart("backup.wgebck", backup)).body());
		assertEquals("{plant=no, school=yes}", byName(check, "exists").toString());
		call("POST", "/api/container/projects/restore/start");
		assertEquals("Restore completed successfully.", awaitMessage("/api/container/projects/restore/status", "Restore").get("message").asText());
		assertEquals("{\"page\":1}", Files.readString(proj.resolve("plant/pages/main.json")));
		assertTrue(get("/api/container/status").get("status").asText().startsWith("Up"));
	}

	@Test
	@Order(5)
	void theCloudRegistrationAndEveryImageGo() throws Exception {
		assertEquals(200, call("DELETE", "/api/container/cloudregistration").statusCode());
		// board.commands() records the commands the board was asked to run.
		assertTrue(board.commands().contains("delete_cloud_registration"));
		assertTrue(call("DELETE", "/api/container/image/all").body().contains("\"ok\""));
		assertEquals("[]", get("/api/container/image/all").toString());
		assertEquals("{}", get("/api/container/status").toString());
		// with no container to stop, a project is not deleted, and the caller hears of it
		assertEquals(500, call("DELETE", "/api/container/projects/delete/" + byName(get("/api/container/projects/list"), "id").get("school")).statusCode());
		assertTrue(Files.exists(boardDir.resolve("home/pi/docker/proj/school/site.json")));
	}

	/** An image file as docker saves it: a tar of manifest.json naming the config and a layer. */
	static byte[] image(String created) throws Exception {
		// Created under boardDir so the files go when JUnit removes the temp folder.
		Path dir = Files.createTempDirectory(boardDir, "image");
		Files.writeString(dir.resolve("manifest.json"), "[{\"Config\":\"config.json\",\"RepoTags\":[\"" + IMAGE + "\"],\"Layers\":[\"layer.tar\"]}]");
		Files.writeString(dir.resolve("config.json"), "{\"created\":\"" + created + "\"}");
		// A layer of 3000 bytes; its content is never read back by the tests.
		Files.writeString(dir.resolve("layer.tar"), "x".repeat(3000));
		// Uses the machine's tar command; a non-zero exit fails the test before an unreadable
		// image is used.
		assertEquals(0, new ProcessBuilder("tar", "-C", dir.toString(), "-cf", "image.tar", "manifest.json", "config.json", "layer.tar")
				.directory(dir.toFile()).inheritIO().start().waitFor());
		return Files.readAllBytes(dir.resolve("image.tar"));
	}

	/** The short id docker gives an image: the sha256 of its config. */
	static String imageId(String created) throws Exception {
		// The same text that image() writes to config.json, byte for byte, so the hash matches the
		// id the board reports.
		byte[] config = ("{\"created\":\"" + created + "\"}").getBytes(StandardCharsets.US_ASCII);
		// Twelve hex digits are the first six bytes of the SHA-256.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(config)).substring(0, 12);
	}

	static String imageList() throws Exception {
		StringBuilder list = new StringBuilder();
		for (JsonNode i : get("/api/container/image/all"))
			list.append(list.length() > 0 ? ", " : "").append(i.get("imageName").asText()).append(' ').append(i.get("id").asText());
		return list.toString();
	}

	/** NAME=VALUE of each item of a list, sorted by name. */
	static TreeMap<String, String> byName(JsonNode list, String field) {
		// A name seen twice keeps the field of its last item.
		TreeMap<String, String> items = new TreeMap<>();
		for (JsonNode i : list)
			items.put(i.get("name").asText(), i.get(field).asText());
		return items;
	}

	static JsonNode awaitStatus(String path) throws Exception {
		// A one-element array lets the lambda keep the last response it read, so the caller gets
		// the body that ended the wait.
		JsonNode[] status = { null };
		// Codes 0 and 1 are treated as still running; the wait gives up after 30 seconds.
		Board.await(() -> (status[0] = unchecked(path)).get("code").asInt() >= 2, 30);
		return status[0];
	}

	static JsonNode awaitMessage(String path, String job) throws Exception {
		JsonNode[] status = { null };
		Board.await(() -> (status[0] = unchecked(path)).get("code").asInt() >= 2 && status[0].get("message").asText().startsWith(job), 30);
		return status[0];
	}

	/**
	 * Board.await takes a lambda that cannot throw checked exceptions, so they are wrapped in an
	 * unchecked one.
	 */
	static JsonNode unchecked(String path) {
		try {
			return get(path);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static JsonNode get(String path) throws Exception {
		return JSON.readTree(call("GET", path).body());
	}

	static HttpResponse<String> call(String method, String path) throws Exception {
		return board.call(method, path, null, token);
	}

	static HttpResponse<String> send(String method, String path, String[] typeAndBody) throws Exception {
		// The body is encoded as ISO-8859-1, in which each char below 256 becomes one byte, so the
		// binary bytes that multipart decoded the same way are sent unchanged.
		return HttpClient.newHttpClient().send(request(method, path, HttpRequest.BodyPublishers.ofString(typeAndBody[1], StandardCharsets.ISO_8859_1))
				.header("Content-Type", typeAndBody[0]).build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpRequest.Builder request(String method, String path, HttpRequest.BodyPublisher body) {
		// The token is sent inside double quotes after Bearer.
		return HttpRequest.newBuilder(URI.create("http://localhost:3001" + path)).method(method, body).header("Authorization", "Bearer \"" + token + "\"");
	}

	static String[] body(String json) {
		return new String[] { "application/json", json };
	}

	/** A form upload of one file, as the web front end sends it. */
	static String[] multipart(String name, byte[] data) {
		// nanoTime makes a boundary that differs between uploads.
		String boundary = "----bems" + System.nanoTime();
		// Decoding as ISO-8859-1 maps each byte to one char, so byte 0xE9 becomes é and turns back
		// into 0xE9 when send encodes the body.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + new String(data, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n";
		return new String[] { "multipart/form-data; boundary=" + boundary, body };
	}
}
