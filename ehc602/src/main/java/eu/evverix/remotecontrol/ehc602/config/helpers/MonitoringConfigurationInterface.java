/*
 * Declares two integer constants for implementing classes, both set to 1000.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

public interface MonitoringConfigurationInterface {

    public static final int CONFIG_RS485_CONN_CODE = 1000;
    public static final int CONFIG_NO_GATEWAY_CODE = 1000;
}
