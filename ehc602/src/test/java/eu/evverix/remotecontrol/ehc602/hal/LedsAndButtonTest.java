/*
 * Checks Leds, LedsManagerThread and Button with Mockito's mockConstruction replacing each Gpio
 * constructed while the returned handle is open. Each mock reads and writes the shared pins map
 * under the pin number given to its constructor. The LED and button pins are active low: 0 means
 * lit or pressed. A pin absent from the map throws IOException on get.
 */
package eu.evverix.remotecontrol.ehc602.hal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

import eu.evverix.remotecontrol.ehc602.comm.LedsManagerThread;

/**
 * The pin rules the LEDs and the WiFi button rest on, with each Gpio the code creates kept in
 * memory (pin number -> value) instead of /sys/class/gpio; a pin missing from the map cannot be read.
 */
class LedsAndButtonTest {

	private final Map<Integer, Integer> pins = new HashMap<>();

	/**
	 * The handle must be closed, here by try-with-resources, since construction is intercepted
	 * only while it is open.
	 */
	private MockedConstruction<Gpio> gpios() {
		return mockConstruction(Gpio.class, (gpio, context) -> {
			int pin = (Integer) context.arguments().get(0);
			// set stores its argument in the map; get throws for an absent pin and otherwise
			// returns the stored value.
			doAnswer(call -> pins.put(pin, call.getArgument(0))).when(gpio).set(anyInt());
			when(gpio.get()).thenAnswer(call -> {
				if (!pins.containsKey(pin))
					throw new IOException("gpio" + pin + " cannot be read");
				return pins.get(pin);
			});
		});
	}

	@AfterEach
	void forgetLeds() {
		// Leds is a singleton; clearing m_instance makes the next test build a new one with Gpio
		// mocks from its own construction.
		Leds.m_instance = null;
	}

	@Test
	void aLedIsLitByALowPinAndAReleasedLedIsLeftToItsNewOwner() throws Exception {
		try (MockedConstruction<Gpio> gpios = gpios()) {
			Leds leds = Leds.get();
			leds.set(Leds.LED_5, Leds.LED_STATUS_ON);
			// ON drives the pin low (0) and OFF drives it high (1).
			assertEquals(0, pins.get(Gpio.LED5_GPIO_NUM));
			leds.set(Leds.LED_5, Leds.LED_STATUS_OFF);
			assertEquals(1, pins.get(Gpio.LED5_GPIO_NUM));
			pins.put(Gpio.LED5_GPIO_NUM, 0);
			// get reads the pin back, so a pin set to 0 from outside reports ON.
			assertEquals(Leds.LED_STATUS_ON, leds.get(Leds.LED_5));

			pins.put(Gpio.LED2_GPIO_NUM, 1);
			// After release, set leaves the pin at 1 and get reports OFF; after acquire, set
			// drives it to 0 again.
			leds.release(Leds.LED_2);
			leds.set(Leds.LED_2, Leds.LED_STATUS_ON);
			assertEquals(1, pins.get(Gpio.LED2_GPIO_NUM));
			assertEquals(Leds.LED_STATUS_OFF, leds.get(Leds.LED_2));
			leds.acquire(Leds.LED_2);
			leds.set(Leds.LED_2, Leds.LED_STATUS_ON);
			assertEquals(0, pins.get(Gpio.LED2_GPIO_NUM));
		}
	}

	@Test
	void theLedsManagerKeepsTheFirstLedOnAndDrivesTheOthersByCommand() throws Exception {
		int[] ledPins = { Gpio.LED0_GPIO_NUM, Gpio.LED1_GPIO_NUM, Gpio.LED2_GPIO_NUM, Gpio.LED3_GPIO_NUM,
				Gpio.LED4_GPIO_NUM, Gpio.LED5_GPIO_NUM };
		try (MockedConstruction<Gpio> gpios = gpios()) {
			for (int pin : ledPins)
				pins.put(pin, 1);
			LedsManagerThread manager = new LedsManagerThread() {
			};
			manager.run();
			// The string is LED0 to LED5 in order: after one tick only LED0 is lit.
			assertEquals("011111", values(ledPins));

			manager.setLed(5, LedsManagerThread.LED_CMD_ON);
			manager.setLed(1, LedsManagerThread.LED_CMD_PULSE);
			manager.run();
			// After setLed(5, ON) and setLed(1, PULSE), one tick lights LED1 and LED5 besides
			// LED0.
			assertEquals("001110", values(ledPins));

			// a pin changed from outside is put back on the next tick
			pins.put(Gpio.LED0_GPIO_NUM, 1);
			manager.setLed(5, LedsManagerThread.LED_CMD_OFF);
			manager.run();
			// LED0 is driven back to 0, LED5 goes to 1 after OFF, and LED1 is still lit.
			assertEquals("001111", values(ledPins));
		}
	}

	@Test
	void theButtonIsPressedWhileItsPinIsLowAndNotWhenThePinCannotBeRead() throws Exception {
		try (MockedConstruction<Gpio> gpios = gpios()) {
			Button button = new Button();
			pins.put(Gpio.WIFI_BUTTON_GPIO_NUM, 1);
			assertFalse(button.isPressed());
			pins.put(Gpio.WIFI_BUTTON_GPIO_NUM, 0);
			assertTrue(button.isPressed());
			pins.remove(Gpio.WIFI_BUTTON_GPIO_NUM);
			// An unreadable pin makes get throw, and the button reports not pressed.
			assertFalse(button.isPressed());
		}
	}

	private String values(int[] ledPins) {
		StringBuilder values = new StringBuilder();
		for (int pin : ledPins)
			values.append(pins.get(pin));
		return values.toString();
	}
}
