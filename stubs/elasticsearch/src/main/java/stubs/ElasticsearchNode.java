package stubs;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Starts the real Elasticsearch 7.17 server on this machine, in this process, with http on
 * 127.0.0.1:9200: the server that the jobs and the tests talk to
 */
public class ElasticsearchNode extends Node {

	private ElasticsearchNode(Settings settings) {
		super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "node-1"),
				List.of(Netty4Plugin.class), true);
	}

	public static void main(String[] args) throws Exception {
		Settings settings = Settings.builder()
				.put("path.home", Files.createTempDirectory("elasticsearch").toString())
				.put("cluster.name", "jobs")
				.put("discovery.type", "single-node")
				.put("network.host", "127.0.0.1")
				.put("http.port", 9200)
				.put("transport.type", "netty4")
				.put("http.type", "netty4")
				.put("cluster.routing.allocation.disk.threshold_enabled", false)
				.build();
		new ElasticsearchNode(settings).start();
		// The node's threads are daemons: main waits, or the server would end at once.
		Thread.currentThread().join();
	}
}
