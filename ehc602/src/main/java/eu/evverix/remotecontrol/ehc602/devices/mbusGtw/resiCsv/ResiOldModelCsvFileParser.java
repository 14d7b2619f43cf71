/*
 * Reads a comma-separated, header-first CSV export and turns each row into a ResiPoint, taking the
 * register address, data type, content text and source text from columns 0 to 3. Measure, unit and
 * ID all come from the content text, and meter description and address from the source text. A row
 * that throws is logged and skipped, and an IOException leaves the list as it stands.
 */
package eu.evverix.remotecontrol.ehc602.devices.mbusGtw.resiCsv;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ResiOldModelCsvFileParser extends ResiCsvFileParser
{
	public ResiOldModelCsvFileParser(String fileName)
	{
		super(fileName);

	}

	@Override
	protected Iterable<CSVRecord>parse(String fileName) throws IOException
	{
		try (FileInputStream fis = new FileInputStream(fileName);
			InputStreamReader reader = new InputStreamReader(fis, "ISO-8859-1");
			CSVParser parser = CSVFormat.RFC4180.withFirstRecordAsHeader().parse(reader))
		{
			// All rows are read before the resources close, so the returned list outlives the
			// parser.
			return parser.getRecords();
		}
	}
	
	@Override
	protected void parseFile(String fileName)
	{
		try
		{
			Logger.log("Parsing file: "+fileName);
			
			for (CSVRecord record : parse(fileName))
			{
			    try {
					Logger.log("Parsing record: "+record.toString());
					
					String addr = record.get(0);
					Logger.log("Parsed address: "+addr);
					
					String dataType = record.get(1);
					Logger.log("Parsed data type: "+dataType);
					
					String content = record.get(2);
					Logger.log("Parsed content: "+content);
										
					String source = record.get(3);
					Logger.log("Parsed data source: "+source);
					
					ResiPoint point = new ResiPoint();
					
					point.setAddress(parseAddress(addr));
					point.setDataType(parseDataType(dataType));
					point.setMeasure(parseMeasure(content));
					point.setUoM(parseUom(content));
					// This layout has no separate ID column, so the ID is read from braces in the
					// content text.
					point.setId(parseId(content));					
					point.setMeterDescr(parseDescr(source));
					point.setMeterAddr(parseMeterAddr(source));
					
					m_points.add(point);										
					
			    } catch (Exception e) {
			    	Logger.logException(e);
			    }
			}
		}
		catch ( IOException e )
		{
			Logger.logException(e);
		}
	}
	
	/**
	 * Drops two leading characters, then turns the 1-based number into a 0-based one; a short or
	 * non-numeric value throws and the row is skipped.
	 */
	@Override
	protected int parseAddress(String address) throws IndexOutOfBoundsException, NumberFormatException
	{
		int addr = 0;
		addr = Integer.parseInt(address.substring(2, address.length()));
		//the addresses in the file are 1-based
		addr -= 1;
		return addr;
	}

	/**
	 * Both 32-bit names map to the REVERSE codes; unlisted names give DATATYPE_NONE.
	 */
	@Override
	protected int parseDataType(String dataType)
	{
		int dataTypeVal = ResiPoint.DATATYPE_NONE;
		
		if(dataType.equals("16 bit signed binary"))
		{
			dataTypeVal = ResiPoint.DATATYPE_16BIT_SIGNED_INTEGER;
		}
		else if(dataType.equals("32 bit signed binary"))
		{
			//2 Word INT32 little endian
			dataTypeVal = ResiPoint.DATATYPE_32BIT_SIGNED_INTEGER_REVERSE;
		}
		else if(dataType.equals("32 bit IEEE floating point"))
		{
			//2 Word FLOAT32 reverse
			dataTypeVal = ResiPoint.DATATYPE_32BIT_FLOAT_REVERSE;
		}
		
		return dataTypeVal;
	}

	/**
	 * The measure name is the trimmed text before the first '[', or before the first '-' when
	 * there is no '['. Tracing "Energy [KWh] {3}": the measure is "Energy", and parseUom and
	 * parseId give 7 and 3 from the same text.
	 */
	@Override
	protected int parseMeasure(String contentText) throws IndexOutOfBoundsException
	{
		String measure = null;
		int measureVal = ResiPoint.MEASURE_NONE;
		
		int index = contentText.indexOf('[');
		
		if(index < 0)
		{
			index = contentText.indexOf('-');
		}
		
		if(index >= 0)
		{
			measure = contentText.substring(0, index).trim();
		}
		else
		{
			measure = contentText;
		}
		
		measureVal = getMeasure(measure);
		
		return measureVal;			
	}

	/**
	 * The unit is the text between the first '[' and the first ']', matched untrimmed; without
	 * both brackets the result is 0.
	 */
	@Override
	protected int parseUom(String contentText) throws IndexOutOfBoundsException
	{
		int uom = 0;
		
		int index1 = contentText.indexOf('[');
		if(index1 >= 0)
		{
			index1++;
			int index2 = contentText.indexOf(']');
			if(index2 >= 0)
			{
				uom = getUom(contentText.substring(index1, index2));			
			}
		}
		
		return uom;		
	}

	/**
	 * Without braces the ID stays -1, equal to MEASURE_ID_NONE. Non-numeric text between the
	 * braces throws NumberFormatException, and the row is skipped.
	 */
	@Override
	protected int parseId(String contentText) throws IndexOutOfBoundsException, NumberFormatException
	{
		int id = -1;
		int index1 = contentText.indexOf('{');
		if(index1 >= 0)
		{
			int index2 = contentText.indexOf('}', index1);
			if(index2 >= 0)
			{
				id = Integer.parseInt(contentText.substring(index1+1, index2).trim());
			}
		}
		
		return id;
	}

	/**
	 * Returns the trimmed text before the first '-', otherwise the text before "[P:", and "None"
	 * when neither appears.
	 */
	@Override
	protected String parseDescr(String source) throws IndexOutOfBoundsException
	{
		String descr = "None";
		int index = source.indexOf('-');
		if(index >= 0)
		{
			descr = source.substring(0, index).trim();
		}
		else
		{
			String primToken = "[P:";
			index = source.indexOf(primToken);
			
			if(index >= 0)
			{
				descr = source.substring(0, index).trim();
			}
		}
		
		return descr; 
	}

	/**
	 * Reads the number between "Prim.:" and the first '}', otherwise the number between "[P:" and
	 * the next ']'. "Meter A - {Prim.: 5}" gives 5 and "Meter B [P:7]" gives 7. A non-numeric
	 * number throws and the row is skipped; with no token the address is 0.
	 */
	@Override
	protected int parseMeterAddr(String source) throws IndexOutOfBoundsException, NumberFormatException
	{
		int address = 0;
		
		String token = "Prim.:";
		int index1 = source.indexOf(token);
		if(index1 >= 0)
		{
			int index2 = source.indexOf("}");
			if(index2 >= 0)
			{
				address = Integer.parseInt(source.substring(index1 + token.length(), index2).trim());
			}
		}
		else
		{
			String primToken = "[P:";
			index1 = source.indexOf(primToken);
			if(index1 >= 0)
			{
				String part = source.substring(index1 + primToken.length());
				int index2 = part.indexOf(']');
				if(index2 >= 0)
				{
					address = Integer.parseInt(part.substring(0, index2).trim());
				}
			}
		}
		
		return address;
	}
}
