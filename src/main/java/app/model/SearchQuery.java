package app.model;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Query in the Elasticsearch query string syntax, run on an index
 *
 * @param index the index the query runs on
 * @param queryText the query string
 * @param fields the fields of the query's documents to read
 */
public record SearchQuery(IndexRef index, String queryText, ArrayList<String> fields) {

	public ArrayList<String> getFields() {
		return fields;
	}

	/**
	 * @param indexName the index to search
	 * @return the path that opens a scroll over the documents of that index that match this query
	 */
	public String searchPath(String indexName) {
		// Searches the given index on this query's cluster, not this query's own index, and reads
		// all fields.
		return new IndexRef(index.cluster(), indexName).searchPath() + "&q=" + encode(queryText);
	}

	/**
	 * @param queryText the query string
	 * @param fields the fields to read; all when empty
	 * @return the path that opens a scroll over the documents of this query's index that match the
	 * query string, holding only the given fields
	 */
	public String getSearchUrl(String queryText, ArrayList<String> fields) {
		// Uses the query string passed in, not queryText.
		String path = index.searchPath() + "&q=" + encode(queryText);
		// Example: fields name and city add &_source=name%2Ccity.
		return fields.isEmpty() ? path : path + "&_source=" + encode(String.join(",", fields));
	}

	public String scrollPath(String scrollId) {
		return index.scrollPath(scrollId);
	}

	/**
	 * @return the path that makes the changes of this query's index visible to searches
	 */
	public String refreshPath() {
		return index.cluster().indexPath(index.indexName()) + "/_refresh";
	}

	private static String encode(String text) {
		// Example: age:>35 becomes age%3A%3E35.
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
