package app.job;

import app.model.SearchQuery;
import app.core.ElasticClient;
import app.core.JobException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javafx.concurrent.Task;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Job downloading documents and saving them in JSON format
 */
public abstract class SaveJsonService extends BaseHttpService<Long> {

	private final SearchQuery query;
	private final String filePath;
	private final String queryText;
	private final ArrayList<String> fields;

	/**
	 * Instantiates a new Service to save to disk documents in the indicated file
	 *
	 * @param query    query to run
	 * @param filePath path of the target file to save documents to
	 * @param queryText text of the query
	 * @param fields fields of the query; when null or empty, the fields of the query are used
	 */
	protected SaveJsonService(SearchQuery query, String filePath, String queryText, ArrayList<String> fields) {
		this.query = query;
		this.filePath = filePath;
		this.queryText = queryText;
		// An empty list counts as absent, so the search falls back to the query's own fields.
		if (null != fields && 0 != fields.size()) {
			this.fields = fields;
		} else {
			this.fields = query.getFields();
		}
	}

	@Override
	public String getName() {
		return "Save of '" + query.index().indexName() + "' documents";
	}

	@Override
	protected Task<Long> createTask() {
		return new Task<Long>() {

			protected Long exportJson() throws JobException {

				long count = 0;
				// The file is created or truncated before the first request, so an error or
				// cancellation leaves a partial file.
				try (Writer out = new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8)) {
					// Run query with result cursor
					String scrollId = null;
					try (final CloseableHttpClient httpClient = ElasticClient.createClient(query.index().cluster())) {
						do {
							if (isCancelled()) { break; }
							// Only the first request carries the search and field list; later ones
							// follow the cursor.
							HttpGet httpGet = new HttpGet(null != scrollId ? query.index().cluster().getHost() + query.scrollPath(scrollId)
									: query.index().cluster().getHost() + query.getSearchUrl(queryText, fields));

							httpGet.addHeader("Content-Type", "application/json");
							CloseableHttpResponse httpResponse = httpClient.execute(httpGet);

							int statusCode = httpResponse.getStatusLine().getStatusCode();
							// Any 4xx or 5xx status ends the job with the reason phrase as the
							// message.
							if (statusCode >= 400) {
								throw new IOException("Server response: " + httpResponse.getStatusLine().getReasonPhrase());
							}

							JsonObject responseJson = JsonParser.parseString(
									EntityUtils.toString(httpResponse.getEntity(), "UTF-8")).getAsJsonObject();

							// Each response carries the cursor id to use for the next page.
							scrollId = responseJson.get("_scroll_id").getAsString();
							// An empty page is the normal end of the results.
							if (responseJson.get("hits").getAsJsonObject().get("hits").getAsJsonArray().size() == 0) {
								break;
							}

							// Save to file a JSON line for every result document
							for (JsonElement hit : responseJson.get("hits").getAsJsonObject().get("hits").getAsJsonArray()) {

								// Each document's _source is written as one compact JSON object
								// per line, giving newline-delimited JSON.
								out.write(gson.toJson(hit.getAsJsonObject().get("_source").getAsJsonObject()));
								out.write("\n");
								count++;
							}

						} while (true); // until the end of results
					}

				} catch (IOException ex) {
					throw new JobException(ex.getMessage());
				}

				return count;
			}

			@Override
			protected Long call() throws Exception {
				return exportJson();
			}
		};
	}

}
