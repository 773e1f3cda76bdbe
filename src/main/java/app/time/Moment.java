package app.time;

import org.joda.time.Chronology;

/**
 * An instant in time together with its {@linkplain Chronology chronology}.
 */
public interface Moment extends Comparable<Moment> {

    /**
     * Gets the instant as a number of milliseconds.
     *
     * @return the value as milliseconds
     */
    long getMillis();

    /**
     * Gets the chronology of the instant.
     *
     * @return the chronology
     */
    Chronology getChronology();

}
