package jp.fenmevel.java.viewer.particleViewer.io;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFrame;

import jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport;
import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An import the importer refuses fails, is reported, and gives the window back. */
public class ImportErrorsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static MainControl mc;

	@BeforeClass
	public static void startTheViewer() throws Exception {
		mc = ViewerTestSupport.start();
	}

	private static void failsAndIsReported(File file) throws Exception {
		assertFalse(mc.importFilesImpl(new File[] { file }, false, false));
		waitFor(() -> closedMessageContains(file.getAbsolutePath()), 30000);
		assertTrue(closedMessageContains(ResourceManager.getInstance().getString("error.importFiles.message")));
		JFrame frame = findWindow(JFrame.class, null);
		edt(() -> assertTrue(frame.isEnabled()));
	}

	@Test(timeout = 60000)
	public void aFileOfUnknownExtensionIsRefused() throws Exception {
		failsAndIsReported(write(tmp.getRoot(), "model.xyz", "3\n0 0 0\n1 0 0\n0 1 0\n"));
	}

	@Test(timeout = 60000)
	public void aBarDiagramWhoseMomentFileIsMissingIsRefused() throws Exception {
		write(tmp.getRoot(), "bars.txt", "1\n1 A\n0 0 0\n1 0 0\n0 1 0\n0 0 1\n");
		failsAndIsReported(write(tmp.getRoot(), "model.bmf", "bars.txt\nmoment.txt\n"));
	}

	@Test(timeout = 60000)
	public void aFileThatCannotBeReadIsRefused() throws Exception {
		failsAndIsReported(new File(tmp.getRoot(), "missing.msh"));
		// A zip that cannot be opened gives no entries to list; the failure is still reported.
		synchronized (CLOSED_MESSAGES) {
			CLOSED_MESSAGES.clear();
		}
		assertFalse(mc.importFilesImpl(new File[] { write(tmp.getRoot(), "broken.zip", "not a zip") }, false, false));
		waitFor(() -> closedMessageContains(ResourceManager.getInstance().getString("error.importFiles.message")), 30000);
	}
}
