package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

public class TelemetryHandler {
  // metric status per category, keyed 'cpu' or 'memory'
  private static HashMap<String, MetricStatus> metricStatus;

  private static void checkDbBackupThreshold(String dbName, String metricName, int metricValue, Set<String> alertsTriggered) {
    int times = 0;          // how many times thresholds is hit for the metric.
    int thresHold = 0;      // threshold for metric.
    int samples = 0;        // required sample count.
    
    if (null != metricName)
    {
      TFACLogger.isalogger.debug("Checking Backup Thresholds DB: " + dbName + " for :" + 
        metricName + " status: " + metricValue);
    }
    // Get threshold and samples.
    if (metricName.equals("cdb_backup_status")) {
      samples = Global.getCdbBackupSamples();
      thresHold = Global.getCdbBackupStatus();
    } else if (metricName.equals("cdb_backup_missing")) {
      samples = Global.getCdbBackupMissingSamples();
      thresHold = Global.getCdbBackupMissing();
    } else if (metricName.equals("arc_backup_status")) {
      samples = Global.getArcBackupSamples();
      thresHold = Global.getArcBackupStatus();
    } else if (metricName.equals("arc_backup_missing")) {
      samples = Global.getArcBackupMissingSamples();
      thresHold = Global.getArcBackupMissing();
    } else {
      TFACLogger.isalogger.info("Not a valid threshold check:'" + metricName + "'");
      return;
    }

    TFACLogger.isalogger.debug("samples: " + samples);
    TFACLogger.isalogger.debug("threshold: " + thresHold);
    
    // Now check the status for this alert and see if all requirements are met.
    if (metricValue == -1 || metricValue == thresHold) {
      // Negative metrics or anything that is equal to the passed threshold resets the counter.
      Global.thresholdCounters.put(metricName + ":" + dbName, 0);
      return;
    }

    // Values that do not meet threshold continue to adjust the count.
    if (Global.thresholdCounters.get(metricName + ":" + dbName) != null) {
      times = Global.thresholdCounters.get(metricName + ":" + dbName);
    }

    // If times is already -1, then this is repeating alert.
    if (times != -1) {
      ++times;
      TFACLogger.isalogger.debug("Threshold hit for " + metricName + " : " + metricValue +
          " Times: " + times + " Samples: " + samples);

      if (times >= samples) {
        TFACLogger.isalogger.debug("Threshold and samples hit for alert: " + 
            metricName + " db: " + dbName);
        // Metric threshold hit samples number of times, add to alert.
        alertsTriggered.add(metricName);
        times = -1; // initializing to -1, so that it does not raise repeating alerts
        // on every check unless it is changed to GOOD or set to ISSUE with 
        // different status.
      }
    }
    else // Already reached the threshold, do not raise new alert.
    {
      TFACLogger.isalogger.debug("Threshold and samples already hit for alert: " + 
          metricName + " db: " + dbName);
    }

    // Update the counters.
    Global.thresholdCounters.put(metricName + ":" + dbName, times);
    return;
  }

  
  private static int[] getCpuData(String metricName)
  {
    int[] data = {0, 0};
    if (metricName.equals("cpuusr")) {
      data[0] = Global.getCpuUsrThreshold();
      data[1] = Global.getCpuUsrSamples();
    } else if (metricName.equals("cpusys")) {
      data[0] = Global.getCpuSysThreshold();
      data[1] = Global.getCpuSysSamples();
    } else if (metricName.equals("cpuio")) {
      data[0] = Global.getCpuIoThreshold();
      data[1] = Global.getCpuIoSamples();
    } else if (metricName.equals("cpuidle")) {
      data[0] = Global.getCpuIdleThreshold();
      data[1] = Global.getCpuIdleSamples();
    }
    return data;
  }
  
  /**
   * Checks threshold for CPU parameters and sets status in same object.
   *
   * @param metricValue:   metric value for matrix.
   * @param metricName:    metric name
   * @param alertsTriggered: alert triggered for the threshold.
   */
  private static void checkCpuThreshold(long metricValue, String metricName, Set<String> alertsTriggered, String compare) {
    int thresHold = 0;      // threshold for metric.
    int times = 0;          // how many times thresholds is hit for the metric.
    int samples = 0;        // required sample count.
    
    // Get threshold and samples.
    int[] data = getCpuData(metricName);
    thresHold = data[0];
    samples = data[1];
    if (thresHold == 0 && samples == 0) {
      TFACLogger.isalogger.info("Not a valid threshold check:'" + metricName + "'");
      return;
    }
    
    // Now check the status for this alert and see if all requirements are met.
    if (compareThreshold(metricValue, thresHold, compare)) {

      // Values that meet the threshold increase the count.
      times = Global.thresholdCounters.get(metricName);
      ++times;

      TFACLogger.isalogger.debug("Threshold hit for " + metricName + " : " + thresHold +
          " MetricValue: " + metricValue + " Times: " + times + " Samples: " + samples + " Compare: " +
          compare);

      if (times >= samples) {
        times = 0; // initializing to 0, so that it does not raise repeating alerts
        metricStatus.get("cpu").setMetricStatus(metricName,true);
      }
      
      // Update the counters.
      Global.thresholdCounters.put(metricName, times);
    }
    else
    {
      // Anything that does not meet the threshold resets the counter.
      Global.thresholdCounters.put(metricName, 0);
      metricStatus.get("cpu").setMetricStatus(metricName, false);
    }
  }

