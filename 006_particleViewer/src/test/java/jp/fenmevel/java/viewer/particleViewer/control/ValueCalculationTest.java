/*
 * Checks value calculation on a two-point VTK model. A script builds a new variable from an
 * existing one, and the settings save to and load from a properties file. Apply also takes a
 * script still open in the cell editor. startViewer turns on the advanced menu items and imports
 * the model.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.ui.ValueCalculationSettingDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ParticleDrawer;

/** Advanced > Value calculation: a new variable from a script, and its settings file. */
public class ValueCalculationTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MainControl mc;

	@BeforeClass
	public static void startViewer() throws Exception {
		mc = start();
		// As the licensed path does when the advanced licence grants it.
		mc.setEnabledAdvanceFunctionMenuItems(true);
		// Two points, each in its own vertex cell of type 1, with point scalar p of 0.5 and 0.7.
		File vtk = write(tmp.getRoot(), "p.vtk", "# vtk DataFile Version 3.0\nsample\nASCII\nDATASET UNSTRUCTURED_GRID\n"
			+ "POINTS 2 float\n0 0 0 1 0 0\nCELLS 2 4\n1 0\n1 1\nCELL_TYPES 2\n1\n1\n"
			+ "POINT_DATA 2\nSCALARS p float 1\nLOOKUP_TABLE default\n0.5 0.7\n");
		assertTrue(mc.importFilesImpl(new File[] { vtk }, false, false));
	}

	@Test
	public void scriptMakesNewVariableAndSettingsSaveAndLoad() throws Exception {
		ParticleModel model = ((ParticleDrawer) mc.getModelDrawers()[0]).getModel();
		// Scripts name a variable as v followed by its index among the raw labels, so the index of
		// p is needed.
		int p = Arrays.asList(model.getLabelsRaw()).indexOf("p");
		action(mc, "menu.advance.valueCalculation");
		ValueCalculationSettingDialog dialog = waitForWindow(ValueCalculationSettingDialog.class, null);
		JTable table = find(dialog, JTable.class);
		click(dialog, "Add Line");
		// The line just added is the last row; column 1 holds its label, 2 its type and 3 its
		// script.
		int row = table.getRowCount() - 1;

		// An empty script: the error is reported and the model keeps its variables.
		edt(() -> {
			table.setValueAt("twice", row, 1);
			table.setValueAt("float", row, 2);
		});
		clickLater(dialog, "Apply");
		// The message names the line as v plus its row index.
		waitFor(() -> closedMessageContains("v" + row + ": enter a script."), 30000);
		assertNull(model.getValuesFloat("twice"));

		edt(() -> table.setValueAt("v" + p + " * 2", row, 3));
		click(dialog, "Apply");
		// 0.5 * 2 = 1.0 and 0.7 * 2 = 1.4.
		assertArrayEquals(new float[] { 1.0f, 1.4f }, model.getValuesFloat("twice"), 1e-6f);

		File saved = new File(tmp.getRoot(), "saved.properties");
		clickLater(dialog, "Save...");
		chooseFile(saved);
		waitFor(saved::exists, 30000);
		String text = new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1");
		// The saved file must hold the script and label under index 0.
		assertTrue(text, text.contains("script.0=v" + p + " * 2") && text.contains("label.0=twice"));

		File other = write(tmp.getRoot(), "other.properties",
			"nValuesToAdd=1\nnumericalType.0=int\nlabel.0=ten\nscript.0=5 + 5\n");
		clickLater(dialog, "Open...");
		chooseFile(other);
		waitFor(() -> "ten".equals(table.getValueAt(row, 1)), 30000);
		click(dialog, "Apply");
		assertArrayEquals(new int[] { 10, 10 }, model.getValuesInt("ten"));
		// The loaded settings give 5 + 5 = 10 at both points and drop the twice variable made
		// before.
		assertNull(model.getValuesFloat("twice"));

		// A script still being typed, with Enter not pressed, is what Apply takes.
		edt(() -> {
			table.editCellAt(row, 3);
			((JTextField) table.getEditorComponent()).setText("7 + 7");
		});
		click(dialog, "Apply");
		// The uncommitted 7 + 7 yields 14 at both points.
		assertArrayEquals(new int[] { 14, 14 }, model.getValuesInt("ten"));
		click(dialog, "Close");
	}
}
