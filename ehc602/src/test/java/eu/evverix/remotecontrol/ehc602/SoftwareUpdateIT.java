package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Software update through /api/swupdate as the web front end drives it: an uploaded package, then
 * the update address of the profile (the stand-in install points it at a file server on port 8090).
 * Statuses are SoftwareUpdateThread's: 0 ready, 2 check ok, 3 check failed, 5 downloaded, 8 installed, 11 restarting.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SoftwareUpdateIT {

	/**
	 * PER_CLASS lets these instance fields carry the board, server and token across both tests and
	 * lets the set-up and tear-down methods be non-static.
	 */
	Path tmp;
	Board board;
	Process server;
	String token;

	@BeforeAll
	void start(@TempDir Path dir) throws Exception {
		tmp = dir;
		Files.createDirectories(tmp.resolve("server"));
		// Serves only tmp/server on loopback, logging to server.log; serve replaces that folder's
		// contents.
		server = new ProcessBuilder("python3", "-m", "http.server", "8090", "--bind", "127.0.0.1", "--directory", tmp.resolve("server").toString())
				.redirectErrorStream(true).redirectOutput(tmp.resolve("server.log").toFile()).start();
		board = Board.start(tmp.resolve("board"), "-test_wait", "1");
		// Logs in with the default password, then changes the password using that token; every
		// later call keeps using this first token.
		token = board.call("POST", "/api/account/login", "{\"username\":\"admin\",\"password\":\"CHANGE_ME_DEFAULT_PASSWORD\"}", null)
				.body().replaceAll("(?s).*\"token\" : \"([^\"]+)\".*", "$1");
		board.call("POST", "/api/account/password", "{\"username\":\"admin\",\"password\":\"CHANGE_ME_DEFAULT_PASSWORD\",\"newPassword\":\"Update-test-1\"}", token);
		// Waits up to 10 for the file server to accept a socket, since the python3 process is only
		// started above.
		Board.await(() -> { try (Socket s = new Socket("127.0.0.1", 8090)) { return true; } catch (Exception e) { return false; } }, 10);
	}

	@AfterAll
	void stop() throws Exception {
		// Each is stopped only if set-up got far enough to create it.
		if (board != null)
			board.close();
		if (server != null)
			server.destroy();
	}

	@Test
	@Order(1)
	void uploadedPackageIsCheckedListedDownloadedAndApplied() throws Exception {
		Path site = board.app().resolve("config/site/services.json");
		// the program may still be writing it: wait for the whole JSON
		String[] siteBefore = { "" };
		Board.await(() -> {
			try {
				return new ObjectMapper().readTree(siteBefore[0] = Files.readString(site)).isObject();
			} catch (Exception e) {
				return false;
			}
		}, 60);

		// a package for another product, and one that is no zip, are refused by the check
		assertEquals("{ \"code\" : 0 }", upload(zip(pkg("2", 10005, "backend/assets/upload.txt", "uploaded"))));
		assertEquals(3, awaitStatus(3));
		// cancel brings the state back to 0, so the next upload starts from ready.
		api("POST", "cancel");
		assertEquals(0, awaitStatus(0));
		assertEquals("{ \"code\" : 0 }", upload("not a zip".getBytes()));
		assertEquals(3, awaitStatus(3));

		// a package that lacks a file it lists fails its download
		Path broken = pkg("2", 10004, "backend/assets/upload.txt", "uploaded");
		// pkg stores each listed file as dist/PATH.txt, so this removes upload.txt's payload while
		// list.txt still names it; the check still reaches 2, but the download ends at 6.
		Files.delete(broken.resolve("dist/backend/assets/upload.txt.txt"));
		upload(zip(broken));
		assertEquals(2, awaitStatus(2));
		api("POST", "download");
		assertEquals(6, awaitStatus(6));
		api("POST", "cancel");
		assertEquals(0, awaitStatus(0));

		upload(zip(pkg("2", 10004, "backend/assets/upload.txt", "uploaded")));
		assertEquals(2, awaitStatus(2));
		// The version comes from dist/update-info.json.txt and the file list from list.txt.
		assertEquals("{\"version\":\"1.13.0\",\"files\":[\"backend/assets/upload.txt\"]}", api("GET", "getupdfiles"));
		api("POST", "download");
		assertEquals(5, awaitStatus(5));
		api("POST", "apply");
		assertEquals(8, awaitStatus(8));
		// backend/assets/upload.txt lands as assets/upload.txt under board.app(), so the backend/
		// prefix maps to that folder. The site services.json must match its earlier text exactly,
		// the update folder must be gone and a docker stop must be logged.
		assertEquals("uploaded", Files.readString(board.app().resolve("assets/upload.txt")));
		assertEquals(siteBefore[0], Files.readString(site));
		assertFalse(Files.exists(board.app().resolve("update")));
		assertTrue(board.commands().contains("docker stop bems"), board.commands());

		// Returning to 0 leaves a ready state for the second test.
		api("POST", "cancel");
		assertEquals(0, awaitStatus(0));
	}

	@Test
	@Order(2)
	void updateFromTheProfileAddressIsAppliedAndRestarts() throws Exception {
		assertEquals("{ \"status\" : \"up\" }", api("GET", "repo/status"));
		Path restore = board.app().resolve("restore");
		String unchanged = "backend/restore/20-wired-eth0.network";

		// the same version as the installed one: nothing to update
		serve(pkg("1", 10004, "backend/restore/25-wireless.network", "changed"));
		assertEquals("{ \"code\" : 0 }", api("POST", "urlcheck", "{\"mode\":0}"));
		assertEquals(3, awaitStatus(3));

		// a newer version: only the files whose checksum differs are listed
		serve(pkg("2", 10004, "backend/restore/25-wireless.network", "changed", "backend/assets/new.txt", "new",
				unchanged, Files.readString(restore.resolve("20-wired-eth0.network"))));
		api("POST", "urlcheck", "{\"mode\":0}");
		assertEquals(2, awaitStatus(2));
		String files = api("GET", "getupdfiles");
		assertTrue(files.contains("\"backend/restore/25-wireless.network\"") && files.contains("\"backend/assets/new.txt\""), files);
		assertFalse(files.contains(unchanged), files);
		api("POST", "download");
		assertEquals(5, awaitStatus(5));
		api("POST", "apply");
		assertEquals(8, awaitStatus(8));
		assertEquals("changed", Files.readString(restore.resolve("25-wireless.network")));
		assertEquals("new", Files.readString(board.app().resolve("assets/new.txt")));

		// restart ends the board process within 30 seconds, with the board output as the failure
		// message.
		api("POST", "restart");
		assertTrue(board.process.waitFor(30, TimeUnit.SECONDS), board.output());
		assertTrue(board.commands().contains("sudo reboot"), board.commands());
	}

	/** An update folder: list.txt ([VERSION=n], then path;1;Adler32 a file), dist/update-info.json.txt, dist/PATH.txt */
	private Path pkg(String version, int product, String... files) throws Exception {
		// files holds pairs of path and contents, so its length must be even. For example,
		// contents x is byte 120, and Adler32 gives a=1+120=121 and b=0+121=121, so the value is
		// 121 times 65536 plus 121 = 7929977 and the line reads PATH;1;7929977. Each call gets its
		// own temp folder under tmp.
		Path dir = Files.createTempDirectory(tmp, "pkg");
		StringBuilder list = new StringBuilder("[VERSION=" + version + "]\n");
		for (int i = 0; i < files.length; i += 2) {
			byte[] data = files[i + 1].getBytes(StandardCharsets.UTF_8);
			Adler32 sum = new Adler32();
			sum.update(data);
			list.append(files[i]).append(";1;").append(sum.getValue()).append('\n');
			Path file = dir.resolve("dist/" + files[i] + ".txt");
			Files.createDirectories(file.getParent());
			Files.write(file, data);
		}
		Files.writeString(dir.resolve("list.txt"), list);
		Files.writeString(dir.resolve("dist/update-info.json.txt"), "{\"product\":" + product + ",\"version\":\"1.13.0\"}");
		return dir;
	}

	private void serve(Path pkg) throws Exception {
		Path root = tmp.resolve("server");
		// Deletes everything under the served folder, deepest paths first by reverse order so each
		// folder is empty when removed, and keeps the root itself; then copies the package's
		// regular files under their relative paths.
		try (var old = Files.walk(root)) {
			old.sorted(java.util.Comparator.reverseOrder()).filter(p -> !p.equals(root)).forEach(p -> p.toFile().delete());
		}
		try (var files = Files.walk(pkg)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(p)) {
					Files.createDirectories(root.resolve(pkg.relativize(p)).getParent());
					Files.copy(p, root.resolve(pkg.relativize(p)));
				}
		}
	}

	private byte[] zip(Path pkg) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Entry names are the paths relative to the package folder, such as list.txt and
		// dist/update-info.json.txt; Files.walk is closed together with the zip.
		try (ZipOutputStream zip = new ZipOutputStream(bytes); var files = Files.walk(pkg)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(p)) {
					zip.putNextEntry(new ZipEntry(pkg.relativize(p).toString()));
					zip.write(Files.readAllBytes(p));
				}
		}
		return bytes.toByteArray();
	}

	/** POST filecheck as the web page's file form sends it (multipart/form-data) */
	private String upload(byte[] data) throws Exception {
		// nanoTime gives each upload its own boundary string.
		String boundary = "----update" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"update.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:3001/api/swupdate/filecheck"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.header("Authorization", "Bearer \"" + token + "\"")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	private String api(String method, String path, String... body) throws Exception {
		// The body is the first vararg if one is given, otherwise none; every swupdate call must
		// answer 200, with the path as the failure message.
		HttpResponse<String> response = board.call(method, "/api/swupdate/" + path, body.length > 0 ? body[0] : null, token);
		assertEquals(200, response.statusCode(), path);
		return response.body();
	}

	private int awaitStatus(int expected) throws Exception {
		// Keeps the first run of digits in the getstatus body, so { "status" : 5 } gives 5, and
		// returns the last status read or -1 if none parsed. A non-200 answer fails through api's
		// AssertionError, which the catch of Exception does not swallow.
		int[] status = { -1 };
		Board.await(() -> {
			try {
				status[0] = Integer.parseInt(api("GET", "getstatus").replaceAll("\\D*(\\d+).*", "$1"));
			} catch (Exception e) {
				return false;
			}
			return status[0] == expected;
		}, 30);
		return status[0];
	}
}
