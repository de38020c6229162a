package gardalin.impl;

import java.util.Calendar;

import gardalin.Copyright;
import gardalin.Timestamp;

/**
 * Default implementation for {@link Timestamp}.
 */
public class TimestampImpl implements Timestamp {
	/**
	 * Number of seconds.
	 */
    private long m_Seconds;

    /**
     * Number of microseconds.
     */
    private int m_Microseconds;

    /**
     * Default constructor takes the time from the current system time.
     */
    public TimestampImpl() {
        Calendar cal = Calendar.getInstance();
        long ms      = cal.getTimeInMillis();

        // Epoch milliseconds are split into seconds and microseconds. For example, 1700000000123
        // ms gives 1700000000 s and 123000 microseconds, so precision is only to the millisecond.
        m_Seconds      = ms / 1000;
        m_Microseconds = ((int) (ms % 1000)) * 1000;
    }

    /**
     * Constructor that takes a number of seconds as an argument, and
     * defaults the microseconds to zero.
     */
    public TimestampImpl(long sec) {
        this(sec, 0);
    }

    /**
     * Constructor to define exact time
     */
    public TimestampImpl(long sec, int usec) {
        // No range checks happen here. EventImpl validates seconds and microseconds before calling
        // this.
        m_Seconds      = sec;
        m_Microseconds = usec;
    }

    /**
     * Get the number of seconds in this timestamp.
     *
     * @return The seconds in the UNIX epoch.
     */
    public long getSeconds() {
        return m_Seconds;
    }

    /**
     * Get the number of microseconds in this timestamp.
     *
     * @return The microseconds in the UNIX epoch.
     */
    public int getMicroseconds() {
        return m_Microseconds;
    }

    /**
     * Copyright string. Not intended to be used by users.
     * @return The copyright string.
     */
    public static String getCopyright() {
        return Copyright.IBM_COPYRIGHT;
    }
}
