package app.job;

import app.model.Cluster;
import app.core.ElasticClient;
import app.core.JobException;

import javafx.concurrent.Task;

/**
 * Job connecting to a cluster
 */
public abstract class ConnectService extends BaseHttpService<Cluster> {

	private final Cluster connection;

	/**
	 * Instantiates a new job service for connecting to the indicated cluster
	 *
	 * @param connection cluster to connect to
	 */
	protected ConnectService(Cluster connection) {
		this.connection = connection;
	}

	@Override
	public String getName() {
		return "Connecting to " + connection.toString();
	}

	@Override
	protected Task<Cluster> createTask() {
		// The connection attempt runs inside the task, so it happens off the JavaFX application
		// thread.
		return new Task<Cluster>() {

			protected Cluster connect() throws JobException {
				// Whatever this returns becomes the task value handed to succeeded(); a
				// JobException sends the job to failed().
				return ElasticClient.connect(connection);
			}

			@Override
			protected Cluster call() throws Exception {
				return connect();
			}
		};
	}

}
