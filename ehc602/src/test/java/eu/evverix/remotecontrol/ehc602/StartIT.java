package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartIT {

	@TempDir
	Path boardDir;

	@Test
	void startsOnTheBoardRunsItsThreadsAndStopsCleanly() throws Exception {
		// The -testport value is the port the log later reports as the test server's, so the two
		// instances below use different ports.
		try (Board board = Board.start(boardDir, "-testport", "7000")) {
			assertTrue(board.call("GET", "/api/settings/language", null, null).body().contains("\"timezone\""));
			// the logger control port turns the log on, and the level is kept for the next start
			Board.tcp(6011, "log_start info\r\n", 500);
			for (String file : new String[] { "configuration.json", "services.json", "ylc.json" }) {
				// The files may appear some time after start, so each is polled with a bound of 20
				// before the hard assertion.
				Board.await(() -> Files.exists(board.app().resolve("config/site/" + file)), 20);
				assertTrue(Files.exists(board.app().resolve("config/site/" + file)), file);
			}
			// The "info" level sent on port 6011 must land in configuration.json, since that file
			// is what carries it to the next start.
			assertTrue(Files.readString(board.app().resolve("config/site/configuration.json")).contains("\"info\""));

			// The second instance gets its own sibling directory and port, so its exit code 1
			// comes from the running first instance and not from a shared folder or port.
			Board second = Board.launch(boardDir.resolveSibling(boardDir.getFileName() + "-2"), "-testport", "7001");
			assertTrue(second.process.waitFor(60, TimeUnit.SECONDS));
			// The instance's output is the failure message, so a wrong exit code shows what it
			// printed.
			assertEquals(1, second.process.exitValue(), second.output());
		}

		// a device file that cannot be read is left as it is at the next start, not replaced by an empty one
		Path ylc = boardDir.resolve("home/pi/ehc602/backend/config/site/ylc.json");
		// Truncated JSON that cannot be parsed as a device list.
		Files.writeString(ylc, "{\"devices\":[");
		try (Board board = Board.start(boardDir, "-testport", "7000")) {
			board.awaitPort(6011, 10);
			// Only the request's effect on ylc.json is checked, not its reply.
			board.call("GET", "/api/ylc/device", null, board.login("Start-Pass-1"));
			assertEquals("{\"devices\":[", Files.readString(ylc));
			String log = Files.readString(board.app().resolve("log/ehc.log"));
			assertTrue(log.contains("v. 1.12"), log);
			assertTrue(log.contains("CPU Model Name:   Raspberry Pi 3 Model B Rev 1.2"), log);
			assertTrue(log.contains("H/W revision: 2"), log);
			assertTrue(log.contains("Test server accept connections on port 7000"), log);
			assertFalse(board.commands().contains("reboot"), board.commands());
			// Closed inside the block so the shutdown output can be checked before the block ends.
			board.close();
			assertTrue(board.output().contains("Running shutdown hook"), board.output());
		}
	}
}
