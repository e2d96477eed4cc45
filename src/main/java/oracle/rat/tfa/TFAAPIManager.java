/*
 * Answers JSON API calls with JSON text. dispatchAPI checks that the request parses, reads
 * api_name to choose a handler, and removes that field. Each handler validates the remaining
 * fields against its own table of allowed names, then queries the index through TFADbUtlHelper.
 * Validation and query failures come back as JSON error objects built by getErrorMessage rather
 * than as exceptions. One shared instance is handed out by getInstance, and the class holds no
 * other state.
 */
package oracle.rat.tfa;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.util.JSONUtil;

public class TFAAPIManager {

	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static TFAAPIManager instance = null;

	/**
	 * Synchronized so that two threads making the first call cannot each build their own instance.
	 */
	public static synchronized TFAAPIManager getInstance() {
		if (instance == null) {
			instance = new TFAAPIManager();
		}
		return instance;
	}
	
	/**
	 * Invalid JSON gives INVALID_JSON, a missing api_name gives NO_NAME, and an unmatched name
	 * gives DOESNT_EXIST quoting the lower-cased name.
	 */
	public String dispatchAPI(String jsonCall) {
		String json = "";
    
        HashMap<String, String> jsonFields=null;
        
        if (JSONUtil.isJSONValid(jsonCall))
        {
            jsonFields = JSONUtil.getJSONFields(jsonCall);
            String apiName=jsonFields.get("api_name");
            if(apiName==null)
            {
                json=getErrorMessage(Errors.NO_NAME);
            }
            else
            {
                // Lower-casing makes the API name case-insensitive, so "OPatch" and "opatch" reach
                // the same handler.
                apiName=apiName.toLowerCase();
                // Must be removed before the handler runs, because checkAPIParameters reports any
                // leftover field as unknown; otherwise every call would fail on api_name.
                jsonFields.remove("api_name");
                
                switch (apiName)
                {
                    case "opatch" : 
                        json = opatches(jsonFields);
                        break;
                    case "oraerror" :
                        json = oraError(jsonFields, jsonCall);
                        break;
                    default :
                        json=getErrorMessage(apiName, Errors.DOESNT_EXIST);
                        break;
                }
            }
        }
        else
        {
            json=getErrorMessage(Errors.INVALID_JSON);
        }

		return json;
	}
    
    /**
     * Needs oracle_home, patch_number and hostname. It answers whether a matching product_patch
     * entry exists, with the boolean written as a quoted string such as "true".
     */
    private String opatches(HashMap<String, String> jsonFields)
    {
        String json="";
        
        // Names are compared without regard to case; a true value marks the parameter as required
        // and false as optional.
        TreeMap<String, Boolean> parameters = new TreeMap<String, Boolean>(String.CASE_INSENSITIVE_ORDER);
        parameters.put("oracle_home", true);
        parameters.put("patch_number", true);
        parameters.put("hostname", true);
        HashMap<String, String> apiParameters=null;
        
        try
        {
            apiParameters=checkAPIParameters(jsonFields, parameters);
        }
        catch(APIException ae)
        {
            return getErrorMessage(ae.getMessage(), Errors.API_EXCEPTION);
        }
        
        // Added only after validation, so the caller cannot supply it and it is never counted as
        // an unknown parameter.
        apiParameters.put("data_type", "product_patch");
        
        try
        {
            boolean exists=TFADbUtlHelper.existsIndexEntry(apiParameters);
            json="{\"data\": \""+String.valueOf(exists)+"\"}";
        }
        catch(Exception e)
        {
            return getErrorMessage(e.getMessage(), Errors.EXCEPTION);
        }
        
        return json;
    }

	/**
	 * Needs name, database and hostname; from and to are optional but must parse as dates. The
	 * reply is an unquoted JSON boolean telling whether any event matches in the time window.
	 */
	private String oraError(HashMap<String, String> jsonFields, String jsonCall)
	{
		String json="";
        
        TreeMap<String, Boolean> parameters = new TreeMap<String, Boolean>(String.CASE_INSENSITIVE_ORDER);
        parameters.put("name", true);
        parameters.put("database", true);
        parameters.put("hostname", true);
        parameters.put("from", false);
        parameters.put("to", false);
        HashMap<String, String> apiParameters=null;
        
        try
        {
            apiParameters=checkAPIParameters(jsonFields, parameters);
        }
        catch(APIException ae)
        {
            return getErrorMessage(ae.getMessage(), Errors.API_EXCEPTION);
        }
        apiParameters.put("data_type", "event");
        
        if(apiParameters.containsKey("from"))
        {
            if(!isValidDateFormat(apiParameters.get("from")))
            {
                return getErrorMessage(Errors.INVALID_DATE_FORMAT);
            }
        }
        
        if(apiParameters.containsKey("to"))
        {
            if(!isValidDateFormat(apiParameters.get("to")))
            {
                return getErrorMessage(Errors.INVALID_DATE_FORMAT);
            }
        }
        
        // A window may not have an end without a start.
        if(apiParameters.containsKey("to") && !apiParameters.containsKey("from"))
        {
            return getErrorMessage("'to' parameter cannot be used without 'from' ", Errors.INVALID_PARAMETER);
        }
        
        // Example: when called at some instant T, from becomes T minus seven days and to becomes
        // T, both written with the shared formatter.
        if(!apiParameters.containsKey("to") &&  !apiParameters.containsKey("from"))
        {
            // default to the last seven days
            DateFormat df=TFAIndexUtils.sdf;
            Calendar cal=Calendar.getInstance();
            String today=df.format(cal.getTime());
            cal.add(Calendar.DATE, -7);
            apiParameters.put("from", df.format(cal.getTime()));
            apiParameters.put("to", today);
        }
        else if(apiParameters.containsKey("from") && !apiParameters.containsKey("to"))
        {
            // With only from given, the window runs up to the current time.
            apiParameters.put("to", TFAIndexUtils.sdf.format(Calendar.getInstance().getTime()));
        }
        
        try
        {
            // Any non-empty result means at least one matching event exists in the window.
            if(TFADbUtlHelper.getIndexEntry(apiParameters, false, 10).size()>0)
            {
                json="{\"data\": true }";
            }
            else
            {
                json="{\"data\": false }";
            }
            
        }
        catch(Exception e)
        {
            return getErrorMessage(e.getMessage(), Errors.EXCEPTION);
        }
        
		return json;
	}

