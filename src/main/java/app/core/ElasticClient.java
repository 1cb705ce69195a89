package app.core;

import app.model.Cluster;
import app.model.HttpMethod;
import app.model.Index;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Requests to an Elasticsearch server
 */
public final class ElasticClient {

	/**
	 * Gson is thread-safe, so one instance serves every call.
	 */
	private static final Gson gson = new Gson();

	private ElasticClient() {
	}

	/**
	 * Asks the server who it is
	 *
	 * @param cluster the server to connect to
	 * @return the cluster with the name and version that the server reports
	 * @throws JobException when the server doesn't answer or answers with an error status
	 */
	public static Cluster connect(Cluster cluster) throws JobException {
		// A new client for each request, closed together with its response.
		try (CloseableHttpClient client = createClient(cluster);
				CloseableHttpResponse response = client.execute(new HttpGet(cluster.getHost() + "/"))) {
			// Status 400 or above fails with the reason phrase, such as Server response: Not
			// Found.
			if (response.getStatusLine().getStatusCode() >= 400) {
				throw new JobException("Server response: " + response.getStatusLine().getReasonPhrase());
			}
			JsonObject info = JsonParser.parseString(EntityUtils.toString(response.getEntity(), "UTF-8")).getAsJsonObject();
			// Keeps the host and batch size, and adds the name and version that the server
			// reports.
			return new Cluster(cluster.getHost(), cluster.getBatchSize(),
					info.get("cluster_name").getAsString(), info.getAsJsonObject("version").get("number").getAsString());
		} catch (IOException ex) {
			throw new JobException(ex.getMessage());
		}
	}

	/**
	 * @param cluster the server the client talks to
	 * @return a client to close after use
	 */
	public static CloseableHttpClient createClient(Cluster cluster) {
		return HttpClients.createDefault();
	}

	public static String send(HttpMethod method, String path, Cluster cluster) throws JobException {
		return send(method, path, null, cluster);
	}

	/**
	 * Sends one request to the server
	 *
	 * @param method the request's method
	 * @param path the path on the server
	 * @param body JSON to send, or null for none
	 * @param cluster the server
	 * @return the body of the answer, whatever its status
	 * @throws JobException when the server doesn't answer
	 */
	public static String send(HttpMethod method, String path, String body, Cluster cluster) throws JobException {
		// The path is appended to the host as it is, so it must start with a slash and be encoded
		// already.
		RequestBuilder request = RequestBuilder.create(method.name()).setUri(cluster.getHost() + path);
		if (null != body) {
			request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		}
		try (CloseableHttpClient client = createClient(cluster);
				CloseableHttpResponse response = client.execute(request.build())) {
			// The status is not checked, so callers must look for errors in the body.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException ex) {
			// Only a failure to reach the server or read its answer gets here.
			throw new JobException(ex.getMessage());
		}
	}

	/**
	 * @param line a line of a dump
	 * @return the index that the line describes; its mappings are null unless the line holds them
	 */
	public static Index parseIndex(String line) {
		// Fields of the line other than mappings are ignored.
		return gson.fromJson(line, Index.class);
	}
}
