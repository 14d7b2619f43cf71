/*
 * Singleton store of data-logger records, at most one per id, plus decoders that turn raw 16-bit
 * register values into floats according to an encoding code. add replaces any record with the same
 * id, extract(UUID) looks one up, and extract() returns the record with the lowest timestamp. None
 * of these remove the record they return. getDataLength gives the number of registers each
 * encoding that parse reads spans: two for long and IEEE 754, one otherwise.
 */
package eu.evverix.remotecontrol.ehc602.devices.controlUnits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class DataLogger {
    private static DataLogger m_instance = null;

    // Possible codings
    private static final int CODIFICA_UNSIGNED_FIXED_POINT = 0;
    private static final int CODIFICA_SIGNED_FIXED_POINT   = 1;
    private static final int CODIFICA_UNSIGNED_LONG        = 2;
    private static final int CODIFICA_IEEE754              = 3;
    private static final int CODIFICA_TEMPERATURA          = 4;

    private List<DataLoggerRecord> m_data = null;
    
    public static DataLogger get() {
        if (m_instance == null)
            m_instance = new DataLogger();
        
        return m_instance;
    }
    
    protected DataLogger() {
        m_data = new ArrayList<DataLoggerRecord>();
    }

    public synchronized void add(DataLoggerRecord record) {
        // Remove record with the same id if it exists
        DataLoggerRecord existing = find(m_data, record);
        if (existing != null)
            m_data.remove(existing);

        m_data.add(record);
    }

    public synchronized DataLoggerRecord extract(UUID addr) {
        return find(m_data, addr);
    }

    public synchronized DataLoggerRecord extract() {
        DataLoggerRecord good = null;
        
        // Sorting in place by ascending timestamp makes the first element the oldest record; an
        // empty list returns null.
        Collections.sort(m_data);

        Iterator<DataLoggerRecord> it = m_data.iterator();
        if (it.hasNext())
            good = it.next();
        
        return good;
    }

    public float parse(int[] regVector, int pos, int codifica, int cifreDecimali) {
        int tempo;
        float temp;
        int i;

        switch (codifica) {
            case CODIFICA_UNSIGNED_FIXED_POINT:
                return regVector[pos];

            case CODIFICA_SIGNED_FIXED_POINT:
                tempo = regVector[pos];
                // Two's complement of a 16-bit value: 0xFFFF becomes 0xFFFE, XOR 0xFFFF gives 1,
                // so the result is -1.
                if ((tempo & 0x8000) > 0) {
                    tempo--;
                    tempo = -( tempo ^ 0xFFFF );
                }
                return tempo;

            case CODIFICA_UNSIGNED_LONG:
                // The high register comes first: registers 0x0001 and 0x0002 give 65538, which is
                // widened to float on return.
                return (((long) regVector[pos] << 16) | regVector[pos + 1]);

            case CODIFICA_IEEE754:
                temp = Float.intBitsToFloat((regVector[pos] << 16) | regVector[pos + 1]);

                i = 1;
                // Truncates toward zero to cifreDecimali decimals: 3.14159 with 2 gives 314, which
                // divides back to 3.14.
                for (int k = 0; k < cifreDecimali; k++)
                    i = i * 10;
                tempo = (int) (temp * i);
                temp = ((float) tempo) / i;

                return temp;

            case CODIFICA_TEMPERATURA:
                // Raw 450 gives 20.0; raw 3250 and 3260 give 300 and 301, which are reported as
                // -30.
                temp = (regVector[pos] - 250f) / 10f;

                if (temp == 300 || temp == 301)
                    temp = -30;

                return temp;
       }

       // Unknown codes return the raw register, matching getDataLength's default of one register.
       return regVector[pos];
    }

    public int getDataLength(int encoding) {
        switch (encoding) {
            case CODIFICA_UNSIGNED_LONG:
            case CODIFICA_IEEE754:
                return 2;
            case CODIFICA_UNSIGNED_FIXED_POINT:
            case CODIFICA_SIGNED_FIXED_POINT:
            case CODIFICA_TEMPERATURA:
                return 1;
        }

        return 1;
    }

    private DataLoggerRecord find(Collection<DataLoggerRecord> v, DataLoggerRecord w) {
        return v.stream().filter(o -> o.equals(w)).findFirst().orElse(null);
    }

    private DataLoggerRecord find(Collection<DataLoggerRecord> v, UUID id) {
        // Ids are compared by value, so an equal UUID held in a different object also matches.
        return v.stream().filter(o -> Objects.equals(o.getId(), id)).findFirst().orElse(null);
    }
}
