/*
 * Parses command-line arguments into static collections and exposes the few options the program
 * reads. parse must run before the getters; until then they return the defaults held in the
 * fields.
 */
package eu.evverix.remotecontrol.ehc602.config.helpers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ProgramArgumentsHelper {

    public static final int GENERATE_NONE = 0;
    public static final int GENERATE_XML = 1;
    public static final int GENERATE_CSV = 2;

    /**
     * Default test wait value, kept when no test_wait option is given.
     */
    public static final int DONT_OVERRIDE_INTERVAL = -1;

    private static List<String> argsList = new ArrayList<>();
    private static Hashtable<String, String> optsList = new Hashtable<>();
    private static List<String> doubleOptsList = new ArrayList<>();

    private static int m_testWaitTime_s = DONT_OVERRIDE_INTERVAL;
    private static long m_startupDelay = 0;
    private static int m_generate = GENERATE_NONE;
    private static int m_testPort = 0;

    /**
     * Looks up option values by name without the dash, so -delay 5 gives a startup delay of 5. A
     * non-numeric value throws NumberFormatException; generate accepts xml or csv in any case and
     * leaves GENERATE_NONE for anything else.
     */
    public static void parse(String[] args) {

        parseArgs(args);

        String val = optsList.get("test_wait");
        if (val != null)
            m_testWaitTime_s = Integer.parseInt(val);

        val = optsList.get("delay");
        if (val != null)
            m_startupDelay = Integer.parseInt(val);

        val = optsList.get("generate");
        if (val != null){
            if (val.toLowerCase().equals("xml"))
                m_generate = GENERATE_XML;
            else if (val.toLowerCase().equals("csv"))
                m_generate = GENERATE_CSV;
        }

        val = optsList.get("testport");
        if (val != null)
            m_testPort = Integer.parseInt(val);
    }

    public static int getTestWaitTime() {
        return m_testWaitTime_s;
    }

    public static long getStartupDelay() {
        return m_startupDelay;
    }

    public static int getGenerateFile() {
        return m_generate;
    }

    public static int getTestPort() {
        return m_testPort;
    }

    /**
     * Sorts each argument: -name consumes the next argument as its value, --name is recorded as a
     * flag, and anything else is positional. For example -delay 5 --verbose x gives delay=5, the
     * flag verbose and the positional x. A repeated option keeps its last value; a bare - or -- or
     * a trailing -name throws IllegalArgumentException.
     */
    private static void parseArgs(String args[])  {

        for(int i = 0; i < args.length; i++)

            switch(args[i].charAt(0))
            {
                case '-':
                    if(args[i].length() < 2)
                        throw new IllegalArgumentException("Not a valid argument: "+args[i]);
                    if(args[i].charAt(1) == '-') {
                        if(args[i].length() < 3)
                            throw new IllegalArgumentException("Not a valid argument: "+args[i]);
                        doubleOptsList.add(args[i].substring(2, args[i].length()));
                    } else {
                        if(args.length-1 == i)
                            throw new IllegalArgumentException("Expected arg after: "+args[i]);
                        System.out.println("YHC: Added option "+args[i].substring(1, args[i].length()) + " value = " + args[i+1]);
                        optsList.put(args[i].substring(1, args[i].length()), args[i+1]);
                        i++;
                    }
                    break;
                default:
                    argsList.add(args[i]);
                    break;
            }
    }
}
