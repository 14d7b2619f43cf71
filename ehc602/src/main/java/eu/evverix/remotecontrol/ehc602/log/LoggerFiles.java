/*
 * Lists, streams, zips and deletes the files in the logger's directory whose names start with the
 * logger's file name, and tails the current log through a shell command. File names from callers
 * go through resolveLogFile, which keeps them inside the log directory. While logging is enabled,
 * the current file cannot be deleted. getAllFiles builds a zip in the log directory from getList,
 * streams it with getFile and then removes it.
 */
package eu.evverix.remotecontrol.ehc602.log;

import eu.evverix.remotecontrol.ehc602.util.SystemUtils;
import eu.evverix.remotecontrol.ehc602.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LoggerFiles {

	public static List<LogFileInfoJson> getList() {
		List<LogFileInfoJson> list = new ArrayList<>();

		File[] files = new File(Logger.LOG_DIRECTORY).listFiles();

		for (File file : files) {
			// The prefix match also keeps names that extend the log name, e.g. "ehc.log.1" with
			// the default name.
			if (file.getName().startsWith(Logger.LOG_FILENAME)) {
				LogFileInfoJson logFileInfoJson = LogFileInfoJson.parse(file);

				// Se e' la versione corrente abilta la cancellazione solo se il logger e' spento
				if (file.getName().equals(Logger.LOG_FILENAME) && Logger.isEnabled()) {
					logFileInfoJson.setCanDelete(false);
				}

				list.add(logFileInfoJson);
			}
		}

		return list;
	}

	public static void getFile(String file, OutputStream outputStream) throws FileNotFoundException, IOException {
		File logFile = resolveLogFile(file);
		if (logFile == null) {
			throw new FileNotFoundException(file);
		}

		try (FileInputStream fis = new FileInputStream(logFile)) {
		    byte[] buffer = new byte[4096];
			int read;

			while ((read = fis.read(buffer)) > 0) {
				outputStream.write(buffer, 0, read);
			}
		}
	}

	public static void getAllFiles(OutputStream outputStream) throws FileNotFoundException, IOException {
		List<LogFileInfoJson> files = getList();

		ZipUtils zip = new ZipUtils();

		String fileName = Logger.LOG_FILENAME + ".zip";
		String fileZip = Logger.LOG_DIRECTORY + File.separator + fileName;

		zip.createZip(fileZip);

		for (LogFileInfoJson logFileInfoJson : files) {
			zip.addFile(Logger.LOG_DIRECTORY, logFileInfoJson.getFile());
		}

		zip.closeZip();

		getFile(fileName, outputStream);

		try {
			Files.delete(Paths.get(fileZip));
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public static boolean deleteAllFiles() throws Exception {
		boolean success = true;

		for (LogFileInfoJson logFileInfoJson : getList()) {
			boolean successTmp = deleteFile(logFileInfoJson.getFile());

			// One failure makes the result false, but the loop still tries every remaining file.
			if (!successTmp) success = successTmp;
		}

		return success;
	}

	public static boolean deleteFile(String file) throws Exception {
		// While logging is enabled, the live file is skipped and reported as success, so
		// deleteAllFiles still returns true for it.
		if (Logger.isEnabled() && file.equals(Logger.LOG_FILENAME)) {
			// Se e' la versione corrente non permette la cancellazione
			return true;
		}
		
		File logFile = resolveLogFile(file);
		if (logFile == null) {
			return false;
		}

		return logFile.delete();
	}

	private static File resolveLogFile(String file) throws IOException {
		if (file == null) {
			return null;
		}
		File baseDir = new File(Logger.LOG_DIRECTORY).getCanonicalFile();
		File target = new File(baseDir, file).getCanonicalFile();
		// Canonical paths resolve ".." and links, so a name like "../x" lands outside the base and
		// yields null; the directory itself is rejected too.
		if (target.equals(baseDir) || !target.toPath().startsWith(baseDir.toPath())) {
			return null;
		}
		return target;
	}
	
	public static void viewLog(int lines, PrintWriter out) throws IOException, InterruptedException {
		// With the default names and lines = 50, the command is "tail -n 50 log/ehc.log".
		String command = "tail -n " + lines + " " + Logger.LOG_DIRECTORY + "/" + Logger.LOG_FILENAME;

		for (String line : SystemUtils.execSystemCommand(command, true)) {
			out.println(line);
		}
	}
}
