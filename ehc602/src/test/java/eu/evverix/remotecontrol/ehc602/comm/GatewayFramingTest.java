package eu.evverix.remotecontrol.ehc602.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.base.Protocol;
import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusMasterProtocolForAlarms;
import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusSlaveProtocol;
import eu.evverix.remotecontrol.ehc602.comm.mbus.MBusProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusSlaveTcpProtocol;
import eu.evverix.remotecontrol.ehc602.comm.serial.SerialRawProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * The framing the gateways rest on: Modbus TCP (MBAP) to RTU and back with the CRC, RTU and C-Bus
 * frames checked by their CRC and checksum, the slave address each framing routes by, and the
 * C-Bus multi-packet answer with an alarm arriving in it.
 */
public class GatewayFramingTest {
	static final HexFormat HEX = HexFormat.ofDelimiter(" ");

	@Test
	void modbusTcpRequestsBecomeRtuFramesAndRepliesGetTheClientHeaderBack() {
		// The gateway is built with null for its first two arguments. Only its framing methods are
		// called here.
		TransparentModeTcpConnectionThread gateway = new TransparentModeTcpConnectionThread(null, null, "rs485_1");
		// read input registers 500-501 of slave 1, transaction 0x0102
		Line client = new Line(hex("01 02 00 00 00 06 01 04 01 f4 00 02"));
		// An MBAP header (transaction 0x0102, protocol 0, length 6) gives a Modbus TCP protocol.
		Protocol tcp = gateway.getSlaveProtocol(client);
		assertEquals(1, ((ModbusSlaveTcpProtocol) tcp).getSlaveAddress(hex("01 02 00 00 00 06 01 04 01 f4 00 02")));
		// The first six header bytes are dropped and the unit byte becomes the RTU address. The
		// CRC is appended low byte first (31 c5).
		assertEquals("01 04 01 f4 00 02 31 c5", HEX.formatHex(gateway.getRequestPacket(tcp)));
		// The RTU reply's own CRC (4b a4) is stripped before the client's header is put back.
		gateway.sendResponsePacket(tcp, hex("01 04 04 00 d7 01 e0 4b a4"));
		// the length field counts unit, function, byte count and data: 7
		assertEquals("01 02 00 00 00 07 01 04 04 00 d7 01 e0", HEX.formatHex(client.written.toByteArray()));

		// a write of two registers: the MBAP length takes in the values, and the echo is 6 long
		client = new Line(hex("00 05 00 00 00 0b 11 10 00 0a 00 02 04 12 34 56 78"));
		tcp = gateway.getSlaveProtocol(client);
		// 0x0b = 11 = unit, function, address (2), quantity (2), byte count and 4 data bytes.
		assertEquals("11 10 00 0a 00 02 04 12 34 56 78 5c 24", HEX.formatHex(gateway.getRequestPacket(tcp)));
		gateway.sendResponsePacket(tcp, hex("11 10 00 0a 00 02 63 5a"));
		// a reply too short to be one is not sent
		gateway.sendResponsePacket(tcp, hex("11 90 02 cd"));
		// The 4-byte exception reply added nothing. Only the 6-byte echo reached the client, under
		// transaction 0x0005.
		assertEquals("00 05 00 00 00 06 11 10 00 0a 00 02", HEX.formatHex(client.written.toByteArray()));
	}

	@Test
	void rtuAndCbusFramesAreTakenOnlyWithTheirCrcOrChecksum() {
		byte[] rtu = hex("01 04 01 f4 00 02 31 c5");
		ModbusSlaveRtuProtocol modbus = new ModbusSlaveRtuProtocol(new Line(rtu), null);
		assertArrayEquals(rtu, modbus.recv(500));
		assertEquals(1, modbus.getSlaveAddress(rtu));
		// Changing one CRC byte makes recv return null instead of the frame.
		rtu[7]++;
		assertNull(new ModbusSlaveRtuProtocol(new Line(rtu), null).recv(500));

		// C-Bus: 0xB1, address, register, length (bytes after it), command, data, checksum (sum modulo 256)
		byte[] write = hex("b1 06 00 04 21 09 08 ed");
		// 0xB1 + 0x06 + 0x04 + 0x21 + 0x09 + 0x08 = 0xED, the last byte.
		assertArrayEquals(write, new CbusSlaveProtocol(new Line(write)).recv(500));
		// A checksum one off is enough to drop the frame.
		write[7]--;
		assertNull(new CbusSlaveProtocol(new Line(write)).recv(500));
	}

