/*
 * Snapshot of one log file's name, last-modified time and size in whole kilobytes, built by parse
 * and read through getters, with a delete flag that starts true and that callers may clear.
 */
package eu.evverix.remotecontrol.ehc602.log;

import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.File;

public class LogFileInfoJson {

	private String file;
	private String dateTime;
	private String sizeKb;

	private boolean canDelete;

	public static LogFileInfoJson parse(File file) {
		LogFileInfoJson logFileInfoJson = new LogFileInfoJson();

		logFileInfoJson.file = file.getName();
		logFileInfoJson.dateTime = SysTime.getTimeStampJsWithSeconds(SysTime.getCalendar(file.lastModified()));
		// Integer division truncates, so a 2047-byte file reports "1" and any file under 1024
		// bytes reports "0".
		logFileInfoJson.sizeKb = Long.toString(file.length() / 1024L);
		logFileInfoJson.canDelete = true;

		return logFileInfoJson;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean getCanDelete() {
		return canDelete;
	}

	public String getFile() {
		return file;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getSizeKb() {
		return sizeKb;
	}
}
