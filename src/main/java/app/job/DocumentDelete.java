/*
 * Deletes every document matched by a search query, page by page, using the scroll API. The task
 * opens one HTTP client for the query's cluster. It fetches the first page with the search path
 * and later pages with the scroll id that each response returns. For each non-empty page it sends
 * one bulk request of delete actions. The loop ends on cancellation or an empty page; the index is
 * then refreshed and the count of delete actions sent is returned, while any transport or parse
 * failure surfaces as a JobException.
 */
package app.job;

import app.model.HttpMethod;
import app.model.SearchQuery;
import app.core.ElasticClient;
import app.core.JobException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import javafx.concurrent.Task;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Generate collection of documents and send delete requests
 * */
public abstract class DocumentDelete extends BaseHttpService<Long> {

    /**
     * Query whose matches are deleted; it also supplies the cluster, the scroll, search and
     * refresh paths, and the index named in the bulk path.
     */
    private final SearchQuery source;
    /**
     * Index name passed to the search path, so it only affects the first page.
     */
    private final String indexName;

    protected DocumentDelete(SearchQuery source, String indexName) {
        this.source = source;
        this.indexName = indexName;
    }

    @Override
    public String getName() {
        return "Removing of the documents";
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {

            // Counts delete actions queued, not deletions confirmed by the server; a page whose
            // bulk reports errors throws before anything is returned.
            protected Long deleteDocuments() throws JobException {
                long result = 0;
                String scrollId = null;

                try (CloseableHttpClient client = ElasticClient.createClient(source.index().cluster())) {
                    do {
                        // Checked once per page, so a cancel takes effect after the current bulk
                        // completes, and a cancelled run still reaches the refresh below.
                        if (isCancelled()) {
                            break;
                        }

                        // get next collection
                        HttpGet request;
                        // The first pass has no scroll id and opens the scroll with the search;
                        // every later pass continues it.
                        if (null != scrollId) {
                            request = new HttpGet(source.index().cluster().getHost() + source.scrollPath(scrollId));
                        } else {
                            request = new HttpGet(source.index().cluster().getHost() + source.searchPath(indexName));
                        }
                        request.addHeader("Content-Type", "application/json");

                        CloseableHttpResponse response = client.execute(request);

                        // Any status of 400 or above aborts the whole job through the IOException
                        // handler below.
                        if (response.getStatusLine().getStatusCode() >= 400) {
                            throw new IOException("Server response: " + response.getStatusLine().getReasonPhrase());
                        }

                        // parse response
                        JsonObject resultJson = JsonParser
                                .parseString(EntityUtils.toString(response.getEntity(), "UTF-8"))
                                .getAsJsonObject();

                        // Each response carries the scroll id to use for the next page.
                        scrollId = resultJson.get("_scroll_id").getAsString();

                        // An empty hits array means the scroll is exhausted.
                        JsonArray hits = resultJson.get("hits").getAsJsonObject().get("hits").getAsJsonArray();
                        if (hits.size() == 0) {
                            break;
                        }

                        // send deletes
                        StringBuilder body = new StringBuilder();
                        for (JsonElement hit : hits) {
                            // Each hit becomes one newline-terminated action line;
                            // JsonElement.toString keeps the JSON quotes, so a hit with _type doc
                            // and _id 7 yields {"delete": {"_type": "doc", "_id": "7"}}.
                            body.append("{\"delete\": {\"_type\": ");
                            body.append(hit.getAsJsonObject().get("_type").toString());
                            body.append(", \"_id\": ");
                            body.append(hit.getAsJsonObject().get("_id").toString());
                            body.append("}}");
                            body.append("\n");
                            result++;
                        }

                        // The action lines carry no index, so the bulk path names the query's
                        // index.
                        HttpPut bulkRequest = new HttpPut(source.index().cluster().getHost() + source.index().cluster().bulkPath(source.index().indexName()));
                        bulkRequest.addHeader("Content-Type", "application/json");
                        bulkRequest.setEntity(new StringEntity(body.toString(), "UTF-8"));

                        response = client.execute(bulkRequest);

                        if (response.getStatusLine().getStatusCode() >= 400) {
                            throw new IOException("Server response: " + response.getStatusLine().getReasonPhrase());
                        }

                        String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                        // The bulk API can answer with a success status while single items fail,
                        // so the body is also scanned for the errors flag.
                        if (responseBody.contains("\"errors\":true")) {
                            throw new JobException(errorMessage, responseBody);
                        }
                    } while (true);
                } catch (IOException ex) {
                    // Only the message is kept; the cause is not attached.
                    throw new JobException(ex.getMessage());
                }

                // Refreshes so the deletions become visible to searches; this step is skipped when
                // the loop ends with an exception.
                ElasticClient.send(HttpMethod.POST, source.refreshPath(), source.index().cluster());

                return result;
            }

            @Override
            protected Long call() throws Exception {
                return deleteDocuments();
            }
        };
    }
}
