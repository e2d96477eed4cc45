package oracle.rat.tfa;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The Class CronType.
 *
 * @param <T> the generic type
 * @param <U> the generic type
 */
public class CronType<T, U> {

  /** The min date. */
  private T minDate;

  /** The hour date. */
  private T hourDate;

  /** The day date. */
  private T dayDate;

  /** The month date. */
  private T monthDate;

  /** The dow date. */
  private U dowDate;

  /**
   * Instantiates a new cron type.
   *
   * @param date the date
   */
  public CronType(Date date) {

    minDate = null;
    hourDate = null;
    dayDate = null;
    monthDate = null;
    dowDate = null;

    // The formats use the default time zone and give two-digit strings, e.g. minute 5 becomes
    // "05", the same form as the "%02d" keys in CronObject.
    DateFormat minuteDateFormat = new SimpleDateFormat("mm");
    DateFormat hourDateFormat = new SimpleDateFormat("HH");
    DateFormat dayDateFormat = new SimpleDateFormat("dd");
    DateFormat monthDateFormat = new SimpleDateFormat("MM");

    // These unchecked casts only hold when T is String and U is Integer. Any other type fails with
    // ClassCastException where the value is used.
    minDate = (T) minuteDateFormat.format(date);
    hourDate = (T) hourDateFormat.format(date);
    dayDate = (T) dayDateFormat.format(date);
    monthDate = (T) monthDateFormat.format(date);

    Calendar cal = Calendar.getInstance();
    // Calendar counts Sunday as 1 and Saturday as 7, so the offset gives 0 for Sunday and 6 for
    // Saturday; 7 is never produced.
    cal.setTime(date);
    // Important offset for crontab convention starting with 0
    dowDate = (U) Integer.valueOf(cal.get(Calendar.DAY_OF_WEEK) - 1);
  }

  /**
   * Gets the min date.
   *
   * @return the min date
   */
  public T getMinDate() {
    return minDate;
  }

  /**
   * Sets the min date.
   *
   * @param minDate the new min date
   */
  public void setMinDate(T minDate) {
    this.minDate = minDate;
  }

  /**
   * Gets the hour date.
   *
   * @return the hour date
   */
  public T getHourDate() {
    return hourDate;
  }

  /**
   * Sets the hour date.
   *
   * @param hourDate the new hour date
   */
  public void setHourDate(T hourDate) {
    this.hourDate = hourDate;
  }

  /**
   * Gets the day date.
   *
   * @return the day date
   */
  public T getDayDate() {
    return dayDate;
  }

  /**
   * Sets the day date.
   *
   * @param dayDate the new day date
   */
  public void setDayDate(T dayDate) {
    this.dayDate = dayDate;
  }

  /**
   * Gets the month date.
   *
   * @return the month date
   */
  public T getMonthDate() {
    return monthDate;
  }

  /**
   * Sets the month date.
   *
   * @param monthDate the new month date
   */
  public void setMonthDate(T monthDate) {
    this.monthDate = monthDate;
  }

  /**
   * Gets the dow date.
   *
   * @return the dow date
   */
  public U getDowDate() {
    return dowDate;
  }

  /**
   * Sets the dow date.
   *
   * @param dowDate the new dow date
   */
  public void setDowDate(U dowDate) {
    this.dowDate = dowDate;
  }

}
