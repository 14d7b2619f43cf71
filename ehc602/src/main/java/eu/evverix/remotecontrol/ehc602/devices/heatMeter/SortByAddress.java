/*
 * Orders measures by ascending register address so prepareCommandsConfig can group neighbouring
 * registers.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import java.util.Comparator;

public class SortByAddress implements Comparator<Measure>
{

    public int compare(Measure _measure1, Measure _measure2)
    {
        return _measure1.getAddress() - _measure2.getAddress();
    }

}
