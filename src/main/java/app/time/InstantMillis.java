package app.time;

import java.io.Serializable;

import org.joda.time.Chronology;
import org.joda.time.chrono.ISOChronology;
import app.moment.AbstractInstant;

/**
 * An immutable instant given as a number of milliseconds.
 */
public final class InstantMillis extends AbstractInstant implements Serializable {

    /** The instant in milliseconds. */
    private final long millis;

    /**
     * Constructs an instance set to the specified number of milliseconds.
     *
     * @param millis  the number of milliseconds
     */
    public InstantMillis(long millis) {
        super();
        this.millis = millis;
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the number of milliseconds of this instant.
     *
     * @return the number of milliseconds
     */
    @Override
    public long getMillis() {
        // The field is final, so every call returns the value given to the constructor.
        return millis;
    }

    @Override
    public Chronology getChronology() {
        // Every instance reports the standard chronology, whatever its millisecond value.
        return ISOChronology.getInstanceUTC();
    }

}
