/*
 * Maps a port number to its communication LED through a fixed table: ports 0 to 3 give LEDs 1 to
 * 4, and any other port throws IllegalArgumentException.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

public class LedsConfigurationHelper {

    private static int portLeds[][] = {{0, 1}, {1, 2}, {2, 3}, {3, 4}};

    /**
     * Returns the communication LED assigned to the given port.
     */
    public static int getCommLed(int port) throws IllegalArgumentException {
        for (int i=0; i<portLeds.length; i++) {
            if (portLeds[i][0] == port) {
                return portLeds[i][1];
            }
        }
        throw new IllegalArgumentException("Invalid port " + port);
    }
}
