/*
 * Turns a batch of queued critical events into diagnostic collection requests, as a thread that
 * handles one batch and then hands off. run sleeps so related events can arrive, drains more
 * events from Global.criticalEvents into a local list, and settles merged-collection roles with
 * the other hosts before calling processEvents. processEvents sends events with an auto SRDC
 * mapping into per-database buckets in Global.srdcBucket, which processSRDCS turns into tfactl
 * diagcollect commands through fireSrdcCollection. It groups the remaining events into solitary or
 * composite entries by time windows, and fireTrimZips stores one startdiagcollection Action for
 * each entry. State is shared through static Global fields and through the instance fields
 * isNotify, isClusterwide and criticalEventsID. When events are still queued at the end, run
 * registers and starts a successor thread.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.autosrdcs.SrdcMergeManager;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.SrdcXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Each instance handles one batch; run itself creates and starts the next instance when events
 * remain queued.
 */
public class TrimZipHandler extends Thread {

  /**
   * Seconds. run overwrites it from the settings before the first sleep, and processEvents also
   * uses it as the grouping window: a non-SRDC event at most this many seconds after the last
   * grouped one joins its composite.
   */
  private long zip_min_wait_time   = 300;
  /**
   * Seconds between queue polls in run, raised to zip_max_wait_time/2 (300 with the default 600)
   * for old batches. In processEvents it is the width of the extension window in state 2.
   */
  private long zip_event_check_time= 30;
  /**
   * Seconds. It bounds how far the queue head may lie after the first event while run keeps
   * waiting, and the largest gap from the last grouped event that state 2 in processEvents still
   * accepts.
   */
  private long zip_max_wait_time   = 600;
  /**
   * processSRDCS only ever sets this to true; fireTrimZips resets it for each entry and sets it
   * again if any event in the entry asks for notification.
   */
  private boolean isNotify =  false;
  /**
   * Set when any event in the current fireTrimZips entry is clusterwide; it switches the
   * collection to -node all -copy.
   */
  private boolean isClusterwide = false;
  private String tracefac= "COLLECT";

  /**
   * Captured at the start of run and replaced by the merged collection id on an initiating node;
   * fireTrimZips uses it as the collection logid when it is non-empty.
   */
  private String criticalEventsID  ="";
  /**
   * Id for the database being handled in processSRDCS; it is passed as -logid only when non-empty.
   */
  private String srdcCriticalEventsID = "";

  /**
   * Registers the new thread with HsJvmHeapDumper before it is started.
   */
  public TrimZipHandler() {
      HsJvmHeapDumper.installDumper(this);
  }


