/*
 * Groups the per-service settings stored under "services": one YLC item, a Modbus transparent
 * list, a BACnet transparent list and one CBus item. Unlike ServicesConfiguration's setters, these
 * setters only assign and call no save().
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import java.util.ArrayList;
import java.util.List;

public class ServicesSection {

    protected ServiceYLCItem ylc;
    protected List<ServiceModbusTransparentItem> modbusTransparent;
    protected List<ServiceBacnetTransparentItem> bacnetTransparent;
    protected ServiceCbusTransparentItem cbusTransparent;

    public ServiceYLCItem getYlc() {
        return ylc;
    }

    public void setYlc(ServiceYLCItem ylc) {
        this.ylc = ylc;
    }

    public List<ServiceModbusTransparentItem> getModbusTransparent() {
        return modbusTransparent;
    }

    public void setModbusTransparent(List<ServiceModbusTransparentItem> modbusTransparent) {
        this.modbusTransparent = modbusTransparent;
    }

    public List<ServiceBacnetTransparentItem> getBacnetTransparent() {
        return bacnetTransparent;
    }

    public void setBacnetTransparent(List<ServiceBacnetTransparentItem> bacnetTransparent) {
        this.bacnetTransparent = bacnetTransparent;
    }

    public ServiceCbusTransparentItem getCbusTransparent() {
        return cbusTransparent;
    }

    public void setCbusTransparent(ServiceCbusTransparentItem cbusTransparent) {
        this.cbusTransparent = cbusTransparent;
    }


    /**
     * Returns a new default section on each call, so callers never share lists. YLC starts with
     * "modbus_rtu", three false flags and "std". Each RS485 port gets a Modbus entry with the same
     * values 9600, "none", 8, "1" and 2000. The BACnet routes are rs485_1→agent1 and
     * rs485_2→agent2. CBus uses baudrate 9600, parity "none", 8 bits and stop bits "1".
     */
    public static ServicesSection create() {
        ServicesSection s = new ServicesSection();

        // new set of ylc defaults
        s.ylc = ServiceYLCItem.create("modbus_rtu", false, false, false, "std");

        // new set of modbusTransparentDefaults
        s.modbusTransparent= new ArrayList<ServiceModbusTransparentItem>();
        s.modbusTransparent.add(ServiceModbusTransparentItem.create("rs485_1", "modbus_rtu", 9600, "none", 8, "1", 2000));
        s.modbusTransparent.add(ServiceModbusTransparentItem.create("rs485_2", "modbus_rtu", 9600, "none", 8, "1", 2000));

        // new set of bacnetTransparentDefaults
        s.bacnetTransparent = new ArrayList<ServiceBacnetTransparentItem>();
        s.bacnetTransparent.add(ServiceBacnetTransparentItem.create("rs485_1", "agent1"));
        s.bacnetTransparent.add(ServiceBacnetTransparentItem.create("rs485_2", "agent2"));

        // new set of cbus defaults
        s.cbusTransparent = ServiceCbusTransparentItem.create(9600, "none", 8, "1");


        return s;
    }
}
