/*
 * Checks device classes against hand-built bus traffic. Each test builds a device on a bus whose
 * port neither sends nor receives, so it can check the commands the device would send and then
 * pass parse a reply made by answer or built byte by byte. After validateDataRead it reads the
 * decoded strings, and then the values the device serves on its own registers. The clock and
 * 32-bit point tests call static or data-point code directly, and the valve test needs a time zone
 * in the shared configuration before it parses.
 */
package eu.evverix.remotecontrol.ehc602.devices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.cbus.CbusProtocol;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.devices.emr.ImeNemoD4LPlus;
import eu.evverix.remotecontrol.ehc602.devices.emr.SchneiderIEM2055;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.StandardMbusHeatMeter;
import eu.evverix.remotecontrol.ehc602.devices.heatMeter.IsoilMV311;
import eu.evverix.remotecontrol.ehc602.devices.radio.ATR868;
import eu.evverix.remotecontrol.ehc602.devices.wiredSensor.SAC020;

/**
 * What the device classes used on the board ask their devices for, how they scale the answers, and
 * where the values land on the virtual device's Modbus registers.
 */
class DeviceRegisterMapsTest {

	/** A bus whose port is never used: the tests hand the answers to parse themselves. */
	static final BaseDevice BUS = new BaseDevice(0, UUID.randomUUID(), "bus", "rs485", "RS 485 1", null) {
		// getRegister gives 0 for every register, and getPort hands out a connection that discards
		// writes and reads zero bytes, so no test depends on a real line.
		@Override
		public int getRegister(int regNo) {
			return 0;
		}

		@Override
		public Connection getPort() {
			return new Connection() {
				public void close() {
				}

				public void write(byte[] data) {
				}

				public int available() {
					return 0;
				}

				public int read(byte[] data) {
					return 0;
				}

				public int read(byte[] data, int offset, int length) {
					return 0;
				}

				public void skip(int count) {
				}
			};
		}
	};

	/** A Modbus RTU answer to a register read (the CRC is not checked by the parser). */
	static byte[] answer(int slave, int function, int... registers) {
		// The length is 5 + 2n: slave, function, byte count, then n big-endian registers, then two
		// bytes left zero where the CRC would go; for example answer(5, 4, 215) gives 05 04 02 00
		// D7 00 00.
		byte[] out = new byte[5 + 2 * registers.length];
		out[0] = (byte) slave;
		out[1] = (byte) function;
		out[2] = (byte) (2 * registers.length);
		for (int i = 0; i < registers.length; i++) {
			out[3 + 2 * i] = (byte) (registers[i] >> 8);
			out[4 + 2 * i] = (byte) registers[i];
		}
		return out;
	}

	static int[] request(byte[] command) {
		// Reads a request back as slave, function, start register and register count, the last two
		// big-endian; for example 05 04 01 F4 00 06 gives {5, 4, 500, 6}.
		return new int[] { command[0], command[1], ((command[2] & 0xFF) << 8) | (command[3] & 0xFF), ((command[4] & 0xFF) << 8) | (command[5] & 0xFF) };
	}

	@Test
	void sac020ReadsInputRegisters500AndServesTemperatureInTenthsHumidityAndCo2() throws Exception {
		SAC020 sensor = new SAC020(10, 5, UUID.randomUUID(), "room", BUS);
		byte[][] commands = sensor.getCommands();
		assertEquals(1, commands.length);
		assertArrayEquals(new int[] { 5, 4, 500, 6 }, request(commands[0]));

		// The reply carries 215 for temperature in tenths, which register 0 keeps as 215, then 480
		// for humidity, cut to 48, then three zeros and 650 for CO2.
		sensor.parse(0, answer(5, 4, 215, 480, 0, 0, 0, 650));
		sensor.validateDataRead();
		assertEquals("21.5", sensor.getDecodedData(0));
		assertEquals("48", sensor.getDecodedData(1));
		assertEquals("650", sensor.getDecodedData(2));
		assertEquals(2, sensor.getDataStatus(3), "pressure is not measured");
		assertArrayEquals(new int[] { 215, 48, 650 }, new int[] { sensor.getRegister(0), sensor.getRegister(1), sensor.getRegister(2) });
		// diagnostics from register 8: consecutive errors, then minutes since the last read (none timed here)
		assertArrayEquals(new int[] { 0, 0xFFFF }, new int[] { sensor.getRegister(8), sensor.getRegister(9) });
	}

	@Test
	void iem2055ScalesPowerAndEnergyAndServesFloats() throws Exception {
		SchneiderIEM2055 meter = new SchneiderIEM2055(11, 7, UUID.randomUUID(), "meter", BUS);
		byte[][] commands = meter.getCommands();
		int[] addresses = new int[commands.length];
		for (int i = 0; i < commands.length; i++)
			addresses[i] = request(commands[i])[2];
		assertArrayEquals(new int[] { 3000, 3028, 3054, 3084, 3212, 3228 }, addresses);

		meter.parse(0, answer(7, 4, 0, 5));
		meter.parse(1, answer(7, 4, 0, 230));
		meter.parse(2, answer(7, 4, 0, 2));
		meter.parse(3, answer(7, 4, 0, 1));
		// The registers 0, 0, 1, 57920 form the 64-bit count 1 * 65536 + 57920 = 123456 Wh, which
		// is decoded as 123.456 kWh.
		meter.parse(4, answer(7, 4, 0, 0, 1, 57920));
		meter.parse(5, answer(7, 4, 0, 0, 0, 1000));
		meter.validateDataRead();
		assertEquals("230.0", meter.getDecodedData(0));
		assertEquals("5.0", meter.getDecodedData(1));
		assertEquals("2000.0", meter.getDecodedData(3), "power in kW, served in W");
		assertEquals("123.456", meter.getDecodedData(4), "energy in Wh, served in kWh");
		// a float each, high word first: voltage from register 0, current from 2
		assertArrayEquals(new int[] { 0x4366, 0, 0x40A0, 0 },
				new int[] { meter.getRegister(0), meter.getRegister(1), meter.getRegister(2), meter.getRegister(3) });
	}

