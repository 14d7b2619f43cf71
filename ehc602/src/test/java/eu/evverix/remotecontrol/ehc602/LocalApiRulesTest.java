/*
 * Exercises the login rules of LoginHelper and the logger commands of ServiceCommThread against an
 * in-memory GeneralConfiguration. Before each test, a configuration parsed from JSON is planted in
 * GeneralConfiguration's static instance field by reflection, and any one-time password is
 * cleared. After each test the logger is put back to its idle state. The one-time password tests
 * plant a code straight into LoginHelper's private fields instead of mailing one. The logger test
 * calls the private handleMessage by reflection and reads the written log file.
 */
package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.LoginHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.CryptoUtils;
import eu.evverix.remotecontrol.ehc602.web.api.Token;

/**
 * The rules under the local API and the logger port: the token check and the password-change gate,
 * the one-time password, and the logger port's commands. The configuration is held in memory only
 * (never initialised, so it is never written).
 */
class LocalApiRulesTest {

	@TempDir
	Path logDir;

	final LoginHelper login = LoginHelper.get();

	@BeforeEach
	void configuration() throws Exception {
		// The stored password is the SHA-256 of "factory", so doLogin("admin", "factory") matches
		// it, and changePassword true is what holds authorization back in the first test.
		String json = "{\"account\":{\"accounts\":[{\"userName\":\"admin\",\"password\":\"" + CryptoUtils.encryptSHA256("factory")
				+ "\",\"changePassword\":true}]},\"logger\":{\"level\":\"off\"}}";
		// Any JSON property that GeneralConfiguration does not declare is ignored instead of
		// failing the parse.
		GeneralConfiguration config = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(json, GeneralConfiguration.class);
		// A null receiver sets the static field, so GeneralConfiguration.get() returns this object
		// for the rest of the test.
		field(GeneralConfiguration.class, "m_instance").set(null, config);
		// Clears one-time password state left by an earlier test.
		login.resetOTP();
	}

	@AfterEach
	void loggerOff() {
		// Resume comes before disabling so that a test stopped between log_pause and log_resume
		// leaves no pause behind.
		Logger.resume();
		Logger.setDisabled();
		// Restores the directory that the logger test points at its temporary folder.
		Logger.LOG_DIRECTORY = "log";
	}

	/**
	 * getDeclaredField finds only fields declared on that exact class, and setAccessible lets
	 * private fields be read and written.
	 */
	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A one-time password as requestOTP leaves it after mailing, issued ageSeconds ago. */
	void otp(String code, long ageSeconds) throws Exception {
		// The timestamp is in milliseconds, so an age of 590 puts it 590000 ms in the past.
		field(LoginHelper.class, "m_OnTimePassword").set(login, code);
		field(LoginHelper.class, "m_OTPUser").set(login, "admin");
		field(LoginHelper.class, "m_OTPTimestamp").set(login, System.currentTimeMillis() - ageSeconds * 1000);
	}

	@Test
	void aTokenIsAuthorizedOnlyOnceTheFactoryPasswordIsChanged() throws Exception {
		assertFalse(login.checkAuthorization(null));
		assertFalse(login.checkAuthorization("unknown"));
		assertNull(login.doLogin("admin", "wrong"));
		// User names are compared case-sensitively.
		assertNull(login.doLogin("Admin", "factory"));

		String token = login.doLogin("admin", "factory");
		assertTrue(login.checkToken(token));
		// The token is valid but not authorized while the account still has to change its
		// password.
		assertFalse(login.checkAuthorization(token));
		assertEquals(LoginHelper.PWD_RESPONSE_OLD_PWD_INVALID, login.changePassword("admin", "wrong", "new"));
		assertFalse(login.checkAuthorization(token));
		assertEquals(LoginHelper.PWD_RESPONSE_OK, login.changePassword("admin", "factory", "new"));
		// The token issued before the change becomes authorized without logging in again.
		assertTrue(login.checkAuthorization(token));
		assertNull(login.doLogin("admin", "factory"));
		assertNotNull(login.doLogin("admin", "new"));

		// Removing the token revokes both its validity and its authorization.
		Token.remove(token);
		assertFalse(login.checkToken(token));
		assertFalse(login.checkAuthorization(token));
	}

