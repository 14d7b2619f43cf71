/*
 * Reads board and CPU details from /proc/cpuinfo once, at class load, into a shared map that the
 * three string getters look up. Temperature and per-core clock speed are instead fetched on each
 * call by running a command through SystemUtils, with failures logged and reported as zero.
 */
package eu.evverix.remotecontrol.ehc602.hal;

import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

public class BoardInfo {

	private static final String CPU_INFO_FILE_PATH = "/proc/cpuinfo";
	private static final String KEY_BOARD_HW_REV = "Hardware";
	private static final String KEY_CPU_REVISION = "Revision";
	private static final String KEY_CPU_MODEL_NAME = "Model";

	/**
	 * Keyed by the trimmed text before the first colon of each cpuinfo line; a key repeated on a
	 * later line keeps its last value.
	 */
	private static HashMap<String, String> properties = new HashMap<String, String>();

	static {
		readCpuInfo();
	}

	/**
	 * Only the text between the first and second colon becomes the value, and lines without a
	 * colon are skipped; an unreadable file yields an empty string, so the map stays empty and
	 * every getter returns null.
	 */
	private static void readCpuInfo() {
		String cpuInfo = readFile(CPU_INFO_FILE_PATH);
		String[] lines = cpuInfo.split("\n");

		String[] pair;
		for (String line : lines) {
			pair = line.split(":");
			if (pair.length >= 2) {
				properties.put(pair[0].trim(), pair[1].trim());
			}
		}
	}

	public static String getBoardHardwareRev() {
		return properties.get(KEY_BOARD_HW_REV);
	}

	public static String getCPURevision() {
		return properties.get(KEY_CPU_REVISION);
	}

	public static String getCPUModelName() {
		return properties.get(KEY_CPU_MODEL_NAME);
	}
	
	public static float getCPUTemperature() {
		float result = 0.0f;
		try {
			String command = "/usr/bin/vcgencmd measure_temp";
			List<String> output = SystemUtils.execSystemCommand(command);
			if (output.size() > 0) {
				String tempStr = output.get(0);
				// For a first line such as temp=48.3'C the value is the text between '=' and the
				// apostrophe, 48.3; a line missing either character throws and falls back to the
				// zero result.
				String value = tempStr.substring(tempStr.indexOf('=') + 1, tempStr.indexOf('\''));
				
				Logger.log("Temperature = " + value);
				result = Float.parseFloat(value);
			}
		}
		catch (Exception ex) {
			Logger.logException(ex);
		}
		
		return result;
	}

	public static int getCPUSpeed(int coreNumber) {
		int result = 0;
		try {
			String command = "cat /sys/devices/system/cpu/cpu" + coreNumber + "/cpufreq/scaling_cur_freq";
			List<String> output = SystemUtils.execSystemCommand(command);
			if (output.size() > 0) {
				String speedStr = output.get(0);
				Logger.log("Speed CPU # " + coreNumber + " = " + speedStr);
				result = Integer.parseInt(speedStr);
			}
		}
		catch (Exception ex) {
			Logger.logException(ex);
		}
		return result;
	}

	private static String readFile(String filepath) {
		String unparsedInfo = "";
		try {
			unparsedInfo = new String(Files.readAllBytes(Paths.get(filepath)), Charset.defaultCharset());
		}
		catch (IOException e) {
			System.err.println("Cannot read file " + filepath + ": " + e.getMessage());
		}
		return unparsedInfo;
	}

}
