/*
 * Drives the settings dialogs and checks that accepted values reach the 3D view, the models or
 * UserControl, while refused ones raise a message and change nothing. Most checks go through
 * enter, which opens a SetParameterDialog by its menu command, types into its text field and
 * clicks Apply. Refusals are therefore read from the recorded closed messages rather than from the
 * dialog. Tests reopen the 5x5x5 lattice as needed, and every test shares one viewer, so settings
 * such as the particle distance carry over between them.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.control.UserControl;
import jp.fenmevel.java.viewer.particleViewer.model.TextureBoardModel;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.VectorArrowConfiguration;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/** Settings: particle distance, vector arrows, the parameter dialogs, fonts and options. */
public class SettingsMenuTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MainControl mc;
	/**
	 * Written once in startViewer and opened again by each test that needs a fresh model.
	 */
	private static File vtk;

	/** A 5x5x5 lattice (spacing 1) with a vector variable v. */
	private static String lattice() {
		// Point i sits at (i % 5, i / 5 % 5, i / 25), so point 62 is the centre (2, 2, 2); v is
		// (1, i % 5, 0).
		int n = 125;
		StringBuilder pts = new StringBuilder(), cells = new StringBuilder(), types = new StringBuilder(), v = new StringBuilder();
		for (int i = 0; i < n; i++) {
			pts.append(i % 5).append(' ').append(i / 5 % 5).append(' ').append(i / 25).append('\n');
			cells.append("1 ").append(i).append('\n');
			types.append("1\n");
			v.append("1 ").append(i % 5).append(" 0\n");
		}
		return "# vtk DataFile Version 3.0\nlattice\nASCII\nDATASET UNSTRUCTURED_GRID\nPOINTS " + n + " float\n" + pts
			+ "CELLS " + n + " " + 2 * n + "\n" + cells + "CELL_TYPES " + n + "\n" + types + "POINT_DATA " + n
			+ "\nVECTORS v float\n" + v;
	}

	@BeforeClass
	public static void startViewer() throws Exception {
		mc = start();
		vtk = write(tmp.getRoot(), "lattice.vtk", lattice());
	}

	private static void open(File f) {
		assertTrue(mc.importFilesImpl(new File[] { f }, false, false));
	}

	/** Opens the parameter dialog by its menu item, enters the text and applies it. */
	private static SetParameterDialog enter(String command, String title, String text) throws Exception {
		action(mc, command);
		SetParameterDialog d = waitForWindow(SetParameterDialog.class, title);
		edt(() -> find(d, JTextField.class).setText(text));
		click(d, "Apply");
		// An empty task is queued behind the Apply click, so the click's work on the EDT runs
		// first.
		edt(() -> { });
		return d;
	}

	private static Object view3D() throws Exception {
		return field(mc.getView3DControl(), "_view3D");
	}

	@Test(timeout = 60000)
	public void particleDistanceReExtractsTheSurface() throws Exception {
		open(vtk);
		ModelDrawer drawer = mc.getView3DControl().getModelDrawers()[0];
		byte[] levels = drawer.getModel().getSurfaceLevels();
		// At unit spacing the particle distance is 1, so the centre has neighbours on every side.
		assertEquals(1f, mc.getView3DControl().getDistance(), 1e-6);
		assertTrue(levels[62] > 0); // the centre lies beneath the surface

		// Half the spacing: no particle has a neighbour within reach, so all are on the surface.
		enter("menu.settings.distance", "Particle Distance", "0.5");
		// The surface is re-extracted after the dialog, so the test waits on the distance before
		// reading the levels.
		waitFor(() -> mc.getView3DControl().getDistance() == 0.5f, 30000);
		for (byte level : drawer.getModel().getSurfaceLevels()) {
			assertEquals(0, level);
		}

		// -1 is refused, and the distance stays at the 0.5 set just before.
		SetParameterDialog d = enter("menu.settings.distance", "Particle Distance", "-1");
		waitFor(() -> closedMessageContains("Enter a positive number."), 10000);
		assertEquals(0.5f, mc.getView3DControl().getDistance(), 0f);
		click(d, "Close");
	}

	@Test(timeout = 60000)
	public void parameterDialogsSetModulusBufferChartHeightAndWindowSize() throws Exception {
		open(vtk);
		enter("menu.settings.modulusForDisplacement", "Modulus for Displacement", "3.5");
		// The modulus is visible only as the ModulusForDisplacement=3.5 entry among the view
		// configurations.
		assertTrue(Arrays.asList(mc.getView3DControl().getViewConfigurations()).contains("ModulusForDisplacement=3.5"));
		enter("menu.settings.modulusForDisplacement", "Modulus for Displacement", "x");
		waitFor(() -> closedMessageContains("Enter a number."), 10000);
		assertTrue(Arrays.asList(mc.getView3DControl().getViewConfigurations()).contains("ModulusForDisplacement=3.5"));

		enter("menu.settings.pickBufferSize", "Pick Buffer Size", "500");
		assertEquals(500, (int) field(view3D(), "_selectBufferSize"));
		// Clears the recorded messages, so the wait below matches a new message and not one left
		// by an earlier test.
		CLOSED_MESSAGES.clear();
		enter("menu.settings.pickBufferSize", "Pick Buffer Size", "0");
		waitFor(() -> closedMessageContains("Enter a positive integer."), 10000);
		assertEquals(500, (int) field(view3D(), "_selectBufferSize"));

		View2D frame = findWindow(View2D.class, null);
		// Width and height are given as one comma-separated text, and the main frame must take
		// exactly 800 by 600.
		enter("menu.settings.windowSize", "Window Size", "800, 600");
		assertEquals(800, frame.getWidth());
		assertEquals(600, frame.getHeight());
		enter("menu.settings.windowSize", "Window Size", "");
		waitFor(() -> closedMessageContains("Enter the width and height"), 10000);
		assertEquals(800, frame.getWidth());

		// The chart height is that of the bending moment charts (a BMF model).
		write(tmp.getRoot(), "bars.txt", "1\n1 A\n0 0 0\n1 0 0\n0 1 0\n0 0 1\n");
		write(tmp.getRoot(), "moment.txt", "##### Process 1 : 0.0\n#### BarID 1, Elemset A\n p0 = ( 0.0, 0.0, 0.0)\n"
			+ " p1 = ( 1.0, 0.0, 0.0)\n v1 = ( 0.0, 1.0, 0.0)\n v2 = ( 0.0, 0.0, 1.0)\n Number of evaluation points= 2\n"
			+ "# x Mz\n0.0 1.0\n1.0 2.0\n");
		// model.bmf names bars.txt and moment.txt, one per line; opening it gives a
		// TextureBoardModel, whose chart height is the setting checked.
		open(write(tmp.getRoot(), "model.bmf", "bars.txt\nmoment.txt\n"));
		TextureBoardModel board = (TextureBoardModel) mc.getView3DControl().getModelDrawers()[0].getModel();
		SetParameterDialog d = enter("menu.settings.chartHeight", "Chart Height", "300");
		assertEquals(300, board.getChartHeight());
		// Cleared again because the pick buffer check above already recorded "Enter a positive
		// integer.", which would satisfy the wait at once.
		CLOSED_MESSAGES.clear();
		enter("menu.settings.chartHeight", "Chart Height", "x");
		waitFor(() -> closedMessageContains("Enter a positive integer."), 10000);
		assertEquals(300, board.getChartHeight());
		click(d, "Close");
	}

	@Test(timeout = 60000)
	public void vectorArrowsFollowTheDialog() throws Exception {
		open(vtk);
		action(mc, "menu.settings.vector");
		VectorConfigurationDialog d = waitForWindow(VectorConfigurationDialog.class, "Vector Settings");
		// The dialog's private label list gives the combo index of vX, vY and vZ, so the test does
		// not depend on label order.
		List<String> labels = Arrays.asList((String[]) field(d, "_variableLabels"));
		for (String axis : new String[] { "X", "Y", "Z" }) {
			JComboBox<?> combo = field(d, "_cbVariableLabelsFor" + axis);
			edt(() -> combo.setSelectedIndex(labels.indexOf("v" + axis)));
		}
		click(d, "Uniform length");
		JTextField interval = field(d, "_tfInterval");
		edt(() -> {
			interval.setText("2");
			// The interval is committed as Enter would commit it, and the arrow configuration
			// updates without Apply.
			interval.postActionEvent();
		});
		VectorArrowConfiguration conf = mc.getView3DControl().getVectorArrowConfiguration();
		assertEquals("vX", conf.getVariableLabelForX());
		assertEquals("vZ", conf.getVariableLabelForZ());
		assertTrue(conf.getIsUniformedLength());
		assertEquals(2f, conf.getInterval(), 0f);

		edt(() -> {
			interval.setText("0");
			interval.postActionEvent();
		});
		waitFor(() -> closedMessageContains("Some values are invalid."), 10000);
		// The refused interval 0 must leave the same configuration object in place, still at 2.
		assertSame(conf, mc.getView3DControl().getVectorArrowConfiguration());
		assertEquals(2f, conf.getInterval(), 0f);
		click(d, "Close");
	}

	@Test(timeout = 60000)
	public void theThreeFontsReachTheView() throws Exception {
		String[] targets = { "variableName", "colorBar", "axisLabel" };
		String[] titles = { "Variable Name", "Color Bar", "Axis Label" };
		// Each of the three font dialogs is set to size 21 bold, applied and closed before the
		// next menu command.
		for (int i = 0; i < 3; i++) {
			action(mc, "menu.settings.font." + targets[i]);
			FontChooserDialog d = waitForWindow(FontChooserDialog.class, titles[i]);
			JSpinner size = find(d, JSpinner.class);
			JCheckBox bold = field(d, "_cbBold");
			edt(() -> {
				size.setValue(21);
				bold.setSelected(true);
			});
			click(d, "Apply");
			click(d, "Close");
			waitFor(() -> !d.isShowing(), 10000);
		}
		UserControl uc = UserControl.getInstance();
		for (Font f : new Font[] { uc.getFontForVariableName(), uc.getFontForColorBar(), uc.getFontForAxisLabel() }) {
			assertEquals(21, f.getSize());
			assertTrue(f.isBold());
		}
		Object colorBar = field(view3D(), "_colorBarDrawer");
		// UserControl and the colour bar and axis label drawers must hold equal fonts, read from
		// their private fields.
		assertEquals(uc.getFontForVariableName(), field(colorBar, "_fontVariableName"));
		assertEquals(uc.getFontForColorBar(), field(colorBar, "_fontColorBar"));
		assertEquals(uc.getFontForAxisLabel(), field(field(view3D(), "_axisLabelDrawerX"), "_font"));
	}

	@Test(timeout = 60000)
	public void optionsShowAFileAndAreSaved() throws Exception {
		File dat = write(tmp.getRoot(), "dat.properties", "Pre.nLines=1\nParticle.nItems=3\n");
		action(mc, "menu.settings.option");
		OptionDialog d = waitForWindow(OptionDialog.class, "Options");
		JTextField datPath = field(d, "_tfDATPropertiesFile");
		JTextField degree = field(d, "_tfDegreeForRotation");
		edt(() -> datPath.setText(dat.getPath()));
		JButton show = field(d, "_btShowDATPropertiesFile");
		// The button opens a dialog, so it is clicked later and the test waits for that window
		// instead.
		javax.swing.SwingUtilities.invokeLater(show::doClick);
		CopyableInformationDialog info = waitForWindow(CopyableInformationDialog.class, "Format definition.");
		// The dialog must show the file's text, compared after trimming both texts.
		assertEquals(new String(Files.readAllBytes(dat.toPath()), "UTF-8").trim(), find(info, JTextArea.class).getText().trim());
		click(info, "Close");

		edt(() -> degree.setText("abc"));
		click(d, "OK");
		// The bad angle keeps the dialog open, and the DAT path typed earlier is not stored
		// either.
		waitFor(() -> closedMessageContains("Invalid rotation angle : abc"), 10000);
		assertTrue(d.isShowing());
		assertNotEquals(dat.getPath(), UserControl.getInstance().getDATPropertiesFilePath());

		edt(() -> degree.setText("45"));
		click(d, "OK");
		assertFalse(d.isShowing());
		assertEquals(45f, UserControl.getInstance().getDegreeForRotation(), 0f);
		assertEquals(dat.getPath(), UserControl.getInstance().getDATPropertiesFilePath());
		// OK also writes the user settings to userSetting.properties in Common.PATH_TMPDIR, where
		// the angle appears as 45.0.
		String saved = new String(Files.readAllBytes(new File(Common.PATH_TMPDIR, "userSetting.properties").toPath()), "UTF-8");
		assertTrue(saved.contains("degreeForRotation=45.0"));
	}
}
