/*
 * Wraps one scanned event together with a list of metadata maps describing it, the first of which
 * is built at construction. Each map combines fields of the event with host, database, instance,
 * component and also-collect-for values from the file entity found under the event's file name,
 * plus fixed request-client and collection-type values. Equality and hash code rely on the event
 * name alone.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;

public class SrdcEvent {
	
	private EventMapEntity event;
	private List<Map<String,Object>> metadata;

	public SrdcEvent(EventMapEntity event){
		this.event = event;
		this.metadata = new ArrayList<>();
		addMetadata(event);
	}
	
	public void setEvent(EventMapEntity event) {
		this.event = event;
	}
	
	public EventMapEntity getEvent(){
		return this.event;
	}
	
	/**
	 * Every call appends a new map rather than replacing one, so calling it after construction
	 * leaves two or more maps in the list.
	 */
	public void addMetadata(EventMapEntity event){
		Map<String,Object> eventMetadata = new HashMap<>();
		FileEntityDA fda  = new FileEntityDA();
		FileEntity fde = (FileEntity) fda.pIdx.get(event.getFileName());
		eventMetadata.put("str", event.getStr());
		// Converts the event's Instant into a java.util.Date for the map.
		eventMetadata.put("timestamp",Date.from(event.getInstantTime()));
		eventMetadata.put("searchString", event.getSearchString());
		eventMetadata.put("fileName", event.getFileName());
		eventMetadata.put("host", fde.getHostname());
		eventMetadata.put("database", fde.getDatabase());
		eventMetadata.put("instance", fde.getInstance());
		eventMetadata.put("component", fde.getComponent());
		eventMetadata.put("alsoCollectFor", fde.getAlsoCollectFor());
		eventMetadata.put("requestClient", "TFAScanning");
		eventMetadata.put("collectionType", "auto");
		eventMetadata.put("eventName", event.getEventName());
		metadata.add(eventMetadata);
	}
	
	public List<Map<String,Object>> getMetadata(){
		return this.metadata;
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj == null){
			return false;
		}else if(getClass() !=obj.getClass()){
			return false;
		}

		SrdcEvent srdcEvent = (SrdcEvent) obj;
		// The same reference, including both null, counts as equal; otherwise two events match
		// when their event names are equal.
		if (this.event == srdcEvent.getEvent()){
			return true;
		}else if((this.event == null && srdcEvent.getEvent() != null) ||(this.event != null && srdcEvent.getEvent() == null)  ){
		return false;
		}else{
			return this.event.getEventName().equals(srdcEvent.getEvent().getEventName());
		}
	}

	@Override
	public int hashCode(){
		return this.event.getEventName().hashCode();
	}
}
