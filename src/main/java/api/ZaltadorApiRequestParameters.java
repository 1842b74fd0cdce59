package api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a set of parameters to be send to the API
 * 
 *
 */
public class ZaltadorApiRequestParameters {

	/////////////////////////////////////////////////////////
	// PRIVATE
	/////////////////////////////////////////////////////////
	/**
	 * TAG
	 */
	private static final String TAG = "ZaltadorApiRequestParameters";
	
	/**
	 * Parameter list
	 */
	protected Map<String, String> parameters;
	
	/////////////////////////////////////////////////////////
	// PUBLIC
	/////////////////////////////////////////////////////////
	
	/**
	 * Constructor 
	 */
	public ZaltadorApiRequestParameters() {
		// Entries are unordered and unique per key.
		parameters = new HashMap<String, String>();
	}
	
	/**
	 * Adds a parameter
	 * 
	 * @param key The key for the parameter
	 * @param value The value of the parameter
	 * @return The object instance for chaining
	 */
	public ZaltadorApiRequestParameters add(String key, String value) {
		// Adding an existing key replaces its value.
		parameters.put(key, value);
		return this;
	}
	
	/**
	 * Removes a parameter
	 * 
	 * @param key The key for the parameter to be removed
	 * @return The object instance for chaining
	 */
	public ZaltadorApiRequestParameters remove(String key) {
		parameters.remove(key);
		return this;
	}
	
	/**
	 * Returns the value of a parameter
	 * 
	 * @param key The key for the parameter to be returned
	 * @return The value of the parameter
	 */
	public String get(String key) {
		return parameters.get(key);
	}
	
	/**
	 * Returns a set of key-value pairs for all parameters
	 * 
	 * @return The pair set of all parameters
	 */
	public Set<Map.Entry<String, String>> getKeyValueSet() {
		// The returned set is a live view of the map, so removing an entry from it removes the
		// parameter.
		return parameters.entrySet();
	}
	
	@Override
	public String toString() {
		String res = "";
		
		// Pairs come out in HashMap order, not insertion order, and are joined as given with no
		// encoding, e.g. a=1 and b=2 give "a=1&b=2".
		for (Map.Entry<String, String> c : parameters.entrySet()) {
			if (!res.isEmpty())
				res += "&";
			res += c.getKey() + "=" + c.getValue();
		}
			
		return res;
	}
}
