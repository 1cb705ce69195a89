package app;

/**
 * Name and version of the program, sent in the User-Agent of its requests
 */
public final class AppInfo {

	public static final String NAME = "IndexJobs";
	/**
	 * Passed to the licence check and compared by the version command.
	 */
	public static final String VERSION = "1.0.0";

	private AppInfo() {
	}
}
