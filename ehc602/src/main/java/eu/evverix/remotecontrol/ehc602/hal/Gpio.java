/*
 * Drives single pins through the Linux sysfs GPIO files: the constructor exports the pin and then
 * writes its direction, set and get use its value file, and clear unexports it. Export must come
 * first because the per-pin directory does not exist until then, and clear should be the last call
 * on an instance.
 */
package eu.evverix.remotecontrol.ehc602.hal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;

/**
 * Hardware abstraction layer to manage Platform GPIOs
 * 
 */

public class Gpio {

	/**
	 * Kernel GPIO numbers, used directly as the export value and in the sysfs path names.
	 */
	public static final int LED0_GPIO_NUM = 0;
	public static final int LED1_GPIO_NUM = 5;
	public static final int LED2_GPIO_NUM = 6;
	public static final int LED3_GPIO_NUM = 2;
	public static final int LED4_GPIO_NUM = 3;
	public static final int LED5_GPIO_NUM = 24;
	public static final int WIFI_BUTTON_GPIO_NUM = 4;
	public static final int RS485_1_TERM_GPIO_NUM = 27;
	public static final int RS485_2_TERM_GPIO_NUM = 17;
	public static final int MBUS_OVERCURRENT_GPIO_NUM = 1;
	public static final int HW_VERSION_0_GPIO_NUM = 21;
	public static final int HW_VERSION_1_GPIO_NUM = 16;
	public static final int HW_VERSION_2_GPIO_NUM = 25;

	public static final String DIRECTION_IN = "in";
	public static final String DIRECTION_OUT = "out";

	private static final String GPIO_EXPORT = "/sys/class/gpio/export";
	private static final String GPIO_UNEXPORT = "/sys/class/gpio/unexport";

	private int m_number = 0;
	private String m_direction = null;

	/**
	 * MessageFormat applies locale digit grouping to the number, so the paths come out plain only
	 * for pins below 1000, which holds for each constant above.
	 */
	public Gpio(int number, String direction) throws IOException {
		m_number = number;
		m_direction = direction;

		// To use a GPIO it needs to be exported first
		write(GPIO_EXPORT, Integer.toString(m_number));
		// The direction is then set for the GPIO as either output or input
		write(MessageFormat.format("/sys/class/gpio/gpio{0}/direction", m_number), m_direction);
	}

	public void clear() throws IOException {
		//To release the resources the GPIO needs to be unexported
		write(GPIO_UNEXPORT, Integer.toString(m_number));
	}
	
	public void set(int value) throws IOException {
		write(MessageFormat.format("/sys/class/gpio/gpio{0}/value", m_number), Integer.toString(value));
	}

	public int get() throws IOException {
		return readValue(MessageFormat.format("/sys/class/gpio/gpio{0}/value", m_number));
	}

	protected void write(String device, String value) throws IOException {
		// Closing the writer through try-with-resources flushes its buffer, which is when the
		// value actually reaches the sysfs file.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(device))) {
			writer.write(value);
		}
	}

	/**
	 * Reads a single character: '0' gives 0 and any other character gives 1.
	 */
	protected int readValue(String device) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(device))) {

			char[] buffer = new char[1];
			int result = reader.read(buffer);
			if (result == 0)
				throw new IOException("Failed to read value from device '" + device + "'");
			else
				return buffer[0] == '0' ? 0 : 1;
		}
	}

}
