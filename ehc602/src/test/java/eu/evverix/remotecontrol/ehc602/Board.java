package eu.evverix.remotecontrol.ehc602;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The built program started as its users start it, inside the board stand-in (stubs/board/run),
 * and the ways a test reaches it: its HTTP API, its TCP ports and the board's files.
 */
public class Board implements AutoCloseable {
	/**
	 * The parent of the working directory, so the tests must run from the module folder, with
	 * stubs/ beside it at the repository root.
	 */
	public static final Path REPO = Paths.get("").toAbsolutePath().getParent();

	public final Path dir;
	public final Process process;
	public final Path output;
	private final List<Process> standIns = new ArrayList<>();

	private Board(Path dir, Process process, Path output) {
		this.dir = dir;
		this.process = process;
		this.output = output;
	}

	/**
	 * Starts `java -jar ehc602.jar ARGS` on the board whose files are in dir (made anew when it is
	 * empty), and waits until the API answers.
	 */
	public static Board start(Path dir, String... args) throws Exception {
		// Returns only once something accepts connections on 3001, after at most 90 s; it fails
		// sooner if the program ends first.
		Board board = launch(dir, args);
		board.awaitPort(3001, 90);
		return board;
	}

	/**
	 * Returns as soon as the process is started, for tests that must act while the program is
	 * still starting. Its stdout and stderr go together into one temp file, which output() reads.
	 */
	public static Board launch(Path dir, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(REPO.resolve("stubs/board/run").toString(), "java", "-jar", "ehc602.jar"));
		command.addAll(List.of(args));
		Path output = Files.createTempFile("ehc602", ".out");
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile());
		pb.environment().put("BOARD_DIR", dir.toString());
		return new Board(dir, pb.start(), output);
	}

	/** The device end of one of the board's serial ports, e.g. tty("ttyUSB1"). */
	public String tty(String name) {
		return dir.resolve("tty/" + name).toString();
	}

	/**
	 * Starts the device stand-in stubs/devices/SCRIPT with ARGS, its output in SCRIPT.log among the board's files, and
	 * waits up to five seconds for its ready line; it is ended with the board.
	 */
	public void standIn(String script, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("python3", REPO.resolve("stubs/devices/" + script).toString()));
		command.addAll(List.of(args));
		Path log = dir.resolve(script + ".log");
		standIns.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start());
		// Any output counts as the ready line. After 50 waits of 100 ms it returns without error,
		// even if the log is still empty.
		for (int i = 0; i < 50 && Files.size(log) == 0; i++)
			Thread.sleep(100);
	}

	public Path app() {
		return dir.resolve("home/pi/ehc602/backend");
	}

	public String commands() throws IOException {
		return Files.readString(dir.resolve("commands.log"));
	}

	public String output() throws IOException {
		return Files.readString(output);
	}

	public void awaitPort(int port, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// The probe connection is closed at once; only whether it opens counts.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				// Gives up at the deadline, or at once if the program has ended. The program's
				// output goes into the message so the failure shows why.
				if (System.currentTimeMillis() > end || !process.isAlive())
					throw new IOException("port " + port + " not listening\n" + output(), e);
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Returns silently when time runs out, so callers assert the condition themselves afterwards.
	 */
	public static void await(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(200);
	}

	/** Calls the API as the web front end does; token may be null. */
	public HttpResponse<String> call(String method, String path, String body, String token) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:3001" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json");
		// The token goes inside double quotes after "Bearer".
		if (token != null)
			request.header("Authorization", "Bearer \"" + token + "\"");
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Logs in as the service user, changing the factory password to newPassword as the first login asks; returns the token. */
	public String login(String newPassword) throws Exception {
		ObjectMapper json = new ObjectMapper();
		// newPassword is put into the JSON unescaped, so it must hold no quote or backslash. The
		// first token serves only the password change; the returned one comes from logging in
		// again.
		String first = json.readTree(call("POST", "/api/account/login", "{\"username\":\"admin\",\"password\":\"CHANGE_ME_DEFAULT_PASSWORD\"}", null)
				.body()).get("token").asText();
		call("POST", "/api/account/password",
				"{\"username\":\"admin\",\"password\":\"CHANGE_ME_DEFAULT_PASSWORD\",\"newPassword\":\"" + newPassword + "\"}", first);
		return json.readTree(call("POST", "/api/account/login", "{\"username\":\"admin\",\"password\":\"" + newPassword + "\"}", null)
				.body()).get("token").asText();
	}

	/** Sends text on a TCP port of the program and returns what comes back until it is quiet. */
	public static String tcp(int port, String text, int quietMs) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// The timeout applies to each read, so a steady trickle can keep this going past
			// quietMs. The loop also ends when the program closes the connection.
			socket.setSoTimeout(quietMs);
			OutputStream out = socket.getOutputStream();
			out.write(text.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			StringBuilder answer = new StringBuilder();
			byte[] buffer = new byte[1024];
			try {
				for (int n; (n = in.read(buffer)) > 0;)
					answer.append(new String(buffer, 0, n, StandardCharsets.US_ASCII));
			} catch (java.net.SocketTimeoutException e) {
				// quiet: the answer is complete
			}
			return answer.toString();
		}
	}

	/** Ends the device stand-ins, then the program as the board's power-off would (SIGTERM). */
	@Override
	public void close() throws Exception {
		for (Process p : standIns)
			p.destroy();
		process.destroy();
		// After 30 s without an exit, the program is killed forcibly.
		if (!process.waitFor(30, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
	}
}
