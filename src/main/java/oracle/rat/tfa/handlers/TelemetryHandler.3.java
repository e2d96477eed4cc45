package oracle.rat.tfa.handlers;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObjectBuilder;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.managers.FloodControlManager;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.BlackoutHierarchy;
import oracle.rat.tfa.util.Pair;
import oracle.rat.tfa.util.TFACLogger;

public class TelemetryHandler {

    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private static DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static List<HashMap<String, String>> incidents;
    private static HashMap<String, Object> metadata;

    private static HashMap<String, Object> resourcePrevState ;
    private static HashMap<String, Object> resourceCurrState ;
    private static boolean doCollectionStatus ;
    private static boolean blackoutStatus ;
    private static String blackoutComment ;

    private static void setBlackoutStatusFor(String resource, HashMap<String, String> fields)
    {
        Blackout.BlackoutInformation info = BlackoutHierarchy.getInstance().findCascadeBlackout(resource, fields);
        if(info != null) {
            TFACLogger.handlerlogger.debug("setBlackoutStatusFor : Incident Type : "+resource+" Data : "+fields.toString()+" a Blackout Event was found - Type : "+info.getTargetType()+" Target : "+info.getTarget()+" Event : "+info.getEvent()+" doCollection : "+info.doCollection());
            blackoutStatus = true ;
            blackoutComment = "Target "+info.getTarget()+" : " ;
            blackoutComment += info.getEvent()+" - "+info.getReason()+" ";
            doCollectionStatus = info.doCollection() ;
        } else {
            TFACLogger.handlerlogger.debug("setBlackoutStatusFor : Incident Type : "+resource+" Data : "+fields.toString()+" - No Blackout was found");
            blackoutStatus = false ;
            blackoutComment ="" ;
            doCollectionStatus = true ;
        }
    }

    public static void putResourceCurrState (String resource , Object val)
    {
        resourceCurrState.put (resource , val) ;
    }
    public static Object getResourcePrevState (String resource)
    {
        return (resourcePrevState.get (resource)) ;
    }

    public static int getBackUpStatus (int backupStatus,String resource)
    {
        Integer prev = (Integer) getResourcePrevState(resource);
        if (prev == null)
            prev = 0 ;
        Integer count;
        if(backupStatus == 0)
        {
            //failed backups are reported as successful until the third one in a row
            count = prev + 1;
            if(count < 3)
                backupStatus = 1;
            else
                count = 3 ; //save the resource from integer overflow
        } else
            count = 0 ; //reset the count if backup succeeded
        putResourceCurrState(resource,count);
        return backupStatus ;
    }

    private static void manageIncidentsOccurrences(String floodControlKey, String eventStr,
            String name, boolean fc, HashMap<String, Pair<JsonObjectBuilder, Integer>> incidentToCount,
            JsonObjectBuilder incidentBuilder, JsonArrayBuilder incidentArrayBuilder){
        if(Global.kvBool.get("floodcontrol_events") && fc){
            return;
        } else if (Global.kvBool.get("consolidate_events")){
            String eventName = floodControlKey + "_INT_"+ eventStr + "_INT_"+name;

            if(incidentToCount.containsKey(eventName)){
                Pair <JsonObjectBuilder, Integer> eventData =
                        incidentToCount.get(eventName);
                eventData.setSecond(eventData.getSecond()+1);

                // Write count into the incident object
                ObjectBuilder.add(eventData.getFirst(), "COUNT",
                        eventData.getSecond());
                incidentToCount.put(eventName, eventData);
            } else{

                ObjectBuilder.add(incidentBuilder, "COUNT", 1);

                incidentToCount.put(eventName,
                        new Pair <JsonObjectBuilder,
                        Integer>(incidentBuilder, 1));
            }

        } else
            incidentArrayBuilder.add(incidentBuilder);
    }


