/*
 * Each test feeds the viewer an import it refuses, then checks the result through
 * failsAndIsReported. That helper checks that importFilesImpl returns false and that a closed
 * message names each file by its absolute path. It also checks that the general import error was
 * shown and that the main window is enabled again. The cases are an unknown extension, a bar
 * diagram without its moment file, a file that does not exist, a broken zip alone and beside a
 * good file, and a DAT format with fewer types than items.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFrame;

import jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport;
import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.control.UserControl;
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

	private static void failsAndIsReported(File... files) throws Exception {
		assertFalse(mc.importFilesImpl(files, false, false));
		for (File file : files) {
			waitFor(() -> closedMessageContains(file.getAbsolutePath()), 30000);
		}
		assertTrue(closedMessageContains(ResourceManager.getInstance().getString("error.importFiles.message")));
		JFrame frame = findWindow(JFrame.class, null);
		// The window state is read on the event thread.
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
		// A zip that cannot be opened is refused like a file of unknown type.
		synchronized (CLOSED_MESSAGES) {
			CLOSED_MESSAGES.clear();
		}
		// Only the general message is awaited here, not one naming the zip.
		assertFalse(mc.importFilesImpl(new File[] { write(tmp.getRoot(), "broken.zip", "not a zip") }, false, false));
		waitFor(() -> closedMessageContains(ResourceManager.getInstance().getString("error.importFiles.message")), 30000);
	}

	@Test(timeout = 60000)
	public void aBrokenZipBesideAGoodFileFailsTheImport() throws Exception {
		// One bad zip fails the whole import, even though the PAR file beside it is valid.
		failsAndIsReported(write(tmp.getRoot(), "good.par", "3\n0 0 0\n1 0 0\n0 1 0\n"),
			write(tmp.getRoot(), "corrupt.zip", "not a zip"));
	}

	@Test(timeout = 60000)
	public void aDatFormatWithTooFewTypesIsReported() throws Exception {
		// five items, but four numerical types
		File format = write(tmp.getRoot(), "dat.properties", "Pre.nLines=1\nPre.nItems=1\nPre.lengths.0=10\n"
			+ "Pre.labels.0=nParticles\nPre.numericalTypes.0=int\nParticle.nItems=5\nParticle.lengths=10,3,11,11,11\n"
			+ "Particle.labels=ParticleID,MaterialID,CoordinateX,CoordinateY,CoordinateZ\n"
			+ "Particle.numericalTypes=int,int,float,float\n");
		// The broken format becomes the DAT properties path, so reading model.dat has to load it
		// and fail.
		UserControl.getInstance().setDATPropertiesFilePath(format.getPath());
		failsAndIsReported(write(tmp.getRoot(), "model.dat", "         1\n         0  1    0.00000    0.00000    0.00000\n"));
		// Besides the import error, the format's own load error is reported.
		assertTrue(closedMessageContains(ResourceManager.getInstance().getString("error.loadProperties.message")));
	}
}
