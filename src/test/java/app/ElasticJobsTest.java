/*
 * Runs each Elasticsearch job through Jobs.run, the same path the command line takes, against a
 * live server at HOST. Each test then checks the job's returned count and what the server or the
 * written file holds. Every test first rebuilds its own index with load(), so tests share no
 * documents. count() refreshes before counting because a job's writes need not be searchable yet.
 * Failures are checked through the JobException that Main.run rethrows.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.ElasticClient;
import app.core.JobException;
import app.model.Cluster;
import app.model.HttpMethod;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElasticJobsTest {

	static final String HOST = "http://localhost:9200";
	static final Cluster CLUSTER = new Cluster(HOST, Main.BATCH_SIZE);
	/**
	 * A keyword mapping that dynamic mapping of a string would not produce, so finding it in a
	 * target shows the mapping was carried over.
	 */
	static final String CODE_MAPPING = "{\"mappings\":{\"properties\":{\"code\":{\"type\":\"keyword\"}}}}";
	/**
	 * Ages 30, 40 and 50 make age:>35 match bob and carol; bob has no city, to show how a missing
	 * field is written.
	 */
	static final String[] PEOPLE = {
			"{\"name\":\"alice\",\"age\":30,\"city\":\"Paris\"}",
			"{\"name\":\"bob\",\"age\":40}",
			"{\"name\":\"carol\",\"age\":50,\"city\":\"Rome\"}" };

	@TempDir
	Path dir;

	/** Creates the index anew, with the mapping when given, holding the documents */
	static void load(String index, String mapping, String... sources) throws JobException {
		// send returns the body whatever the status, so deleting an absent index does not fail.
		ElasticClient.send(HttpMethod.DELETE, "/" + index, CLUSTER);
		if (null != mapping) {
			ElasticClient.send(HttpMethod.PUT, "/" + index, mapping, CLUSTER);
		}
		StringBuilder body = new StringBuilder();
		for (String source : sources) {
			// Each document is an empty index action line followed by its source, and every line
			// ends in a newline as the bulk format needs.
			body.append("{\"index\":{}}\n").append(source).append("\n");
		}
		// refresh=true makes the documents searchable before the job under test scrolls them.
		ElasticClient.send(HttpMethod.POST, "/" + index + "/_bulk?refresh=true", body.toString(), CLUSTER);
	}

	static long count(String index) throws JobException {
		ElasticClient.send(HttpMethod.POST, "/" + index + "/_refresh", CLUSTER);
		return JsonParser.parseString(ElasticClient.send(HttpMethod.GET, "/" + index + "/_count", CLUSTER))
				.getAsJsonObject().get("count").getAsLong();
	}

	static String mapping(String index) throws JobException {
		return ElasticClient.send(HttpMethod.GET, "/" + index + "/_mapping", CLUSTER);
	}

	@Test
	void connectReportsTheClusterNameAndVersion() throws Throwable {
		// The expected name matches the cluster.name that ElasticsearchNode starts its server
		// with.
		Cluster cluster = (Cluster) Jobs.run("connect", HOST);
		assertEquals("jobs", cluster.getClusterName());
		assertEquals("7.17.29", cluster.getVersion());
	}

	@Test
	void csvSavesTheMatchingDocumentsWithTheGivenFields() throws Throwable {
		load("csv", null, PEOPLE);
		Path file = dir.resolve("people.csv");
		assertEquals(2L, Jobs.run("csv", HOST, "csv", file.toString(), "age:>35", "name", "city"));
		// Each value is written as its JSON text inside CSV quotes, with inner quotes doubled, so
		// bob is wrapped in three quotes on each side; bob's missing city leaves an empty last
		// column.
		assertEquals(List.of("name,city", "\"\"\"bob\"\"\",", "\"\"\"carol\"\"\",\"\"\"Rome\"\"\""), Files.readAllLines(file));
	}

	@Test
	void jsonSavesTheSourceOfEachMatchingDocument() throws Throwable {
		load("json", null, PEOPLE);
		Path file = dir.resolve("people.json");
		assertEquals(2L, Jobs.run("json", HOST, "json", file.toString(), "age:>35"));
		assertEquals(List.of(PEOPLE[1], PEOPLE[2]), Files.readAllLines(file));
	}

	@Test
	void deleteRemovesOnlyTheMatchingDocuments() throws Throwable {
		load("delete", null, PEOPLE);
		assertEquals(2L, Jobs.run("delete", HOST, "delete", "age:>35"));
		// Only alice, aged 30, is left.
		assertEquals(1L, count("delete"));
	}

	@Test
	void copyWithRecreateGivesTheTargetTheSourceMappingAndDocuments() throws Throwable {
		load("copy-source", CODE_MAPPING, "{\"code\":\"A1\"}", "{\"code\":\"B2\"}");
		// The target starts with three other documents; a count of 2 afterwards shows recreate
		// dropped them instead of adding to them.
		load("copy-target", null, PEOPLE);
		assertEquals(2L, Jobs.run("copy", HOST, "copy-source", HOST, "copy-target", "recreate"));
		assertEquals(2L, count("copy-target"));
		assertTrue(mapping("copy-target").contains("{\"code\":{\"type\":\"keyword\"}}"));
	}

	@Test
	void dumpWithMappingThenRestoreRebuildsTheIndex() throws Throwable {
		load("dump-source", CODE_MAPPING, "{\"code\":\"A1\"}", "{\"code\":\"B2\"}", "{\"code\":\"C3\"}");
		String file = dir.resolve("dump.json").toString();
		assertEquals(3L, Jobs.run("dump", HOST, "dump-source", file, "mapping"));
		// Makes restore create the index itself, from the mapping line that the dump wrote.
		ElasticClient.send(HttpMethod.DELETE, "/dump-restored", CLUSTER);
		assertEquals(3L, Jobs.run("restore", HOST, "dump-restored", file));
		assertEquals(3L, count("dump-restored"));
		assertTrue(mapping("dump-restored").contains("{\"code\":{\"type\":\"keyword\"}}"));
	}

	@Test
	void compressedDumpIsGzipOfThePlainOne() throws Throwable {
		load("gzip", CODE_MAPPING, "{\"code\":\"A1\"}", "{\"code\":\"B2\"}");
		Path plain = dir.resolve("plain.json");
		Path compressed = dir.resolve("compressed.json.gz");
		Jobs.run("dump", HOST, "gzip", plain.toString(), "mapping");
		Jobs.run("dump", HOST, "gzip", compressed.toString(), "mapping", "gzip");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new GZIPInputStream(Files.newInputStream(compressed)), StandardCharsets.UTF_8))) {
			assertEquals(Files.readAllLines(plain), reader.lines().collect(Collectors.toList()));
		}
	}

	@Test
	void restoreOfMoreThanOneBatchKeepsEveryDocument() throws Throwable {
		List<String> lines = new ArrayList<>();
		// 1201 documents at a batch size of 500 make two full batches and a last one of 201, so a
		// lost remainder would show in the count.
		for (int i = 0; i < 1201; i++) {
			lines.add("{\"index\": {\"_type\": \"_doc\", \"_id\": \"" + i + "\"}}");
			lines.add("{\"n\":" + i + "}");
		}
		Path file = Files.write(dir.resolve("batches.json"), lines);
		ElasticClient.send(HttpMethod.DELETE, "/batches", CLUSTER);
		assertEquals(1201L, Jobs.run("restore", HOST, "batches", file.toString()));
		assertEquals(1201L, count("batches"));
	}

	@Test
	void errorsInTheBulkAnswerOrAnErrorStatusFailTheJob() throws Throwable {
		// The mapping makes age a long, so the string old is rejected for that document, and the
		// test expects the bulk answer's errors:true to fail the job.
		Path file = Files.write(dir.resolve("broken.json"), List.of(
				"{\"mappings\":{\"properties\":{\"age\":{\"type\":\"long\"}}}}",
				"{\"index\": {\"_type\": \"_doc\", \"_id\": \"1\"}}",
				"{\"age\":\"old\"}"));
		JobException broken = assertThrows(JobException.class, () -> Jobs.run("restore", HOST, "broken", file.toString()));
		assertEquals("An error occurred, see details", broken.getMessage());
		assertTrue(broken.getDetails().contains("\"errors\":true"));

		ElasticClient.send(HttpMethod.DELETE, "/missing", CLUSTER);
		JobException missing = assertThrows(JobException.class,
				() -> Jobs.run("dump", HOST, "missing", dir.resolve("missing.json").toString()));
		// Same form as the message that ElasticClient.connect builds from an error status's reason
		// phrase.
		assertEquals("Server response: Not Found", missing.getMessage());
	}
}
