/*
 * Copies all documents of one index into a named index on a target cluster, which may be a
 * different cluster. When asked, the target index is first deleted and re-created from the source
 * mapping. The task then scrolls through the source with one HTTP client. For each non-empty page
 * it sends a bulk of index actions to the target with a second client, keeping each hit's _type,
 * _id and _source. It stops on cancellation or an empty page and returns the number of documents
 * sent; failures become a JobException.
 */
package app.job;

import app.model.HttpMethod;
import app.model.IndexRef;
import app.core.ElasticClient;
import app.core.JobException;
import app.model.Cluster;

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
 * Generate collection of documents from source index using scroll API and send bulk requests to target index
 * */
public abstract class IndexCopy extends BaseHttpService<Long> {

    /**
     * Source index; supplies its cluster, its mapping JSON and its search and scroll paths.
     */
    private final IndexRef source;
    private final Cluster target;
    private final String targetName;
    /**
     * When true, the target index is dropped and rebuilt before any document is copied.
     */
    private final boolean recreate;

    protected IndexCopy(IndexRef source, Cluster target, String targetName, boolean recreate) {
        this.source = source;
        this.target = target;
        this.targetName = targetName;
        this.recreate = recreate;
    }

    @Override
    public String getName() {
        return "Copy of the index '" + source.indexName() + "'";
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            protected Long copyDocuments() throws JobException {
                long result = 0;

                // The delete reply is ignored, so a missing target index does not stop the
                // re-create.
                if (recreate) {
                    ElasticClient.send(HttpMethod.DELETE, target.indexPath(targetName), target);

                    // The new index gets the source mapping; an errors flag in the reply aborts
                    // the job before any document is read.
                    String body = ElasticClient.send(HttpMethod.PUT, target.indexPath(targetName), source.mappingJson(), target);
                    if (body.contains("\"errors\":true")) {
                        throw new JobException(errorMessage, body);
                    }
                }

                String scrollId = null;

                // The nested try-with-resources closes both clients on every exit path, the target
                // client first.
                try (CloseableHttpClient client = ElasticClient.createClient(source.cluster())) {
                    try (CloseableHttpClient targetClient = ElasticClient.createClient(target)) {
                        do {
                            // Checked once per page, so a cancel takes effect only after the
                            // current page has been sent.
                            if (isCancelled()) {
                                break;
                            }

                            // get next collection
                            HttpGet request;
                            // The first pass opens the scroll with the search path; later passes
                            // follow the id from the previous response.
                            if (null != scrollId) {
                                request = new HttpGet(source.cluster().getHost() + source.scrollPath(scrollId));
                            } else {
                                request = new HttpGet(source.cluster().getHost() + source.searchPath());
                            }
                            request.addHeader("Content-Type", "application/json");

                            CloseableHttpResponse response = client.execute(request);

                            // A status of 400 or above aborts the copy through the IOException
                            // handler.
                            if (response.getStatusLine().getStatusCode() >= 400) {
                                throw new IOException("Server response: " + response.getStatusLine().getReasonPhrase());
                            }

                            JsonObject resultJson = JsonParser
                                    .parseString(EntityUtils.toString(response.getEntity(), "UTF-8"))
                                    .getAsJsonObject();

                            // Each response carries the scroll id to use for the next page.
                            scrollId = resultJson.get("_scroll_id").getAsString();

                            // An empty page ends the scroll.
                            JsonArray hits = resultJson.get("hits").getAsJsonObject().get("hits").getAsJsonArray();
                            if (hits.size() == 0) {
                                break;
                            }

                            StringBuilder body = new StringBuilder();
                            // Each hit adds two newline-terminated lines, an index action and then
                            // the _source document, as the bulk format needs; _type and _id are
                            // copied verbatim as JSON strings, so a target document with the same
                            // id is overwritten.
                            for (JsonElement hit : hits) {
                                body.append("{\"index\": {\"_type\": ");
                                body.append(hit.getAsJsonObject().get("_type").toString());
                                body.append(", \"_id\": ");
                                body.append(hit.getAsJsonObject().get("_id").toString());
                                body.append("}}");
                                body.append("\n");
                                body.append(hit.getAsJsonObject().get("_source").getAsJsonObject().toString());
                                body.append("\n");
                                result++;
                            }

                            // send bulk index
                            HttpPut bulkRequest = new HttpPut(target.getHost() + target.bulkPath(targetName));
                            bulkRequest.addHeader("Content-Type", "application/json");
                            bulkRequest.setEntity(new StringEntity(body.toString(), "UTF-8"));
                            // Sent with the target client, since the target may be another cluster
                            // than the source.
                            response = targetClient.execute(bulkRequest);
                            if (response.getStatusLine().getStatusCode() >= 400) {
                                throw new IOException("Server response: " + response.getStatusLine().getReasonPhrase());
                            }
                            String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                            // A success status can still carry per-item failures, so the errors
                            // flag is checked; the first failing page aborts the copy, and pages
                            // accepted earlier stay in the target.
                            if (responseBody.contains("\"errors\":true")) {
                                throw new JobException(errorMessage, responseBody);
                            }
                        } while (true);
                    }
                } catch (IOException ex) {
                    // Only the exception message is carried over.
                    throw new JobException(ex.getMessage());
                }

                // Count of documents sent in bulks, including those from pages sent before a
                // cancel.
                return result;
            }

            @Override
            protected Long call() throws Exception {
                return copyDocuments();
            }
        };
    }
}
