/*
 * Runs the TCP and RTU Modbus masters against a Python slave script seeded from state.json, where
 * unit 1 has input registers 500-501 and holding registers 0-1. socat links two ptys so the RTU
 * master writes one end and the script serves the other. The script reports the ports it listens
 * on through its stdout. Tests share the slave's state, so a write in one step changes what later
 * reads return. Both processes are destroyed after all tests.
 */
package eu.evverix.remotecontrol.ehc602.comm.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.evverix.remotecontrol.ehc602.base.StreamConnection;
import eu.evverix.remotecontrol.ehc602.comm.net.SocketConnection;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's Modbus masters (framing, function codes, replies) against the slave stand-in
 * stubs/devices/modbus_slave.py: over loopback TCP, and RTU over a socat pty pair.
 */
public class ModbusMasterTest {
	private static Path dir;
	private static Process socat, slave;
	private static int port;

	@BeforeAll
	static void startSlave() throws Exception {
		// state.json maps unit id to register table to address to value.
		dir = Files.createTempDirectory("modbus");
		Files.writeString(dir.resolve("state.json"),
				"{\"1\": {\"input\": {\"500\": 215, \"501\": 480}, \"holding\": {\"0\": 1, \"1\": 2}}}");
		// raw,echo=0 passes bytes unchanged and sends nothing back to the writer; the master and
		// device links are the two ends.
		socat = new ProcessBuilder("socat", "pty,link=" + dir.resolve("master") + ",raw,echo=0",
				"pty,link=" + dir.resolve("device") + ",raw,echo=0").start();
		// Polls up to 50 x 100 ms = 5 s for the device link, which the script opens at start.
		for (int i = 0; i < 50 && !Files.exists(dir.resolve("device")); i++)
			Thread.sleep(100);
		// Resolved from the parent of the working directory, so the test must run from the module
		// directory.
		Path script = Paths.get("").toAbsolutePath().getParent().resolve("stubs/devices/modbus_slave.py");
		// --tcp 0 lets the script choose the TCP port, which it prints on stdout.
		slave = new ProcessBuilder("python3", script.toString(), dir.resolve("state.json").toString(),
				"--tcp", "0", "--rtu", dir.resolve("device").toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(slave.getInputStream()));
		// Two lines, one per transport; only the tcp line's second word is kept as the port.
		for (int i = 0; i < 2; i++) {
			String[] line = out.readLine().split(" ");
			if (line[0].equals("tcp"))
				port = Integer.parseInt(line[1]);
		}
	}

	@AfterAll
	static void stopSlave() {
		slave.destroy();
		socat.destroy();
	}

	@Test
	void tcpMasterReadsWritesAndGetsNoDataOnErrors() throws Exception {
		ModbusMasterTcpProtocol master = new ModbusMasterTcpProtocol(new SocketConnection("127.0.0.1", port));
		try {
			// 215 and 480 are the input registers 500 and 501 from state.json.
			assertArrayEquals(new int[] {215, 480}, master.parse(master.sendAndRecv(master.createReadInputRegisterCommand(1, 500, 2), 1000)));
			// write replies are decoded as address and value / quantity
			assertArrayEquals(new int[] {1, 0x1234}, master.parse(master.sendAndRecv(master.createWriteSingleRegisterCommand(1, 1, 0x1234), 1000)));
			// Writing [7] at address 0 replies with address 0 and quantity 1.
			assertArrayEquals(new int[] {0, 1}, master.parse(master.sendAndRecv(master.createWriteMultipleRegisterCommand(1, 0, new int[] {7}), 1000)));
			// Reads back 7 from the write above and 0x1234 from the single-register write, so
			// these steps depend on their order.
			assertArrayEquals(new int[] {7, 0x1234}, master.parse(master.sendAndRecv(master.createReadHoldingRegisterCommand(1, 0, 2), 1000)));
			// exception reply (illegal data address) and a slave that does not answer
			assertNull(master.sendAndRecv(master.createReadHoldingRegisterCommand(1, 99, 1), 300));
			// Unit 2 is not in the state and gets no answer, so the call returns null after its
			// 300 ms timeout.
			assertNull(master.sendAndRecv(master.createReadHoldingRegisterCommand(2, 0, 1), 300));
		} finally {
			master.release();
		}
	}

	@Test
	void rtuMasterReadsOverSerialLine() throws Exception {
		String tty = dir.resolve("master").toString();
		// An anonymous StreamConnection over the pty: the instance initializer fills the inherited
		// stream fields, and ready and connected always report true.
		StreamConnection line = new StreamConnection() {
			{
				m_portName = tty;
				m_dataIn = new FileInputStream(tty);
				m_dataOut = new FileOutputStream(tty);
			}
			public boolean ready() { return true; }
			public boolean connected() { return true; }
			public void keepAlive() { }
			public void close() {
				try {
					m_dataIn.close();
					m_dataOut.close();
				} catch (java.io.IOException e) {
				}
			}
		};
		ModbusMasterRtuProtocol master = new ModbusMasterRtuProtocol(line);
		assertArrayEquals(new int[] {215, 480}, master.parse(master.sendAndRecv(master.createReadInputRegisterCommand(1, 500, 2), 1000)));
		line.close();
	}
}
