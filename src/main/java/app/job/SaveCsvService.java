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

import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Job downloading documents and saving them in CSV format
 */
public abstract class SaveCsvService extends BaseHttpService<Long> {

	private final SearchQuery query;
	private final String filePath;
	private final String queryText;
	private final ArrayList<String> fields;

	/**
	 * Instantiates a new Service to save to disk documents in the indicated file
	 *
	 * @param query query to run
	 * @param filepath path of the target file to save documents to
	 * @param queryText text of the query
	 * @param fields fields to save; when null or empty, the fields of the query are used
	 */
	protected SaveCsvService(SearchQuery query, String filepath, String queryText, ArrayList<String> fields) {
		this.query = query;
		this.filePath = filepath;
		this.queryText = queryText;
		// An empty list counts as absent, so the export never runs with zero columns unless the
		// query itself has none.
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

			protected Long exportCsv() throws JobException {

				long count = 0;
				// The file is truncated or created before any request is made, so a failed query
				// still leaves an empty or header-only file behind.
				try (Writer out = new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8)) {
					// Write headers
					int i = fields.size();
					for (String key : fields) {
						out.write(StringEscapeUtils.escapeCsv(key));
						// The countdown puts a comma between names but not after the last one, so
						// each row has exactly fields.size() - 1 separators.
						if (--i > 0) {
							out.write(",");
						}
					}
					out.write("\n");

					// Run query with result cursor
					String scrollId = null;
					try (final CloseableHttpClient httpClient = ElasticClient.createClient(query.index().cluster())) {
						do {
							if (isCancelled()) { break; }
							// The first pass sends the search with the chosen fields; every later
							// pass only follows the cursor returned by the answer before it.
							HttpGet httpGet = new HttpGet(null != scrollId ? query.index().cluster().getHost() + query.scrollPath(scrollId)
									: query.index().cluster().getHost() + query.getSearchUrl(queryText, fields));

							httpGet.addHeader("Content-Type", "application/json");
							CloseableHttpResponse httpResponse = httpClient.execute(httpGet);

							int statusCode = httpResponse.getStatusLine().getStatusCode();
							// A 4xx or 5xx status aborts the whole export; rows already written
							// stay in the file.
							if (statusCode >= 400) {
								throw new IOException("Server response: " + httpResponse.getStatusLine().getReasonPhrase());
							}

							JsonObject responseJson = JsonParser.parseString(
									EntityUtils.toString(httpResponse.getEntity(), "UTF-8")).getAsJsonObject();

							// Each response carries the cursor id to use for the next page.
							scrollId = responseJson.get("_scroll_id").getAsString();
							// An empty page of hits is the only normal end of the loop besides
							// cancellation.
							if (responseJson.get("hits").getAsJsonObject().get("hits").getAsJsonArray().size() == 0) {
								break;
							}

							// Save to file a CSV line for every result document
							for (JsonElement hit : responseJson.get("hits").getAsJsonObject().get("hits").getAsJsonArray()) {
								i = fields.size();
								for (String key : fields) {
									// A missing field leaves an empty cell but still writes its
									// comma, so columns stay aligned with the header.
									if (hit.getAsJsonObject().get("_source").getAsJsonObject().has(key)) {
										// The value is the JSON text of the element, so strings
										// keep their quotes and objects are written as JSON before
										// CSV escaping.
										out.write(StringEscapeUtils.escapeCsv(hit.getAsJsonObject().get("_source").getAsJsonObject().get(key).toString()));
									}
									if (--i > 0) {
										out.write(",");
									}
								}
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
				return exportCsv();
			}
		};
	}

}
