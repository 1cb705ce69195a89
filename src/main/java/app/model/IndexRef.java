package app.model;

import app.core.ElasticClient;
import app.core.JobException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An index of a cluster
 *
 * @param cluster the cluster that holds the index
 * @param indexName the name of the index
 */
public record IndexRef(Cluster cluster, String indexName) {

	/**
	 * @return the path that opens a scroll over the whole index, a page holding the cluster's batch size
	 */
	public String searchPath() {
		// Each following page must be asked for within one minute, or the scroll expires.
		return cluster.indexPath(indexName) + "/_search?scroll=1m&size=" + cluster.getBatchSize();
	}

	/**
	 * @param scrollId id of an open scroll
	 * @return the path of the scroll's next page
	 */
	public String scrollPath(String scrollId) {
		// The scroll id is encoded because it goes into the query string.
		return "/_search/scroll?scroll=1m&scroll_id=" + URLEncoder.encode(scrollId, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the mapping of the index from its cluster
	 *
	 * @return on one line, the body that creates an index with the same mapping
	 * @throws JobException when the server has no such index or doesn't answer
	 */
	public String mappingJson() throws JobException {
		String body = ElasticClient.send(HttpMethod.GET, cluster.indexPath(indexName), cluster);
		// For a missing index the answer is an error object that has no key with the index name.
		JsonElement index = JsonParser.parseString(body).getAsJsonObject().get(indexName);
		if (null == index) {
			throw new JobException("An error occurred, see details", body);
		}
		JsonObject mapping = new JsonObject();
		// Only the mappings are copied; the source's aliases and settings are left out.
		mapping.add("mappings", index.getAsJsonObject().get("mappings"));
		return mapping.toString();
	}
}