    private static void setBlackoutStatusForIncidents(String resource, HashMap<String, String> fields)
    {
        Blackout.BlackoutInformation info = BlackoutHierarchy.getInstance().findCascadeBlackoutByEvent(resource, fields);
        if(info != null) {
            TFACLogger.handlerlogger.debug("setBlackoutStatusForIncidents  Type : "+resource+" RecordInfo : "+fields.toString()+" a Blackout Event was found - Type : "+info.getTargetType()+" Target : "+info.getTarget()+" Event : "+info.getEvent()+" doCollection : "+info.doCollection());
            blackoutStatus = true ;
            blackoutComment = "Target "+info.getTarget()+" : " ;
            blackoutComment += info.getEvent()+" - "+info.getReason()+" ";
            doCollectionStatus = info.doCollection() ;
        } else {
            TFACLogger.handlerlogger.debug("setBlackoutStatusForIncidents : Type : "+resource+" RecordInfo : "+fields.toString()+" - No Blackout was found");
            blackoutStatus = false ;
            blackoutComment ="" ;
            doCollectionStatus = true ;
        }
    }


    private static void setBlackoutStatusFor(String resource, String[][] pairs) {
        HashMap<String, String> map = new HashMap<>() ;

        for (String[] entry : pairs) {
            map.put(entry[0],entry[1]) ;
        }

        setBlackoutStatusFor (resource , map) ;
    }

    private static JsonArrayBuilder getIncidents(String[][] pairs,
            JsonArrayBuilder arrayBuilder, JsonBuilderFactory fact, String mode,
            boolean filterible, boolean checkDbPdb, HashMap<String, String> mapDbPdb) {
        List<HashMap<String, String>> telemetryEventsPool = getEventsFromCurrentTelemetryEventsPool(pairs);
        return getIncidents (telemetryEventsPool,arrayBuilder , fact, mode, filterible, checkDbPdb, mapDbPdb);
    }

