/*
 * Parses the command line into one job, runs it on the JavaFX application thread and turns the
 * outcome into output and an exit code. job() maps the first argument to a job whose overridden
 * running, succeeded and failed hooks print the start, the result or the error. main() then starts
 * the JavaFX platform and blocks in run() until the job's state reaches SUCCEEDED or FAILED. Exit
 * codes are 2 for an unknown or too short command line, 1 for a failed job and 0 otherwise.
 */
package app;

import app.core.JobException;
import app.job.BaseHttpService;
import app.job.ConnectService;
import app.job.DocumentDelete;
import app.job.IndexCopy;
import app.job.IndexDump;
import app.job.IndexRestore;
import app.job.LicenseCheck;
import app.job.SaveCsvService;
import app.job.SaveJsonService;
import app.job.TableImport;
import app.job.VersionCheckService;
import app.model.Cluster;
import app.model.DbConfig;
import app.model.IndexRef;
import app.model.License;
import app.model.SearchQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Worker;

/**
 * Start of the program: runs the job that the command line names and prints its result
 */
public final class Main {

	/**
	 * Page and bulk size of every Cluster built here; the tests reuse it so their clusters match
	 * the program's.
	 */
	static final int BATCH_SIZE = 500;

	private static final String USAGE = String.join("\n",
			"Usage:",
			"  connect <host>",
			"  csv     <host> <index> <file> <query> [<field>...]",
			"  json    <host> <index> <file> <query> [<field>...]",
			"  delete  <host> <index> <query>",
			"  copy    <host> <index> <target host> <target index> [recreate]",
			"  dump    <host> <index> <file> [mapping] [gzip]",
			"  restore <host> <index> <file>",
			"  import  <host> <index> <type> <db host> <db port> <database> <user> <password> <table>",
			"  version",
			"  license <key>");

	private Main() {
	}

