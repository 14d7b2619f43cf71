/*
 * Exercises the list steps of an update: SoftwareUpdate's comparison of local and remote file
 * lists, and FileListMaker, which writes the local list. ListUpdate stubs check, download and
 * cleanup so only the list logic runs. The lists are written into LOCAL_DIST_DIR_NAME under the
 * working directory, and cleanupUpdateDir removes that folder after each test. A list is a
 * [VERSION=n] header followed by lines of path;field;checksum.
 */
package eu.evverix.remotecontrol.ehc602.util.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.Adler32;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules an update rests on: the local file list, and what the remote list makes download. */
class SoftwareUpdateTest {

	/** The list steps of SoftwareUpdate alone; the lists are written by the test into update/ */
	private static class ListUpdate extends SoftwareUpdate {
		ListUpdate() {
			super(null);
		}
		/**
		 * check, download and cleanup are stubbed so only getUpdatedFilesList runs.
		 */
		protected int check() { return CHECK_RESULT_ERROR; }
		protected boolean download() { return false; }
		protected void cleanup() { }
	}

	private final ListUpdate update = new ListUpdate();

	@AfterEach
	void removeUpdateDir() {
		update.cleanupUpdateDir();
	}

	private static void lists(String local, String remote) throws Exception {
		Files.createDirectories(Path.of(SoftwareUpdate.LOCAL_DIST_DIR_NAME));
		Files.writeString(Path.of(SoftwareUpdate.LOCAL_DIST_DIR_NAME, SoftwareUpdate.LOCAL_FILE_LIST_NAME), local);
		Files.writeString(Path.of(SoftwareUpdate.LOCAL_DIST_DIR_NAME, SoftwareUpdate.REMOTE_FILE_LIST_NAME), remote);
	}

	@Test
	void aNewerListDownloadsTheFilesWhoseChecksumDiffers() throws Exception {
		// Files under this lib folder are compared by presence only, not by checksum.
		update.m_dirToNotComputeChecksum = new String[] { new File(SystemPropertiesHelper.getEhcHomeDir() + "/backend/lib").getPath() };
		String local = "[VERSION=1]\nbackend/ehc602.jar;1;100\nbackend/same.txt;1;5\nbackend/lib/kept.jar;1;0\n";
		lists(local, "[VERSION=2]\n"
				+ "backend\\ehc602.jar;1;200\n"       // changed (a Windows path)
				+ "backend/same.txt;1;5\n"            // same checksum
				+ "backend/new.txt;1;7\n"             // not installed
				+ "update-info.json;1;9\n"            // the package's own info
				+ "../outside.txt;1;1\n"              // outside the update folder
				+ "backend/lib/kept.jar;1;123\n"      // lib: checksum not compared, installed
				+ "backend/lib/added.jar;1;0\n");     // lib: not installed
		// ehc602.jar, with its backslash path matched to the local one, differs (200 vs 100);
		// same.txt matches; new.txt and added.jar are missing locally; kept.jar exists in lib;
		// update-info.json and ../outside.txt are left out.
		assertEquals(Set.of("backend/ehc602.jar", "backend/new.txt", "backend/lib/added.jar"), Set.of(update.getUpdatedFilesList()));

		// the same version as the installed one: nothing, whatever the checksums
		lists(local, "[VERSION=1]\nbackend/new.txt;1;7\n");
		// An equal version number gives an empty list even though new.txt is missing.
		assertEquals(0, update.getUpdatedFilesList().length);

		// a line without checksum fails the check
		lists(local, "[VERSION=2]\nbackend/new.txt\n");
		// A line without the ;field;checksum parts indexes past its split, so the call throws.
		assertThrows(ArrayIndexOutOfBoundsException.class, update::getUpdatedFilesList);
	}

	@Test
	void theLocalListLeavesOutExcludedPathsAndFilesAndSumsTheRest(@TempDir Path home) throws Exception {
		// Eight files: ones under log, update, temp and lib, the excluded eeprom.bin, and the
		// ehc602.jar~ copy are expected to be left out, leaving two listed.
		for (String file : List.of("backend/ehc602.jar", "backend/ehc602.jar~", "backend/log/ehc.log", "backend/update/list.upt",
				"backend/temp/list.txt", "backend/lib/x.jar", "bacnet/agent1/eeprom.bin", "bacnet/agent1/config.json")) {
			Files.createDirectories(home.resolve(file).getParent());
			Files.writeString(home.resolve(file), "content of " + file);
		}
		String app = home + "/backend";
		String[] excludedPaths = { app + "/log", app + "/update", app + "/temp", app + "/lib" };
		String[] excludedFiles = { home + "/bacnet/agent1/eeprom.bin" };
		Path list = home.resolve("backend/update/list.upt");

		// The list file is read right after construction, so the constructor itself writes it,
		// with version "1" as the header.
		FileListMaker maker = new FileListMaker("1", home.toString(), list.toString(), excludedPaths, excludedFiles, new String[] { app + "/lib" });

		// The expected checksums are the Adler32 values of the same content bytes, written in
		// decimal.
		Adler32 jar = new Adler32();
		jar.update(("content of backend/ehc602.jar").getBytes());
		Adler32 conf = new Adler32();
		conf.update(("content of bacnet/agent1/config.json").getBytes());
		List<String> lines = Files.readAllLines(list);
		assertEquals("[VERSION=1]", lines.get(0));
		// Lines are compared as a set, so their order does not matter; paths are relative to home
		// with forward slashes.
		assertEquals(Set.of("backend/ehc602.jar;1;" + jar.getValue(), "bacnet/agent1/config.json;1;" + conf.getValue()), Set.copyOf(lines.subList(1, lines.size())));
		assertEquals(Set.of("backend/ehc602.jar", "bacnet/agent1/config.json"), Set.of(maker.getFiles()));
	}
}
