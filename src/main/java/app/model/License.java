package app.model;

/**
 * Licence as the licence server answers for a key
 */
public class License {

	private final String answer;
	private boolean valid;

	/**
	 * @param answer the licence server's answer; the licence stays refused until validated
	 */
	public License(String answer) {
		this.answer = answer;
	}

	/**
	 * Accepts the licence only when the server's answer confirms the key
	 */
	public void validate() {
		// Exact match after trimming, so Valid, or valid followed by more text, is refused.
		valid = "valid".equals(answer.trim());
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public String toString() {
		return answer;
	}
}