	@Test
	void int32PointServesItsHighWordThenItsLowWord() {
		DataPoint meterId = new DataPoint(0, 10, DataPoint.TYPE_INT32, "id", null, null, null);
		meterId.setIntValue(12345678);
		meterId.update();
		// 12345678 is 0x00BC614E, so register 10 gets 0x00BC and register 11 gets 0x614E.
		assertArrayEquals(new int[] { 0x00BC, 0x614E }, new int[] { meterId.getRegister(10), meterId.getRegister(11) });
	}

	@Test
	void mv311PowerIsTakenAsSentWhileFlowIsScaled() throws Exception {
		IsoilMV311 meter = new IsoilMV311(12, 8, UUID.randomUUID(), "mv311", BUS);
		int power = Float.floatToIntBits(2.5f);
		// The bits of 2.5f go out high word first, twice, followed by six zero registers; decoded
		// item 3 keeps 2.5 and item 4 is ten times it.
		meter.parse(1, answer(12, 4, power >>> 16, power & 0xFFFF, power >>> 16, power & 0xFFFF, 0, 0, 0, 0, 0, 0));
		meter.validateDataRead();
		assertEquals("2.5", meter.getDecodedData(3));
		assertEquals("25.0", meter.getDecodedData(4));
	}

	@Test
	void upxClockIsBcdMinuteFirst() {
		// Calendar months are zero-based, so DECEMBER must be used rather than 12.
		Calendar time = new GregorianCalendar(2026, Calendar.DECEMBER, 12, 13, 45);
		byte[] bcd = CbusProtocol.calendarToDateUPX(time);
		// Only the first six bytes are compared: minute 0x45, hour 0x13, then 6, day 0x12, month
		// 0x12 and year 0x26, each of the BCD bytes packing two decimal digits.
		assertArrayEquals(new byte[] { 0x45, 0x13, 6, 0x12, 0x12, 0x26 }, java.util.Arrays.copyOf(bcd, 6));
		assertEquals((byte) 0xFE, bcd[7], "the reference byte of a write");
	}

	@Test
	void nemoD4LPlusEnergiesTakeTheResolutionOfItsTransformerRatios() throws Exception {
		ImeNemoD4LPlus meter = new ImeNemoD4LPlus(13, 9, UUID.randomUUID(), "nemo", BUS);
		// KTA 1 and KTV 1.0 (in tenths): the finest energy resolution, 0.01 kWh
		meter.parse(0, answer(9, 3, 1, 10));
		// 0x13 makes a block of 19 registers, all zero except index 9; its 12345 at 0.01 kWh per
		// unit gives 123.45.
		int[] block = new int[0x13];
		block[9] = 12345;
		meter.parse(2, answer(9, 3, block));
		meter.validateDataRead();
		assertEquals("123.45", meter.getDecodedData(13));
	}

	@Test
	void atr868FirstReadIsValidAndServed() throws Exception {
		// the board's time zone, as configuration.json holds it: a read is timed in it
		Field instance = GeneralConfiguration.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, new ObjectMapper().readValue("{\"localization\":{\"timezone\":\"Europe/Rome\"}}", GeneralConfiguration.class));
		// No bus is passed, since the registers go straight to parseCompactRegs.
		ATR868 valve = new ATR868(1, 14, UUID.randomUUID(), "valve", null);
		// model 7, heard just now, 21.5 degrees, no alarms, valve open
		valve.parseCompactRegs(new int[] { 0x0700, 0, 0, 215, 0, 0, 1 });
		assertTrue(valve.hasValidData());
		assertEquals(1, valve.getRegister(9), "the valve status, the last register before the diagnostics");
	}

	@Test
	void mbusRecordsBeforeTheManufacturerDataAreKept() throws Exception {
		StandardMbusHeatMeter meter = new StandardMbusHeatMeter(15, 1, UUID.randomUUID(), "stdmbusmeter", "heat", 0, 0, BUS);
		// RSP_UD of meter 12345678: energy 1234 kWh (DIF 04, VIF 06), then manufacturer data (DIF 0F)
		int[] body = { 0x08, 1, 0x72, 0x78, 0x56, 0x34, 0x12, 0x21, 0x04, 1, 4, 0, 0, 0, 0, 0x04, 0x06, 0xD2, 0x04, 0, 0, 0x0F, 1, 2 };
		// A long frame adds six bytes around the body: 0x68, the length twice, 0x68, and after the
		// body the checksum and the 0x16 stop byte.
		byte[] frame = new byte[body.length + 6];
		frame[0] = frame[3] = 0x68;
		frame[1] = frame[2] = (byte) body.length;
		// The checksum is the plain sum of the body bytes, and the cast keeps only its low byte.
		int sum = 0;
		for (int i = 0; i < body.length; i++) {
			frame[4 + i] = (byte) body[i];
			sum += body[i];
		}
		frame[frame.length - 2] = (byte) sum;
		frame[frame.length - 1] = 0x16;
		meter.parse(1, frame);
		meter.validateDataRead();
		// D2 04 00 00, read little-endian, is 1234, and it is decoded as 1.234.
		assertEquals("1.234", meter.getDecodedData(0));
	}
}
