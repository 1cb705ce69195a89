package app.model;

import com.google.gson.JsonObject;

/**
 * An index as the body that creates it holds it, such as the first line of a dump with mapping
 */
public class Index {

	/**
	 * The mapping of the index; null for a line that holds none
	 */
	public JsonObject mappings;
}
