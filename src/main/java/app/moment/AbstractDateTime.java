package app.moment;

import org.joda.convert.ToString;

/**
 * Base class for date-time values that read their fields through the chronology.
 */
public abstract class AbstractDateTime extends AbstractInstant
  {
  /**
   * Constructor for AbstractDateTime.
   */
  protected AbstractDateTime () {
  }

  /**
   * Fields come from the chronology applied to the millis, so the same instant can give another
   * day under another chronology.
   */
  public int getDayOfMonth () {
    return getChronology().dayOfMonth().get(getMillis());
    }

  public int getDayOfYear () {
    return getChronology().dayOfYear().get(getMillis());
    }

  @Override
  @ToString
  public String toString () {
    return super.toString();
    }

  }
