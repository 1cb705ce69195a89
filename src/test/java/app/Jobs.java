package app;

import javafx.application.Platform;

/**
 * Runs a job as the program builds and runs it, on the JavaFX platform, started once for all tests
 */
final class Jobs {

	static {
		// Platform.startup throws if called twice, so it runs once for the whole test JVM.
		Platform.startup(() -> { });
	}

	private Jobs() {
	}

	/**
	 * @param args the program's command line
	 * @return the job's value
	 * @throws Throwable the job's exception, when it fails
	 */
	static Object run(String... args) throws Throwable {
		return Main.run(Main.job(args));
	}
}