	public static void main(String[] args) {
		BaseHttpService<?> job;
		try {
			// Too few arguments surface as ArrayIndexOutOfBoundsException from an args[i] access
			// in job() and are handled like an unknown command.
			job = job(args);
		} catch (ArrayIndexOutOfBoundsException ex) {
			job = null;
		}
		if (null == job) {
			System.err.println(USAGE);
			System.exit(2);
		}
		// Must come before run(), because run() posts the start with Platform.runLater.
		Platform.startup(() -> { });
		try {
			run(job);
		} catch (Throwable ex) {
			// failed() has already printed the message, so only the exit code is set here.
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Starts a job on the JavaFX thread and waits for its end; the platform must be started
	 *
	 * @param job the job to run
	 * @return the job's value
	 * @throws Throwable the job's exception, when it fails
	 */
	static Object run(BaseHttpService<?> job) throws Throwable {
		// Completed on the JavaFX thread and awaited on the calling one, carrying either the job's
		// value or its exception.
		CompletableFuture<Object> end = new CompletableFuture<>();
		Platform.runLater(() -> {
			// Added after the job's own listener, so this runs once succeeded() or failed() has printed.
			job.stateProperty().addListener((observable, before, state) -> {
				if (state == Worker.State.SUCCEEDED) {
					end.complete(job.getValue());
				} else if (state == Worker.State.FAILED) {
					end.completeExceptionally(job.getException());
				}
			});
			// Called inside runLater so the job starts on the JavaFX application thread, after the
			// listener above is in place.
			job.start();
		});
		try {
			return end.get();
		} catch (ExecutionException ex) {
			// Unwraps the cause so callers, such as the tests, see the job's own exception, for
			// example a JobException with its details.
			throw ex.getCause();
		}
	}

	/**
	 * Builds the job that a command line names
	 *
	 * @param args the command and its arguments
	 * @return the job, or null for an unknown command
	 */
	static BaseHttpService<?> job(String... args) {
		List<String> options = Arrays.asList(args);
		switch (args[0]) {
			case "connect":
				return new ConnectService(new Cluster(args[1], BATCH_SIZE)) {
					@Override protected void running() { printStart(this); }
					@Override protected void succeeded() { System.out.println(getValue().getClusterName() + " " + getValue().getVersion()); }
					@Override protected void failed() { printError(this); }
				};
			case "csv":
				return new SaveCsvService(query(args), args[3], args[4], null) {
					@Override protected void running() { printStart(this); }
					@Override protected void succeeded() { System.out.println(getValue()); }
					@Override protected void failed() { printError(this); }
				};
			case "json":
				return new SaveJsonService(query(args), args[3], args[4], null) {
					@Override protected void running() { printStart(this); }
					@Override protected void succeeded() { System.out.println(getValue()); }
					@Override protected void failed() { printError(this); }
				};
			case "delete":
				return new DocumentDelete(new SearchQuery(index(args), args[3], new ArrayList<>()), args[2]) {
					@Override protected void running() { printStart(this); }
					@Override protected void succeeded() { System.out.println(getValue()); }
					@Override protected void failed() { printError(this); }
				};
			case "copy":
				// recreate counts wherever it appears from index 5 on; any other word there is
				// ignored.
				return new IndexCopy(index(args), new Cluster(args[3], BATCH_SIZE), args[4], options.subList(5, args.length).contains("recreate")) {
					@Override protected void running() { printStart(this); }
					@Override protected void succeeded() { System.out.println(getValue()); }
					@Override protected void failed() { printError(this); }
				};
			case "dump":
				// mapping and gzip may come in either order after the file, so dump h i f gzip
				// mapping sets both.
				return new IndexDump(index(args), args[3], options.subList(4, args.length).contains("mapping"), options.subList(4, args.length).contains("gzip")) {
					@Override protected void running() { printStart(this); }
					@Override protected void succeeded() { System.out.println(getValue()); }
					@Override protected void failed() { printError(this); }
				};
			case "restore":
				return new IndexRestore(new Cluster(args[1], BATCH_SIZE), args[2], args[3]) {
					@Override protected void running() { printStart(this); }
					@Override protected void succeeded() { System.out.println(getValue()); }
					@Override protected void failed() { printError(this); }
				};
			case "import":
				return new TableImport(new Cluster(args[1], BATCH_SIZE), args[2],
						new DbConfig(args[3], args[4], Integer.parseInt(args[5]), args[6], args[7], args[8]), args[9]) {
					@Override protected void running() { printStart(this); }
					@Override protected void succeeded() { System.out.println(getValue()); }
					@Override protected void failed() { printError(this); }
				};
			case "version":
				return new VersionCheckService() {
					@Override protected void running() { printStart(this); }
					@Override
					protected void succeeded() {
						// An empty value prints No version found; otherwise the found version is
						// compared with the running one, so 1.2.0 against 1.0.0 prints 1.2.0 is
						// newer than 1.0.0.
						System.out.println(getValue().isEmpty() ? "No version found"
								: getValue() + (isNewerVersion(AppInfo.VERSION, getValue()) ? " is newer than " : " is not newer than ") + AppInfo.VERSION);
					}
					@Override protected void failed() { printError(this); }
				};
			case "license":
				return new LicenseCheck(args[1], AppInfo.VERSION) {
					@Override protected void running() { printStart(this); }
					@Override
					protected void succeeded() {
						License license = getValue();
						// isValid stays false unless validate() was called on this License, which
						// accepts only an answer that trims to valid.
						System.out.println(license + (license.isValid() ? ": the licence is valid" : ": the licence is not valid"));
					}
					@Override protected void failed() { printError(this); }
				};
			default:
				return null;
		}
	}

	private static IndexRef index(String[] args) {
		return new IndexRef(new Cluster(args[1], BATCH_SIZE), args[2]);
	}

	private static SearchQuery query(String[] args) {
		// args[4] is read before subList, so a line with fewer than five arguments fails with
		// ArrayIndexOutOfBoundsException and ends in usage; csv h i f age:>35 name city yields
		// fields [name, city].
		return new SearchQuery(index(args), args[4], new ArrayList<>(Arrays.asList(args).subList(5, args.length)));
	}

	private static void printStart(BaseHttpService<?> job) {
		System.out.println(job.getName() + " started at " + job.getStart());
	}

	private static void printError(BaseHttpService<?> job) {
		// The server's answer follows only for a JobException that carries one.
		System.err.println(job.getException().getMessage());
		if (job.getException() instanceof JobException ex && null != ex.getDetails()) {
			System.err.println(ex.getDetails());
		}
	}
}