  public void run() {
    try {
      // The value is in seconds, since each sleep below multiplies by 1000.
      zip_min_wait_time = Global.kvLong.get ("minTimeForAutoDiagCollection");
      Boolean longWaitTime = false;
      //Checking for events after a sleep of zip_min_wait_time or 5 minutes if events older than 30 mins
      criticalEventsID= Global.getCriticalEventsID();
      TFACLogger.collectionlogger.info("Starting : criticalEventsID : "+criticalEventsID);
      TFACLogger.collectionlogger.info("Sleeping for " + zip_min_wait_time/60 + " minutes to collect events");
      // The first sleep gives related events time to be queued before the batch is taken.
      Thread.sleep(zip_min_wait_time*1000);
      List<EventMapEntity> criticalEvents =  Global.getCriticalEvents();

      // The first element is taken as the first event of the batch; the age check and the max-wait
      // window below are measured from its time.
      EventMapEntity firstEvent = criticalEvents.get(0);
      TFACLogger.collectionlogger.debug ("First event at : "+firstEvent.getInstantTime() );
      TFACLogger.collectionlogger.info("Getting all critical events now : " + criticalEvents.size());
      // For a first event at least 30 minutes old, polling slows to zip_max_wait_time/2 seconds,
      // for example 600/2 = 300 s, and the long-wait strategy below is used.
      if (Calendar.getInstance().toInstant().toEpochMilli()- firstEvent.getEpochTime() >= (30*60*1000)) { // 30 minutes
        zip_event_check_time = zip_max_wait_time/2; // To check events less frequently
        longWaitTime = true;
      }
      TFACLogger.collectionlogger.debug("Sleeping for " + zip_event_check_time + " seconds to check for more events");
      Thread.sleep (zip_event_check_time*1000);
      // Two ways to pull more events: an old batch keeps taking queued events until its newest
      // gathered event is less than 30 minutes old, while a fresh batch takes the next queued
      // event only while it follows the last one closely and stays within the max-wait window.
      boolean waiting = true;
      if (Global.criticalEvents.size() > 0) {
        if (longWaitTime) {
          while (waiting) {
            // The tail of the local list is the newest gathered event, so each polled event that
            // is appended moves this check forward.
            long lastEventTime = criticalEvents.get(criticalEvents.size() -1 ).getEpochTime();
            // Once the newest gathered event is recent, waiting stops, and anything still queued
            // is left for the successor thread started at the end of run.
            if (  Calendar.getInstance().toInstant().toEpochMilli()- lastEventTime < (30*60*1000)) {
              waiting = false;
            } else {
              if (Global.criticalEvents.size() > 0) {
                EventMapEntity e = Global.criticalEvents.poll();
                TFACLogger.collectionlogger.info("Adding this critical event : "+e.getInstantTime());
                criticalEvents.add(e);
                TFACLogger.collectionlogger.info("Sleeping for " + zip_event_check_time + " seconds to check for more events");
                Thread.sleep (zip_event_check_time*1000);
              } else {
                waiting = false;
              }
            }
          }
        } else {
          // Milliseconds between the queue head and the first event. For example, with
          // zip_max_wait_time 600 the loop only runs while this is at most 600000; a head 11
          // minutes after the first event skips it.
          long diff = Global.criticalEvents.peek().getEpochTime() - firstEvent.getEpochTime();
          TFACLogger.collectionlogger.debug("initial diff in minutes : " + diff/(60*1000));
          while ((waiting) && (diff <= zip_max_wait_time*1000)) {
            TFACLogger.collectionlogger.debug("diff in minutes : " + diff/(60*1000));
            long lastEventTime = criticalEvents.get(criticalEvents.size() -1 ).getEpochTime();
            if (Global.criticalEvents.size() > 0) {
              long nextEventTime = Global.criticalEvents.peek().getEpochTime();
              // 30-second gap rule: with the last event at 10:00:00, a next event at 10:00:25
              // gives 25 and is taken, while one at 10:00:45 gives 45 and ends the wait. Integer
              // division means a 30.9 s gap still counts as 30.
              if (((nextEventTime - lastEventTime )/1000) <= 30) {
                EventMapEntity e = Global.criticalEvents.poll();
                TFACLogger.collectionlogger.info("Adding this critical event : "+e.getInstantTime());
                criticalEvents.add(e);
                TFACLogger.collectionlogger.info("Sleeping for " + zip_event_check_time + " seconds to check for more events");
                Thread.sleep (zip_event_check_time*1000);
                if (Global.criticalEvents.size() > 0) {
                  // Recomputed from the new queue head after each sleep, so the max-wait bound
                  // follows newly arrived events.
                  diff = Global.criticalEvents.peek().getEpochTime() - firstEvent.getEpochTime();
                } else {
                  waiting = false;
                }
              } else {
                waiting = false;
              }
            } else {
              waiting = false;
            }
          }
        }
      }

      TFACLogger.collectionlogger.info("Collection wait time is done");
      String tfaMyHostName = Properties.getHostName();
      // A non-null initiating node means this batch takes part in a merged collection across
      // hosts.
      if (null != Global.MCInitiatingNode) {
        TFACLogger.collectionlogger.info("Merged Collection initiating node - "+ Global.MCInitiatingNode);
        if (Global.MCComponentsNotCollected) {
          TFACLogger.collectionlogger.info("Components not yet Collected by Initiating Node");
        } else {
          TFACLogger.collectionlogger.info("Components have been Collected by Initiating Node");
        }
        // A non initiating node checks whether the initiating node is still active
        if (!tfaMyHostName.equals(Global.MCInitiatingNode) && Global.MCComponentsNotCollected) {
          String queryRequest = tfaMyHostName+":"+"getMergedCollection";
          String queryResponse = Utilities.processRequestOnRemoteNode(Global.MCInitiatingNode, queryRequest);
          // A "NULL" reply is taken to mean the initiator no longer holds the collection; this
          // node asks the master node to reset its merged-collection variables for the id and then
          // registers again for the same id.
          if(queryResponse.equals("NULL")) {
             // reset merged collection id and init node
             String resetRequest = tfaMyHostName+":"+"resetMasterNodeMCVariables"+":"+Global.MCCollectionID;
             Utilities.processRequestOnRemoteNode(Global.master_node, resetRequest);
             Global.registerForMergedCollection (Global.MCCollectionID);

          } else {
               TFACLogger.collectionlogger.info("Initiating node is active");
          }
          TFACLogger.collectionlogger.info("Final Merged Collection Initiating node "+Global.MCInitiatingNode);
          TFACLogger.collectionlogger.info("Final Merged Collection collection id "+Global.MCCollectionID);
        }
      } else {
        // With no merged collection known, registration is tried only when Global.srdcBucket holds
        // entries, using this batch's id.
        if (!Global.srdcBucket.isEmpty()) {
          TFACLogger.collectionlogger.info ("Check for merged collection for local events");
          Global.registerForMergedCollection (criticalEventsID);//Checks for merged collection for local events
          TFACLogger.collectionlogger.info ("Found merged collection and initiating node is " + Global.MCInitiatingNode);
        }
      }
      // Set after either branch, so the flag is true again whatever the coordination above found.
      Global.MCComponentsNotCollected=true;
      TFACLogger.collectionlogger.info("MCComponentsNotCollected set to True");
      if (null != Global.MCInitiatingNode) {
        if(tfaMyHostName.equals(Global.MCInitiatingNode)) {
          TFACLogger.collectionlogger.info ("Merged collection - Initiating node");
          // Read-uncommitted lets the host scan read records without waiting on locks held by
          // other writers.
          CursorConfig ro = new CursorConfig();
          ro.setReadUncommitted(true);
          EntityCursor<TFAHost> hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, ro);
          String compRequest = tfaMyHostName+":"+"getComponentsForMC"+":"+Global.MCCollectionID;
          String mcCompListFromAllNodes=null;
          TFACLogger.collectionlogger.info ("Getting component list from remote nodes") ;
          // Each registered host other than this one (compared case-insensitively) is asked for
          // its components for the collection id. Replies other than "NULL" are joined with
          // commas, so "asm,crs" and "os" give "asm,crs,os".
          for (Iterator<TFAHost> li = hosts.iterator(); li.hasNext();) {
            TFAHost remoteTfa = (TFAHost)li.next();
            String rHostName = remoteTfa.getHostname();
            if(!rHostName.equalsIgnoreCase(tfaMyHostName)) {
              String compResponse= Utilities.processRequestOnRemoteNode(rHostName,compRequest);
              if (!compResponse.equals("NULL")) {
                 if (null == mcCompListFromAllNodes) {
                   mcCompListFromAllNodes = compResponse;
                 }else {
                   mcCompListFromAllNodes += ","+compResponse;
                 }
              }

            }
          }
          TFACLogger.collectionlogger.info ("MC remote components list - "+mcCompListFromAllNodes) ;
          if ((null != mcCompListFromAllNodes) && (null != criticalEvents) ) {
           //Pass mcCompListFromAllNodes for the primary event so it carries the final list
           TFACLogger.collectionlogger.info ("Merging componets from all nodes for the merged collection");
           // Only the first event carries the combined component list, so the single collection
           // built for it covers every node's components.
           mergeComponentsFromAllNodes(criticalEvents.get(0),mcCompListFromAllNodes);
          }
          TFACLogger.collectionlogger.info("Queue size on Initiating node since components are added to 1st evnt:"+criticalEvents.size());
          // The initiator's trim-zip collection then uses the merged collection id as its logid.
          if(null != Global.MCCollectionID) {
            criticalEventsID = Global.MCCollectionID;
          }
          TFACLogger.collectionlogger.info ("Reset master node variables from initiating node");
          resetMasterNodeMCVariables(Global.MCCollectionID);
        }
        else {
          TFACLogger.collectionlogger.info ("Merged collection - Non Initiating node. Clearnig events...");
          // After a 10 s pause, a non-initiating node keeps only events that have an auto SRDC
          // mapping; its other events are dropped from this batch.
          Thread.sleep(10000);
          criticalEvents = removeNonSrdcEventsFromCriticalEvents(criticalEvents,Global.MCCollectionID);
        }
        // Both roles clear the merged-collection state for the id; the non-merged path clears the
        // "localEventsForMC" entry kept under this batch's id.
        Global.resetMergedCollectionVariables(Global.MCCollectionID);
      } else {
        TFACLogger.collectionlogger.info ("Collection is not merged collection");
        Global.resetMergedCollectionVariables(criticalEventsID, "localEventsForMC");
      }

      TFACLogger.collectionlogger.debug ("Out of while loop, now we can process events");
      TFACLogger.collectionlogger.info ("Resetting CriticalEventsId prior to Starting AutoCollection");
      // Cleared before processing so that events queued from now on start a new id.
      Global.setCriticalEventsID("");
      TFACLogger.collectionlogger.info("No of events to process - " + criticalEvents.size());
      if (criticalEvents.size() > 0) {
        processEvents (criticalEvents);
      }
      TFACLogger.collectionlogger.info ("Done processing events");
      // Events that arrived during this run go to a new handler registered in Global; otherwise
      // the registered handler is set to null.
      if (Global.criticalEvents.size() > 0) {
        TFACLogger.collectionlogger.info ("Critical events still present in the queue.. Starting a new TrimZipHandler Thread.");
        TrimZipHandler trimzipHandlerThread = new TrimZipHandler();
        Global.setTrimzipHandlerThread(trimzipHandlerThread);
        trimzipHandlerThread.start();
      } else {
        Global.setTrimzipHandlerThread(null);
      }
    } catch (InterruptedException e) {
      // On interruption the trace is printed and run returns, skipping event processing and the
      // successor-thread step.
      e.printStackTrace();
    }
  }

  /**
   * Sends "host:resetMasterNodeMCVariables:id" to the master node, the same request format run
   * uses, and ignores the reply.
   */
  public void resetMasterNodeMCVariables(String mcCollectionId) {
      String tfamyHostName = Properties.getHostName();
      String request = tfamyHostName+":"+"resetMasterNodeMCVariables"+":"+mcCollectionId;
      TFACLogger.collectionlogger.info ("Request to master " + request);
      Utilities.processRequestOnRemoteNode(Global.master_node,request);

  }

  /**
   * Keeps the events whose name has an auto SRDC mapping, in their original order, and removes
   * each one from the list held for this merged collection id in Global.localEventsForMC. An empty
   * mapping gives an empty result.
   */
  public List<EventMapEntity> removeNonSrdcEventsFromCriticalEvents(List<EventMapEntity> criticalEvents,String mcid) {
    List<EventMapEntity> modifiedCriticalEvents = new ArrayList<EventMapEntity>();
    List<EventMapEntity> eventsForMC = Global.localEventsForMC.get (mcid);
    TFACLogger.collectionlogger.info("Events in criticalEvents before removing non srdc events - "+criticalEvents.size());
    HashMap<String, AutoSRDCType> autoSrdcMappings = AutoSRDCMappings.getInstance().getAutoSrdcs();
    for(EventMapEntity event:criticalEvents) {
      if (!autoSrdcMappings.isEmpty() && autoSrdcMappings.containsKey(event.getEventName())) {
         if ((eventsForMC != null) && (eventsForMC.contains(event))) {
           eventsForMC.remove(event);
         }
         modifiedCriticalEvents.add(event);
      }
    }
    // The list was changed in place, and it is stored back under the same id.
    if (eventsForMC != null)
      Global.localEventsForMC.put(mcid,eventsForMC);
    TFACLogger.collectionlogger.info("Events in criticalEvents after removing non srdc events - "+modifiedCriticalEvents.size());
    return modifiedCriticalEvents;
  }

  /**
   * Combines the remote component list with the event's existing extra components. Spaces are
   * stripped and a HashSet removes duplicates, so " asm, crs,asm" plus existing ["os"] gives asm,
   * crs and os in no fixed order.
   */
  public void mergeComponentsFromAllNodes(EventMapEntity primaryEvent,String mcCompListFromAllNodes) {
    Set<String> mcCompList = new HashSet<String>();
    List<String> finalList = new ArrayList<String>();

    mcCompList.addAll(Arrays.asList(mcCompListFromAllNodes.replace(" ","") // Clear space
        .split(",")));

    if (null != primaryEvent && null != primaryEvent.getExtraComponents() && !primaryEvent.getExtraComponents().isEmpty()) {
      TFACLogger.collectionlogger.info("Existing components:"+primaryEvent.getExtraComponents());
      mcCompList.addAll(primaryEvent.getExtraComponents());
    }
    finalList.addAll(mcCompList);
    TFACLogger.collectionlogger.info(" final list of comps: "+ finalList);
    primaryEvent.setExtraComponents(finalList);
  }

  /**
   * Splits the batch in two. Events with an auto SRDC mapping are bucketed per database for
   * processSRDCS; the rest go into processedEvents, where each entry is either a single
   * EventMapEntity or a List of them forming a composite.
   */
  private void processEvents(List<EventMapEntity> criticalEvents) {
    // Worked example with zip_min_wait_time 300 and zip_event_check_time 30: A at 0 s seeds the
    // list and B at 120 s joins it (120 <= 300). D at 435 s gives 315 > 300, so the state becomes
    // 2 with window start 120 + 300 = 420; 435 - 420 = 15 < 30 and 315 <= 600, so D also joins the
    // composite.
    int process_state  = 1;
    /*
     * process_state 1 means zip_min_wait time is not reached
     * process_state 2 means zip_min_wait time has been reached
     */
    long zipWindowStart = 0;
    long zipWindowEnd   = 0;
    long lastElement    = 0;

    LinkedList<Object> processedEvents = null;
    HashMap<String, AutoSRDCType> autoSrdcMappings =  AutoSRDCMappings.getInstance().getAutoSrdcs();

    // Rebuilt on each call; keyed by database, with one SrdcEvent set per database.
    Global.srdcBucket = new HashMap <String , Set<SrdcEvent>>();

    // Called before Blackout.size is read in the loop.
    Blackout.setSize();
    for (int i = 0; i < criticalEvents.size() ; i++) {

      TFACLogger.collectionlogger.info  ("Processing event "+criticalEvents.get(i).getStr() + " at .... " + criticalEvents.get(i).getInstantTime());
      // catch the null .. log error and continue
      EventMapEntity ev = criticalEvents.get(i);

      // Null events and events without a file name are skipped without being stored.
      if (ev == null) {
        TFACLogger.collectionlogger.error("Not Processing event as it is null.");
        continue;
      }
      String filename = ev.getFileName();
      if (filename == null) {
        TFACLogger.collectionlogger.error("Not Processing event as FileName is null.");
        continue;
      }


      if (Blackout.size > 0) {
        // An event under a valid blackout is stored as processed with status false and is never
        // collected.
        if (Blackout.isValidBlackout(ev)) {
          TFACLogger.collectionlogger.info("Not Processing event as Blackout is set : " + ev.getStr());
          ev.setProcessTime(new Date());
          ev.setProcessStatus(false);
          ev.store();
          continue;
        }
      }
      long ev_instant = ev.getEpochTime();
      if (autoSrdcMappings.containsKey(ev.getEventName())) {
        //Determine database
        FileEntityDA fa = new FileEntityDA();
        // The file entity is looked up by file name in the primary index; the database comes from
        // it, or from Global.getDbForSRDC when it is empty.
        FileEntity filentity = fa.pIdx.get(ev.getFileName());
        // Could be null too due to error in getting fileentity
        if (filentity == null) {
          TFACLogger.collectionlogger.error("Not Processing event as FileEntity is null.");
          continue;
        }
        String database = filentity.getDatabase();
        if (database == null || database.equals("")) {
          database = Global.getDbForSRDC(filentity);
        }
        TFACLogger.collectionlogger.info  ("Trying to add "+ ev.getEventName() + " with db " + database);

        if (Global.srdcBucket.containsKey(database)) {
          // first check if db is there in the bucket hash
          Set<SrdcEvent> srdcEventSet = Global.srdcBucket.get(database);
          // When the set rejects the new SrdcEvent, the existing entry with the same event name
          // gets this event's metadata instead, and this event is stored as processed without a
          // collection of its own.
          if(! srdcEventSet.add (new SrdcEvent(ev))) {
            // already something for the same exists
            //Lets add the metadata
            TFACLogger.collectionlogger.info  ("Event "+ ev.getEventName() + " db " + database + ". Failed to be added as another exists ",tracefac);
            for (SrdcEvent e : srdcEventSet) {
              if(e.getEvent().getEventName().equals(ev.getEventName())) {
                e.addMetadata (ev);
                break;
              }
            }
            /*
             * Here we are ignoring the event.
             */
            ev.setProcessTime(new Date());
            ev.setProcessStatus(false);
            ev.store();
          } else {
            // event added, no metadata need to be added since its the first time
            TFACLogger.collectionlogger.info  ("Event "+ ev.getEventName() + " db " + database + ". Successfully added to the set",tracefac);
            Global.srdcBucket.put ( database,srdcEventSet);
          }
        } else {
          Set<SrdcEvent> srdcEventSet = new HashSet<SrdcEvent> ();
          TFACLogger.collectionlogger.info  ("Creating first Event "+ ev.getEventName() + " db " + database + " Successfully added to the set",tracefac);
          srdcEventSet.add(new SrdcEvent(ev));
          Global.srdcBucket.put (database, srdcEventSet);
        }

        // SRDC events also move lastElement, so they shift the window start used for the next
        // non-SRDC event.
        lastElement = ev.getEpochTime();
      } else {
        // The first non-SRDC event only seeds the list and the window; nothing is compared for it.
        if (processedEvents == null) {
          // first event
          TFACLogger.collectionlogger.info ("Adding the first event to processedEvents : " +criticalEvents.get(i).getInstantTime() );
          processedEvents = new LinkedList<Object>();
          processedEvents.add(ev);
          lastElement = ev.getEpochTime();
          continue;
        }
        // The window start is reset to the last grouped event time for every event, and
        // zipWindowEnd is not read after it is set.
        zipWindowStart = lastElement;
        zipWindowEnd = 0;
        if (process_state == 1) {
          if (((ev_instant - zipWindowStart)/1000) <=  zip_min_wait_time) {
            /* If we have not reached the end of the min wait period be processedEvents */
            TFACLogger.collectionlogger.info("Creating a composite event at "+ev_instant);
            List<EventMapEntity> compositeEvent = new ArrayList<EventMapEntity>();
            // The previous entry, single or composite, is taken off and replaced by a new list
            // with ev appended, so a composite keeps the order in which events arrived.
            Object readout = processedEvents.removeLast();
            if (readout !=null ) {
              if (readout instanceof List<?>){
                compositeEvent.addAll ( (List<EventMapEntity>) readout);
              }
              else {
                compositeEvent.add (  (EventMapEntity) readout );
              }
            }
            compositeEvent.add (ev);
            lastElement = ev.getEpochTime();
            processedEvents.add(compositeEvent);
            continue;
          } else {
            /*
             * The event is beyond the zip min wait, we move the
             * window start by the min wait for the next pass,
             * change the state and process the event again
             */
            process_state = 2;
            // Example: a last grouped event at 120 s with a 300 s minimum wait moves the window
            // start to 420 s.
            zipWindowStart = zipWindowStart + (zip_min_wait_time*1000);
            TFACLogger.collectionlogger.info(
                "Added " + (zip_min_wait_time*1000)+
                " min to timestamp of last event in processedEvents : " +
                Instant.ofEpochMilli(zipWindowStart));
          }
        }
        if (process_state == 2) {
          /*
           * The event is beyond the minimum window
           */

          if ( (((ev_instant-zipWindowStart)/1000) < zip_event_check_time) &&
               (((ev_instant-lastElement)/1000) <= zip_max_wait_time )){
            /* If we not yet reached the max wait time for be processedEvents */
            TFACLogger.collectionlogger.info("Creating a composite event at : "+ev_instant);
            List<EventMapEntity> compositeEvent = new ArrayList<EventMapEntity>();
            Object readout = processedEvents.removeLast();
            if (readout !=null ) {
              if (readout instanceof List<?>){
                compositeEvent.addAll ( (List<EventMapEntity>) readout);
              }
              else {
                compositeEvent.add (  (EventMapEntity) readout );
              }
            }
            compositeEvent.add (ev);
            processedEvents.add(compositeEvent);
            zipWindowEnd =  ev_instant;
            continue;
          } else {
            /* The event is beyond atleast one of the two conditions */
            /* change the state to state 1 and process event again */
            process_state = 1;
            processedEvents.add(ev);
            lastElement = ev.getEpochTime() ;
          }
        }
      }
    }

    // SRDC collections fire before the trim-zip collections, and both only when Global.allowZips
    // is set.
    if (Global.allowZips && Global.srdcBucket.size() > 0) {
      //Start the auto srdc stuff here
      processSRDCS();
    }

    if (( null != processedEvents) && Global.allowZips){
      fireTrimZips(processedEvents);
    } else {
      TFACLogger.collectionlogger.debug("No auto diag collection as processedEvents is null");
    }
  }

  /**
   * Fires one SRDC collection for each database in Global.srdcBucket. Several event types for the
   * same database are merged into one composite SRDC definition, and a single event type runs its
   * own SRDC.
   */
  private void processSRDCS() {

    HashMap<String, AutoSRDCType> autoSrdcMappings =  AutoSRDCMappings.getInstance().getAutoSrdcs();

    List<String> cmdargs = new ArrayList <String>() ;
    String autoSRDCzip = "";
    // Underscores keep the formatted time free of spaces, since it becomes part of the collection
    // tag.
    SimpleDateFormat sdf   = new SimpleDateFormat ("EEE_MMM_dd_HH_mm_ss_z_YYYY");
    sdf.setTimeZone (TimeZone.getTimeZone (Properties.getSystemTimeZone()));
    String host = Properties.getHostName();
    TFACLogger.collectionlogger.info("Process SRDC function");
    // When the shared map holds any ids, the id for this database is read from it; otherwise one
    // is fetched for each database.
    HashMap<String,String> srdcCriticalEventsIdMap = Global.srdcCriticalEventsIdMap;    //var contains all srdcs id's processed during SRDC
    for (String db : Global.srdcBucket.keySet()) {
      Set<SrdcEvent> tempSet = Global.srdcBucket.get (db);
      if(!srdcCriticalEventsIdMap.isEmpty()) {
        srdcCriticalEventsID = srdcCriticalEventsIdMap.get(db);
      }
      else
      {
        TFACLogger.collectionlogger.info("srdcCriticalEventsIdMap is empty, so getting srdcCriticalEventId");
        srdcCriticalEventsID = Global.getSrdcCriticalEventsID (db);
      }
      TFACLogger.collectionlogger.info("srdcCriticalEventsID : "+srdcCriticalEventsID);
      Date eventDate = null;
      String fileName1 = "";
      String evstr= null;
      if (tempSet.size() > 1 ) {
        // merge srdcs here
        Set<String> param = new HashSet<String>();
        List<SrdcCollection> colList = new ArrayList<SrdcCollection> ();
        for (SrdcEvent s : tempSet){

          TFACLogger.collectionlogger.info( s.getEvent().getEventName());
          FileEntityDA fa = new FileEntityDA();
          FileEntity filentity = fa.pIdx.get(s.getEvent().getFileName());
          // Time and file name come from the first event the set yields; HashSet iteration order
          // is unspecified, so any member may supply them.
          if(eventDate == null) {
            eventDate = Date.from(s.getEvent().getInstantTime());
            fileName1 = filentity.getFileName();
          }
          AutoSRDCType ast = autoSrdcMappings.get(s.getEvent().getEventName());
          Global.autoSrdcMetadata.addAll(s.getMetadata());
          param.addAll(ast.getParameters());
          SrdcXMLReader xmlReader= SrdcXMLReader.getInstance();
          // Each event type's SRDC XML under resourcesDir is parsed; parse failures are logged and
          // left out of the merge.
          SrdcCollection c=xmlReader.processXML(Properties.resourcesDir+File.separator+ast.getFileName());
          if(c!=null) {
            colList.add(c);
          }else {
            TFACLogger.collectionlogger.info("Trying to get collection for "+ ast.getFileName()+ " Failed! ");
          }
          if (isNotify == false && s.getEvent().isNotify()) {
            isNotify = true;
          }
          s.getEvent().setProcessTime(new Date());
          s.getEvent().setProcessStatus(false);
          s.getEvent().store();
          evstr = s.getEvent().getStr();
        }
        SrdcCollection c=null;
        // The merged definition is written to srdc_autosrdc.xml under resourcesDir, run as SRDC
        // "autosrdc", and deleted after the command is fired.
        c= SrdcMergeManager.merge(colList);
        if (c != null ) {
          boolean solitary = false;
          String composite=Properties.resourcesDir+File.separator+"srdc_autosrdc.xml";
          try(BufferedWriter bw = new BufferedWriter(new FileWriter(composite))){
            bw.write(c.toString());
            TFACLogger.collectionlogger.info("autosrdc.xml file " + c.toString());
            // Set only when the write succeeded, so no command runs against a missing or partial
            // file.
            solitary=true;
          }catch (IOException e) {
            e.printStackTrace();
          }
          if(solitary) {


            cmdargs.add("-srdc");
            cmdargs.add("autosrdc");
            // From the combined parameters, only "database" (exact match) and "event_time" (any
            // case) become arguments.
            for (String cp : param) {
              if(cp.equals("database")) {
                cmdargs.add("-database");
                cmdargs.add(db);
              }
              if(cp.equalsIgnoreCase("event_time")) {
                cmdargs.add("-event_time");
                // Wrapped in double quotes so that the date and the time stay one argument once
                // the list is joined into a command string.
                cmdargs.add("\""+new SimpleDateFormat ("MMM/dd/yyyy HH:mm:ss").format(eventDate)+"\"");
              }
            }
            autoSRDCzip = "auto_srdcComposite"+sdf.format(eventDate)+"_node_"+host;
            cmdargs.add("-tag");
            cmdargs.add(autoSRDCzip);
            if(srdcCriticalEventsID.length() > 0) {
              cmdargs.add("-logid");
              cmdargs.add(srdcCriticalEventsID);
            }
            // evstr is the string of the last event iterated. When it contains "arguments",
            // brackets are removed and only the part before the first ';' is kept, so "[a
            // b;extra]" becomes "a b", quoted in double quotes on Windows and in single quotes
            // elsewhere.
            if (evstr.contains("arguments")) {
              String eventName=evstr.replaceAll("\\[", "").replaceAll("\\]","");
              if(eventName.indexOf(";") >= 0) {
                /* remove extra event data after the ';' */
                String removedData =  eventName.split(";")[1];
                TFACLogger.collectionlogger.info("Removed extra event data from string : "+ removedData );
                eventName = eventName.split(";")[0];
              }
              if (Properties.isWindows()) {
                  cmdargs.add("-eventargs");
                  cmdargs.add("\""+eventName+"\"");
              } else {
                  cmdargs.add("-eventargs");
                  cmdargs.add("'"+eventName+"'");
              }
              TFACLogger.collectionlogger.debug("Event name String : " +eventName);
            }

            TFACLogger.collectionlogger.debug("Args for composite srdc :" + cmdargs);

            fireSrdcCollection(cmdargs, fileName1, host, autoSRDCzip);
            cmdargs.clear();
            boolean ret = new File(composite).delete();
            if ( ! ret) {
              TFACLogger.collectionlogger.info("File " + composite+"was not able to be deleted",tracefac);
            }
          }
        } else {
          TFACLogger.collectionlogger.info("Unable to run auto collection merge was null",tracefac);
        }
      } else {

        // A bucket with one event runs that event's own SRDC by name.
        SrdcEvent s = tempSet.iterator().next();
        TFACLogger.collectionlogger.info( s.getEvent().getEventName());
        AutoSRDCType ast = autoSrdcMappings.get(s.getEvent().getEventName());
        Global.autoSrdcMetadata.addAll(s.getMetadata());
        String eventName=s.getEvent().getStr();
        TFACLogger.collectionlogger.debug("Event name String: " +eventName);

        Date eventTime= Date.from(s.getEvent().getInstantTime());
        cmdargs.add("-srdc");
        cmdargs.add(ast.getName());
        for (String cp : ast.getParameters()) {
          if(cp.equals("database")) {
            cmdargs.add("-database");
            cmdargs.add(db);
          }
          if(cp.equalsIgnoreCase("event_time")) {
            cmdargs.add("-event_time");
            cmdargs.add("\""+new SimpleDateFormat ("MMM/dd/yyyy HH:mm:ss").format(eventTime)+"\"");
          }
        }
        // Spaces in the event name become underscores, so "disk full" gives a tag starting
        // "auto_srdcdisk_full_".
        autoSRDCzip = "auto_srdc"+s.getEvent().getEventName().trim().replaceAll(" ", "_")+"_"+sdf.format(eventTime)+"_node_"+host;
        cmdargs.add("-tag");
        cmdargs.add(autoSRDCzip);
        if(srdcCriticalEventsID.length() > 0) {
          cmdargs.add("-logid");
          cmdargs.add(srdcCriticalEventsID);
        }
        if (eventName.contains("arguments")) {
          String evstr1=eventName.replaceAll("\\[", "").replaceAll("\\]","");
          if(evstr1.indexOf(";") >= 0) {
            /* remove extra event data after the ';' */
            String removedData =  evstr1.split(";")[1];
            TFACLogger.collectionlogger.info("Removed extra event data event string : "+ removedData);
            evstr1 = evstr1.split(";")[0];
          }
          if (Properties.isWindows()) {
              cmdargs.add("-eventargs");
              cmdargs.add("\""+evstr1+"\"");
          } else {
              cmdargs.add("-eventargs");
              cmdargs.add("'"+evstr1+"'");
          }
        }

        TFACLogger.collectionlogger.info("Args :" + cmdargs);

        if (!isNotify) {
          TFACLogger.collectionlogger.info("This was not notify");
          if (s.getEvent().isNotify() == true) {
            TFACLogger.collectionlogger.info("IsNotifiy set to true");
            isNotify= true;
          }
        }
        // The event is stored as processed before the command is fired.
        s.getEvent().setProcessTime(new Date());
        s.getEvent().setProcessStatus(false);
        s.getEvent().store();
        fireSrdcCollection(cmdargs, s.getEvent().getFileName(), host,autoSRDCzip);
        cmdargs.clear();
      }
    }
    // Both are cleared after every database is handled, so the next batch starts empty.
    Global.srdcBucket.clear();
    Global.srdcCriticalEventsIdMap.clear();
    TFACLogger.collectionlogger.info("srdcCriticalEventsIDMap after clearing : "+ Global.srdcCriticalEventsIdMap.toString());
  }

  private void fireSrdcCollection(List<String>args, String fileName, String host, String autoSRDczip) {
    List<String> args_val;
    try
    {
        // If validation fails, nothing runs and the method returns at once.
        args_val = Security.validateArguments(args);
    }
    catch (TFAValidationException e)
    {
          TFACLogger.collectionlogger.error("fireSrdcCollection failed, Message: "+ e.getMessage(), e);
          return;
    }

    // Builds "<TFA home>/bin/tfactl diagcollect <args>", using tfactl.bat on Windows.
    String argString =String.join(" ",args_val);
    String command = "";
    if (Properties.isWindows()) {
      command = Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfactl.bat";
    }
    else {
      command = Properties.getTFAHome() + File.separator + "bin"+ File.separator + "tfactl";
    }
    command=command+" diagcollect "+argString;
    boolean accessCheck= false;
    String autousername = "";
    TFACLogger.collectionlogger.info("Command :" + command);

    // On Windows the command runs directly with a 600 s timeout. Elsewhere it runs as the owner of
    // the event file, and only when TFAAccessManager grants that user access.
    if (Properties.isWindows()) {
      ExecUtil.execCommand(command, 600, TimeUnit.SECONDS);
    }
    else {
      Path path = Paths.get(fileName);
      try {
         autousername = Files.getOwner(path).getName();
         if(TFAAccessManager.checkUserAccess(autousername)) {
           accessCheck= true;
           ExecUtil.execCommand(autousername,command,600,TimeUnit.SECONDS);
         }else {
         TFACLogger.collectionlogger.info("AutoSRDC: User "+autousername+" does not have access to TFA");
       }


      } catch (IOException e) {
         TFACLogger.collectionlogger.info("Exception while executing SRDC command : " + e.getMessage());
         e.printStackTrace();
      }
    }
    // The notification body lists each event's metadata and then appends results.txt from
    // <repository>/<tag> when that file exists.
    if (isNotify) {
      String notificationAddress = Global.notificationAddress;
      String subject  = "TFA Event Notification from " + host;
      String message  = "";
      TFACLogger.collectionlogger.info ("Notification from AutoSRDC's");
      for (Map tempMetadata:Global.autoSrdcMetadata) {
        message = message+"Event: "+tempMetadata.get("searchString")+"\n";
        message = message+"Event time: "+tempMetadata.get("timestamp")+"\n"+"\n";
        message = message+"File containing event: "+tempMetadata.get("fileName")+"\n"+"\n";
        message = message+"String containing event: "+tempMetadata.get("str")+"\n"+"\n";
      }
      String resultfile = RepositoryManager.getInstance().getDirectory()+File.separator+ autoSRDczip+File.separator+"results.txt";
      try {
        File file = new File(resultfile);
        if (file.exists()) {
          BufferedReader br = new BufferedReader(new FileReader(resultfile));
          String line = null;
          message = message+"\n";
          line = br.readLine();
          while (line != null) {
            message = message+line+"\n";
            line = br.readLine();
          }
          br.close();
        } else {
          TFACLogger.collectionlogger.error("Result file not found");
        }
      } catch (Exception e){
        TFACLogger.collectionlogger.error("Exception while reading result file : " + e.getMessage());
        e.printStackTrace();
      }
      if(Global.autoSrdcMetadata.size()>0) {
        try {

          // accessCheck is only set true on the non-Windows path, so on Windows this branch takes
          // the no-permission text.
          if(accessCheck) {
          message = message+"Logs will be collected at: "+RepositoryManager.getInstance().getDirectory()+File.separator+autoSRDczip;
          } else {
          message = message+"TFA was not able to generate the auto  collection. User"+autousername+" does not have permissions to run TFA.";
          }

        File file = new File(resultfile);
        if (file.exists()) {
          BufferedReader br = new BufferedReader(new FileReader(resultfile));
          String line = null;
          message = message+"\n";
          line = br.readLine();
          while (line != null) {
            message = message+line+"\n";
            line = br.readLine();
          }
          br.close();
         } else {
          TFACLogger.collectionlogger.error("Result file not found");
         }

          // The owner of the first metadata entry's file picks the personal recipient through
          // Global.userAddresses; every comma-separated address in Global.notificationAddress is
          // also sent the message.
          autousername = Files.getOwner(Paths.get((String) Global.autoSrdcMetadata.get(0).get("fileName"))).getName();
          String userAddress = Global.userAddresses.get(autousername);
          TFACLogger.collectionlogger.info("File Owner: " +autousername+" User Address: "+userAddress);
          if(userAddress!=null) {
            new Notification("tfa",userAddress,null,null, subject, message).start();
          }
        } catch (Exception e) {
          TFACLogger.collectionlogger.error("Exception while sending a mail : " + e.getMessage());
          e.printStackTrace();
        }

        if (notificationAddress != null) {
          String[] emailAddr = notificationAddress.split(",");
          for (String address : emailAddr) {
            new Notification("tfa", address, null, null, subject, message).start();
          }
        }
      }

    }
    // Cleared so that the next collection's notification lists only its own events.
    Global.autoSrdcMetadata.clear();
 }

  /**
   * Stores one startdiagcollection Action for each processedEvents entry, skipping entries already
   * covered by a running clusterwide collection.
   */
  private void fireTrimZips(LinkedList<Object> processedEvents) {

    SimpleDateFormat sdf   = new SimpleDateFormat ("EEE_MMM_dd_HH_mm_ss_z_YYYY");
    sdf.setTimeZone (TimeZone.getTimeZone (Properties.getSystemTimeZone()));
    String host = Properties.getHostName();
    String trimZip;
    for (Object ev : processedEvents ) {
      List<Map<String,Object>> metadata = new ArrayList<Map<String,Object>>(); //To store the metadata for the three commands
      long trimStartBufft = 0;
      long trimEndBufft   = 0;
      Date eventTime = null;
      Date from = null;
      Date to   = null;
      String txinfo = null;
      String lastLogId = "";
      trimZip ="";
      // Reset for each entry, so notification and cluster scope depend only on the events in that
      // entry.
      isNotify = false;
      isClusterwide = false;
      if (ev instanceof java.util.List <?>) {
        /* First check if we have composite event.
         * If so we collect all of them
         */
        List<EventMapEntity> compositeEvents = (List<EventMapEntity>) ev;
        for (EventMapEntity te : compositeEvents){
          TFACLogger.collectionlogger.info("compositeEvents: " + te.getInstantTime() );
        }
        // The TreeSet orders members by EventMapEntity's natural ordering and drops any member
        // that compares equal to another.
        Iterator <EventMapEntity> i = new TreeSet<EventMapEntity>(compositeEvents).iterator();
        int k = 0;
        while(i.hasNext()){
          EventMapEntity e = i.next();
          Date timestamp = Date.from(e.getInstantTime());
          if (e != null && timestamp != null) {
            //add this event to metadata
            Map<String, Object> temp = new HashMap<String, Object>() ;
            // CHA events get fixed metadata instead of a file entity lookup.
            if (e.getSearchString().contentEquals("CHA_EVENT")) {
              temp.put("str", e.getStr());
              temp.put("timestamp", timestamp);
              temp.put("searchString",e.getSearchString());
              temp.put("fileName", "CHA_EVENT");
              temp.put("host", Properties.getHostName());
              temp.put("database", "mydb");
              temp.put("instance", "mydb1");
              temp.put("component", "CHA");
              temp.put("alsoCollectFor",  null);
              temp.put("requestClient", "CHA_EVENT");
            } else {
              //Determine database
              FileEntityDA fa = new FileEntityDA();
              FileEntity filentity = fa.pIdx.get(e.getFileName());
              // A member without a file entity is left out, but the rest of the composite is still
              // collected.
              if (filentity == null) {
                TFACLogger.collectionlogger.error("Not processing Composite Event as FileEntity was null. str  : " + e.getStr());
                continue;
              }

              temp.put("str", e.getStr());
              temp.put("timestamp", timestamp);
              temp.put("searchString",e.getSearchString());
              temp.put("fileName", e.getFileName());
              temp.put("host", filentity.getHostname());
              temp.put("database", filentity.getDatabase());
              temp.put("instance", filentity.getInstance());
              temp.put("component", filentity.getComponent());
              temp.put("alsoCollectFor",  filentity.getAlsoCollectFor());
              temp.put("eventName", e.getEventName());
            }

            // The widest buffers across members win; start buffers of 3600000 and 1800000 ms give
            // 3600000.
            trimStartBufft = getMax(trimStartBufft,e.getEventStartTrimBuffer());
            trimEndBufft = getMax(trimEndBufft, e.getEventEndTrimBuffer());

            if((e.getExtraComponents() != null) && (e.getExtraComponents().size() > 0)) {
              temp.put("extraFilesToCollect",  e.getExtraComponents());
            }
            temp.put("collectionType", "auto");

            if( e.getCellIdentifier() != null) {
              temp.put("cellip", e.getCellIdentifier());
            }

            //End of code that adds metadata
            metadata.add(temp);

            if (isNotify== false || isClusterwide == false) {
              if (e.isNotify()) {
                isNotify = true;
              }
              if (e.isClusterwide()) {
                isClusterwide= true;
              }
            }
            TFACLogger.collectionlogger.debug("compositeEvent" +" SearchString:" +e.getSearchString()+ " FileName:" +e.getFileName()+ " Timestamp:"+e.getInstantTime());
            TFACLogger.collectionlogger.debug("compositeEvent " + k++ +  " Str : " + e.getStr() );
            e.setProcessTime(new Date());
            e.setProcessStatus(false);
            e.store();

          }
        }

        // The event time is the first member in arrival order, not the first in the TreeSet. For
        // an event at 10:00 with a 1 h start buffer and a 30 min end buffer, the window is 09:00
        // to 10:30; if the event is under 30 minutes old, for example with now at 10:10, the end
        // becomes 10:10.
        eventTime = Date.from(compositeEvents.get(0).getInstantTime());

        from = eventTime;
        long baseTime = eventTime.getTime();
        baseTime-=trimStartBufft;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(baseTime);
        from = c.getTime();
        c.setTimeInMillis(eventTime.getTime()+trimEndBufft);
        to = c.getTime();
        if (Global.allowZips && (eventTime.getTime() > (Calendar.getInstance().toInstant().toEpochMilli() - (30*60*1000)))) {
          // recent event: collect up to the current time
          to = Calendar.getInstance().getTime();
        }

        trimZip = "tfa_"+sdf.format(eventTime)+".zip";

      } else {
          TFACLogger.collectionlogger.info("Solitary Event : " + ((EventMapEntity)ev).getInstantTime() );
          trimStartBufft = ((EventMapEntity)ev).getEventStartTrimBuffer();
          trimEndBufft   = ((EventMapEntity)ev).getEventEndTrimBuffer();
          eventTime = Date.from (((EventMapEntity)ev).getInstantTime());
          from = eventTime;
          long baseTime = eventTime.getTime();
          baseTime-=trimStartBufft;
          Calendar c = Calendar.getInstance();
          c.setTimeInMillis(baseTime);
          from = c.getTime();
          c.setTimeInMillis(eventTime.getTime()+trimEndBufft);
          to = c.getTime();
          if ( Global.allowZips && (eventTime.getTime() > (Calendar.getInstance().getTimeInMillis() - (30*60*1000)))) {

            // recent event: collect up to the current time
            to = Calendar.getInstance().getTime();

          }

          // The file entity is only needed for events that are neither CHA_EVENT nor BOOT_IMAGE.
          FileEntityDA fa = new FileEntityDA();
          FileEntity filentity = fa.pIdx.get(((EventMapEntity)ev).getFileName());

          trimZip = "tfa_"+sdf.format(eventTime)+".zip";
          //Now we create a single metadata.

          Map<String, Object> temp = new HashMap<String, Object>() ;

          if(((EventMapEntity)ev).getSearchString().contentEquals("CHA_EVENT")) {
            temp.put("str", ((EventMapEntity)ev).getStr());
            temp.put("timestamp", eventTime);
            temp.put("searchString",((EventMapEntity)ev).getSearchString());
            temp.put("fileName", "CHA_EVENT");
            temp.put("host", Properties.getHostName());
            temp.put("database", "mydb");
            temp.put("instance", "mydb1");
            temp.put("component", "CHA");
            temp.put("alsoCollectFor",  null);
            temp.put("requestClient", "CHA_EVENT");
            temp.put("eventName", ((EventMapEntity)ev).getEventName());
          } else if (((EventMapEntity)ev).getSearchString().contentEquals("BOOT_IMAGE")) {
            temp.put("str", ((EventMapEntity)ev).getStr());
            temp.put("timestamp", eventTime);
            temp.put("searchString",((EventMapEntity)ev).getSearchString());
            temp.put("fileName", ((EventMapEntity)ev).getFileName());
            temp.put("host", Properties.getHostName());
            temp.put("database", "");
            temp.put("instance", "");
            temp.put("component", "OS");
            temp.put("alsoCollectFor",  null);
            temp.put("requestClient", "SYS_REBOOT");
            temp.put("eventName", ((EventMapEntity)ev).getEventName());
          } else if(filentity == null) {
            TFACLogger.collectionlogger.error("Not processing Solitary Event as FileEntity was null. str  : " + ((EventMapEntity)ev).getStr());
             // Skips the whole entry: no Action is stored and the event is not marked processed.
             continue;
          } else {
            temp.put("str", ((EventMapEntity)ev).getStr());
            temp.put("timestamp", eventTime);
            temp.put("searchString",((EventMapEntity)ev).getSearchString());
            temp.put("fileName", ((EventMapEntity)ev).getFileName());
            temp.put("database", filentity.getDatabase());
            temp.put("instance", filentity.getInstance());
            temp.put("component", filentity.getComponent());
            temp.put("alsoCollectFor", filentity.getAlsoCollectFor());
            temp.put("requestClient", "TFAScanning");
            temp.put("eventName", ((EventMapEntity)ev).getEventName());
          }

          if(((((EventMapEntity)ev).getExtraComponents() != null) && (((EventMapEntity)ev).getExtraComponents().size() > 0)) ) {
            temp.put("extraFilesToCollect",  ((EventMapEntity)ev).getExtraComponents());
          }
          temp.put("collectionType", "auto");
          if(((EventMapEntity)ev).getCellIdentifier() != null) {
            temp.put("cellip", ((EventMapEntity)ev).getCellIdentifier());
          }
          metadata.add(temp);

          if (isNotify== false || isClusterwide == false) {
            if (((EventMapEntity)ev).isNotify()) {
              isNotify = true;
            }
            if (((EventMapEntity)ev).isClusterwide()) {
              isClusterwide= true;
            }
          }
          ((EventMapEntity) ev).setProcessTime(new Date());
          ((EventMapEntity) ev).setProcessStatus(false);
          ((EventMapEntity) ev).store();
      }

      TFACLogger.collectionlogger.info("Starting Auto Collect with start : " + from +" and end : "+to);
      String startTimeStr= new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(from);
      String endTimeStr=null;
      if (to != null) {
        endTimeStr = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(to);
      }
      // A fresh logid is used when the batch has no id.
      String tag = "collection_"+ sdf.format(eventTime)+ "_node_"+host;
      String logid = "";
      if (criticalEventsID.length() == 0) {
         logid = Utilities.getCollectionLogId();
      } else {
        logid = criticalEventsID;
      }
      if (logid == lastLogId) {
        logid = Utilities.getCollectionLogId();
      }
      TFACLogger.collectionlogger.debug("tagName : " + tag +" logid  : "+logid);

      // The zip name and the time range come first; node, tag and logid are appended after the
      // clusterwide check.
      String args = " -from " + startTimeStr + " -to " + endTimeStr + " -z "+ trimZip ;
      // If composite we should only add the components that are unique in the composite. Database folder.
      Set<String> components = new HashSet<String>();
      Set<String> dbsToCollect = new HashSet<String>();
      StringBuffer cellIps = new StringBuffer();
      // Components are gathered lower-cased into a set. RDBMS entries also collect their database
      // names, and cell ips are joined with a trailing comma that is trimmed later.
      for (Map<String,Object> temp: metadata) {
          String comp = ((String)temp.get("component"));
          if (comp.equalsIgnoreCase("RDBMS")) {
            dbsToCollect.add (((String)temp.get("database")).trim());
          }
          components.add(comp.toLowerCase());

          List <String> extraFiles = (List<String>) temp.get("extraFilesToCollect");
          if (extraFiles != null) {
            for (String extraComp : extraFiles) {
              components.add(extraComp.toLowerCase());
            }
          }

          if (temp.get("cellip") != null) {
            cellIps.append(temp.get("cellip")+",");
          }
      }
      TFACLogger.collectionlogger.debug("Components to collect : " + components);
      TFACLogger.collectionlogger.debug("dbsToCollect: "+dbsToCollect);
      String colNode = " -node local";

      //Now to check if this collection has to be send to everyone.
      boolean allowAutocollect = true;
      // A clusterwide entry is skipped when a running auto collection already covers all its
      // components and ends at or after 80% of this window. For 09:00 to 10:00 the cutoff is
      // 09:48, so a running collection ending at 09:50 causes a skip.
      if (isClusterwide) {
        colNode = " -node all -copy";
        List<String > currentAutoCollect = Action.getRunningAutoCollections();
        TFACLogger.collectionlogger.info("RunningAutoCollections: "+currentAutoCollect);
        for (String ac : currentAutoCollect) {
          Collection col = CollectionManager.getCollection(ac);
          TFACLogger.collectionlogger.info("Current Components to collect : "+components);
          TFACLogger.collectionlogger.info("Running autocollection components : "+col.getComponentList());
          if(col.getComponentList().containsAll(components)) {
            //condition to check if args needs to be added based on the running diagcollect endtime and current diagcollect end time
            TFACLogger.collectionlogger.debug("current end time: "+to.getTime());
            TFACLogger.collectionlogger.debug("current start time: "+from.getTime());
            double cutOffTimePercentageScale =  (to.getTime()-from.getTime())*0.8 ;
            TFACLogger.collectionlogger.debug("cutoff range: "+cutOffTimePercentageScale);
            long cutOffTime =  from.getTime() + (long) cutOffTimePercentageScale;
            TFACLogger.collectionlogger.info("cutoff: "+cutOffTime);
            TFACLogger.collectionlogger.info("Previous end time: "+col.getEndTime().getTime());
            if ( col.getEndTime().getTime() >= cutOffTime) {
              allowAutocollect=false;
              TFACLogger.collectionlogger.info("Ignoring AutoCollect");
              break;
            }
          }
        }
      }

      if (allowAutocollect == false) {
        continue;
      }

      args= args + colNode+" -tag "+ tag+" -logid "+logid;



      // The rdbms component becomes -database with the collected names joined by commas, or
      // -database all when there are none; every other component becomes a -<name> flag.
      for (String component : components) {
        if (component.equalsIgnoreCase("rdbms")) {


          if(dbsToCollect.size() > 0) {
            args = args + " -database ";
            for (String db : dbsToCollect) {
              args = args + db + ",";
            }
            TFACLogger.collectionlogger.info("Replaced rdbms component with databases "+ dbsToCollect.toString());
          }else {
            args= args + " -database all";
            TFACLogger.collectionlogger.info("Replaced rdbms component with database -all");
          }

        } else {
          args= args + " -"+component;
        }
      }
      // cha is always added when it is not already there.
      args = addComponentToDiagcollectArgs("cha", args);
      TFACLogger.collectionlogger.info("Args  before any cell addition: "+ args) ;
      if (cellIps.length() > 0) {
        cellIps.deleteCharAt(cellIps.length() - 1);
        args = args + " -cell "+ cellIps.toString();
      }
      // The logid plus the host replacement is appended after a ':' at the end of the argument
      // string.
      String mLogId = logid + StringUtil.getReplacementFor(host);
      args= args + ":" + mLogId;
      TFACLogger.collectionlogger.info("Args for AutoCollect : "+ args) ;




      //Send notification
      if(isNotify) {
        String notificationAddress = Global.notificationAddress;
        String subject  = "TFA Event Notification from " + host;
        String message  = "";
        String userAddress =null;
        // The message keeps growing across entries, so each personal recipient also gets the text
        // of the entries before theirs; CHA entries are skipped.
        for (Map tempMetadata:metadata) {
          if (tempMetadata.get("fileName") == "CHA_EVENT") {
            TFACLogger.collectionlogger.info ("Not checking Email owner for : " + tempMetadata.get("fileName"));
            continue;  //Not sending notification for CHA
          }
          message = message+"Event: "+tempMetadata.get("searchString")+"\n";
          message = message+"Event time: "+tempMetadata.get("timestamp")+"\n"+"\n";
          message = message+"File containing event: "+tempMetadata.get("fileName")+"\n"+"\n";
          message = message+"String containing event: "+tempMetadata.get("str")+"\n"+"\n";
          message = message+"Logs will be collected at: "+RepositoryManager.getInstance().getDirectory()+File.separator+tag;
          try
          {
            String fileOwner = Files.getOwner(Paths.get( (String)tempMetadata.get("fileName"))).getName();
            userAddress = Global.userAddresses.get(fileOwner);
            TFACLogger.collectionlogger.info("File Owner: " +fileOwner+" User Address: "+userAddress);
            if(userAddress!=null) {
              new Notification("tfa",userAddress,null,null, subject, message).start();
            }
          }catch (NoSuchFileException nfe) {
              TFACLogger.collectionlogger.error("File : "+tempMetadata.get("fileName")+ " does not exist to get owner to send Notification email");
          } catch (Exception e) {
            TFACLogger.collectionlogger.error("Exception while sending a mail : " + e.getMessage());
            e.printStackTrace();
          }
        }

       // The configured address gets the full message once, passed as a single string.
       if (notificationAddress !=null){
         new Notification("tfa",notificationAddress,null,null, subject, message).start();
       }

      }

      // The collection is requested by storing an Action carrying the argument string and the
      // metadata; nothing here runs the collection directly.
      Action act = new Action ( "startdiagcollection",host,"TFAScanning",args);
      act.setMetadata(metadata);
      TFACLogger.collectionlogger.info("Metadata : "+metadata);
      act.store();
    } // End of For loop
  }

  /**
   * Appends " -<component>" unless a case-insensitive " -<component>" is already present. For
   * example, "cha" turns "... -os" into "... -os -cha", while args already holding " -CHA" come
   * back unchanged.
   */
  public static String addComponentToDiagcollectArgs(String component, String args) {

    if(args.toLowerCase().contains(" -"+component.toLowerCase())) {
      TFACLogger.collectionlogger.info("AutoCollect Args Already Contains " + component + " component");
    } else {
      TFACLogger.collectionlogger.info("Adding " + component +" to AutoCollect Args");
      args += " -"+component;
    }
    return args;
  }

  /**
   * Returns the larger value, or a when the two are equal.
   */
  private Long getMax (long a,long b) {
    if ( (new Long(a)).compareTo(new Long(b)) >= 0) {
      return a;
    } else {
      return b;
    }
  }


  }
