/*
 * Starts MainControl with different argument lists and checks which files each import option
 * loads, plus the logical operation the threshold view configuration ends up with. It reads the
 * model drawers the 3D view holds once the window is enabled again. startWith turns those drawers
 * into particle counts; modelList waits for the Model List dialog, checks its file count and hides
 * it. Two .par files, of 3 and 4 particles, are written once for the class.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.io.File;

import javax.swing.SwingUtilities;

import jp.fenmevel.java.viewer.particleViewer.ui.ModelListDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ThresholdViewConfiguration;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line options: how the files are imported, and the threshold view's logical operation. */
public class CommandLineOptionsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * a holds 3 particles and b holds 4, so a result of {3, 4} or {3} tells which files were
	 * loaded.
	 */
	static File a, b;

	@BeforeClass
	public static void writeFiles() throws Exception {
		a = write(tmp.getRoot(), "a.par", "3\n0 0 0\n1 0 0\n0 1 0\n");
		b = write(tmp.getRoot(), "b.par", "4\n0 0 0\n1 0 0\n0 1 0\n0 0 1\n");
	}

	/** Starts with those arguments and returns the particle counts of the models shown once the import has ended. */
	static int[] startWith(String... args) throws Exception {
		MainControl mc = start(args);
		Window frame = SwingUtilities.getWindowAncestor(mc.getView3DControl().getGLJPanel());
		// Drawers alone are not enough: the window stays disabled while the import runs, so both
		// conditions are awaited.
		waitFor(() -> mc.getView3DControl().getModelDrawers() != null && frame.isEnabled(), 30000);
		ModelDrawer[] drawers = mc.getView3DControl().getModelDrawers();
		int[] counts = new int[drawers.length];
		for (int i = 0; i < drawers.length; i++) {
			// Coordinates are flat x, y, z triples, so a.par's nine numbers give 3.
			counts[i] = drawers[i].getModel().getCoords().length / 3;
		}
		return counts;
	}

	/** The Model list dialog now showing: its title and its files, after which it is hidden. */
	static String modelList(int nFiles) throws Exception {
		ModelListDialog dialog = waitForWindow(ModelListDialog.class, "Model List");
		assertEquals(nFiles, dialog.getFilePaths().length);
		// Hidden on the event thread, so a later waitForWindow does not find this dialog still
		// showing.
		edt(() -> dialog.setVisible(false));
		return dialog.getTitle();
	}

	@Test
	public void theLastImportOptionDecidesAndTheThresholdOperationIsSet() throws Exception {
		// -importRegular comes after -importModeListDialog, so both files load as a regular
		// import: two models, 3 then 4, and no model list.
		assertArrayEquals(new int[] { 3, 4 },
			startWith("-thresholdViewLogicalOperation=OR", "-importModeListDialog", a.getPath(), "-importRegular", b.getPath()));
		assertEquals(ThresholdViewConfiguration.LOGICAL_OPERATION_OR, ThresholdViewConfiguration.getLogicalOperationMode());
	}

	@Test
	public void importDynamicAnalysisShowsTheFirstAndListsAll() throws Exception {
		assertArrayEquals(new int[] { 3 },
			startWith("-importDynamicAnalysis", "-thresholdViewLogicalOperation=and", a.getPath(), b.getPath()));
		assertEquals("Model List (Dynamic Analysis)", modelList(2));
		assertEquals(ThresholdViewConfiguration.LOGICAL_OPERATION_AND, ThresholdViewConfiguration.getLogicalOperationMode());
	}

	@Test
	public void importModeListDialogShowsTheFirstAndListsAll() throws Exception {
		assertArrayEquals(new int[] { 3 }, startWith("-importModeListDialog", a.getPath(), b.getPath()));
		// Only a.par is shown, but the list dialog names both files.
		assertEquals("Model List", modelList(2));
	}
}
