package oracle.tfa.crs;

import java.util.HashMap;
import java.util.List;

/**
 * This interface is used to specify what a class that queries
 * Clusterware resources should be able to do, so that callers can
 * use it without a compile time reference to the implementation
 * or its jars.
 *
 */

public interface SrvmHelperWrapper {
/* NOTE - any constant specified in the interface is automatically defined
 * as a public constant field. As a result, we’re declaring
 * a public constant field, but do not need to specify public as part of that.
 */

 public static final String CRSCTL_RUNTIME_FLAG = "-v";
 /**
  * Values for the runtimeFlag and profileFlag arguments of the methods below.
  */
 public static final String CRSCTL_PROFILE_FLAG = "-f";

 /*
  * Gets the given resource parameter value.
  * 
  * @param resourceName - the name of the resource to be parsed
  * @param param - the name of the parameter to be searched for.
  * @returns - String of the param value, if found.
  */

 public String getResourceParamValue(String resourceName, String param, String runtimeFlag, String profileFlag) throws Exception;

 /**
  * Batch form of the lookup above, taking several parameter names in one call.
  */
 public HashMap<String, List<HashMap<String,String>>> getResourceParamValue(String resourceName, List<String> params, String runtimeFlag, String profileFlag) throws Exception;

 public void queryCrs(String appName, String queryName) throws Exception;

 public HashMap<String, List<HashMap<String,String>>> queryCrs(String queryName, List<String> params, String profileFlag) throws Exception;
}
