/*
 * Checks the local licence check of LicenseManager with no licence file and with a file that holds
 * no licence. Each test points the shared singleton at its own temporary file and then reads the
 * result code, message and title.
 */
package jp.fenmevel.java.license.licenseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LicenseManager init(File licenseFile) throws Exception {
		// The same singleton serves every test, so each one calls init and then sets its own file.
		LicenseManager lm = LicenseManager.getInstance();
		lm.init();
		// _localfile is private, so reflection replaces it with the test's file after init.
		Field f = LicenseManager.class.getDeclaredField("_localfile");
		f.setAccessible(true);
		f.set(lm, licenseFile);
		return lm;
	}

	@Test
	public void withoutLicenseFileTheCheckFailsAtLocalWithItsMessage() throws Exception {
		// The file is never created.
		LicenseManager lm = init(new File(tmp.getRoot(), "license"));
		assertEquals(LicenseManager.FAIL_AT_LOCAL, lm.checkLocalOnly("ParticleViewerHPC", "Ver3.0", "1"));
		assertTrue(lm.getLicenseMessage().startsWith("No licence file was found."));
		assertTrue(lm.getLicenseMessage().endsWith("ParticleViewerHPC Ver3.0 will be shut down."));
		assertEquals("No licence", lm.getLicenseMessageTitle());
	}

	@Test
	public void aFileThatIsNoLicenceIsRefused() throws Exception {
		File license = tmp.newFile("license");
		Files.write(license.toPath(), "not a licence".getBytes("UTF-8"));
		LicenseManager lm = init(license);
		int result = lm.checkLocalOnly("ParticleViewerHPC", "Ver3.0", "1");
		assertNotEquals(LicenseManager.LICENSED, result);
		// Refusals are negative codes, so any negative result passes and no particular code is
		// required.
		assertTrue(result < 0);
		assertFalse(lm.getLicenseMessage().isEmpty());
		assertFalse(lm.getLicenseMessageTitle().isEmpty());
	}
}
