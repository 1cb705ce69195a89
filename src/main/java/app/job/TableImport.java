/*
 * Copies every row of a database table into an index as bulk index actions. The task opens a JDBC
 * connection from the configured DbConfig, reads the whole table with one query, and turns each
 * row into a JSON object keyed by column name. Rows are buffered as two lines each and sent
 * whenever the buffer holds a batch, with the remainder sent after the last row. The loop stops on
 * cancellation or at the end of the rows and returns the number of rows sent; database, JSON and
 * transport failures become a JobException.
 */
package app.job;

import app.model.Cluster;
import app.model.DbConfig;
import app.core.ElasticClient;
import app.core.JobException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.concurrent.Task;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get collection of rows from source database table and send bulk requests to target index
 * */
public abstract class TableImport extends BaseHttpService<Long> {

    private final Cluster target;
    private final String targetName;
    /**
     * Its toString is used as the JDBC URL, together with its username and password.
     */
    private final DbConfig connection;
    private final String tableName;

    protected TableImport(Cluster target, String targetName, DbConfig connection, String tableName) {
        this.target = target;
        this.targetName = targetName;
        this.connection = connection;
        this.tableName = tableName;
    }

    @Override
    public String getName() {
        return "Import of the table '" + tableName + "'";
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            protected Long importTable() throws JobException {
                long result = 0;

                // Closing the connection on exit also ends the statement and result set created
                // from it.
                try (Connection dbConnection = DriverManager.getConnection(
                        connection.toString(), connection.username(), connection.password())) {
                    // The whole table is read with a single statement.
                    ResultSet resultSet = dbConnection.createStatement().executeQuery("SELECT * FROM " + tableName);

                    try (CloseableHttpClient client = ElasticClient.createClient(target)) {
                        HttpPut request;
                        CloseableHttpResponse response;

                        StringBuilder body = new StringBuilder();
                        int batch = 0;
                        while (!isCancelled() && resultSet.next()) {
                            // The action line gives only the _type, set to the table name, and no
                            // _id, so each row is indexed as a new document with a server-assigned
                            // id and a second import adds the rows again.
                            body.append("{\"index\": {\"_type\": \"");
                            body.append(tableName);
                            body.append("\"}}");
                            body.append("\n");

                            JSONObject row = new JSONObject();
                            // JDBC columns are 1-based, hence i + 1; a row with columns id and
                            // name becomes a JSON object with keys id and name.
                            for (int i = 0; i < resultSet.getMetaData().getColumnCount(); i++) {
                                row.put(resultSet.getMetaData().getColumnName(i + 1), resultSet.getObject(i + 1));
                            }

                            body.append(row).append("\n");

                            // Each row adds two lines, so batch counts lines and matches the line
                            // threshold below.
                            batch += 2;
                            result++;

                            // Twice the batch size in lines equals batchSize rows, so with a batch
                            // size of 500 a bulk goes out after row 500, 1000 and so on.
                            if (batch == target.getBatchSize() * 2) {
                                // send bulk index
                                request = new HttpPut(target.getHost() + target.bulkPath(targetName));
                                request.addHeader("Content-Type", "application/json");
                                request.setEntity(new StringEntity(body.toString(), "UTF-8"));
                                response = client.execute(request);
                                if (response.getStatusLine().getStatusCode() >= 400) {
                                    throw new IOException("Server response: " + response.getStatusLine().getReasonPhrase());
                                }
                                String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                                // Item failures can come back with a success status, so the body
                                // is checked for the errors flag.
                                if (responseBody.contains("\"errors\":true")) {
                                    throw new JobException(errorMessage, responseBody);
                                }

                                // A fresh buffer and counter start the next batch.
                                body = new StringBuilder();
                                batch = 0;
                            }
                        }

                        // Sends the leftover rows; 1200 rows with a batch size of 500 leave 200
                        // for this step.
                        if (batch > 0) {
                            request = new HttpPut(target.getHost() + target.bulkPath(targetName));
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
                } catch (IOException | SQLException | JSONException ex) {
                    // Only the exception message is carried over.
                    throw new JobException(ex.getMessage());
                }

                return result;
            }

            @Override
            protected Long call() throws Exception {
                return importTable();
            }
        };
    }
}
