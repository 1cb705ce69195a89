/*
 * Tests the version and licence jobs through Jobs.run, and the version comparison on its own.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.job.VersionCheckService;
import app.model.License;

import org.junit.jupiter.api.Test;

class SiteChecksTest {

	@Test
	void versionReadsTheLatestVersionFromTheDownloadPage() throws Throwable {
		String latest = (String) Jobs.run("version");
		assertEquals("1.2.0", latest);
		assertTrue(VersionCheckService.isNewerVersion(AppInfo.VERSION, latest));
	}

	@Test
	void newerVersionIsComparedNumericallyPartByPart() {
		// Parts compare as numbers, so 10 beats 9; a missing part counts lower, so 1.2.1 is newer
		// than 1.2; equal versions are not newer.
		assertTrue(VersionCheckService.isNewerVersion("1.9", "1.10"));
		assertTrue(VersionCheckService.isNewerVersion("1.2", "1.2.1"));
		assertFalse(VersionCheckService.isNewerVersion("1.2.1", "1.2.1"));
	}

	@Test
	void licenseRefusedByTheServerIsNotValid() throws Throwable {
		License license = (License) Jobs.run("license", "ABCD-1234");
		assertEquals("refused", license.toString());
		// refused is not the exact answer that validate() accepts, so the licence stays invalid.
		assertFalse(license.isValid());
	}
}
