package app.moment;

import java.io.Serializable;

import org.joda.time.Chronology;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

import org.joda.time.chrono.ISOChronology;

/**
 * Holds millis and chronology; after construction, millis change only through setMillis, which
 * re-runs adjustMillis.
 */
public abstract class BaseDateTime
  extends AbstractDateTime
  implements Serializable
  {
  /** The millisecond instant. */
  private volatile long millis;
  /** The chronology in use. */
  private volatile Chronology chronology;

  /**
   * Constructs a BaseDateTime with the current time,
   * using the default chronology.
   */
  public BaseDateTime () {
    this(DateTimeUtils.currentTimeMillis(), ISOChronology.getInstance());
    }

  /**
   * Constructs a BaseDateTime with the specified time and chronology.
   *
   * @param instant the millisecond instant to initialise
   * @param chronology the chronology to use
   */
  public BaseDateTime (long instant, Chronology chronology) {
    // Chronology is set first because adjustMillis receives it. Overrides run during construction,
    // before subclass fields are initialised.
    this.chronology = assignChronology(chronology);
    this.millis = adjustMillis(instant, this.chronology);
    // Runs last so it tests the adjusted millis.
    handleInfinity();
    }

  public BaseDateTime (long instant, DateTimeZone zone) {
    this(instant, ISOChronology.getInstance(zone));
    }

  /**
   * Switches to the chronology's withUTC() variant when the millis are
   * Long.MIN_VALUE or Long.MAX_VALUE.
   */
  private void handleInfinity () {
    if (this.millis == Long.MIN_VALUE || this.millis == Long.MAX_VALUE)
      {
      this.chronology = this.chronology.withUTC();
      }
    }

  /**
   * Assigns the chronology during object construction.
   *
   * @param chrono the chronology to assign
   * @return the chronology to use
   */
  protected Chronology assignChronology (Chronology chrono) {
    return DateTimeUtils.getChronology(chrono);
    }

  /**
   * Adjusts the millisecond instant.  Override to assert that the instant is legal
   * or to transform it.
   *
   * @param millis the millisecond instant of the instant
   * @param chrono the chronology in use
   * @return the adjusted millisecond instant
   */
  protected long adjustMillis (long millis, Chronology chrono) {
    return millis;
    }

  /**
   * Unlike the constructor, this does not switch to the UTC chronology when the new millis are
   * Long.MIN_VALUE or Long.MAX_VALUE.
   */
  protected void setMillis (long instant) {
    this.millis = adjustMillis(instant, this.chronology);
    }

  @Override
  public long getMillis () {
    return millis;
    }

  @Override
  public Chronology getChronology () {
    return this.chronology;
    }

  }
