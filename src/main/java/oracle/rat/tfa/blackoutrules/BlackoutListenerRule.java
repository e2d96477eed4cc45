/*
 * Finds blackouts that reach a resource through its listener. initializeListeners must run before
 * executeRule is given a SERVICE resource, since serviceRule iterates the static listener list it
 * builds. A LISTENER resource is looked up by its own name and hostname, and any other resource
 * kind yields null.
 */
package oracle.rat.tfa.blackoutrules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.util.Blackout;

public class BlackoutListenerRule implements BlackoutGenericRule{
	
	/**
	 * Replaced with a fresh list on each initializeListeners call; null until the first call.
	 */
	private static List<HashMap<String, String>> listeners;
	
	public static Blackout.BlackoutInformation executeRule(String targetType,
			String resourceName, HashMap<String, String> resource) {

        Blackout.BlackoutInformation blackout = null;
		
		switch (resourceName) {
		case "SERVICE":
			blackout = serviceRule(targetType, resource);
			break;
		case "LISTENER":
			blackout = BlackoutGenericRule.getBlackoutFor(targetType, resource.get("name"), resource.get("hostname"));
			break;
		}
		
		return blackout;
	}
	
	/**
	 * Returns the blackout of the first listener of type ora.listener.type on the service's host,
	 * or null when none matches; listeners of the other three types gathered by
	 * initializeListeners are skipped here.
	 */
	private static Blackout.BlackoutInformation serviceRule(String targetType, HashMap<String, String> service){
		String hostname = service.get("hostname");
		
		//listeners are cached locally by initializeListeners
		for(HashMap<String, String> listener : listeners){
			if(listener.get("type") != null && listener.get("type").equals("ora.listener.type")){
				if(listener.get("hostname").equals(hostname)){
					return BlackoutGenericRule.getBlackoutFor(targetType, listener.get("name"), hostname);
				}
			}
		}
		
		return null;
	}
	
	public static void initializeListeners(){
		listeners = new ArrayList<HashMap<String, String>>();
		List<HashMap<String, String>> localListeners = TelemetryHandler.popLocalList("ora.listener.type");
		List<HashMap<String, String>> asmListeners = TelemetryHandler.popLocalList("ora.asm_listener.type");
		List<HashMap<String, String>> scanListeners = TelemetryHandler.popLocalList("ora.scan_listener.type");
		List<HashMap<String, String>> leafListeners = TelemetryHandler.popLocalList("ora.leaf_listener.type");
		
		listeners.addAll(localListeners);
		listeners.addAll(asmListeners);
		listeners.addAll(scanListeners);
		listeners.addAll(leafListeners);
	}

}
