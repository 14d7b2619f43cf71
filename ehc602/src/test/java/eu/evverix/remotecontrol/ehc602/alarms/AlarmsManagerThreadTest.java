/*
 * Drives AlarmsManagerThread.run directly on the test thread against the AlarmsList singleton,
 * with GreenMail on a free loopback port as the SMTP server. The configuration is parsed from JSON
 * and placed in GeneralConfiguration's static m_instance by reflection, so code reading that
 * singleton gets it. While mail is disabled a queued alarm is only logged; after
 * MailConfigurationHelper enables it, an alarm and its ceasing give one mail each. The mails go
 * only to the recipient with sendAlarms set and a valid address. The alarm log at log/alarms.log,
 * relative to the working directory, is deleted in teardown together with its folder if setup made
 * it.
 */
package eu.evverix.remotecontrol.ehc602.alarms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import eu.evverix.remotecontrol.ehc602.config.helpers.MailConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.storage.json.GeneralConfiguration;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/** The alarm mails of the alarm queue, sent by the smtpNoAuth sender to GreenMail on loopback. */
class AlarmsManagerThreadTest {
	private static final Path LOG = Path.of("log/alarms.log");
	private static GreenMail smtp;
	private static boolean madeLogDir;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 with dynamicPort lets GreenMail take a free port, which is read back into the
		// JSON below.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		smtp.start();
		// the configuration the program reads, as configuration.json holds it
		GeneralConfiguration config = new ObjectMapper().readValue("{\"localization\":{\"language\":\"en\",\"timezone\":\"Europe/Rome\"},"
				+ "\"mail\":{\"enabled\":false,\"smtp\":{\"service\":\"smtpNoAuth\",\"host\":\"127.0.0.1\",\"port\":" + smtp.getSmtp().getPort()
				+ ",\"mail\":\"site@board.test\",\"password\":\"\"},\"fromDescr\":\"Plant room\",\"to\":["
				+ "{\"mail\":\"alarms@site.test\",\"sendAlarms\":true,\"sendPasswordRecovery\":false,\"sendCsvData\":false},"
				+ "{\"mail\":\"owner@site.test\",\"sendAlarms\":false,\"sendPasswordRecovery\":true,\"sendCsvData\":false},"
				+ "{\"mail\":\"no address\",\"sendAlarms\":true,\"sendPasswordRecovery\":true,\"sendCsvData\":false}]}}", GeneralConfiguration.class);
		// The field is private and static, so it is made accessible and set with a null target.
		Field instance = GeneralConfiguration.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, config);
		// The expected subjects are the English texts, so the locale must be English before any
		// alarm is formatted.
		Messages.init(Locale.ENGLISH);
		// Recorded before the folder is created, so teardown removes the folder only when this
		// class made it.
		madeLogDir = !Files.isDirectory(LOG.getParent());
		Files.createDirectories(LOG.getParent());
	}

	@AfterAll
	static void stop() throws Exception {
		smtp.stop();
		Files.deleteIfExists(LOG);
		if (madeLogDir)
			Files.deleteIfExists(LOG.getParent());
	}

	@Test
	void queuedAlarmsGoToTheAlarmLogAndWhileMailIsEnabledToTheAlarmRecipients() throws Exception {
		AlarmsList.get().add("AHU1", "E12", "Filter dirty");
		AlarmsManagerThread thread = new AlarmsManagerThread();
		// One run drains the queue: the count is 0 afterwards and nothing is mailed, because
		// mail.enabled is false.
		thread.run();
		assertEquals(0, AlarmsList.get().getCount());
		assertEquals(0, smtp.getReceivedMessages().length);

		MailConfigurationHelper.get().setEnabled(true);
		AlarmsList.get().add("AHU1", "E12", "Filter dirty");
		AlarmsList.get().addCeased("AHU1", "E12", "Filter dirty");
		thread.run();
		// Two runs for two queued entries; after them the queue is empty and both mails have
		// arrived in order, alarm first, then ceased.
		thread.run();
		assertEquals(0, AlarmsList.get().getCount());
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(2, mails.length);
		assertEquals("Alarm: AHU1 [E12]", mails[0].getSubject());
		assertEquals("Alarm ceased: AHU1 [E12]", mails[1].getSubject());
		for (MimeMessage mail : mails) {
			assertArrayEquals(new InternetAddress[] { new InternetAddress("alarms@site.test") }, mail.getAllRecipients());
			assertEquals(new InternetAddress("site@board.test", "Plant room"), mail.getFrom()[0]);
			assertEquals("Filter dirty", GreenMailUtil.getBody(mail));
		}
		// each alarm, mailed or not, is also a line of the alarm log
		String log = Files.readString(LOG);
		// Three lines: the alarm logged while mail was off plus the two mailed ones.
		assertEquals(3, log.lines().count(), log);
		assertTrue(log.lines().allMatch(line -> line.endsWith(",AHU1,E12,\"Filter dirty\"")), log);
	}
}
