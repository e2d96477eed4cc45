/*
 * Prints a per-host score report to the given writer, one row of Global.dbUtlScoreLevels at a
 * time, skipping rows whose mode is "close". For each other row it checks the index for that score
 * name and host, reads totalscore and maxscore from the first match, and prints the percentage
 * indented by the row's level. In "all" mode it also lists the enabled resources, and level-2
 * scores below their maximum also list unavailable resources. In "default" mode a full
 * availability score ends the report early. The method is static synchronized, so concurrent calls
 * run one after another.
 */
package oracle.rat.tfa;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

public class TFADbUtlScoreViewer
{

  public static synchronized void scoreViewer(String type, PrintWriter out, String host) throws Exception
  {
    HashMap<String, String> searchKey = new HashMap<String, String>();

    double totalScoreWeightCluster = 0;
    double maxScoreWeightCluster = 0;
    double availScore = 0;

    // A "score" anywhere in type turns on the longer line with raw weights, and it is removed
    // before type is compared below, so "allscore" behaves as "all" plus weights.
    int isScoreEx=0;
    if (type.contains("score"))
    {
      isScoreEx=1;
      type=type.replaceAll("score", "");
    }

    for (int LoopIndex = 0; LoopIndex < Global.dbUtlScoreLevels.length; LoopIndex++)
    {
      int scoreLevel = Integer.valueOf(Global.dbUtlScoreLevels[LoopIndex][Global.dbUtlScoreLevelsLevel]);
      String scoreMode = Global.dbUtlScoreLevels[LoopIndex][Global.dbUtlScoreLevelsMode];
      String currScoreName = Global.dbUtlScoreLevels[LoopIndex][Global.dbUtlScoreLevelsCurrScore];

      // The indent is three spaces per level, so level 2 gives six spaces; resource lines add more
      // spaces after it.
      StringBuilder retStrTab = new StringBuilder(scoreLevel * 3);

      for (int i = 0; i < scoreLevel * 3; i++)
      {
        retStrTab.append(" ");
      }

      if (scoreMode.equalsIgnoreCase("close")) {
        continue;
      }

      // One searchKey map is reused for every row, so the totalscore and maxscore keys added after
      // the first hit stay in it for every later lookup.
      searchKey.put("data_type", currScoreName);
      searchKey.put("hostname", host);

      boolean dataFound = TFADbUtlHelper.existsIndexEntry(searchKey);

      if (dataFound) {
        TFACLogger.logger.debug(currScoreName + " found, now getting info ...");

        searchKey.put("totalscore", "");
        searchKey.put("maxscore", "");

        HashMap<String, String> result = (HashMap<String, String>) TFADbUtlHelper.getIndexEntry(searchKey, false, 1).get(0);
        // Both values arrive as strings; a non-numeric one makes parseDouble throw, and the
        // exception leaves the method through its throws clause.
        double totalScoreWeight  = Double.parseDouble((String) result.get("totalscore"));
        double maxScoreWeight    = Double.parseDouble((String) result.get("maxscore"));

        if (currScoreName.equalsIgnoreCase("availability_currscore")) {
          availScore = maxScoreWeight;
        }

        // This rounds to two decimals: total 7 and max 9 give 0.7777… × 10000 = 7777.7…, which
        // rounds to 7778 and divides to 77.78. A max of 0 gives NaN or Infinity here rather than
        // an exception.
        double percentScore = Math.round((totalScoreWeight / maxScoreWeight) * 100 * 100.0) / 100.0;

        // The printed name drops "_currscore", so "availability_currscore" shows as "availability
        // 77.78".
        if (isScoreEx!=0)
        out.println(retStrTab + currScoreName.replace("_currscore", "") + " " + String.valueOf(percentScore) + "  (totalScoreWeight=" + totalScoreWeight + ",maxScoreWeight=" + maxScoreWeight + ")");
        else
        out.println(retStrTab+currScoreName.replace("_currscore",
        "") + " " + String.valueOf(percentScore));


        // The check comes after the line is printed, so the availability line still appears, but
        // no later rows or resource lists follow it.
        if ( type.equalsIgnoreCase("default") && (currScoreName.equalsIgnoreCase("availability_currscore")) && (totalScoreWeight == maxScoreWeight) ) {
          return;
        }

        String resourceScoreName = currScoreName.replace("_currscore", "");

        HashMap<String, String> resourceSearchKey = new HashMap<String, String>();
        resourceSearchKey.put("data_type", "server_resource");
        resourceSearchKey.put("resource_data_type", resourceScoreName);
        resourceSearchKey.put("hostname", host);

        if (type.equalsIgnoreCase("all")) {
          resourceSearchKey.put("status", "enabled");
          if (TFADbUtlHelper.existsIndexEntry(resourceSearchKey)) {
            resourceSearchKey.put("keyvalue", "");
            resourceSearchKey.put("keyname", "");
            List<HashMap<String, String>> loopResult = TFADbUtlHelper.getIndexEntry(resourceSearchKey, false, 1000);
            if (loopResult != null) {
              out.println(retStrTab + "   Resources contributing to the the score,");
              out.println(retStrTab + "   ----------------------------------------");
              for (int loopFreq = 0; loopFreq < loopResult.size(); loopFreq++) {
                HashMap<String, String> freqResult   = (HashMap<String, String>) loopResult.get(loopFreq);
                String dbutilKeyname   = (String) freqResult.get("keyname");
                String dbutilKeyvalue  = (String) freqResult.get("keyvalue");
                out.println(retStrTab + "      " + dbutilKeyname + ":" + dbutilKeyvalue);
              }
            }
          }
        }

        // This check runs for every type, after any "all" listing. Status is replaced, while the
        // hostname and resource type in the key stay the same.
        if ((scoreLevel==2) && (totalScoreWeight < maxScoreWeight))
        {

          resourceSearchKey.put("status", "unavailable");
          if (TFADbUtlHelper.existsIndexEntry(resourceSearchKey)) {
            resourceSearchKey.put("keyvalue", "");
            resourceSearchKey.put("keyname", "");
            List<HashMap<String, String>> loopResult = TFADbUtlHelper.getIndexEntry(resourceSearchKey, false, 1000);
            if (loopResult != null) {
              out.println(retStrTab + "   Unavailable resources reducing the score,");
              out.println(retStrTab + "   -----------------------------");
              for (int loopFreq = 0; loopFreq < loopResult.size(); loopFreq++) {
                HashMap<String, String> freqResult   = (HashMap<String, String>) loopResult.get(loopFreq);
                String dbutilKeyname   = (String) freqResult.get("keyname");
                String dbutilKeyvalue  = (String) freqResult.get("keyvalue");
                out.println(retStrTab + "      " + dbutilKeyname + ":" + dbutilKeyvalue);
              }
            }
          }
        }
      }
    }
  }
}
