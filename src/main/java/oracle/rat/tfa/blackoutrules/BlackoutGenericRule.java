/*
 * Holds the blackout lookups shared by the rule classes. getBlackoutFor answers availability
 * blackouts from the BlackoutHierarchy singleton cache, keyed by target type, target and hostname.
 * It queries Blackout only on a cache miss and then stores that answer. getBlackoutByEventFor goes
 * to Blackout directly on every call without caching.
 */
package oracle.rat.tfa.blackoutrules;

import java.util.HashMap;

import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.BlackoutHierarchy;
import oracle.rat.tfa.util.TFACLogger;

public interface BlackoutGenericRule {
	/**
	 * Static interface methods are not inherited, so each rule class declares its own static
	 * executeRule and callers must name the concrete class; this default only returns null.
	 */
	public static Blackout.BlackoutInformation executeRule(String targetType, String resourceName, HashMap<String, String> resource){
		//specialized implementation
		return null;
	}
	
	//there is an Availability Event that effects the resource
	public static Blackout.BlackoutInformation getBlackoutFor(String targetType, String target, String hostname){
		TFACLogger.handlerlogger.debug("Looking an Availability Blackout For: TargetType: " 
				+ targetType + " Target: " + target + "Hostname: " + hostname);
		BlackoutHierarchy hierarchy = BlackoutHierarchy.getInstance();
		Blackout.BlackoutInformation blackoutInfo = null;
		if(hierarchy.blackoutCacheContains(targetType, target, hostname)){
			blackoutInfo = hierarchy.blackoutCacheGetBlackout(targetType, target, hostname);
		} else {
			blackoutInfo = Blackout.getNonExpiredAvailabilityEventByTarget(targetType, target, hostname);
			hierarchy.blackoutCacheAddBlackout(targetType, target, hostname, blackoutInfo);
		}
		
		return blackoutInfo;
	}
	//there is a non-expired blackout for the given event that effects the resource
	public static Blackout.BlackoutInformation getBlackoutByEventFor(String targetType, String target, String event, String hostname){
	    TFACLogger.handlerlogger.debug("Looking an Event Blackout For: TargetType: " 
                + targetType + " Target: " + target + " EventStr: " + event + "Hostname: " + hostname);
		return Blackout.getNonExpiredEventByEventName(targetType, target, event, hostname);
	}
}
