/*
 * Checks the backup and forwarding rules without a running board. A backup built with ZipUtils
 * from a home folder unpacks into a different folder under the same relative paths. An entry
 * pointing above the target makes unzipFile throw IOException and writes nothing.
 * NetworkConfigurationHelper.getPortAddress maps the forwarding port names.
 */
package eu.evverix.remotecontrol.ehc602;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.evverix.remotecontrol.ehc602.config.helpers.NetworkConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.util.ZipUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the site backup and the port forwarding rest on. */
class SiteSettingsTest {

	/**
	 * JUnit gives each test a fresh folder, so the files created here start from nothing.
	 */
	@TempDir
	Path dir;

	@Test
	void backupEntriesAreRelativeToTheHomeAndUnpackInPlace() throws IOException {
		Path home = Files.createDirectories(dir.resolve("home/ehc602"));
		Files.createDirectories(home.resolve("backend/config/site/sub"));
		Files.writeString(home.resolve("backend/config/site/services.json"), "{\"ports\":[]}");
		Files.writeString(home.resolve("backend/config/site/sub/ylc.json"), "[]");
		Files.createDirectories(home.resolve("bacnet/agent1"));
		Files.writeString(home.resolve("bacnet/agent1/config.json"), "{\"bacnet_conf\":{}}");

		// addFolder carries the nested sub folder along, and addFile stores config.json under
		// bacnet/agent1, as the reads from other below prove.
		ZipUtils zip = new ZipUtils();
		String backup = home.resolve("site.ehcbck").toString();
		zip.createZip(backup);
		zip.addFolder(home.resolve("backend/config/site").toString());
		zip.addFile(home.resolve("bacnet/agent1").toString(), "config.json");
		zip.closeZip();

		// Unpacking into a different folder shows the entry names hold no absolute part of home.
		Path other = Files.createDirectories(dir.resolve("other"));
		ZipUtils.unzipFile(backup, other.toString());
		assertEquals("{\"ports\":[]}", Files.readString(other.resolve("backend/config/site/services.json")));
		assertEquals("[]", Files.readString(other.resolve("backend/config/site/sub/ylc.json")));
		assertEquals("{\"bacnet_conf\":{}}", Files.readString(other.resolve("bacnet/agent1/config.json")));

		// an entry that would land outside the folder is refused
		Path evil = dir.resolve("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil.toFile()))) {
			out.putNextEntry(new ZipEntry("../escaped.json"));
			out.write('x');
		}
		// unzipFile throws IOException, and the next check shows escaped.json was never created in
		// dir, the parent of other.
		assertThrows(IOException.class, () -> ZipUtils.unzipFile(evil.toString(), other.toString()));
		assertFalse(Files.exists(dir.resolve("escaped.json")));
	}

	@Test
	void forwardingAddressAllListensEverywhereAndLocalOnLoopback() {
		// all stays all, and local becomes localhost.
		assertEquals("all", NetworkConfigurationHelper.getPortAddress("all"));
		assertEquals("localhost", NetworkConfigurationHelper.getPortAddress("local"));
	}
}
