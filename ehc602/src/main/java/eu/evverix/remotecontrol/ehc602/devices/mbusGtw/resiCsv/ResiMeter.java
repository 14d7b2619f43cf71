/*
 * Holds the points that share one meter address, in the order they were added, together with the
 * description given at construction. compareTo orders meters by ascending address only, and
 * ResiDevice.getMeters uses it for sorting.
 */
package eu.evverix.remotecontrol.ehc602.devices.mbusGtw.resiCsv;

import java.util.Iterator;
import java.util.Vector;

public class ResiMeter implements Comparable<ResiMeter>
{
	private int m_address;
	private String m_description;
	private Vector<ResiPoint> m_points;
	
	public ResiMeter(int address, String description)
	{
		m_address = 0;
		m_description = null;
		m_points = new Vector<ResiPoint>();
		m_address = address;
		m_description = description;
	}
	
	public void addPoint(ResiPoint point)
	{
		m_points.add(point);
	}
	
	public String getDescription()
	{
		return m_description;
	}
	
	public int getAddress()
	{
		return m_address;
	}
	
	public Iterator<ResiPoint> getPoints()
	{
		return m_points.iterator();
	}

	@Override
	public int compareTo(ResiMeter resiMeter)
	{
		if(m_address < resiMeter.m_address)
		{
			return -1;
		}
		else if(m_address > resiMeter.m_address)
		{
			return 1;
		}
		
		return 0;
	}	
}
