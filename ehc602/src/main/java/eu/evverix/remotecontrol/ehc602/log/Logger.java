package eu.evverix.remotecontrol.ehc602.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Static file logger; a line is written only when its level is at least the current level and
 * logging is not paused.
 */
public class Logger {
	
	/**
     * package prefix stripped from the caller's class name when a log line
     * is composed; a line looks like:<br>
     * <code>    
     *    [DATE-AND-TIME] [MSG TYPE] [CALLER CLASS].[CALLER METHOD]() [MESSAGE]
     * </code><br>
     * The caller is the first stack trace element, starting from index 2,
     * that does not belong to the logger.
     */
	public static final String CLASS_PREFIX = "eu.evverix.remotecontrol.";
	
	/**
     * the spacing string to be used for multiline messages to keep the aligment
     * with the message's text area
     */
    private static final String SPACER =
        "                                ";
	
	public static String LOG_DIRECTORY = "log";
	public static String LOG_FILENAME = "ehc.log";

	public static final int TRACE = 0;
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 3;
	public static final int EXCEPTION = 4;
	/**
	 * OFF sits far above every real level, so no message passes the level check while it is set.
	 */
	public static final int OFF = 99;

	private static final String TRACE_DESC = "trace";
	private static final String INFO_DESC = "info";
	private static final String WARNING_DESC = "warning";
	private static final String ERROR_DESC = "error";
	private static final String EXCEPTION_DESC = "exception";

	public static final String OFF_DESC = "off";

	/**
	 * Starts disabled; nothing is written until a level is set.
	 */
	private static int m_level = OFF;
	private static boolean m_paused = false;

	private static FileWriter m_fw = null;
	private static BufferedWriter m_bw = null;
	private static PrintWriter m_out = null;

	public static boolean isEnabled() {
		return (m_level!=OFF);
	}

	public static void setDisabled() {
		m_level = OFF;
		
		// chiude tutti i file
		closeLog();
	}
	
