/*
 * Checks NetworkUpdateUtility.download against local servers only. The first test runs one HTTP
 * server that acts as the update server for path-only requests and as the proxy for absolute URLs.
 * It checks that files are stored only on a 200 reply and that proxied requests carry Basic
 * credentials. The second test runs a raw socket proxy that challenges a CONNECT with 407 and then
 * refuses it, and it checks the two tunnel attempts it records.
 */
package eu.evverix.remotecontrol.ehc602.util.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkUpdateUtilityTest {

	@Test
	void downloadsDirectOrThroughTheProxyAndStoresNoErrorPage(@TempDir Path dir) throws Exception {
		// one server: the update server for direct requests, the proxy for absolute ones
		List<String> seen = new ArrayList<>();
		// Port 0 lets the system choose a free port, which is read back after start.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records the request target and the Proxy-Authorization header, or null without one;
			// a direct request shows only the path, a proxied one the absolute URL.
			seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			boolean found = exchange.getRequestURI().getPath().equals("/list.txt");
			byte[] body = (found ? "[VERSION=2]\n" : "not found").getBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String port = String.valueOf(server.getAddress().getPort());
		try {
			// no update.conf: direct
			ConfigProxy proxy = new ConfigProxy();
			assertTrue(NetworkUpdateUtility.download(proxy, "http://127.0.0.1:" + port + "/list.txt", dir.resolve("a").toString()));
			assertEquals("[VERSION=2]\n", Files.readString(dir.resolve("a")));
			// The 404 reply makes download return false and leaves no file behind.
			assertFalse(NetworkUpdateUtility.download(proxy, "http://127.0.0.1:" + port + "/missing.txt", dir.resolve("b").toString()));
			assertFalse(Files.exists(dir.resolve("b")));

			// From here the same local server is named as proxy with user tech and password
			// secret; the request for updates.example reaches it only because it is sent through
			// the proxy.
			proxy.set(true, true, "127.0.0.1", port, "tech", "secret");
			assertTrue(NetworkUpdateUtility.download(proxy, "http://updates.example/list.txt", dir.resolve("c").toString()));
			assertEquals("[VERSION=2]\n", Files.readString(dir.resolve("c")));
			// The entries appear in request order: the two direct requests without credentials,
			// then the proxied one with Basic and the base64 of "tech:secret".
			assertEquals(List.of("/list.txt null", "/missing.txt null",
					"http://updates.example/list.txt Basic " + Base64.getEncoder().encodeToString("tech:secret".getBytes())), seen);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void anHttpsTunnelAnswersTheProxysChallengeWithTheCredentials(@TempDir Path dir) throws Exception {
		// a proxy that asks for credentials, then refuses the tunnel (there is no TLS server here)
		List<String> seen = new ArrayList<>();
		try (ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			// The thread serves one connection at a time and ends when accept throws, which
			// happens once try-with-resources closes the server socket.
			new Thread(() -> {
				while (true) {
					try (Socket client = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
						String request = in.readLine(), auth = null;
						// Header lines are read up to the blank line that ends them; 21 is the
						// length of "proxy-authorization: ".
						for (String line; (line = in.readLine()) != null && !line.isEmpty();)
							if (line.toLowerCase().startsWith("proxy-authorization: "))
								auth = line.substring(21);
						seen.add(request + " " + auth);
						// With no credentials it answers 407 with a Basic challenge; once
						// credentials arrive it answers 403, so the client makes exactly two
						// attempts.
						client.getOutputStream().write(((auth == null ? "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
								: "HTTP/1.1 403 Forbidden\r\n") + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
					} catch (IOException e) {
						return;
					}
				}
			}).start();
			ConfigProxy proxy = new ConfigProxy();
			proxy.set(true, true, "127.0.0.1", String.valueOf(server.getLocalPort()), "tech", "secret");
			// download returns false because the tunnel is refused.
			assertFalse(NetworkUpdateUtility.download(proxy, "https://updates.example/list.txt", dir.resolve("d").toString()));
		}
		// The first CONNECT carries no credentials, and the second answers the challenge with
		// them.
		assertEquals(List.of("CONNECT updates.example:443 HTTP/1.1 null",
				"CONNECT updates.example:443 HTTP/1.1 Basic " + Base64.getEncoder().encodeToString("tech:secret".getBytes())), seen);
	}
}
