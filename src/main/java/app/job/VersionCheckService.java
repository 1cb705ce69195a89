/*
 * Fetches a download page in a background task and pulls the first version string out of an h2
 * heading, returning it as the task's value. The task's call runs fetchLatestVersion, which sends
 * the request with the User-Agent built by createRequest and wraps any exception in a
 * JobException. The static isNewerVersion then compares a current version against such a result,
 * one dot-separated component at a time.
 */
package app.job;

import app.core.JobException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Task;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Job to check if a new version is available
 */
public abstract class VersionCheckService extends BaseHttpService<String> {

	/**
	 * The system property app.download.url, when set, replaces the default page address.
	 */
	private static final String DOWNLOAD_URL = System.getProperty("app.download.url", "https://www.appsite.example/download.html");
	/**
	 * Captures the non-blank text of an h2 heading, so "<h2>1.4.2</h2>" yields "1.4.2".
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("<h2>(\\S+)</h2>");
	/**
	 * Only connection setup is bounded by this timeout; reading the response is not.
	 */
	private static final int CONNECT_TIMEOUT_MS = 3000;

	@Override
	public String getName() {
		return "Version check";
	}

	@Override
	protected Task<String> createTask() {
		return new Task<String>() {

			protected String fetchLatestVersion() throws JobException {

				String latestVersion;
				RequestConfig requestConfig = RequestConfig.custom()
						.setConnectTimeout(CONNECT_TIMEOUT_MS)
						.build();

				try (CloseableHttpClient httpClient = HttpClients.custom()
						.setDefaultRequestConfig(requestConfig)
						.build()) {
					HttpGet httpGet = createRequest(new URIBuilder(DOWNLOAD_URL).build());
					try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
						Matcher matcher = VERSION_PATTERN.matcher(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
						// A page without a matching heading gives an empty string rather than an
						// error.
						if (!matcher.find()) {
							return "";
						}
						latestVersion = matcher.group(1);
					}

				} catch (Exception ex) {
					throw new JobException(ex.getMessage());
				}
				return latestVersion;
			}

			@Override
			protected String call() throws Exception {
				return fetchLatestVersion();
			}
		};
	}

	/**
	 * Checks if a version is newer than another
	 *
	 * @param myVersion the current version of the app
	 * @param latestVersion the latest published version
	 * @return true if latestVersion is more recent than myVersion
	 */
	public static boolean isNewerVersion (String myVersion, String latestVersion) {
		String[] myIndexes = myVersion.split("\\.");
		String[] latestIndexes = latestVersion.split("\\.");

		// Skip equal components matching one by one
		int i = 0;
		for (; i < myIndexes.length && i < latestIndexes.length && myIndexes[i].equals(latestIndexes[i]); i++);

		if (i < myIndexes.length && i < latestIndexes.length) {
			// The first differing component decides numerically, so "1.9" against "1.10" stops at
			// i=1 and 10 > 9 gives true; a non-numeric component throws NumberFormatException.
			return Integer.valueOf(latestIndexes[i]).compareTo(Integer.valueOf(myIndexes[i])) > 0;
		} else {
			// With all shared components equal, only a longer latest wins: "1.2" against "1.2.1"
			// is true, equal versions are false.
			return latestIndexes.length - myIndexes.length > 0;
		}
	}

}
