package app.moment;

import org.joda.convert.ToString;

import app.time.Moment;

import org.joda.time.field.FieldUtils;

import org.joda.time.format.ISODateTimeFormat;

/**
 * AbstractInstant is a base implementation of the {@link Moment} interface.
 * <p>
 * Comparison, equality, hashing and printing are based on
 * <code>getMillis</code> and <code>getChronology</code>.
 * </p>
 */
public abstract class AbstractInstant implements Moment
  {
  /**
   * Constructor for AbstractInstant.
   */
  protected AbstractInstant () {
  }

  /**
   * Orders by millis only, so equal millis compare as 0 even where the chronologies differ and
   * equals is false.
   */
  @Override
  public int compareTo (Moment instant) {
    if (this == instant)
      {
      return 0;
      }
    long thisMillis = this.getMillis();
    long otherMillis = instant.getMillis();
    // Direct comparison avoids the overflow that subtracting the longs could cause.
    if (thisMillis > otherMillis)
      {
      return 1;
      }
    if (thisMillis < otherMillis)
      {
      return -1;
      }
    return 0;
    }

  @Override
  public boolean equals (Object instant) {
    if (this == instant)
      {
      return true;
      }
    // A null argument also gives false here.
    if (instant instanceof Moment == false)
      {
      return false;
      }
    Moment other = (Moment) instant;
    return (getMillis() == other.getMillis() && FieldUtils.equals(getChronology(), other.getChronology()));
    }

  @Override
  public int hashCode () {
    // Folds the millis to 32 bits and adds the chronology hash, matching what equals compares.
    return (int) (getMillis() ^ (getMillis() >>> 32)) + getChronology().hashCode();
    }

  /**
   * Output the instant using the default formatter.
   *
   * @return the formatted string
   */
  @Override
  @ToString
  public String toString () {
    return ISODateTimeFormat.dateTime().print(this);
    }

  }