	@Test
	void cbusMultiPacketAnswerIsForwardedUpToItsEndAndAlarmsInItAreKept() {
		byte[] wanted = hex("b1 05 00 05 20 01 02 03 e1");
		byte[] alarm = hex("b1 06 01 03 b0 07 72");
		byte[] other = hex("b1 07 00 03 30 01 ec");
		byte[] end = hex("b1 00 00 02 bc 6f");
		Line bus = new Line();
		// Replies are queued, so the whole answer arrives at once, and only after the master
		// writes its request.
		bus.replies.add(concat(wanted, alarm, other, end));
		Line client = new Line();
		CbusMasterProtocolForAlarms master = new CbusMasterProtocolForAlarms(bus);
		byte[] request = hex("b1 00 00 03 b8 20 8c");
		assertEquals(true, master.isMultiPacketRequest(request));
		// The answer goes out through a slave protocol on the client's line.
		master.sendAndRecvMultiPacket(request, 500, new CbusSlaveProtocol(client));
		assertEquals(HEX.formatHex(request), HEX.formatHex(bus.written.toByteArray()));
		// commands not asked for still pass, the alarm does not; the alarms service reads it next
		assertEquals(HEX.formatHex(concat(wanted, other, end)), HEX.formatHex(client.written.toByteArray()));
		// The bus holds nothing more by now, so the alarm comes from what the master kept.
		assertArrayEquals(alarm, master.recvAlarm(100));
	}

	@Test
	void aLineThatKeepsFailingEndsEachReadAtItsTimeout() {
		// Every read and available call throws. Writes, skips and close do nothing.
		Connection unplugged = new Connection() {
			@Override
			public int available() throws IOException {
				throw new IOException("unplugged");
			}

			@Override
			public int read(byte[] data) throws IOException {
				throw new IOException("unplugged");
			}

			@Override
			public int read(byte[] data, int offset, int length) throws IOException {
				throw new IOException("unplugged");
			}

			@Override
			public void write(byte[] data) {
			}

			@Override
			public void skip(int count) {
			}

			@Override
			public void close() {
			}
		};
		// Each receive must give up with null after its 300 ms instead of retrying for good. Ten
		// seconds bounds all five together.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			assertNull(new ModbusSlaveRtuProtocol(unplugged, null).recv(300));
			assertNull(new MBusProtocol(unplugged).recv(300));
			assertNull(new SerialRawProtocol(unplugged).recv(300));
			assertNull(new CbusSlaveProtocol(unplugged).recv(300));
			assertNull(new CbusMasterProtocolForAlarms(unplugged).recvAlarm(300));
		});
	}

	static byte[] hex(String text) {
		return HEX.parseHex(text);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	/** A byte line: what the far end sent is waiting to be read, one queued reply arrives after each write. */
	static class Line extends Connection {
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		final ArrayDeque<byte[]> replies = new ArrayDeque<>();
		byte[] in;
		int pos = 0;

		/**
		 * All chunks given are readable at once, before any write.
		 */
		Line(byte[]... incoming) {
			in = concat(incoming);
		}

		@Override
		public void write(byte[] data) {
			written.writeBytes(data);
			// The unread rest is kept in front of the reply, and reading starts again from its
			// beginning.
			if (!replies.isEmpty()) {
				in = concat(Arrays.copyOfRange(in, pos, in.length), replies.poll());
				pos = 0;
			}
		}

		@Override
		public int available() {
			return in.length - pos;
		}

		@Override
		public int read(byte[] data) {
			return read(data, 0, data.length);
		}

		@Override
		public int read(byte[] data, int offset, int length) {
			// Never blocks. It returns what is there, and 0 when nothing is.
			int n = Math.min(length, available());
			System.arraycopy(in, pos, data, offset, n);
			pos += n;
			return n;
		}

		@Override
		public void skip(int count) {
			pos += Math.min(count, available());
		}

		@Override
		public void close() {
		}
	}
}