    /**
     * Returns only the allowed parameters with their values. It removes each accepted key from the
     * caller's map, so whatever remains is unknown. The allowed table is walked in
     * case-insensitive alphabetical order, so a missing required parameter is reported before any
     * unknown one. For example, opatch given only hostname and foo fails on oracle_home.
     */
    private HashMap<String, String> checkAPIParameters(HashMap<String,String> rawParameters, TreeMap<String, Boolean> parameters) throws APIException
    {
        TreeMap<String, String> submittedParameters =new TreeMap<String, String> (String.CASE_INSENSITIVE_ORDER);
        submittedParameters.putAll(rawParameters);
        HashMap<String, String> searchParameters = new HashMap<String, String>();
        
        for (Map.Entry<String, Boolean> entry : parameters.entrySet()) {
            if(entry.getValue() && !submittedParameters.containsKey(entry.getKey()))
            {
                // The message is already a complete JSON error; callers return it unchanged
                // through API_EXCEPTION.
                throw new APIException(getErrorMessage(entry.getKey(), Errors.PARAMETER_MISSING));
            }
            else if(submittedParameters.containsKey(entry.getKey())) {
                searchParameters.put(entry.getKey(), rawParameters.get(entry.getKey()));
                rawParameters.remove(entry.getKey());
            }
        }
        // Leftover keys are listed in set form, e.g. "[foo, bar]", inside the error text.
        if (rawParameters.size() > 0) {
			throw new APIException(getErrorMessage(rawParameters.keySet().toString(), Errors.UKNOWN_PARAMETER));
		}
        return searchParameters;
    }
    
    /**
     * True when the shared TFAIndexUtils formatter can parse the input; any exception from parse
     * counts as invalid.
     */
    private boolean isValidDateFormat(String input)
    {
        boolean isValid = true;
        DateFormat sdf=TFAIndexUtils.sdf;
        
        try
        {
            sdf.parse(input);
        }
        catch(Exception e)
        {
            isValid=false;
        }
        
        return isValid;
    }

	/**
	 * For errors whose message carries no detail.
	 */
	private String getErrorMessage(Errors error)
	{
		return getErrorMessage("", error);
	}
    
    /**
     * Builds the JSON error text for each kind of error, splicing detail in verbatim.
     * API_EXCEPTION returns detail untouched because that text is already a full JSON error.
     */
    private String getErrorMessage(String detail, Errors error)
    {
        String errMessage="";
        
        switch (error)
		{
			case DOESNT_EXIST :
                errMessage="{ \"error\" : \"Invalid API call: API '"+detail+"' does not exist\" }";
			break;
			case PARAMETER_MISSING :
				errMessage="{ \"error\": \"Invalid API call: parameter '"+detail+"' missing\" }";
			break;
            case NO_NAME :
				errMessage="{ \"error\" : \"Invalid API call: name was not provided\" }";
			break;
            case UKNOWN_PARAMETER :
				errMessage="{ \"error\" : \"Invalid API call: unknown parameter(s) "+detail+"\" }";
			break;
            case INVALID_JSON :
                errMessage="{ \"error\" : \"Invalid API call: invalid JSON\" }";
        	break;
            case API_EXCEPTION :
				errMessage=detail;
			break;
            case EXCEPTION :
				errMessage="{ \"error\" : \""+detail+"\" }";
			break;
			case INVALID_PARAMETER :
				errMessage="{ \"error\" : \""+detail+"\" }";
			break;
            case INVALID_DATE_FORMAT:
				errMessage="{ \"error\" : \"Invalid API call: Date Format is not valid, please provide all dates in the following format 'yyyyMMddHHmmssSSS'\" }";
			break;
			// Every Errors constant has its own case, so this is reached only if a new constant is
			// added without one.
			default :
				errMessage="{ \"error\" : \"Unknown error\" }";
			break;
		}
        
        return errMessage;
    }

	/**
	 * Carries a ready-made JSON error string as its message, so it can be passed back to the
	 * client as is.
	 */
	private class APIException extends Exception {
		private static final long serialVersionUID = 1L;

		public APIException(String message) {
			super(message);
		}
	}

	/**
	 * Chooses which message template getErrorMessage uses.
	 */
	private enum Errors {
        DOESNT_EXIST, PARAMETER_MISSING, NO_NAME, UKNOWN_PARAMETER, INVALID_JSON, API_EXCEPTION, EXCEPTION, INVALID_PARAMETER, INVALID_DATE_FORMAT
	};
}
