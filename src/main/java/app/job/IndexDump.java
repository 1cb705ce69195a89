/*
 * Writes every document of an index to a file, optionally gzip-compressed, as newline-delimited
 * bulk index actions. If requested, the first line holds the index mapping JSON, which
 * IndexRestore checks for on the first line it reads. Documents are fetched page by page with the
 * scroll API over one HTTP client. Each hit becomes an action line followed by its _source line.
 * The loop ends on cancellation or an empty page, and the number of documents written is returned.
 */
package app.job;

import app.model.IndexRef;
import app.core.ElasticClient;
import app.core.JobException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javafx.concurrent.Task;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Generate collection of documents from source index using scroll API and save to file
 * */
public abstract class IndexDump extends BaseHttpService<Long> {

    private final IndexRef source;
    private final String filePath;
    /**
     * When true, the mapping JSON is written as the file's first line.
     */
    private final boolean withMapping;
    /**
     * When true, the file is written through a GZIP stream.
     */
    private final boolean compressed;

    protected IndexDump(IndexRef source, String filePath, boolean withMapping, boolean compressed) {
        this.source = source;
        this.filePath = filePath;
        this.withMapping = withMapping;
        this.compressed = compressed;
    }

    @Override
    public String getName() {
        return "Dumping of the index '" + source.indexName() + "'";
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            protected Long dumpDocuments() throws JobException {
                long result = 0;

                // The file is opened, and truncated if it exists, before any request, so a failed
                // or cancelled dump still leaves a file; closing the writer also finishes the GZIP
                // trailer.
                try (Writer writer = new OutputStreamWriter(compressed
                                ? new GZIPOutputStream(new FileOutputStream(filePath))
                                : new FileOutputStream(filePath)
                        , StandardCharsets.UTF_8)) {

                    String scrollId = null;

                    // dump index mappings
                    if (withMapping) {
                        // The mapping must fit on one line, because IndexRestore treats only the
                        // first line as the mapping.
                        writer.write(source.mappingJson());
                        writer.write("\n");
                    }

                    try (CloseableHttpClient client = ElasticClient.createClient(source.cluster())) {
                        do {
                            // Checked once per page; documents already written stay in the file.
                            if (isCancelled()) {
                                break;
                            }

                            // get next collection
                            HttpGet request;
                            // The first pass opens the scroll; later passes continue from the last
                            // returned id.
                            if (null != scrollId) {
                                request = new HttpGet(source.cluster().getHost() + source.scrollPath(scrollId));
                            } else {
                                request = new HttpGet(source.cluster().getHost() + source.searchPath());
                            }
                            request.addHeader("Content-Type", "application/json");

                            CloseableHttpResponse response = client.execute(request);

                            // A status of 400 or above aborts the dump through the IOException
                            // handler.
                            if (response.getStatusLine().getStatusCode() >= 400) {
                                throw new IOException("Server response: " + response.getStatusLine().getReasonPhrase());
                            }

                            JsonObject resultJson = JsonParser
                                    .parseString(EntityUtils.toString(response.getEntity(), "UTF-8"))
                                    .getAsJsonObject();

                            // Each response carries the scroll id to use for the next page.
                            scrollId = resultJson.get("_scroll_id").getAsString();

                            JsonArray hits = resultJson.get("hits").getAsJsonObject().get("hits").getAsJsonArray();
                            // An empty page ends the scroll.
                            if (hits.size() == 0) {
                                break;
                            }

                            // Each document takes two lines, so 3 documents without a mapping give
                            // 6 lines; IndexRestore relies on this pairing when it divides its
                            // line count by 2.
                            for (JsonElement hit : hits) {
                                writer.write("{\"index\": {\"_type\": ");
                                writer.write(hit.getAsJsonObject().get("_type").toString());
                                writer.write(", \"_id\": ");
                                writer.write(hit.getAsJsonObject().get("_id").toString());
                                writer.write("}}");
                                writer.write("\n");
                                writer.write(hit.getAsJsonObject().get("_source").getAsJsonObject().toString());
                                writer.write("\n");
                                result++;
                            }
                        } while (true);
                    }
                } catch (IOException ex) {
                    // Only the exception message survives.
                    throw new JobException(ex.getMessage());
                }

                return result;
            }

            @Override
            protected Long call() throws Exception {
                return dumpDocuments();
            }
        };
    }
}
