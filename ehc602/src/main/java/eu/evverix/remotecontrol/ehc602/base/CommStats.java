/*
 * Counts the successful and failed communication attempts of a connection. Failures are also
 * broken down into timeout and CRC counts, and the type of the latest outcome is kept. While
 * disabled, the recording calls change nothing, but reset() always clears the counters.
 * Percentages are derived from the sum of successes and failures.
 */
package eu.evverix.remotecontrol.ehc602.base;

import java.text.DecimalFormat;

public class CommStats {

    /**
     * Failure type codes. ERR_UNKNOWN and other values count only toward the overall failure
     * total.
     */
    public static final int NO_ERROR = 0;
    public static final int ERR_TIMEOUT = 1;
    public static final int ERR_PKT_CRC = 2;
    public static final int ERR_UNKNOWN = 3;

    protected boolean m_statsEnabled = true;
    protected long    m_successCount = 0;
    protected long    m_failedCount = 0;
    protected long    m_failedTimeoutCount = 0;
    protected long    m_failedCrcCount = 0;
    protected int     m_lastError  = NO_ERROR;

    public CommStats() {
    }

    public void enable(boolean enable) {
        m_statsEnabled = enable;
    }

    /**
     * An untyped failure leaves m_lastError unchanged.
     */
    public void addFailed() {
        if (m_statsEnabled) {
            ++m_failedCount;
        }
    }

    /**
     * A type other than timeout or CRC increments only the total but still becomes the last error.
     */
    public void addFailed(int type) {
        if (m_statsEnabled) {
            ++m_failedCount;
            if (type == ERR_TIMEOUT)
                ++m_failedTimeoutCount;
            else if (type == ERR_PKT_CRC)
                ++m_failedCrcCount;

            m_lastError = type;
        }
    }

    /**
     * A success clears the last error back to NO_ERROR.
     */
    public void addSuccess() {
        if (m_statsEnabled) {
            ++m_successCount;
            m_lastError = NO_ERROR;
        }
    }

    public int getLastError() {
        return m_lastError;
    }

    /**
     * Works whether or not stats are enabled, and leaves the enabled flag as it is.
     */
    public void reset() {
        m_successCount = 0;
        m_failedCount = 0;
        m_failedTimeoutCount = 0;
        m_failedCrcCount = 0;
        m_lastError = NO_ERROR;
    }

    public long getTotal() {
        return m_successCount + m_failedCount;
    }

    public long getSuccess() {
        return m_successCount;
    }

    public long getFailed() {
        return m_failedCount;
    }

    /**
     * Returns 0 for NO_ERROR, ERR_UNKNOWN or any other code, since only timeouts and CRC errors
     * have their own counters.
     */
    public long getFailed(int type) {
        if (type == ERR_TIMEOUT)
            return m_failedTimeoutCount;
        if (type == ERR_PKT_CRC)
            return m_failedCrcCount;
        return 0;
    }

    public double getSuccessPerc() {
        double per = 0;
        double t = m_successCount + m_failedCount;
        double val = m_successCount;

        if (t > 0) {
            // For example, 3 successes and 1 failure give 75.0. A zero total returns 0 instead of
            // dividing by zero.
            per = (val / t) * 100.0f;
        }
        return per;
    }

    public double getFailedPerc() {
        double per = 0;
        double t = m_successCount + m_failedCount;
        double val = m_failedCount;

        if (t > 0) {
            // Complements getSuccessPerc, so the two sum to 100 whenever the total is above 0.
            per = (val / t) * 100.0f;
        }
        return per;
    }

    /**
     * Uses DecimalFormat with the default locale. For example, 75.0 with 2 digits gives "75.00",
     * or "75,00" under a comma-decimal locale.
     */
    public static String formatPerc(double val, int fractionDigits) {
        DecimalFormat df = new DecimalFormat();
        // formatto la variabile double con fractionDigits cifre dopo il punto
        df.setMinimumFractionDigits(fractionDigits);
        df.setMaximumFractionDigits(fractionDigits);

        return df.format(val);
    }
}
