/*
 * Reads a dump file line by line and replays it against an index as bulk requests. If the first
 * line parses as an index definition with mappings, the index is dropped and re-created from it;
 * otherwise that line is data like the rest. Lines are buffered and sent whenever the buffer
 * reaches twice the cluster batch size, and any remainder is sent at the end. The return value
 * assumes two lines per document, an action line plus a source line, as IndexDump writes them.
 */
package app.job;

import app.model.Cluster;
import app.model.HttpMethod;
import app.core.ElasticClient;
import app.core.JobException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.concurrent.Task;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Read file and send its content as bulk request to target index
 * */
public abstract class IndexRestore extends BaseHttpService<Long> {

    /**
     * Cluster that receives the index definition and the bulks; it also supplies the batch size.
     */
    private final Cluster target;
    private final String indexName;
    private final String filePath;

    protected IndexRestore(Cluster target, String indexName, String filePath) {
        this.target = target;
        this.indexName = indexName;
        this.filePath = filePath;
    }

    @Override
    public String getName() {
        return "Restoring to the index '" + indexName + "'";
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            protected Long restoreIndex() throws JobException {
                long result = 0;

                try (BufferedReader reader = Files.newBufferedReader(Paths.get(filePath), StandardCharsets.UTF_8)) {
                    // True only until the first line has been seen.
                    boolean skipMapping = true;
                    String line;

                    try (CloseableHttpClient client = ElasticClient.createClient(target)) {
                        HttpPut request;
                        CloseableHttpResponse response;
                        StringBuilder body = new StringBuilder();
                        int batch = 0;

                        // Cancellation is checked before each line; a cancelled run still sends
                        // the buffered remainder below.
                        while (!isCancelled() && (line = reader.readLine()) != null) {
                            if (skipMapping) {
                                skipMapping = false;
                                // A first line whose parsed form has mappings is the mapping
                                // header; a first line without them falls through and is counted
                                // as data.
                                if (null != ElasticClient.parseIndex(line).mappings) {
                                    // The delete reply is ignored, so a missing index does not
                                    // block the re-create.
                                    ElasticClient.send(HttpMethod.DELETE, target.indexPath(indexName), target);

                                    String resultJson = ElasticClient.send(HttpMethod.PUT, target.indexPath(indexName), line, target);
                                    // The create reply must contain acknowledged; otherwise the
                                    // restore stops before any data is sent.
                                    if (!resultJson.contains("acknowledged")) {
                                        throw new JobException(errorMessage, resultJson);
                                    }
                                    // The mapping line is neither buffered nor counted.
                                    continue;
                                }
                            }

                            // The appended newline keeps the bulk body newline-delimited,
                            // including after its last line.
                            body.append(line).append("\n");
                            batch++;
                            result++;

                            // Lines, not documents, are counted, so with a batch size of 500 a
                            // bulk goes out every 1000 lines, which is every 500 action and source
                            // pairs.
                            if (batch == target.getBatchSize() * 2) {
                                // send bulk index
                                request = new HttpPut(target.getHost() + target.bulkPath(indexName));
                                request.addHeader("Content-Type", "application/json");
                                request.setEntity(new StringEntity(body.toString(), "UTF-8"));
                                response = client.execute(request);
                                if (response.getStatusLine().getStatusCode() >= 400) {
                                    throw new IOException("Server response: " + response.getStatusLine().getReasonPhrase());
                                }
                                String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                                // Item failures can arrive with a success status, so the body is
                                // also scanned for the errors flag.
                                if (responseBody.contains("\"errors\":true")) {
                                    throw new JobException(errorMessage, responseBody);
                                }

                                // A fresh buffer and counter start the next batch.
                                body = new StringBuilder();
                                batch = 0;
                            }
                        }

                        // Sends the final partial batch, for example the last 300 lines when a
                        // 2300-line file meets a 1000-line threshold.
                        if (batch > 0) {
                            request = new HttpPut(target.getHost() + target.bulkPath(indexName));
                            request.addHeader("Content-Type", "application/json");
                            request.setEntity(new StringEntity(body.toString(), "UTF-8"));
                            response = client.execute(request);
                            if (response.getStatusLine().getStatusCode() >= 400) {
                                throw new IOException("Server response: " + response.getStatusLine().getReasonPhrase());
                            }
                            String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                            if (responseBody.contains("\"errors\":true")) {
                                throw new JobException(errorMessage, responseBody);
                            }
                        }
                    }
                } catch (IOException ex) {
                    // Only the exception message is carried over.
                    throw new JobException(ex.getMessage());
                }

                // Two lines make one document, so a 10-line file without a mapping header gives 5.
                return result / 2;
            }

            @Override
            protected Long call() throws Exception {
                return restoreIndex();
            }
        };
    }
}
