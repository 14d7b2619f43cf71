/*
 * Turns a meter-gateway CSV export into ResiPoint objects, one per data row, which callers read
 * through iterator(). The constructor passes the file name to parseFile. Each subclass implements
 * parseFile by reading records through its parse method and filling every point through its own
 * hooks for its column layout. getMeasure and getUom are the shared tables that turn text names
 * from a row into the numeric codes stored on a point.
 */
package eu.evverix.remotecontrol.ehc602.devices.mbusGtw.resiCsv;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.csv.CSVRecord;

public abstract class ResiCsvFileParser
{
	/**
	 * Filled during construction. Field initializers run before the constructor body, so the list
	 * already exists when parseFile adds to it.
	 */
	protected Vector<ResiPoint> m_points = new Vector<ResiPoint>();

	/**
	 * Both symbols are compared against text that the subclasses decode as ISO-8859-1, where each
	 * byte becomes one char of the same value.
	 */
	protected static final char SYMBOL_DEGREE = 176;
	protected static final char SYMBOL_SUPERSCRIPT_THREE = 179;
	
	/**
	 * parseFile runs from here, before any subclass field initializers, so an implementation may
	 * only rely on state held in this class. The subclasses shown log their own failures, so
	 * construction completes with whatever points were read.
	 */
	public ResiCsvFileParser(String fileName)
	{
		parseFile(fileName);
	}
	
	public Iterator<ResiPoint>iterator()
	{
		return m_points.iterator();
	}

	protected abstract void parseFile(String fileName);
	
	protected abstract Iterable<CSVRecord>parse(String fileName) throws IOException;
	
	protected abstract int parseAddress(String address) throws IndexOutOfBoundsException, NumberFormatException;
	
	protected abstract int parseDataType(String contentText);
	
	protected abstract int parseMeasure(String contentText) throws IndexOutOfBoundsException;
	
	protected abstract int parseUom(String contentText) throws IndexOutOfBoundsException;
	
	protected abstract int parseId(String contentText) throws IndexOutOfBoundsException, NumberFormatException;
	
	protected abstract String parseDescr(String contentText) throws IndexOutOfBoundsException;
	
	protected abstract int parseMeterAddr(String contentText) throws IndexOutOfBoundsException, NumberFormatException;
	
	/**
	 * Exact, case-sensitive match. Any other text, including a name still followed by unit text,
	 * gives MEASURE_NONE, and a null argument throws NullPointerException.
	 */
	protected int getMeasure(String measure)
	{
		int measureValue = ResiPoint.MEASURE_NONE;
		
		if (measure.equals("Energy"))
		{
			measureValue = ResiPoint.MEASURE_ENERGY;
		}
		else if (measure.equals("Volume"))
		{
			measureValue = ResiPoint.MEASURE_VOLUME;
		}
		else if (measure.equals("Power"))
		{
			measureValue = ResiPoint.MEASURE_POWER;
		}
		else if (measure.equals("Volume flow"))
		{
			measureValue = ResiPoint.MEASURE_VOLUME_FLOW;
		}
		else if (measure.equals("Flow temperature"))
		{
			measureValue = ResiPoint.MEASURE_FLOW_TEMPERATURE;
		}
		else if (measure.equals("Return temperature"))
		{
			measureValue = ResiPoint.MEASURE_RETURN_TEMPERATURE;
		}
		else if (measure.equals("State of meter"))
		{
			measureValue = ResiPoint.MEASURE_STATE_OF_METER;
		}
		else if (measure.equals("Identification number of meter"))
		{
			measureValue = ResiPoint.MEASURE_IDENTIFICATION_NUMBER;
		}		
		return measureValue;
	
	}
	
	/**
	 * Exact, case-sensitive match of the whole unit text, so surrounding spaces or "kWh" in
	 * lowercase give 0. For example, "m" followed by SYMBOL_SUPERSCRIPT_THREE and "/h" gives 4.
	 */
	protected int getUom(String unit)
	{
		int uom = 0;
		
		if (unit.equals("Wh"))
		{
			uom = 1;
		}
		else if (unit.equals("KWh"))
		{
			uom = 7;
		}
		else if (unit.equals("MWh"))
		{
			uom = 6;
		}
		else if (unit.equals("W"))
		{
			uom = 3;
		}
		else if (unit.equals("KW"))
		{
			uom = 9;
		}
		else if (unit.equals("MW"))
		{
			uom = 8;
		}
		else if (unit.equals("m" + Character.toString(SYMBOL_SUPERSCRIPT_THREE)))
		{
			uom = 2;
		}
		else if (unit.equals("cm" + Character.toString(SYMBOL_SUPERSCRIPT_THREE)))
		{
			uom = 10;
		}
		else if (unit.equals("m" + Character.toString(SYMBOL_SUPERSCRIPT_THREE) + "/h"))
		{
			uom = 4;
		}
		else if (unit.equals("cm" + Character.toString(SYMBOL_SUPERSCRIPT_THREE) + "/h"))
		{
			uom = 11;
		}	
		else if (unit.equals("L/h"))
		{
			uom = 12;
		}				
		else if (unit.equals(Character.toString(SYMBOL_DEGREE) + "C"))
		{
			uom = 5;
		}			
		return uom;
	}
}
