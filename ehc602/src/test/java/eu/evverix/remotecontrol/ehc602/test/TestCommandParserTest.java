/*
 * TestCommandParser.parse keeps bytes between calls until a carriage return, so one command line
 * may arrive over several reads and the steps in each test depend on their order. The tests cover
 * line endings, dropped characters, separators, case, overlong lines and unknown names.
 */
package eu.evverix.remotecontrol.ehc602.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TestCommandParserTest {

	private static TestCommand parse(String bytes) {
		return TestCommandParser.parse(bytes.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void aLineEndsAtCarriageReturnAndMayComeInPieces() {
		// The partial "testm" gives null; the next call completes it as "testmode enter".
		assertNull(parse("testm"));
		TestCommand enter = parse("ode enter\r");
		assertInstanceOf(InitTestCommand.class, enter);
		assertEquals(InitTestCommand.ACTION_ENTER, enter.getAction());
		assertEquals("OK", enter.getAnswer());

		// line feeds and NULs are dropped; what follows the CR in the same read is not kept
		assertEquals(InitTestCommand.ACTION_EXIT, parse("\ntestmode\0 exit\rget_model").getAction());
		assertNull(parse("\r"));
	}

	@Test
	void spacesAndCommasSeparateArgumentsAndNamesIgnoreCase() {
		assertArrayEquals(new String[] { "w", "Europe/Rome" }, parse("tz,w,Europe/Rome\r").getParams());
		assertArrayEquals(new String[] { "w", "Europe/Rome" }, parse("TZ w Europe/Rome\r").getParams());
		// two separators make an empty argument, which no command takes
		TestCommand sn = parse("sn  r\r");
		// The double space yields an empty first argument, and execute answers E1.
		assertArrayEquals(new String[] { "", "r" }, sn.getParams());
		assertEquals("E1", sn.execute());
		TestCommand init = parse("testmode\r");
		// testmode without an action answers E1, and its execute returns null.
		assertEquals("E1", init.getAnswer());
		assertNull(init.execute());
	}

	@Test
	void aLineLongerThanTheBufferIsDroppedAndTheNextOneIsRead() {
		assertNull(parse("x".repeat(200)));
		// The overflowing line is dropped up to its CR, including this " get_model", and only the
		// next line is parsed.
		assertNull(parse("x".repeat(100) + " get_model\r"));
		assertInstanceOf(GetModelTestCommand.class, parse("get_model\r"));
	}

	@Test
	void unknownOrEmptyCommandsGiveNoCommand() {
		assertNull(parse("reboot now\r"));
		assertNull(parse("\r"));
		// The String overload with a blank line also gives null.
		assertNull(TestCommandParser.parse(" "));
	}
}
