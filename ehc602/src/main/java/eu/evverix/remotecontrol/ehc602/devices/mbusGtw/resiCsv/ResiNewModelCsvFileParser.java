/*
 * Reads a semicolon-separated, header-first CSV export and turns each row into a ResiPoint. The
 * register address comes from column 0, the data type from column 2, the content text from column
 * 3, the ID from column 4 and the source text from column 7. Measure and unit are taken from the
 * content text, and meter description and meter address from the source text. A row that throws
 * anything is logged and skipped, so one bad row does not stop the rest.
 */
package eu.evverix.remotecontrol.ehc602.devices.mbusGtw.resiCsv;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class ResiNewModelCsvFileParser extends ResiCsvFileParser
{
	public ResiNewModelCsvFileParser(String fileName)
	{
		super(fileName);
	}

	@Override
	protected Iterable<CSVRecord>parse(String fileName) throws IOException
	{
		try (FileInputStream fis = new FileInputStream(fileName);
			InputStreamReader reader = new InputStreamReader(fis, "ISO-8859-1"))
		{
			// getRecords reads every row into memory before try-with-resources closes the reader,
			// so the returned list stays usable afterwards.
			return CSVFormat.RFC4180.withDelimiter(';').withFirstRecordAsHeader().parse(reader).getRecords();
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
				try
				{
					Logger.log("Parsing record: "+record.toString());
					
					String addr = record.get(0);
					Logger.log("Parsed address: "+addr);
					
					String dataType = record.get(2);
					Logger.log("Parsed data type: "+dataType);
					
					String content = record.get(3);
					Logger.log("Parsed content: "+content);
										
					String id = record.get(4);
					Logger.log("Parsed ID: "+id);
					
					String source = record.get(7);
					Logger.log("Parsed data source: "+source);
					
					ResiPoint point = new ResiPoint();
										
					// The measure must be set before parseDataType runs, because that call reads
					// it back to tell identification numbers apart from other UINT32 values.
					point.setMeasure(parseMeasure(content));
					point.setUoM(parseUom(content));
					point.setAddress(parseAddress(addr));
					point.setDataType(parseDataType(dataType, point.getMeasure()));
					point.setId(parseId(id));					
					point.setMeterDescr(parseDescr(source));
					point.setMeterAddr(parseMeterAddr(source));
					
					m_points.add(point);					
				}
				catch ( Exception e )
				{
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
	 * Drops the first two characters and subtracts one from the number that follows, so "10" after
	 * a two-character prefix yields 9. Fewer than two characters throw
	 * StringIndexOutOfBoundsException and a non-numeric rest throws NumberFormatException;
	 * parseFile skips the row in both cases.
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
	 * parseFile uses this overload instead of the one-argument hook. UINT32 and UINT32R map to the
	 * BCD codes only when measure is MEASURE_IDENTIFICATION_NUMBER and to the unsigned codes
	 * otherwise; unlisted names give DATATYPE_NONE.
	 */
	protected int parseDataType(String dataType, int measure)
	{
		int dataTypeVal = ResiPoint.DATATYPE_NONE;
		
		if(dataType.equals("UINT16"))
		{
			dataTypeVal = ResiPoint.DATATYPE_16BIT_SIGNED_INTEGER;
		}
		else if(dataType.equals("UINT32"))
		{
			if(measure == ResiPoint.MEASURE_IDENTIFICATION_NUMBER)
			{
				//4 BCD digit UINT32 big endian
				dataTypeVal = ResiPoint.DATATYPE_32BIT_BCD_INTEGER;
			}
			else
			{
				//2 Word UINT32 big endian
				dataTypeVal = ResiPoint.DATATYPE_32BIT_UNSIGNED_INTEGER;
			}
		}
		else if(dataType.equals("UINT32R"))
		{
			if(measure == ResiPoint.MEASURE_IDENTIFICATION_NUMBER)
			{
				//4 BCD digit UINT32 little endian
				dataTypeVal = ResiPoint.DATATYPE_32BIT_BCD_INTEGER_REVERSE;
			}
			else
			{
				//2 Word UINT32 little endian
				dataTypeVal = ResiPoint.DATATYPE_32BIT_UNSIGNED_INTEGER_REVERSE;
			}
		}
		else if(dataType.equals("FLOAT32"))
		{
			//2 Word FLOAT32 big endian
			dataTypeVal = ResiPoint.DATATYPE_32BIT_FLOAT;
		}
		else if(dataType.equals("FLOAT32R"))
		{
			//2 Word FLOAT32 little endian
			dataTypeVal = ResiPoint.DATATYPE_32BIT_FLOAT_REVERSE;
		}
		
		return dataTypeVal;
	}
	
	@Override
	protected int parseDataType(String dataType)
	{
		return 0;
	}

	/**
	 * Takes the trimmed text before the first colon, so "Energy: 0 KWh" gives MEASURE_ENERGY.
	 * Without a colon the whole text is matched, which succeeds only if it is exactly a measure
	 * name.
	 */
	@Override
	protected int parseMeasure(String contentText) throws IndexOutOfBoundsException
	{
		String measure = null;
		int measureVal = ResiPoint.MEASURE_NONE;
		
		int index = contentText.indexOf(':');
		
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
	 * The unit is the word after the first space that follows the first colon, or the first space
	 * when there is no colon. It is cut at a '[' if present and is not trimmed. Tracing "Energy: 0
	 * KWh": the rest is "0 KWh", the word after its space is "KWh", and the result is 7. With no
	 * further space the result stays 0.
	 */
	@Override
	protected int parseUom(String contentText) throws IndexOutOfBoundsException
	{
		int uom = 0;
		
		int index = contentText.indexOf(':');
		
		if(index < 0)
		{
			index = contentText.indexOf(' ');
		}
		
		if(index >= 0)
		{
			String unitRest = contentText.substring(index + 1).trim();
			int nextIndex = unitRest.indexOf(' ');
			if(nextIndex >= 0)
			{
				String unit = null;
				int endIndex = unitRest.indexOf('[');
				if(endIndex >= 0)
				{
					unit = unitRest.substring(nextIndex + 1, endIndex);
				}
				else
				{
					unit = unitRest.substring(nextIndex + 1);
				}
				
				uom = getUom(unit);
				Logger.log("UOM [" + unit + "] = " + uom);
			}
		}
		
		return uom;		
	}

	/**
	 * A non-numeric ID, including an empty column, gives 0 rather than MEASURE_ID_NONE.
	 */
	@Override
	protected int parseId(String id) throws IndexOutOfBoundsException
	{
		int idVal = -1;
		
		try
		{
			idVal = Integer.parseInt(id);
		}
		catch ( NumberFormatException e )
		{
			idVal = 0;
		}	
		
		return idVal;
	}

	/**
	 * Returns the trimmed text before the first '[', so "Meter A [S:1] [P:5]" gives "Meter A";
	 * returns "None" when there is no '['.
	 */
	@Override
	protected String parseDescr(String source) throws IndexOutOfBoundsException
	{
		String descr = "None";
		
		int index = source.indexOf('[');
		if(index >= 0)
		{
			descr = source.substring(0, index).trim();
		}
		
		return descr;
	}

	/**
	 * Reads the number after the colon inside the second bracket group. Tracing "Meter A [S:1]
	 * [P:5]": the rest after the first ']' is " [P:5]", the group is "P:5" and the address is 5.
	 * Missing groups or a missing colon give 0, and a non-numeric value is logged and also gives
	 * 0.
	 */
	@Override
	protected int parseMeterAddr(String source) throws IndexOutOfBoundsException
	{
		int address = 0;
		
		int index1 = source.indexOf(']');
		if(index1 >= 0)
		{
			String rest = source.substring(index1 + 1);
			int index2 = rest.indexOf('[');
			if(index2 >= 0)
			{
				int index3 = rest.indexOf(']');
				if(index3 >= 0)
				{
					String part = rest.substring(index2 + 1, index3).trim();
					int index4 = part.indexOf(':');
					if(index4 >= 0)
					{
						String addrStr = part.substring(index4 + 1);
						try
						{
							address = Integer.parseInt(addrStr);
						}
						catch ( NumberFormatException e )
						{
							Logger.log("Invalid m-bus address (probably secondary address used). Set to 0", 3);
							address = 0;
						}
					}
				}
			}
		}
		
		return address;
	}
}
