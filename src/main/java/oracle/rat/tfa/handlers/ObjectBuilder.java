/*
 * Adds one name/value pair to a JSON object builder, choosing the typed add overload from the
 * value's runtime class, and puts placeholders in place of missing names or values.
 */
package oracle.rat.tfa.handlers;

import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public class ObjectBuilder {

    /**
     * Shared by all calls: every generated placeholder name takes the next number.
     */
    public static int sequence = 0;

    public static void add(JsonObjectBuilder b, String name, Object o) {
	  boolean makenull = false;
	  // An empty or null name becomes "nullname_N", and a null value is stored as the string
	  // "null", not JSON null. So add(b, "", null) with sequence 0 adds "nullname_0":"null". A
	  // value of any type not listed below is not added.
	  if ((name == null || name.length() <= 0) || o == null) {
          if ((name != null && name.length() > 0)) {
        	  makenull = true;
          } else {
	          if (o != null) {
	             name = "nullname_" + sequence++;
	          } else {
	             name = "nullname_" + sequence++;
	             makenull = true;
	          }
          }
      }
	  if (makenull) {
		  b.add(name,"null");
	  } else if (o instanceof Long) {
          b.add(name, (Long)o);
        } else if (o instanceof Integer) {
          b.add(name, (Integer)o);
        } else if (o instanceof Double) {
          b.add(name, (Double)o);
        } else if (o instanceof Boolean) {
          b.add(name, (Boolean)o);
        } else if (o instanceof java.math.BigDecimal) {
          b.add(name, (java.math.BigDecimal)o);
        } else if (o instanceof java.math.BigInteger) {
          b.add(name, (java.math.BigInteger)o);
        } else if (o instanceof JsonArrayBuilder) {
          b.add(name, (JsonArrayBuilder)o);
        } else if (o instanceof JsonObjectBuilder) {
          b.add(name, (JsonObjectBuilder)o);
        } else if (o instanceof JsonValue) {
          b.add(name, (JsonValue)o);
        } else if (o instanceof String) {
          b.add(name, (String)o);
        }
      }
}
