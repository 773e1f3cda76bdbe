/*
 * A fixed DateTimeZone with the ID "UTC" whose offset methods all return 0 and whose transition
 * methods return the instant they are given, so there is never a transition before or after. Any
 * two UtcZone objects are equal, and INSTANCE provides one shared copy.
 */
package app.time;

import org.joda.time.DateTimeZone;

/**
 * The UTC time zone: no offset and no transitions.
 */
final class UtcZone extends DateTimeZone {

    /** Shared UTC instance. */
    static final DateTimeZone INSTANCE = new UtcZone();

    /**
     * Constructor.
     */
    public UtcZone() {
        super("UTC");
    }

    @Override
    public String getNameKey(long instant) {
        return "UTC";
    }

    @Override
    public int getOffset(long instant) {
        return 0;
    }

    @Override
    public int getStandardOffset(long instant) {
        return 0;
    }

    @Override
    public boolean isFixed() {
        return true;
    }


    @Override
    public int getOffsetFromLocal(long instant) {
        return 0;
    }

    @Override
    public long nextTransition(long instantLocal) {
        return instantLocal;
    }

    @Override
    public long previousTransition(long instant) {
        return instant;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the type, and hashCode comes from the fixed ID "UTC", so equal
        // instances always hash alike.
        return obj instanceof UtcZone;
    }

    @Override
    public int hashCode() {
        return getID().hashCode();
    }
}
