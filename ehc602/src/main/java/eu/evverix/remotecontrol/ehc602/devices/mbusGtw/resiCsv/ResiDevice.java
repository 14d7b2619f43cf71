/*
 * Builds the meters of one gateway from its CSV export. parse() picks a parser by the model string
 * and groups the resulting points into ResiMeter objects keyed by meter address. getMeters()
 * returns them sorted by that address and is empty until parse() has run.
 */
package eu.evverix.remotecontrol.ehc602.devices.mbusGtw.resiCsv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ResiDevice
{
	private String m_fileName;
	private String m_model;
	private int m_address;
	private Hashtable<Integer, ResiMeter>m_meters;
	
	public ResiDevice(String model, int address, String fileName)
	{
		m_address = address;
		m_fileName = fileName;
		m_model = model;
		m_meters = new Hashtable<Integer, ResiMeter>();
	}
	
	public void parse()
	{
		ResiCsvFileParser parser = null;
		
		// Any model other than these two leaves the meter table unchanged.
		if(m_model.equals("cdpv1"))
		{
			parser = new ResiOldModelCsvFileParser(m_fileName);
		}
		else if(m_model.equals("cdpv2"))
		{
			parser = new ResiNewModelCsvFileParser(m_fileName);
		}
		else
		{
			return;
		}
		
		for (Iterator<ResiPoint> it = parser.iterator(); it.hasNext();)
		{
			ResiPoint point = it.next();
			
			//try to get the meter from the collection
			int address = point.getMeterAddr();
			// m_meters is never cleared, so calling parse() again appends the file's points a
			// second time to the meters already held.
			ResiMeter meter = m_meters.get(address);
			
			//if it doesn't yet exist, instantiate it
			if(meter == null)
			{
				// The description comes from the first point seen for this address. Points whose
				// meter address the parser left at 0 all land in meter 0.
				String descr = point.getMeterDescr();
				meter = new ResiMeter(address, descr);
				m_meters.put(address, meter);
			}
			
			meter.addPoint(point);			
		}
	}
	
	public int getAddress()
	{
		return m_address;
	}
	
	public List<ResiMeter> getMeters()
	{
		List<ResiMeter> meters = new ArrayList<ResiMeter>();
		
		for (Enumeration<Integer> e = m_meters.keys(); e.hasMoreElements();)
		{
	         meters.add(m_meters.get(e.nextElement()));
	    }
		
		Collections.sort(meters);
		
		return meters;
	}
}
