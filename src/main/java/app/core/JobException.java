package app.core;

/**
 * Failure of a job, with the server's answer as details where there is one
 */
public class JobException extends Exception {

	/**
	 * Null when there is no server answer, for example when the connection fails.
	 */
	private final String details;

	public JobException(String message) {
		this(message, null);
	}

	/**
	 * @param message what went wrong
	 * @param details the server's answer that tells why
	 */
	public JobException(String message, String details) {
		super(message);
		this.details = details;
	}

	/**
	 * @return the server's answer, or null when there is none
	 */
	public String getDetails() {
		return details;
	}
}