    private static JsonArrayBuilder getIncidents(List<HashMap<String, String>> telemetryEventsPool,
            JsonArrayBuilder arrayBuilder, JsonBuilderFactory fact, String mode,
            boolean filterible, boolean checkDbPdb, HashMap<String, String> mapDbPdb) {

        HashMap<String, Pair<JsonObjectBuilder, Integer>> incidentToCount = new HashMap<String,
                Pair<JsonObjectBuilder, Integer>> ();
        int eventCount = 0;
        int stepOneEventCount = 0;
        String component = "";
        String chaEventDb = "";
        String chaEventPdb = "";
        String chaEventState = "";
        String chaEventReason = "";
        String myInstance = "";        String comment = "";
        String instance = "";
        String floodControlKey = "";
        String hsiTarget = "";
        String hsiValue = "";
        String hsiKey = "";
        String aggregateKey = "MINI:";
        String incidentFile="";

        List<HashMap<String, String>> stateEventsList ;
        List<HashMap<String, String>> chaCleared = new ArrayList<> () ;

        stateEventsList = filterIrrelevantEvents(telemetryEventsPool);
        if(filterible) {
            //sort stateEvents Based on time stamp
           Collections.sort(stateEventsList,new Comparator<HashMap<String, String>>() {
                 @Override
                 public  int compare(final HashMap<String, String> o1,final HashMap<String, String> o2) {
                        return Long.valueOf(o1.get("timestamp")).compareTo(Long.valueOf(o2.get("timestamp")));
                    }
            });

            stepOneEventCount = stateEventsList.size();

            // Add global raised events to local events
            if (!Global.telemetryStateEvents.isEmpty())
                stateEventsList.addAll(Global.telemetryStateEvents);
        }

        HashMap<String, String> prevEvent = null;
        for(HashMap<String, String> eachMap : stateEventsList) {
            TFACLogger.isalogger.debug("Processing returned event Fields: "+eachMap);

            JsonObjectBuilder incidentBuilder = fact.createObjectBuilder();
            String name = eachMap.get("name").toUpperCase();
            component = eachMap.get("component");
            String content = eachMap.get("content");
            String hostname = eachMap.get("hostname");
            String database = eachMap.get("database");
            String instanceName = eachMap.get("instance");
            String pdbname = eachMap.get("pdbname");
            String target = eachMap.get("t2target");
            String value = eachMap.get("t2value");
            String tag = eachMap.get("t2tag");
            String homepath = eachMap.get("source_path");
            String homeType = eachMap.get("source_type");
            String source = eachMap.get("source");
            String severity = eachMap.get("alertlevel");
            String timeStamp = eachMap.get("timestamp");
            String collectionId = eachMap.get("collectionid");
            String stateValue = eachMap.get("chaincidentstate");
            String reason = eachMap.get("reason");
            String eventId = eachMap.get("event_id");

            // count CHA events
            if (component.equalsIgnoreCase("CHA")) {
                eventCount++;
            }

            //  Check if the current content indicates the location of an incident file
            if (Pattern.compile(Pattern.quote("Incident details in"), Pattern.CASE_INSENSITIVE).matcher(content).find())
            {
                // If it does, check the previous event and see if the timestamp and component match, and add it to that previous event
                if (prevEvent != null && prevEvent.get("timestamp").equals(timeStamp) && prevEvent.get("component").equals(component) && prevEvent.get("instance").equals(eachMap.get("instance")))
                {
                    Matcher matcher = Pattern.compile("Incident details in: (.*)").matcher(content);
                    if (matcher.find())
                    {		
                        String incidentFilePath = matcher.group(1);
                        TFACLogger.isalogger.debug("Adding incident file to previous event " + incidentFilePath);
                        prevEvent.put("incidentfile", incidentFilePath.trim());
                    }
                }
                continue;
            }
            if(component == null || (component !=null && component.length()==0))
                component = "UNK";
            if (component !=null && component.equalsIgnoreCase("RDBMS")
                    && instanceName != null) {
                ObjectBuilder.add(incidentBuilder, "INSTANCE", instanceName);
            }
            ObjectBuilder.add(incidentBuilder, "INCIDENT", content);
            String incidentTimeStamp = "NA";
            if(null != collectionId)
                ObjectBuilder.add(incidentBuilder, "COLLECTION_ID", collectionId);
            try {
                Date date = dateFormat.parse(timeStamp);
                incidentTimeStamp = customFormat.format(date);
                ObjectBuilder.add(incidentBuilder, "INCIDENT_TIME", incidentTimeStamp);
            } catch (ParseException e) {
                TFACLogger.isalogger.info("TelemetryHandler Exception INCIDENT TIME ... "+e.getMessage());
                e.printStackTrace();
            }
            String component_def = null;
            String error_def = null;
            String type_def = null;
            Integer severity_def = null;
            if(mode.equals("DYN")) {
                TFACLogger.isalogger.debug("Processing Dynamic Incident: ");
                component_def = component;
                error_def = content;
                if(null == tag)
                    type_def = "ERRORS."+component.toUpperCase()+"."+name.replaceAll(":", ".").toUpperCase();
                else
                    type_def = tag;
                severity_def = Integer.valueOf(severity);
                if(null != target)
                    ObjectBuilder.add(incidentBuilder, "T2TARGET", target);
                if(null != value)
                    ObjectBuilder.add(incidentBuilder, "T2VALUE", value);
                JsonObjectBuilder targetBuilder = fact.createObjectBuilder();
                if (null == hostname) {
                    ObjectBuilder.add(targetBuilder, "hostname", Global.myhostname);
                } else {
                    ObjectBuilder.add(targetBuilder, "hostname", hostname);
                }
                if (null != database) {
                    ObjectBuilder.add(targetBuilder, "dbname", database);
                }
                if (null != instanceName) {
                    ObjectBuilder.add(targetBuilder, "instance", instanceName);
                }
                if (null != pdbname) {
                    ObjectBuilder.add(targetBuilder, "pdbname", pdbname);
                }
                if(component.equalsIgnoreCase("RHPFPE")) {
                    if(null != homepath) {
                        ObjectBuilder.add(targetBuilder, "homepath", homepath);
                    }
                    if(null != homeType) {
                        ObjectBuilder.add(targetBuilder, "home_type", homeType);
                    }
                }
                ObjectBuilder.add(incidentBuilder,"TARGET",targetBuilder);

                TFACLogger.isalogger.debug("Component: "+component_def+" Error: "+error_def+" Type: "+type_def+" Severity: "+severity_def);
            } else {
                TFACLogger.isalogger.debug("Processing Mapped Incident: ");
                TFADbUtlIncidentTypeList mapping = Global.dbUtlIncidentTypeList.get(component+":"+name)  ;

                if(mapping == null) {
                    mapping = Global.dbUtlIncidentTypeList.get(component+":"+component)  ;

                    if(mapping == null)
                        mapping = Global.dbUtlIncidentTypeList.get("UNK"+":"+"UNK")  ;
                }

                component_def = (String) mapping.getIncComponent() ;
                error_def = (String) mapping.getIncError() ;
                type_def = (String) mapping.getIncType() ;
                severity_def = (Integer) mapping.getIncSeverity() ;
            }

            eachMap.put("metric",type_def);
            ObjectBuilder.add(incidentBuilder, "INCIDENT_TYPE", type_def);
            ObjectBuilder.add(incidentBuilder, "SEVERITY", severity_def.intValue());
            ObjectBuilder.add(incidentBuilder, "ACTION", "<action_tag>");

            // Track the RAISED / CLEARED state of CHA events
            if(component.equalsIgnoreCase("CHA")) {
                TFACLogger.isalogger.info("CHA Event => "+eachMap.entrySet());
                if(null != stateValue) {
                    ObjectBuilder.add(incidentBuilder, "STATE", stateValue);

                    if((stateValue.equals("RAISED")) && (eventCount <= stepOneEventCount)) {
                        TFACLogger.isalogger.info("Adding raised event to the Global list");
                        Global.telemetryStateEvents.add(eachMap);
                    } else if(stateValue.equals("CLEARED")) {
                        ObjectBuilder.add(incidentBuilder, "REASON", reason);
                        TFACLogger.isalogger.info("Received CLEARED Event , hence removing its respective RAISED event from Global list");
                        HashMap<String, String> resultMap = removeElementFromStateEventList(eachMap) ;
                        if(null != resultMap) {
                            TFACLogger.isalogger.info("Adding cleared event in local map :clearedCHAEvents");
                            //add cleared event into separate list
                            chaCleared.add(resultMap);
                        }else 
                            TFACLogger.isalogger.info("This RAISED event does not exist in global map");
                    } else if((stateValue.equals("RAISED")) && (eventCount > stepOneEventCount)) {
                        boolean eventExistInCleared = eventExistInClearedList(eachMap,chaCleared );
                        if(eventExistInCleared){
                            TFACLogger.isalogger.info("Given raised event already exists in cleared events list");
                            continue;
                        } else{
                            if(checkDbPdb && (database != null) && !mapDbPdb.containsKey(database.toUpperCase())){
                                TFACLogger.isalogger.info("Remove event: "+eachMap.toString() + " DB: "+database + " not listed.");
                                // Remove from the global state events list
                                removeElementFromStateEventList(eachMap) ;
                                continue;
                            } else{
                                TFACLogger.isalogger.info("Given raised event is not cleared yet,hence adding it to telemetry json");
                            }
                        }
                    }
                }
            }

            boolean blackout = false;
            String bcomment = "";
            boolean doCollectionFlag= true;
            if(eachMap.get("blackout_status") != null)
                blackout = Boolean.valueOf(eachMap.get("blackout_status"));
            if(eachMap.get("blackout_comment") != null)
                bcomment = eachMap.get("blackout_comment");
            if(eachMap.get("do_collection_status") != null)
                doCollectionFlag = Boolean.valueOf(eachMap.get("do_collection_status"));

            ObjectBuilder.add(incidentBuilder, "BLACKOUT", blackout);
            ObjectBuilder.add(incidentBuilder, "BLACKOUT_COMMENT", bcomment);

            if(instanceName != null){
                TFACLogger.isalogger.info("doCollectionStatus : "+doCollectionFlag+ " Instance : "+instanceName);
            }
            String eventArg = null;
            if (eventId!= null ) {
                SearchString searchString = AllSearchStrings.getInstance().getSearchStringFromID(eventId);
                if (searchString != null && searchString.eventArgPatterns != null) {
                    eventArg = FloodControlManager
                            .getEventArg(searchString.eventArgPatterns, content);
                }
            }
            if(database != null && !database.isEmpty())
                floodControlKey = database ;
            else
                floodControlKey = component ;

            boolean fc = false;

            if (eachMap.get("flood_controlled") != null)
                fc = Boolean.valueOf(eachMap.get("flood_controlled"));
            else {
                try{
                    if(floodControlKey == null)
                    {
                        TFACLogger.isalogger.error("Not Checking FloodControl for Event: "+content+" as Component is NULL");
                    } else{
                        floodControlKey = aggregateKey + floodControlKey;
                        try{
                            Date stamp = dateFormat.parse(timeStamp);
                            if (!FloodControlManager.checkFCEvent(stamp, content,
                                    name.replaceAll(":", ".").toUpperCase(),
                                    eventArg, floodControlKey)) {
                                TFACLogger.isalogger.info("Mini Collection Flood Controlled : "+content + " timestamp: "+timeStamp);
                                fc =true;
                            }
                        } catch(ParseException e){
                            TFACLogger.isalogger.error("Not Checking FloodControl for Event: "+content+" as Timestamp has a unexpected format: "+timeStamp);
                        }
                    }
                } catch(Exception e){
                    TFACLogger.isalogger.error("Exception getting flood control for event: "+eachMap.toString(), e );
                }
            }

            ObjectBuilder.add(incidentBuilder, "FLOOD_CONTROLLED", fc);

            // CHA and RHPFPE events are not added to the incidents for mini collection
            if(doCollectionFlag && component_def != null && !component_def.equalsIgnoreCase("CHA") && !component_def.equalsIgnoreCase("RHPFPE"))
            {
                String pathkey = (String)eachMap.get("source_path");

                if(instanceName != null || (pathkey != null && !pathkey.isEmpty()))
                {
                    if(! fc)
                    {
                        TFACLogger.isalogger.info("Adding instance: "+instanceName+" name: "+name+" to incidents");
                        incidents.add(eachMap) ;
                    }
                }
                else
                    TFACLogger.isalogger.info("No mini collection for incident as instance or source_path not provided");
            }
            prevEvent = eachMap;
            manageIncidentsOccurrences(floodControlKey, eventArg, name,fc,
                    incidentToCount, incidentBuilder, arrayBuilder);
        }

        if(!incidentToCount.isEmpty()){
            for(Pair<JsonObjectBuilder, Integer> e : incidentToCount.values()){
                arrayBuilder.add(e.getFirst());
            }
        }
        if(!incidentToCount.isEmpty())
            TFACLogger.isalogger.debug("Component: :"+component+" Merged Events: "+ incidentToCount.toString());
        return arrayBuilder;
    }