  private static int[] getMemoryData(String metricName)
  {
    int[] data = {0, 0};
    
    if (metricName.equals("memutl")) {
      data[0] = Global.getMemoryUtlThreshold();
      data[1] = Global.getMemoryUtlSamples();
    } else if (metricName.equals("memfree")) {
      data[0] = Global.getMemFreeThreshold();
      data[1] = Global.getMemFreeSamples();
    } else if (metricName.equals("memswaptotal")) {
      data[0] = Global.getMemSwapTtlThreshold();
      data[1] = Global.getMemSwapTtlSamples();
    } else if (metricName.equals("memswapfree")) {
      data[0] = Global.getMemSwapFreeThreshold();
      data[1] = Global.getMemSwapFreeSamples();
    } else if (metricName.equals("memswaputl")) {
      data[0] = Global.getMemSwapUtlThreshold();
      data[1] = Global.getMemSwapUtlSamples();
    }

    
    return data;
  }
  
  /**
   * Checks threshold for Mem parameters and sets status in same object.
   *
   * @param metricValue:   metric value for matrix.
   * @param metricName:     metric name
   * @param alertsTriggered: alert name to be triggered for the threshold.
   */
  private static void checkMemThreshold(double metricValue, String metricName, Set<String> alertsTriggered, String compare) {
    int thresHold = 0;      // threshold for metric.
    int times = 0;          // how many times thresholds is hit for the metric.
    int samples = 0;        // required sample count.
    
    // Get threshold and samples.
    int[] data = getMemoryData(metricName);
    thresHold = data[0];
    samples = data[1];
    
    if (thresHold == 0 && samples == 0) {
      TFACLogger.isalogger.info("Not a valid threshold check:'" + metricName + "'");
      return;
    }
    
    // Now check the status for this alert and see if all requirements are met.
    if (compareThreshold(metricValue, thresHold, compare)) {

      // Values that meet the threshold increase the count.
      times = Global.thresholdCounters.get(metricName);
      ++times;

      TFACLogger.isalogger.debug("Threshold hit for " + metricName + " : " +
          thresHold + " MetricValue: " + metricValue + " Times: " + times +
          " Samples: " + samples + " Compare: " + compare);

      if (times >= samples) {
        metricStatus.get("memory").setMetricStatus(metricName, true);
        times = 0; // initializing to 0, so that it does not raise repeating alerts
      }
      
      // Update the counters.
      Global.thresholdCounters.put(metricName, times);
    } else {
      // Anything that does not meet the threshold resets the counter.
      Global.thresholdCounters.put(metricName, 0);
      metricStatus.get("memory").setMetricStatus(metricName, false);
    }
  }

  private static boolean compareThreshold(double metricValue, int threshold, String compare)
  {
    if (compare.equalsIgnoreCase("lt")) {
      return Double.compare(metricValue, threshold) < 0;
    } else if (compare.equalsIgnoreCase("gt")) {
      return Double.compare(metricValue, threshold) > 0;
    } else if (compare.equalsIgnoreCase("eq")) {
      return Double.compare(metricValue, threshold) == 0;
    }
    
    return false;
  }

  private static boolean compareThreshold(long metricValue, int threshold, String compare)
  {
    if (compare.equalsIgnoreCase("lt")) {
      return Long.compare(metricValue, threshold) < 0;
    } else if (compare.equalsIgnoreCase("gt")) {
      return Long.compare(metricValue, threshold) > 0;
    } else if (compare.equalsIgnoreCase("eq")) {
      return Long.compare(metricValue, threshold) == 0;
    }
    
    return false;
  }
  private static class MetricStatus {
    private Boolean status;
    private HashMap<String, Boolean> metrics;
    
    public MetricStatus() {
      metrics = new HashMap<String, Boolean>();
      status = false;
    }
    
    public void resetStatus()
    {
      status = false;
    }
    
    public void setMetricStatus(String metricName, Boolean triggered) {
      metrics.put(metricName, triggered);
    }
    
    public boolean isTriggering() {
      boolean triggered = false;
      
      for (String metric : metrics.keySet()) {
        triggered |= metrics.get(metric);
      }
      if (!triggered) {
        status = false;
        TFACLogger.isalogger.debug("Metric Status- setting status to false");
      } 
      else 
      {
        // prevent retriggering of already triggered metric.
        triggered = triggered && !status; 
        if (triggered)
        {
          TFACLogger.isalogger.debug("Metric Status- setting status to true");
          status = true;
        }
      }
      
      return triggered;
    }
    
    public List<String> getTriggeredMetrics() {
      List<String> triggeringMetrics = new ArrayList<String>();
      for (String metric : metrics.keySet()) {
        if (metrics.get(metric) == true) {
          triggeringMetrics.add(metric);
        }
      }
      return triggeringMetrics;
    }
    
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("Status: ").append(status);
      
      for (String metricName: metrics.keySet()) {
        sb.append("\n").append(metricName).append(": ").append(metrics.get(metricName));
      }
      
      return sb.toString();
    }
  }
  private final static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
      TFACLogger.isalogger.error("Exception in Thread " + t.getName() + ". Message : " + e.getMessage());
      e.printStackTrace();
    }
  }

}