	public static void setLevel(String level) {
		// Matching ignores case; an unknown name leaves the current level unchanged.
		switch (level.toLowerCase()) {
		case TRACE_DESC:
			m_level = TRACE;
			break;
		case INFO_DESC:
			m_level = INFO;
			break;
		case WARNING_DESC:
			m_level = WARNING;
			break;
		case ERROR_DESC:
			m_level = ERROR;
			break;
		case EXCEPTION_DESC:
			m_level = EXCEPTION;
			break;
		case OFF_DESC: 
			m_level = OFF;
			
			// chiude tutti i file
			closeLog();
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Closes the writers from outermost to innermost and nulls each field, so the next write
	 * reopens the file in append mode.
	 */
	private static void closeLog() {
		if(m_out != null) {
			m_out.close();
		}
		m_out = null;
		try {
			if(m_bw != null) {
				m_bw.close();
			}
			m_bw = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if(m_fw != null) {
				m_fw.close();
			}
			m_fw = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void setLevel(int level) {
		// Any integer is accepted; a value outside the constants still filters by numeric
		// comparison, but getLevelDescr then returns an empty string.
		m_level = level;
		
		if (m_level == OFF) {
			// chiude tutti i file
			closeLog();
		}
	}

	public static int getLevel() {
		return m_level;
	}

	public static String getLevelDescr() {
		String levDescr = "";

		switch (m_level) {
		case TRACE:
			levDescr = TRACE_DESC;
			break;
		case INFO:
			levDescr = INFO_DESC;
			break;
		case WARNING:
			levDescr = WARNING_DESC;
			break;
		case ERROR:
			levDescr = ERROR_DESC;
			break;
		case EXCEPTION:
			levDescr = EXCEPTION_DESC;
			break;
		case OFF:
			levDescr = OFF_DESC;
			break;
		}

		return levDescr;
	}

	/**
	 * Ferma la scrittura su file di log per dare la possibilita di zippare
	 * il file di log senza correre rischi
	 */
	public static void pause() {
		// The flag is set before closing, so no write can reopen the file during the pause.
		m_paused = true;

		if (m_fw != null) {
			try {
				m_out.close();
				m_bw.close();
				m_fw.close();
				m_fw = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Riattiva la scrittura su file di log dopo una pausa
	 * Non effettua subito l'apertura del file in quanto verra' aperto
	 * automaticamente alla prima scrittura di log
	 */
	public static void resume() {
		m_paused = false;
	}

	public static void log() {
		log(null, INFO);
	}

	public static void log(String txt) {
		log(txt, INFO);
	}

	/**
	 * salva il messaggio nel file di log LOG_DIRECTORY/LOG_FILENAME
	 * se il livello lo consente e il logger non e' in pausa
	 * 
	 * @param txt
	 * @param level
	 */
	public static void log(String txt, int level) {
		// EXCEPTION is the highest real level, so exception lines pass every level except OFF.
		if (level >= m_level && !m_paused) {

			try {

				// creazione della directory di log se non presente
				File dirLog = new File(LOG_DIRECTORY);
				// The directory is created on every call if missing, so a deleted log folder is
				// recreated by the next write.
				if (!dirLog.exists()) {
					dirLog.mkdirs();
				}

				String caller = "CALLER: UNAVAILABLE";

				String sLog = "[" + getTimeStampLogger() + "]";

				// cerca il metodo chiamante nello stack di chiamate
				StackTraceElement ste[] = Thread.currentThread().getStackTrace();

				// Indexes 0 and 1 are getStackTrace and this method; the loop skips further Logger
				// frames such as the log(String) overloads and logException.
				if (ste.length > 2) {
					for (int i = 2; i < ste.length; i++) {
						if (!ste[i].getClassName().contains("log.Logger")) {
							String className = ste[i].getClassName().replace(
									CLASS_PREFIX, "");
							caller = className + "." + ste[i].getMethodName()
									+ "()";
							break;
						}
					}
				}

				String lev = " ";

				if (level == INFO) {
					lev = " [INFO]   ";
				} else if (level == WARNING) {
					lev = " [WARNING]";
				} else if (level == ERROR) {
					lev = " [ERROR]  ";
				} else if (level == TRACE) {
					lev = " [TRACE]  ";
				}

				String line = "";

				// Exception lines are written even when the text is null or blank; other levels
				// skip such text.
				if (level == EXCEPTION) {
					line = sLog + " [EXCEPT]  " + caller + ":\r\n" + txt;
				} else {
					if (txt != null && txt.trim().length() > 0) {
						line = sLog + lev + " " + caller + ": " + txt;
					}
				}

				// When the line stays empty, an empty line is still written to the file.
				writeToFile(line);
			} catch (Exception e) {
				System.err.println("Errore scrittura file di log: "
						+ e.getClass() + " - " + e.getMessage());
			}

		}

	}
	
    /**
     * writes a complete java exception in the log message<br>
     * the following format is used:<br>
     * <code>
     * " [tab count] exception toString()\r\n"
     * " [tabcount + 1] stack trace element at index 0\r\n"
     * " [tabcount + 1] stack trace element at index 1\r\n"
     * ...
     * " [tabcount + 1] stack trace element at index max count\r\n"
     * </code>
     * <br>
     * @param throwable the exception/throwable to be traced; cannot be null.
     */
    public static void logException(Throwable throwable) {
        // Each line is indented by SPACER plus tabs so the trace sits under the message column of
        // the header line.
        StringBuffer logBuffer = new StringBuffer();
        
        StackTraceElement[] elements = throwable.getStackTrace();
        
        logBuffer.append(SPACER +
                "\t" + throwable.toString() +
                "\r\n");
        for(int i = 0; i < elements.length; i++) {
            logBuffer.append(SPACER +
                "\t\t" + elements[i].toString() +
                "\r\n");
        }
        
        String logMessage = new String(logBuffer);
        // Drops the final "\r\n" so println does not leave a blank line after the trace.
        log(logMessage.substring(0, logMessage.length() - 2), EXCEPTION);
        
    } /* logException */

	private static void writeToFile(String txt) {
		// Opens lazily in append mode, so existing content survives restarts, pauses and level
		// changes.
		if (m_fw == null) {
			try {
				m_fw = new FileWriter(LOG_DIRECTORY + File.separator + LOG_FILENAME, true);
				m_bw = new BufferedWriter(m_fw);
				m_out = new PrintWriter(m_bw);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		m_out.println(txt);
		// Flushes on every line so the file is complete if the process stops abruptly.
		m_out.flush();
	}
	
	/**
	 * Genera il timestamp delle righe di log
	 * @return
	 */
	private static String getTimeStampLogger() {
		// Uses the default time zone and a fixed day-first pattern with milliseconds.
		return getTimeStamp(getCalendar().getTime(), "dd/MM/yyyy HH.mm.ss.SSS");
	}
	
	private static Calendar getCalendar() {
		Calendar date = new GregorianCalendar();
		date.setTimeInMillis(System.currentTimeMillis());
		return date;
	}
	
	/**
	 * gets a timestamp according to a given pattern.
	 * @param theDate the date to be converted into a timestamp
	 * @param timeStampPattern the pattern to be applied
	 * @return the timestamp
	 */
	private static String getTimeStamp(Date theDate, String timeStampPattern){
		SimpleDateFormat formatter = new SimpleDateFormat(timeStampPattern);
		return (formatter.format(theDate));
	
	}	/* getTimeStamp */

}
