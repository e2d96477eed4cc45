/*
 * Holds a schedule time category as a frequency, a unit and an interval in seconds. The scheduler
 * thread reads it as <Double, String, Integer> from Global.dbUtlSchedList and adds the seconds to
 * a record's last run to find when it is next due.
 */
package oracle.rat.tfa;

public class TFADbUtlTimeList<F, U, S>
{
  private F frequency = null;
  private U freqUnits = null;
  private S seconds  = null;

  public TFADbUtlTimeList(F frequency, U freqUnits, S seconds)
  {
    this.frequency = frequency;
    this.freqUnits = freqUnits;
    this.seconds = seconds;
  }

  public F getFrequency()
  {
    return frequency;
  }

  public void setFrequency(F frequency)
  {
    this.frequency = frequency;
  }

  public U getFreqUnits()
  {
    return freqUnits;
  }

  public void setFreqUnits(U freqUnits)
  {
    this.freqUnits = freqUnits;
  }

  public S getSeconds()
  {
    return seconds;
  }

  public void setSeconds(S seconds)
  {
    this.seconds = seconds;
  }
}
