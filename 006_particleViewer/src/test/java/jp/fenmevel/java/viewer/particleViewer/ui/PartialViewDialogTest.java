/*
 * Exercises the partial view dialog on a 27-particle 3x3x3 VTK lattice and reads each outcome from
 * the PartialViewConfiguration returned by the 3D control. Each dialog change for clipping,
 * transparent view and the threshold table is checked against the configuration at once, with no
 * Apply. A bad plane coefficient must leave the configuration unchanged. The lattice builder is
 * package-visible because ColorSettingsTest loads the same model.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.ui.render.PartialViewConfiguration;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ThresholdViewConfiguration;

/** Settings > Partial view: clipping, transparent view, threshold view, and the error on a bad plane. */
public class PartialViewDialogTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MainControl mc;

	/** A 3x3x3 lattice (spacing 1) with an int variable m (1 or 2) and a float variable p. */
	static String lattice() {
		// Point i sits at (i % 3, i / 3 % 3, i / 9); m is 1 on the z = 0 layer (i < 9) and 2 above
		// it, and p = i / 26 runs from 0 at point 0 to exactly 1 at point 26.
		int n = 27;
		StringBuilder pts = new StringBuilder(), cells = new StringBuilder(), types = new StringBuilder();
		StringBuilder m = new StringBuilder(), p = new StringBuilder();
		for (int i = 0; i < n; i++) {
			pts.append(i % 3).append(' ').append(i / 3 % 3).append(' ').append(i / 9).append('\n');
			cells.append("1 ").append(i).append('\n');
			types.append("1\n");
			m.append(i < 9 ? 1 : 2).append('\n');
			p.append(i / 26f).append('\n');
		}
		// CELLS has size 2n = 54 because each cell line holds two numbers, and cell type 1 makes
		// every point a VTK vertex.
		return "# vtk DataFile Version 3.0\nlattice\nASCII\nDATASET UNSTRUCTURED_GRID\nPOINTS " + n + " float\n" + pts
			+ "CELLS " + n + " " + 2 * n + "\n" + cells + "CELL_TYPES " + n + "\n" + types + "POINT_DATA " + n
			+ "\nSCALARS m int 1\nLOOKUP_TABLE default\n" + m + "SCALARS p float 1\nLOOKUP_TABLE default\n" + p;
	}

	@BeforeClass
	public static void startViewer() throws Exception {
		mc = start();
		// As the licensed path does when the advance licence grants it: the threshold tab appears.
		edt(() -> mc.setEnabledAdvanceFunctionMenuItems(true));
		assertTrue(mc.importFilesImpl(new File[] { write(tmp.getRoot(), "m.vtk", lattice()) }, false, false));
	}

	private static PartialViewConfiguration conf() {
		return mc.getView3DControl().getPartialViewConfiguration();
	}

	@Test(timeout = 60000)
	public void clippingTransparencyAndThresholdChangeThePartialView() throws Exception {
		action(mc, "menu.settings.partialView");
		PartialViewDialog d = waitForWindow(PartialViewDialog.class, "Partial View");
		float[] box = mc.getView3DControl().getBoundingBoxOfModels();
		float distance = mc.getView3DControl().getDistance();

		// Clipping: slice only, along X, one slice further in, clipped particles transparent.
		click(d, "Slice only");
		click(d, "X");
		assertEquals(PartialViewConfiguration.SLICE_MODE_SLICE_ONLY, conf().getSliceMode());
		assertEquals(PartialViewConfiguration.SLICE_DIRECTION_X, conf().getSliceDirection());
		JButton increase = field(d, "_btSlicePositionXIncrease");
		edt(increase::doClick);
		// One press moves the X slice one particle distance in from the first bounding-box value.
		assertEquals(box[0] + distance, conf().getSlicePosition(), 1e-6);
		click(d, "Render clipped particles as transparent");
		assertTrue(conf().toRenderClippedParticles());

		// Transparent view: unchecking the value 1 of m leaves only 2 opaque.
		click(d, "Enable transparent view");
		JCheckBox[][] values = field(d, "_cbVariablesInt");
		// values[0][0] is the box for the first value of the first int variable, here m = 1.
		edt(values[0][0]::doClick);
		assertTrue(conf().isTransparentViewEnabled());
		assertEquals("m", conf().getVariableNameForTransparentView());
		assertEquals(Arrays.asList(2), conf().getListOfIntValuesForTransparentView());

		// Threshold view: one row p in [0.2, 0.8].
		DefaultTableModel table = field(d, "_tableModelThresholdView");
		// The table edits must reach the configuration through the table model alone, with no
		// Apply click.
		edt(() -> {
			table.setValueAt("p", 0, 0);
			table.setValueAt("0.2", 0, 1);
			table.setValueAt("0.8", 0, 2);
		});
		ThresholdViewConfiguration threshold = conf().getThresholdViewConfiguration();
		assertEquals(1, threshold.getNumEntities());
		assertEquals("p", threshold.getListOfVariableNames().get(0));
		assertEquals(0.8f, threshold.getListOfThresholdMax().get(0), 0f);
		click(d, "Close");
	}

	@Test(timeout = 60000)
	public void aBadPlaneCoefficientIsReportedAndChangesNothing() throws Exception {
		action(mc, "menu.settings.partialView");
		PartialViewDialog d = waitForWindow(PartialViewDialog.class, "Partial View");
		click(d, "Slice only");
		click(d, "Arbitrary");
		assertEquals(PartialViewConfiguration.SLICE_DIRECTION_ARBITRARY, conf().getSliceDirection());
		assertEquals(1f, conf().getPlaneCoefficientA(), 0f);

		JTextField a = field(d, "_tfCoefficientAOfPlane");
		edt(() -> {
			a.setText("abc");
			// postActionEvent fires the field's action as Enter would, and the message below
			// follows from it.
			a.postActionEvent();
		});
		waitFor(() -> closedMessageContains("Some values are invalid."), 10000);
		// No message may contain the text dialog.partialView, and the refused value leaves the
		// direction and coefficient A, still 1, unchanged.
		assertFalse(closedMessageContains("dialog.partialView"));
		assertEquals(PartialViewConfiguration.SLICE_DIRECTION_ARBITRARY, conf().getSliceDirection());
		assertEquals(1f, conf().getPlaneCoefficientA(), 0f);
		click(d, "Close");
	}
}
