/*
 * Resolves a profile entry to a handler class name in oracle.rat.tfa.handlers by checking with
 * Class.forName which candidate names load. The mapping value is tried as a class name first. Next
 * comes the command id, capitalized and suffixed with "Handler". Null is returned when both inputs
 * are null or no candidate class exists.
 */
package oracle.rat.tfa.handlers;

import oracle.rat.tfa.util.TFACLogger;

public class TFAHandlerFactory {

	/**
	 * Utility Class to Verify Class definition.
	 */
	public static class ClassVerifier {
		public static boolean exists(String className) {
			try {
				// Class.forName also initializes the class; only ClassNotFoundException is turned
				// into false.
				Class.forName(className);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	/**
	 * Factory method to return the Handler Class name based on the profile entry.
	 * 
	 * @param profMemberCommandId  from TFA Metadata - TFAHandler_id
	 * @param profMemberCmdMapping from TFA Metadata - TFAHandler_mapping
	 * @return fully qualified Handler class name, or null if none exists
	 */
	
	public static String getHandler(String profMemberCommandId, String profMemberCmdMapping){
		String handlerPackage = "oracle.rat.tfa.handlers.";
		String handlerName = "";

		TFACLogger.handlerlogger.debug("TFAHandlerFactory: Get handler ("+profMemberCommandId+","+ profMemberCmdMapping+")");
		if ( profMemberCommandId == null && profMemberCmdMapping == null ){
			TFACLogger.handlerlogger.debug("TFAHandlerFactory: Returning null-> profMemberCommandId & profMemberCmdMapping are null.");
			return null;
		}

		if ( profMemberCmdMapping != null ) {
			handlerName = handlerPackage + profMemberCmdMapping;
			// The mapping is used as given, so it must match the class name's exact case.
			if ( ClassVerifier.exists(handlerName) ) {
				return handlerName;
			}
			if ( profMemberCommandId == null ) {
				TFACLogger.handlerlogger.debug("TFAHandlerFactory: Returning null-> profMemberCommandId is null.");
				return null;
			}
			// Only the first letter is uppercased and the rest lowercased, e.g. "SERVER" becomes
			// "ServerHandler"; an empty id makes substring(0,1) throw.
			handlerName = handlerPackage + profMemberCommandId.substring(0,1).toUpperCase() + profMemberCommandId.substring(1).toLowerCase() + "Handler";
			if ( ClassVerifier.exists(handlerName) ) {
				TFACLogger.handlerlogger.debug("TFAHandlerFactory: Returning -> "+handlerName);
				return handlerName;
			}
			TFACLogger.handlerlogger.debug("TFAHandlerFactory: Returning null-> "+handlerName+" does not exist.");
			return null;
		} else if ( profMemberCommandId != null ) {
			// Same derivation as above, used when no mapping was supplied.
			handlerName = handlerPackage + profMemberCommandId.substring(0,1).toUpperCase() + profMemberCommandId.substring(1).toLowerCase() + "Handler";
			if ( ClassVerifier.exists(handlerName) ) {
				TFACLogger.handlerlogger.debug("TFAHandlerFactory: Returning -> "+handlerName);
				return handlerName;
			}
			if ( profMemberCommandId == null ) {
				TFACLogger.handlerlogger.debug("TFAHandlerFactory: Returning null-> "+handlerName+" does not exist.");
				return null;
			}
		}
		// Reached when the id-derived class does not exist.
		return null;
	}
}
