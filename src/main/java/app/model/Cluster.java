package app.model;

/**
 * Elasticsearch server the jobs talk to
 */
public class Cluster {

	private final String host;
	private final int batchSize;
	private final String clusterName;
	private final String version;

	/**
	 * @param host base URL of the server, such as http://localhost:9200
	 * @param batchSize documents per bulk request and per scroll page
	 */
	public Cluster(String host, int batchSize) {
		this(host, batchSize, null, null);
	}

	/**
	 * @param clusterName name of the cluster, as the server reports it
	 * @param version version number of the server, as it reports it
	 */
	public Cluster(String host, int batchSize, String clusterName, String version) {
		this.host = host;
		this.batchSize = batchSize;
		this.clusterName = clusterName;
		this.version = version;
	}

	public String getHost() {
		return host;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public String getClusterName() {
		return clusterName;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * @param name of an index
	 * @return the path of that index
	 */
	public String indexPath(String name) {
		// The name is not encoded, so it must be usable in a URL as it stands.
		return "/" + name;
	}

	/**
	 * @param name of an index
	 * @return the path of the bulk requests into that index
	 */
	public String bulkPath(String name) {
		return indexPath(name) + "/_bulk";
	}

	@Override
	public String toString() {
		// Only the host, so a message that prints a cluster shows just its URL.
		return host;
	}
}