    public static List<HashMap<String, String>>
    filterIrrelevantEvents(List<HashMap<String, String>> data)
    {
        List<HashMap<String, String>> result = new ArrayList<> ();
        final Set<String> excluded_pdb_names = new HashSet<>(Arrays.asList("PDB$SEED", "PAASSEED"));
        Set<String> included_pdb_names = new HashSet<>();
        // events whose content starts with one of these are dropped
        List<String> excluded_event_contents = new ArrayList<>(Arrays.asList("Starting ORACLE instance", "Reconfiguration started"));
        List<HashMap<String,String>> pdbnames = popLocalList("pdb");
        pdbnames.forEach ((value) ->{
            String dbName = value.get("container_name");
            String pdbName = value.get("name");
            if(dbName != null && pdbName != null){
                included_pdb_names.add(dbName.toUpperCase()+"_INT_"+pdbName.toUpperCase());
            }
        });

        for(HashMap<String, String> value : data)
        {
            boolean include_value = true ;
            String value_content = value.get("content") ;
            String pdbname = value.get("pdb_name");
            String dbname = value.get("database");
            String component = value.get("component");
            if (value_content != null)
            {
                for (String excluded_content : excluded_event_contents)
                    if (value_content.startsWith(excluded_content))
                    {
                        include_value = false;
                        TFACLogger.isalogger.info("filterIrrelevantEvents filtered event: "+value.toString()
                                + " content: "+excluded_content);
                        break;
                    }
            }
            if (!include_value)
                continue ;
            if (pdbname != null)
            {
                if(excluded_pdb_names.contains(pdbname.toUpperCase())){
                    include_value = false ;
                    TFACLogger.isalogger.info("filterIrrelevantEvents filtered event: "+value.toString()
                            +" , pdb in blacklist:"+included_pdb_names);
                } else if(component != null){
                    if(dbname != null){
                        if(component.equalsIgnoreCase("rdbms")){
                            String checkPdbName = dbname.toUpperCase()+"_INT_"+pdbname.toUpperCase();
                            if(!included_pdb_names.contains(checkPdbName)){
                                include_value = false;
                                TFACLogger.isalogger.info("filterIrrelevantEvents filtered event: "+value.toString()
                                        +" , pdb not in whitelist:"+included_pdb_names);
                            }
                        }
                    }
                }
            }
            if(include_value)
                result.add(value);
        }
        return result;
    }

