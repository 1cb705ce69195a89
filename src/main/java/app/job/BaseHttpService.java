package app.job;

import app.AppInfo;

import com.google.gson.Gson;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.concurrent.Service;
import javafx.fxml.FXML;

import org.apache.http.client.methods.HttpGet;

/**
 * Base of the background jobs: connecting to a cluster, saving a query result or checking for a new version
 * Defines common helpers for all of them
 */
public abstract class BaseHttpService<V> extends Service<V> {

	private String startTime;

	static final String errorMessage = "An error occurred, see details";
	static final Gson gson = new Gson();

	/**
	 * Useful to identify this job, similar to a hash
	 *
	 * @return the hash code of the job
	 */
	public int identityHash() {
		return hashCode();
	}

	@FXML
	public abstract String getName();

	@FXML
	public String getStart() {
		return startTime;
	}

	/**
	 * To record start time of the job
	 */
	@Override
	public void start() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		// The start time is recorded before super.start() so it is already set when the job is
		// first shown.
		this.startTime = formatter.format(new Date(System.currentTimeMillis()));

		super.start();
	}

	/**
	 * Adds a recognizable User-Agent header to our outgoing calls
	 *
	 * @param myUri to place the request at
	 * @return a request ready to fire
	 */
	protected HttpGet createRequest(URI myUri) {
		long hash = 0;
		// The id is the sum of the UTF-8 bytes of user name plus architecture, so it stays stable
		// per machine and user without sending either value; for example, bytes 97 and 98 give
		// 195.
		for (byte e : (System.getProperty("user.name") + System.getProperty("os.arch")).getBytes(StandardCharsets.UTF_8)) {
			hash += e;
		}
		String userAgent = AppInfo.NAME + "/" + AppInfo.VERSION
				+ " (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + ") JavaFX/" + System.getProperty("javafx.version")
				+ " " + System.getProperty("java.vendor") + " Id/" + hash;

		HttpGet req = new HttpGet(myUri);
		// setHeader replaces any User-Agent the client would otherwise add.
		req.setHeader("User-Agent", userAgent);

		return req;
	}

	protected abstract void running();

	protected abstract void succeeded();

	protected abstract void failed();
}
