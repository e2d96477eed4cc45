/*
 * Runs a background scoring pass that marks stale or offline server resources as unavailable and
 * pushes penalty scores along a chain of score keys. The run method first polls until the
 * "readtfactldbutlschedule" action reports COMPLETE, waits 30 seconds, and indexes a
 * "scorethread_ping" heartbeat document. It then repeats a five-minute tick over
 * Global.dbUtlResourcesList, checking each enabled index entry against its freshness or cluster
 * state. When the loop ends, it deletes the heartbeat. stopThread wakes every wait through
 * notifyAll, and sampleNow forces one resource, named by Global's type, keyname and keyvalue, to
 * be treated as unavailable on the next tick.
 */
package oracle.rat.tfa;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFADbUtlScoreThread extends Thread {

	/**
	 * Set by stopThread(), by an interrupt or by any caught exception; each loop and wait
	 * checkpoint in run tests it and ends the thread.
	 */
	private boolean stopThread = false;

	/**
	 * While true, the entry whose resource type, keyname and keyvalue match the Global settings is
	 * forced unavailable; run clears it after that resource type has been processed.
	 */
	private boolean sampleNow = false;

	/**
	 * Overwritten with the current time at the start of each main-loop tick.
	 */
	private Date lastRun = null;

	/**
	 * Seconds between polls of the catalog-read action during startup; the scoring ticks do not
	 * use it.
	 */
	private int freq = 30;
	
	/*
	 * Constructor for the class
	 */
	public TFADbUtlScoreThread() {

		HsJvmHeapDumper.installDumper(this);
	}

	public void run() {

		Thread.currentThread().setName("TFADbUtlScoreThread");
		// Pause of 30 seconds between the catalog read completing and the first heartbeat.
		long sleepTime = 1000 * 30;
		
		// Interval of five minutes between scoring passes.
		long tickerTime = 1000 * 60 * 5;
		
		boolean exitLoop = false;
		int initialSleep = 1;
		int returnStatus = 1;
		TFADbUtlHelper dbUtlHelper = null;
		List<Action> actions = null;

		String hstName = Properties.getHostName();
		// Captured once so the heartbeat document created before the main loop and the one deleted
		// after it carry the same field values.
		String Ptl_ts = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());

		TFACLogger.isalogger.info("TFADbUtlScoreThread : initial setup ...");

        // If the environment is invalid at start, the thread returns before any heartbeat is
        // indexed, so there is nothing to clean up.
        if (DbManager.getInstance().isEnvironmentValid()) {
		} else {
			TFACLogger.isalogger.info("TFADbUtlScoreThread : BDB Environment is invalid, exiting thread ...");
	    	return;
		}
	    
		// Startup gate that ends on one COMPLETE action, returns on a FAILED one, and otherwise
		// waits and retries; the wait sits inside synchronized(this) because Object.wait needs the
		// monitor.
		while (exitLoop == false && !stopThread ) {
			actions = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
			List<Action> failactions = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false);
			TFACLogger.isalogger.debug("TFADbUtlScoreThread : Actions completed " + actions.size());
			TFACLogger.isalogger.debug("TFADbUtlThread : Actions failed " + failactions.size());
			if (actions.size() >= 1) {
				exitLoop = true;
				TFACLogger.isalogger.debug("TFADbUtlScoreThread : Action readtfactldbutlschedule completed.");
			} else if (failactions.size() >= 1) {
				TFACLogger.isalogger.info("TFADbUtlScoreThread : Error when reading isa catalogs, exiting thread ...");
				return;					
			}
			else {

				try {
					synchronized (this) {
						// With the default freq of 30, this waits 30000 ms, unless stopThread's
						// notifyAll wakes it sooner.
						wait(freq * 1000);
					}
				} catch (InterruptedException ie) {
					TFACLogger.isalogger.debug("Caught Interrupt Signal in TFADbUtlScoreThread");
					stopThread = true;
				}
			}
		}
		// A stop request during the startup polling returns here, before the heartbeat is created.
		if (stopThread) {
			return;
		}
		TFACLogger.isalogger.info("TFADbUtlScoreThread : Action readtfactldbutlschedule completed.");
		TFACLogger.isalogger.info("TFADbUtlScoreThread : Sleeping for 60 seconds before starting TFA DBA Utilities Score Checker.");
		TFACLogger.isalogger.debug("TFADbUtlScoreThread sleep begin");
		try {
			synchronized (this) {
				// stopThread() can cut this wait short through notifyAll; the flag check after it
				// then returns.
				wait(sleepTime);
			}
		} catch (InterruptedException ie) {
			TFACLogger.isalogger.debug("Caught Interrupt Signal in TFADbUtlScoreThread");
			stopThread = true;
		} catch (Exception e) {
			if (e.getMessage() != null) {
				TFACLogger.isalogger.error("Exception in TFADbUtlScoreThread" + e.getMessage());
				e.printStackTrace();
			}
			stopThread = true;
		}

		TFACLogger.isalogger.debug("TFADbUtlScoreThread sleep end");
		if (stopThread) {
			return;
		}
		// Create heartbeat in Platform
		try {
				// If the heartbeat cannot be indexed, stopThread is set, so the main loop is
				// skipped but the heartbeat delete after it is still attempted.
				HashMap<String,String>  documentFields = new HashMap<String,String>();
				documentFields.put("data_type","scorethread_ping");
				documentFields.put("hostname",hstName);
				documentFields.put("timestamp",Ptl_ts);
				TFADbUtlHelper.indexFields(documentFields);
		} catch (Exception e) {
			TFACLogger.isalogger.info("TFADbUtlScoreThread exception raised " + e.getMessage() + " when inserting scorethread_ping record");
			stopThread = true;
		}

		// Main loop
		while (!stopThread) {
			try {
				lastRun = new Date();
				
				TFACLogger.isalogger.debug("TFADbUtlScoreThread Ticker begin");
				String PAuto = "";
				String Ptl_type = "";
				int Ptl_Predelta = 0;
								
				// One timestamp per tick, shared by every unavailable record and score reset
				// written during that tick.
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
				for(String resource : Global.dbUtlResourcesList) { 
					TFACLogger.isalogger.debug("TFADbUtlScoreThread : resource " + resource);
					TFADbUtlResourceList rlist = Global.dbUtlResTimeCatHash.get(resource);
					String pType = (String) rlist.getPType();
					String categoryId = (String) rlist.getCategoryId();
					String commandId = (String) rlist.getCommandId();
					// Adds a 10% grace period and negates it so it can be added to dates. For
					// example, 300 seconds gives 330.0 and then -330.
					int timeCategory = (Integer) rlist.getSeconds();
					double ptlDelta = timeCategory * 1.1;
					int ptlDeltaInt = (int) (ptlDelta * -1);

					// Checked for every resource, so an environment that becomes invalid mid-tick
					// stops the thread at once.
					if (!DbManager.getInstance().isEnvironmentValid()) {
						TFACLogger.isalogger.info("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
				    	return;
					}
					
					// A missing schedule leaves scheduleLastRun null, which sends this resource to
					// the "init in progress" branch below.
					TFADbUtlSchedule schedule = TFADbUtlScheduleManager.getSchedule(pType, categoryId, commandId);
					Date scheduleLastRun = null;
					if (schedule != null) {
						scheduleLastRun = schedule.getLastRun();
					}

					Calendar c = Calendar.getInstance();
					c.setTime(new Date());
					c.add(Calendar.MONTH, -6);
					Date refDate = c.getTime();

					// Only resources whose schedule ran within the last six months are scored.
					// This also guarantees that scheduleLastRun is non-null where the staleness
					// check reuses it later.
					if (scheduleLastRun != null && scheduleLastRun.compareTo(refDate) >= 0) {
						TFACLogger.isalogger.debug("TFADbUtlScoreThread :timeCategory for  resource " + resource + " : "
								+ ptlDeltaInt);
						TFACLogger.isalogger.debug("TFADbUtlScoreThread : pType categoryId commandId " + pType + " "
								+ categoryId + " " + commandId);
						TFACLogger.isalogger
								.debug("TFADbUtlScoreThread :scheduleLastRun " + scheduleLastRun);

						// Ptl_type is declared once per tick, so a resource name outside these
						// five keeps the previous resource's type, or the empty string for the
						// first resource.
						if (resource.equalsIgnoreCase("server_disk")) {
							Ptl_type = "server_disk";
						} else if (resource.equalsIgnoreCase("server_network")) {
							Ptl_type = "server_network";
						} else if (resource.equalsIgnoreCase("db_instance")) {
							Ptl_type = "db_instance";
						} else if (resource.equalsIgnoreCase("asm_instance")) {
							Ptl_type = "asm_instance";
						} else if (resource.equalsIgnoreCase("mgmtdb_instance")) {
							Ptl_type = "mgmtdb_instance";
						}

			            HashMap<String,String> query = new HashMap<String,String>();
			            query.put("data_type", "server_resource");
			            query.put("resource_data_type",Ptl_type);
			            query.put("hostname","");
			            query.put("keyname","");
			            query.put("keyvalue","");
			            query.put("status", "enabled");
			            if (isSampleNow()) {
			    			TFACLogger.isalogger.debug("TFADbUtlScoreThread sampleNow mode enabled.");
			    			}
						try {
							// Fetches up to 1000 enabled server_resource entries of this type;
							// each entry names a concrete resource through its keyname and
							// keyvalue fields.
							List<HashMap<String,String>> Idx = TFADbUtlHelper.getIndexEntry(query, false, 1000);

							TFACLogger.isalogger.debug("TFADbUtlScoreThread Check only enabled resources, no timestamp sort " + query.entrySet());
							HashMap<String,String>  ckquery = new HashMap<String,String>();
							// ckquery is reused and cleared on each pass. It holds one entry's
							// data type, host and key pair, plus an empty timestamp field, to look
							// up its latest record.
							for (HashMap<String,String> tempcmid : Idx) {
								boolean dbResource = false;
								ckquery.clear();
								ckquery.put("data_type",tempcmid.get("resource_data_type"));
								ckquery.put("hostname",tempcmid.get("hostname"));
								ckquery.put((String) tempcmid.get("keyname"),tempcmid.get("keyvalue"));
								ckquery.put("timestamp","");
								List<HashMap<String,String>> retResourceFields;
								// Disk and network entries are checked against their latest
								// indexed record, limited to one result. Database, ASM and MGMTDB
								// entries are checked against in-memory telemetry instead.
								if (!Ptl_type.equalsIgnoreCase("db_instance") && !Ptl_type.equalsIgnoreCase("asm_instance")
										&& !Ptl_type.equalsIgnoreCase("mgmtdb_instance")) {
									TFACLogger.isalogger.debug("TFADbUtlScoreThread checking availability for : "
													+ (String) tempcmid.get("resource_data_type") + " "
													+ (String) tempcmid.get("keyname") + " "
													+ (String) tempcmid.get("keyvalue") 
													+ ckquery.entrySet());
									retResourceFields = TFADbUtlHelper.getIndexEntry(ckquery, true, 1);
								} else {
									// Database, ASM and MGMTDB resources are checked against the in-memory telemetry records
									String dbResKey = "";
									dbResource = true;
									if (Ptl_type.equalsIgnoreCase("db_instance")) {
										// For host "h1" with keyvalue "orcl", the key becomes
										// "h1|ora.database.type|ora.orcl.db".
										dbResKey = (String) tempcmid.get("hostname") + "|ora.database.type|ora."
												+ (String) tempcmid.get("keyvalue") + ".db";
									} else if (Ptl_type.equalsIgnoreCase("asm_instance")) {
										dbResKey = (String) tempcmid.get("hostname") + "|ora.asm.type|ora.asm";
									} else if (Ptl_type.equalsIgnoreCase("mgmtdb_instance")) {
										dbResKey = (String) tempcmid.get("hostname") + "|ora.mgmtdb.type|ora.mgmtdb";
									}
									TFACLogger.isalogger.debug("TFADbUtlScoreThread dbResource key " + dbResKey);
									HashMap inMem = TelemetryHandler.getInMem(Ptl_type, dbResKey);
									if (inMem != null) {
										TFACLogger.isalogger.debug("TFADbUtlScoreThread dbResource record = " + inMem.entrySet());
										retResourceFields = new ArrayList<>();
										retResourceFields.add(inMem);
									} else {
										retResourceFields = null;
									}
								}
								TFACLogger.isalogger.debug("TFADbUtlScoreThread checking availability for : "
									+ (String) tempcmid.get("resource_data_type") + " "
									+ (String) tempcmid.get("keyname") + " "
									+ (String) tempcmid.get("keyvalue"));
								// When no record or telemetry entry exists, this entry is left
								// untouched for the tick.
								if (retResourceFields != null) {
									boolean makeResUnav = false;
									HashMap<String,String> resourceMap = retResourceFields.get(0);
									String resourceDT = "";
									String resourceDTFull = "";
									String resourceTimestamp = "";
									resourceTimestamp = (String) resourceMap.get("timestamp");
									SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
									
									TFACLogger.isalogger.debug("TFADbUtlScoreThread validateResourceList retResourceFields " + resourceMap.entrySet());                     
									TFACLogger.isalogger.debug("TFADbUtlScoreThread resourceTimestamp " + resourceTimestamp);
									// currDate is now minus the graced time category; it stands in
									// for the resource date when the timestamp cannot be parsed,
									// and it is only logged otherwise.
									Calendar currCal = Calendar.getInstance();
									currCal.setTime(new Date());
									currCal.add(Calendar.SECOND, ptlDeltaInt);
						            Date currDate = currCal.getTime();
									if (dbResource) {
										String resState = (String) resourceMap.get("state");
										String resTarget = (String) resourceMap.get("target");
										int resStatus;
										// A state containing ONLINE counts as up, as does
										// INTERMEDIATE with an ONLINE target; every other
										// combination counts as down. For example, the state
										// "INTERMEDIATE on h1" with target "ONLINE" gives 0.
										if (Pattern.compile(".*?ONLINE.*", Pattern.CASE_INSENSITIVE).matcher(resState).find()) {
											resStatus = 0;
										} else if (Pattern.compile(".*?INTERMEDIATE.*", Pattern.CASE_INSENSITIVE).matcher(resState).find()
												&& Pattern.compile(".*?ONLINE.*", Pattern.CASE_INSENSITIVE).matcher(resTarget).find()) {
											resStatus = 0;
										} else if (Pattern.compile(".*?INTERMEDIATE.*", Pattern.CASE_INSENSITIVE).matcher(resState).find()
												&& Pattern.compile(".*?OFFLINE.*", Pattern.CASE_INSENSITIVE).matcher(resTarget).find()) {
											resStatus = 1;
										} else {
											resStatus = 1;
										}
										if (resStatus != 0) {
											makeResUnav = true;
										}
									}
									Date resourceDate;
									try {
										// A timestamp that cannot be parsed falls back to
										// currDate, so parse failures are judged against that
										// value instead of aborting the entry.
										resourceDate = sdf.parse(resourceTimestamp);
										TFACLogger.isalogger.debug("TFADbUtlScoreThread resourceDate " + resourceDate);
									} catch (ParseException pe) {
										TFACLogger.isalogger.error("TFADbUtlScoreThread could not parsed timestamp field for resource : " + pe.getMessage());
										resourceDate = currDate;
									}		
									TFACLogger.isalogger.debug("TFADbUtlScoreThread comparing timestamps, resourceDate:"
											+ sdf.format(resourceDate) + ", currTime:" + sdf.format(currDate));
									String compareResult = String.valueOf(resourceDate.compareTo(currDate));
									TFACLogger.isalogger.debug("TFADbUtlScoreThread compare result : " + compareResult);
						            // Check if we need to cancel forcecheck
		                            if (isSampleNow()) {
		                            	String ckkeyname_Now = (String) tempcmid.get("keyname");
		                            	String ckkeyvalue_Now = (String) tempcmid.get("keyvalue");
		                                TFACLogger.isalogger.debug("TFADbUtlScoreThread makeResUn resource: " + resource + ",cmp resource " + Global.getTfaDbUtlScoreThreadResType());     
		                                TFACLogger.isalogger.debug("TFADbUtlScoreThread makeResUn keyname: " + ckkeyname_Now + ", cmp keyname " + Global.getTfaDbUtlScoreThreadKeyName());
		                                TFACLogger.isalogger.debug("TFADbUtlScoreThread makeResUn keyvalue: " + ckkeyvalue_Now + ", cmp keyvalue " + Global.getTfaDbUtlScoreThreadKeyValue());
		                                if (resource.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadResType()) && 
		                                    ckkeyname_Now.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadKeyName()) &&
		                                		ckkeyvalue_Now.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadKeyValue())) {
		                                		makeResUnav = true;
		                                } 
		                                TFACLogger.isalogger.debug("TFADbUtlScoreThread makeResUn : " + makeResUnav);                                            	   
		                            }                        	    
		                            // Reuses calendar c to step back half of the graced delta from
		                            // the schedule's last run. With a 300-second category, -330 *
		                            // 0.5 gives -165, so the check time is the last run minus 165
		                            // seconds.
		                            c.setTime(scheduleLastRun);
		                            c.add(Calendar.SECOND, (int) (ptlDeltaInt * 0.5));
		                            Date scheduleLastRunCheck = c.getTime();

									// Staleness applies only to non-database entries: a record
									// older than the check time means the resource stopped
									// reporting. Database entries rely on the state test above.
									if (!dbResource && scheduleLastRunCheck.compareTo(resourceDate) > 0) {
										makeResUnav = true;
									}                            	
									TFACLogger.isalogger.debug("TFADbUtlScoreThread dbResource=" + dbResource + ", makeResUn=" + makeResUnav);
									if (makeResUnav) {
										returnStatus = 0;
									    TFACLogger.isalogger.debug("TFADbUtlScoreThread resource unavailable : "
											+ (String) tempcmid.get("resource_data_type") + " "
											+ (String) tempcmid.get("keyname") + " "
											+ (String) tempcmid.get("keyvalue"));
										TFACLogger.isalogger.debug("TFADbUtlScoreThread  Mark the resource as unavailable, delete " + tempcmid.entrySet());
										
									   // Mark the resource as unavailable
									    TFADbUtlHelper.deleteDocument(tempcmid);
									    tempcmid.put("status","unavailable");
									    tempcmid.remove("timestamp");                              
									    TFADbUtlHelper.indexFields(tempcmid);										        
										TFACLogger.isalogger.debug("TFADbUtlScoreThread Indexed "+tempcmid.entrySet());
										TFACLogger.isalogger.debug("TFADbUtlScoreThread marked resource as unavailable : "
                                                        + (String) tempcmid.get("resource_data_type") + " "
                                                        + (String) tempcmid.get("keyname") + " "
                                                        + (String) tempcmid.get("keyvalue"));
                                     
                                     // Create unavailable record
                                        tempcmid.put("data_type","server_unavailable_resource");
                                        tempcmid.put("timestamp",timestamp);
                                        TFADbUtlHelper.indexFields(tempcmid);
										TFACLogger.isalogger.debug("TFADbUtlScoreThread created unavailable resource record : "
                                                        + (String) tempcmid.get("resource_data_type") + " "
                                                        + (String) tempcmid.get("keyname") + " "
                                                        + (String) tempcmid.get("keyvalue"));
                                     TFACLogger.isalogger.debug("TFADbUtlScoreThread unavailable record " + tempcmid.entrySet());                        
									 String source  = "unavailable";
                                     
								     String host = (String) tempcmid.get("hostname");
								     String curPtype = (String) tempcmid.get("resource_data_type");
								     // Penalty per resource type; an unrecognised type leaves the
								     // score at 0.
								     int score = 0;
								     if (curPtype.equalsIgnoreCase("server_disk")) {
									     score = 10;
								      } else if (curPtype.equalsIgnoreCase("server_network")) {
									     score = 20;
								      } else if (curPtype.equalsIgnoreCase("db_instance")) {
									     score = 50;
								      } else if (curPtype.equalsIgnoreCase("mgmtdb_instance")) {
									     score = 50;
								      } else if (curPtype.equalsIgnoreCase("asm_instance")) {
									     score = 70;
								      }
								      String target = curPtype + "_currscore";
								      // Walks from "<type>_currscore" through
								      // Global.dbUtlScoreHash until a key maps to "done". Every
								      // key reached must have an entry for the walk to end
								      // normally.
								      while (!target.equalsIgnoreCase("done")) {
									     TFADbUtlHelper.updateCurrScore(host, source, score, target, "");
									     target = Global.dbUtlScoreHash.get(target);
								      }
								      continue;
									} else {
									     TFACLogger.isalogger.debug("TFADbUtlScoreThread resource available ");
								     }
								 }
							}
							
							// Reset DebugForce for validation
							if (isSampleNow() && resource.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadResType())) {
							        Global.tfaDbUtlScoreThread.cancelSampleNow();
							        Global.setTfaDbUtlScoreThreadResType("");
							        Global.setTfaDbUtlScoreThreadKeyName("");
							        Global.setTfaDbUtlScoreThreadKeyValue("");
								TFACLogger.isalogger.debug("TFADbUtlScoreThread, stopThread:" + stopThread);
								TFACLogger.isalogger.debug("TFADbUtlScoreThread, sampleNow:" + isSampleNow());
								TFACLogger.isalogger.debug("TFADbUtlScoreThread, restype: " + Global.getTfaDbUtlScoreThreadResType());
								TFACLogger.isalogger.debug("TFADbUtlScoreThread, keyname: " + Global.getTfaDbUtlScoreThreadKeyName());
								TFACLogger.isalogger.debug("TFADbUtlScoreThread, keyvalue: " + Global.getTfaDbUtlScoreThreadKeyValue());
							}

							} catch (Exception e) {
							 	TFACLogger.isalogger.debug("TFADbUtlScoreThread exception in main Thread " + e.getMessage());
								StringWriter sw = new StringWriter();
								e.printStackTrace(new PrintWriter(sw));
								String exceptionAsString = sw.toString();
							 	TFACLogger.isalogger.debug("TFADbUtlScoreThread stacktrace " + exceptionAsString);
								stopThread = true;
							 }

							// Reset the current scores of this resource type along the score chain
							int ptlscore = 0;
							String ptlscoretype = "scorethread";
							String target = Ptl_type + "_currscore";
							while (!target.equalsIgnoreCase("done")) {
								TFACLogger.isalogger.debug("TFADbUtlScoreThread : Action targetCurrScore " + target + " indexTime "
										+ timestamp);
								TFADbUtlHelper.updateCurrScore(hstName, ptlscoretype, ptlscore, target, timestamp);
								target = Global.dbUtlScoreHash.get(target);
								TFACLogger.isalogger.debug("TFADbUtlScoreThread : Action new targetCurrScore " + target);
							}

						} else {
						// Reached when no schedule exists yet or its last run is older than six
						// months; nothing is scored for this resource.
						TFACLogger.isalogger.debug("TFADbUtlScoreThread : scheduleLastRun init in progress. refDate: " + refDate + ", scheduleLastRun :" + scheduleLastRun );       
						}
					}

					synchronized (this) {
						// A five-minute pause between ticks; stopThread() wakes it early through
						// notifyAll.
						wait(tickerTime);
					}
					TFACLogger.isalogger.debug("TFADbUtlScoreThread Ticker end");
				} catch (InterruptedException ie) {
					TFACLogger.isalogger.debug("Caught Interrupt Signal in TFADbUtlScoreThread");
					TFACLogger.isalogger
							.debug("TFADbUtlScoreThread InterruptedException, stopThread:" + stopThread);
					TFACLogger.isalogger.debug("TFADbUtlScoreThread InterruptedException, sampleNow:" + isSampleNow());
					TFACLogger.isalogger.debug("TFADbUtlScoreThread InterruptedException, restype: " + Global.getTfaDbUtlScoreThreadResType());
					TFACLogger.isalogger.debug("TFADbUtlScoreThread InterruptedException, keyname: " + Global.getTfaDbUtlScoreThreadKeyName());
					TFACLogger.isalogger.debug("TFADbUtlScoreThread InterruptedException, keyvalue: " + Global.getTfaDbUtlScoreThreadKeyValue());
					// An interrupt during any tick wait ends the main loop; the heartbeat delete
					// below still runs.
					stopThread = true;
				} catch (Exception e) {
					if (e.getMessage() != null) {
						TFACLogger.isalogger.error("Exception in TFADbUtlScoreThread : " + e.getMessage());
						e.printStackTrace();
					}
					stopThread = true;
				}
			}
	
			// Delete heartbeat in Platform
		    try {
					// Uses the same data_type, hostname and Ptl_ts values as the heartbeat created
					// at startup, so it matches that document.
					HashMap<String,String>  documentFields = new HashMap<String,String>();
					documentFields.put("data_type","scorethread_ping");
					documentFields.put("hostname",hstName);
					documentFields.put("timestamp",Ptl_ts);
					TFADbUtlHelper.deleteDocument(documentFields);

		    } catch (Exception e) {
					TFACLogger.isalogger.info("TFADbUtlScoreThread exception raised " + e.getMessage() + " when deleting scorethread_ping record");
					stopThread = true;
		    }


			TFACLogger.alertlogger.info("Thread Completed");
		}

		/**
		 * This does not wake the thread; the forced check takes effect on the next tick, using the
		 * Global resource type, keyname and keyvalue.
		 */
		public void sampleNow() {
			this.sampleNow = true;
		}
		
		public void cancelSampleNow() {
			this.sampleNow = false;
		}
		
		public boolean isSampleNow() {
			return this.sampleNow;
		}

		/**
		 * Synchronized because notifyAll needs the monitor; it wakes whichever of the three waits
		 * in run is pending.
		 */
		public synchronized void stopThread() {
			stopThread = true;
			this.notifyAll();
		}

		/**
		 * Only affects the interval of later polls in the startup gate.
		 */
		public void setFreq(int freq) {
			this.freq = freq;
		}

		public int getFreq() {
			return freq;
		}

		/**
		 * The next main-loop tick overwrites any value set here.
		 */
		public void setLastRun(Date lastRun) {
			this.lastRun = lastRun;
		}

		public Date getLastRun() {
			return lastRun;
		}

		/**
		 * Main entry point for TFAMain execute as a standalone class
		 * 
		 * @param args
		 *            Command line arguments
		 */

		public static void main(String[] args) {
			// Start the thread
			TFADbUtlScoreThread tfaDbUt = new TFADbUtlScoreThread();
			// Starts the scorer as a separate thread; the JVM stays up while that non-daemon
			// thread runs.
			tfaDbUt.start();
		}

	}