	@Test
	void aOneTimePasswordLogsInUntilItIsReplacedOrExpires() throws Exception {
		// The factory password is changed first, so the changePassword flag no longer blocks
		// authorization and only the code's effect is tested.
		assertEquals(LoginHelper.PWD_RESPONSE_OK, login.changePassword("admin", "factory", "old"));
		String token = login.doLogin("admin", "old");

		otp("Ab3dE5gH7j", 0);
		assertTrue(login.confirmCodeSent());
		// The code is matched case-sensitively.
		assertNull(login.doLogin("admin", "ab3de5gh7j"));
		String otpToken = login.doLogin("admin", "Ab3dE5gH7j");
		assertNotNull(otpToken);
		assertTrue(login.isOTPLogin("admin"));
		// while logged in with it, no token is authorized, and only the code may change the password
		assertFalse(login.checkAuthorization(otpToken));
		assertFalse(login.checkAuthorization(token));
		assertEquals(LoginHelper.PWD_RESPONSE_OLD_PWD_INVALID, login.changePassword("admin", "old", "new"));
		assertEquals(LoginHelper.PWD_RESPONSE_OK, login.changePassword("admin", "Ab3dE5gH7j", "new"));
		// A successful change consumes the pending code.
		assertFalse(login.confirmCodeSent());
		assertTrue(login.checkAuthorization(otpToken));
		assertNull(login.doLogin("admin", "Ab3dE5gH7j"));

		// valid for 600 seconds
		otp("Ab3dE5gH7j", 590);
		assertNotNull(login.doLogin("admin", "Ab3dE5gH7j"));
		otp("Ab3dE5gH7j", 610);
		// At 610 seconds the code is past the 600-second window and is refused, and the refusal
		// also drops it.
		assertNull(login.doLogin("admin", "Ab3dE5gH7j"));
		assertFalse(login.confirmCodeSent());

		// the account's own password still logs in, and drops a pending code
		otp("Ab3dE5gH7j", 0);
		assertNotNull(login.doLogin("admin", "new"));
		assertFalse(login.confirmCodeSent());
	}

	@Test
	void theLoggerPortReadsTheLevelAfterLogStartAndSavesIt() throws Exception {
		Logger.LOG_DIRECTORY = logDir.toString();
		// handleMessage is private, so it is reached by reflection.
		Method handle = ServiceCommThread.class.getDeclaredMethod("handleMessage", String.class);
		handle.setAccessible(true);
		ServiceCommThread port = new ServiceCommThread();

		// Columns: the message sent, the level saved in the configuration, and the level the
		// logger reports.
		String[][] cases = {
				{ "log_start trace\r\n", "trace", "trace" },
				{ "log_start\n", "INFO", "info" },
				{ "log_start WARNING", "WARNING", "warning" },
				// an unknown level is saved as sent, while the log keeps its level
				{ "log_start debug", "debug", "warning" },
				{ "log_stop\r\n", "off", "off" },
		};
		for (String[] c : cases) {
			handle.invoke(port, c[0]);
			// The message is passed as the failure text, so a failing row names its case.
			assertEquals(c[1], GeneralConfiguration.get().getLogger().getLevel(), c[0]);
			assertEquals(c[2], Logger.getLevelDescr(), c[0]);
		}
		assertFalse(Logger.isEnabled());

		handle.invoke(port, "log_start info");
		Logger.log("first");
		handle.invoke(port, "log_pause\r\n");
		Logger.log("while paused");
		handle.invoke(port, "log_resume\r\n");
		Logger.log("resumed");
		// The logger writes to ehc.log in LOG_DIRECTORY.
		String log = Files.readString(logDir.resolve("ehc.log"));
		assertTrue(log.contains("first") && log.contains("resumed") && !log.contains("while paused"), log);
	}
}
