/*
 * Tests the import command against a live PostgreSQL database and Elasticsearch server. Each test
 * fills a table over JDBC, runs the job through Jobs.run, then compares the job's count with the
 * index's document count.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.ElasticClient;
import app.core.JobException;
import app.model.HttpMethod;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

class TableImportTest {

	/**
	 * In DbConfig's argument order: type, host, port, database, user, password; command() copies
	 * it into positions 3 to 8.
	 */
	static final String[] DATABASE = { "postgresql", "localhost", "5432", "jobs", "jobs", "jobs" };

	@Test
	void importSendsEveryRowOfTheTable() throws Throwable {
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/jobs", "jobs", "jobs")) {
			connection.createStatement().execute("DROP TABLE IF EXISTS items");
			connection.createStatement().execute("CREATE TABLE items (id integer, name text)");
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO items VALUES (?, ?)")) {
				// 1201 rows cross two batch boundaries at a batch size of 500.
				for (int i = 0; i < 1201; i++) {
					insert.setInt(1, i);
					insert.setString(2, "item " + i);
					insert.addBatch();
				}
				insert.executeBatch();
			}
		}
		ElasticClient.send(HttpMethod.DELETE, "/items", ElasticJobsTest.CLUSTER);
		assertEquals(1201L, Jobs.run(command("items", "items")));
		assertEquals(1201L, ElasticJobsTest.count("items"));
	}

	@Test
	void importOfAMissingTableFails() {
		JobException missing = assertThrows(JobException.class, () -> Jobs.run(command("nothing", "no_such_table")));
		// The test expects PostgreSQL's error text for an unknown relation within the job's
		// message.
		assertTrue(missing.getMessage().contains("\"no_such_table\" does not exist"));
	}

	static String[] command(String index, String table) {
		String[] args = { "import", ElasticJobsTest.HOST, index, null, null, null, null, null, null, table };
		System.arraycopy(DATABASE, 0, args, 3, DATABASE.length);
		return args;
	}
}
