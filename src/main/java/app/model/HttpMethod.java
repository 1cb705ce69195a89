package app.model;

/**
 * Methods of the requests that the jobs send with ElasticClient.send
 */
public enum HttpMethod {
	/**
	 * Each name is sent as the request method, so it must match an HTTP method.
	 */
	GET, POST, PUT, DELETE
}