    private static boolean eventExistInClearedList(HashMap<String, String> clearedEvent, List<HashMap<String, String>> clearedList) {
        for(HashMap<String, String> existEvent : clearedList){
                if(existEvent.get("database").equals(clearedEvent.get("database")) &&
                    existEvent.get("name").equals(clearedEvent.get("name")) &&
                    existEvent.get("hostname").equals(clearedEvent.get("hostname")) &&
                    existEvent.get("instance").equals(clearedEvent.get("instance"))){
                    TFACLogger.isalogger.debug("Given event exists in Cleared List");
                    return true;
                } else
                    TFACLogger.isalogger.debug("Given event does not exist in Cleared List of CHA Events");
            }
            return false;
            }
            
	private static HashMap<String, String> removeElementFromStateEventList
            (HashMap<String, String> clearedEvent) {
        for(HashMap<String, String> raisedEvent : Global.telemetryStateEvents){
            if(raisedEvent.get("database").equals(clearedEvent.get("database")) &&
                    raisedEvent.get("name").equals(clearedEvent.get("name")) &&
                    raisedEvent.get("hostname").equals(clearedEvent.get("hostname")) &&
                    raisedEvent.get("instance").equals(clearedEvent.get("instance"))){
                TFACLogger.isalogger.info("Removing entry from Global list ==>" +raisedEvent.entrySet());
                Global.telemetryStateEvents.remove(raisedEvent);
                return raisedEvent;
            }
        }
            TFACLogger.isalogger.info("No RAISED event found for given CLEARED event => " +clearedEvent.entrySet());
            return null;
        }
        
    private static void addEventsToMetadata(List<HashMap<String, String>> eventsPool) {
        List<HashMap<String, String>> eventsWithmetaData;
        if (metadata.containsKey("events")) {
            eventsWithmetaData = (List<HashMap<String, String>>) metadata.get("events");
            eventsWithmetaData.addAll(eventsPool);
        } else {
            eventsWithmetaData = new ArrayList<>();
            eventsWithmetaData.addAll(eventsPool);
        }
        metadata.put("events", eventsWithmetaData);
    }
}
