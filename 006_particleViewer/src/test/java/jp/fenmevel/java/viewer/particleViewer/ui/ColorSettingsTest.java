/*
 * Checks the colour settings dialogs against the live 3D view. Each dialog is opened by its menu
 * command and edited through Swing components on the EDT. The result is read from View3DControl,
 * from the ColorBarManager, or from private fields fetched by name. The viewer starts once with
 * the 27-particle lattice from PartialViewDialogTest, whose m values are 1 and 2 and whose p runs
 * from 0 to 1, so the automatic ranges are known. All tests share that viewer and its colour bar,
 * so a setting one test applies stays for the others.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JColorChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.control.UserControl;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ColorBarManager;

/** Settings: the seven colours, colour meaning, colour range, colour distribution, colour bar position and size. */
public class ColorSettingsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MainControl mc;

	@BeforeClass
	public static void startViewer() throws Exception {
		mc = start();
		assertTrue(mc.importFilesImpl(new File[] { write(tmp.getRoot(), "m.vtk", PartialViewDialogTest.lattice()) }, false, false));
	}

	/**
	 * Private _view3D of the 3D control, read through field; manager and the colour bar checks
	 * start from it.
	 */
	private static Object view3D() throws Exception {
		return field(mc.getView3DControl(), "_view3D");
	}

	private static ColorBarManager manager() throws Exception {
		return field(view3D(), "_colorBarManager");
	}

	@Test(timeout = 60000)
	public void theSevenColoursReachTheViewAndTheUserSettings() throws Exception {
		String[] targets = { "backGround", "particle", "node", "edge", "face", "lowerBound", "upperBound" };
		for (int i = 0; i < targets.length; i++) {
			// Only red changes with i, from 0 in steps of 10 up to 60, so each target gets its own
			// colour; the view reports it scaled to 0..1, for example 60 / 255 ≈ 0.235 for
			// upperBound.
			Color color = new Color(10 * i, 100, 200);
			action(mc, "menu.settings.color." + targets[i]);
			ChooseColorDialog d = waitForWindow(ChooseColorDialog.class, null);
			edt(() -> find(d, JColorChooser.class).setColor(color));
			click(d, "OK");
			// The colour is read from the view only after the dialog is gone.
			waitFor(() -> !d.isShowing(), 10000);
			float[] shown = mc.getView3DControl().getColor("color." + targets[i]);
			assertArrayEquals(targets[i], new float[] { 10 * i / 255f, 100 / 255f, 200 / 255f }, new float[] { shown[0], shown[1], shown[2] }, 1e-3f);
		}
		UserControl uc = UserControl.getInstance();
		// The user settings keep 0..255 ints: background is target 0 with red 0, upperBound is
		// target 6 with red 60, and face keeps blue 200.
		assertEquals(0, uc.getColorForBackGround()[0]);
		assertEquals(60, uc.getColorForUpperBound()[0]);
		assertEquals(200, uc.getColorForFace()[2]);
	}

	@Test(timeout = 60000)
	public void colourMeaningAndRange() throws Exception {
		action(mc, "variable.m");
		waitFor(() -> "m".equals(mc.getCurrentVariableName()), 10000);
		// The automatic range follows the variable: m holds 1 and 2, so its maximum is 2, and p =
		// i / 26 spans exactly 0 to 1.
		assertEquals(2f, manager().getRangeMax(), 0f);
		action(mc, "variable.p");
		waitFor(() -> "p".equals(mc.getCurrentVariableName()), 10000);
		assertEquals(0f, manager().getRangeMin(), 0f);
		assertEquals(1f, manager().getRangeMax(), 0f);

		action(mc, "menu.settings.colorRange");
		ColorRangeDialog d = waitForWindow(ColorRangeDialog.class, "Color Range");
		JTextField min = field(d, "_tfRangeMin");
		JTextField max = field(d, "_tfRangeMax");
		click(d, "Manual");
		edt(() -> {
			min.setText("0.2");
			max.setText("0.8");
		});
		// Apply leaves the dialog open, so the same fields are reused for the refused case below.
		click(d, "Apply");
		assertEquals(0.2f, manager().getRangeMin(), 0f);
		assertEquals(0.8f, manager().getRangeMax(), 0f);

		// A minimum above the maximum is refused.
		edt(() -> min.setText("0.9"));
		click(d, "Apply");
		waitFor(() -> closedMessageContains("Enter numbers for the minimum and maximum"), 10000);
		// The refused Apply leaves the earlier manual minimum of 0.2 in place.
		assertEquals(0.2f, manager().getRangeMin(), 0f);

		// Auto then OK returns to p's full range of 0 to 1 and closes the dialog.
		click(d, "Auto");
		click(d, "OK");
		assertEquals(0f, manager().getRangeMin(), 0f);
		assertEquals(1f, manager().getRangeMax(), 0f);
		assertFalse(d.isShowing());
	}

	@Test(timeout = 60000)
	public void colourDistributionLoadsAppliesAndSaves() throws Exception {
		// Type 1 with one delimiter at 0.4, colour 0 red and colour 1 blue; the manager reports
		// colours as RGBA floats, so red reads {1, 0, 0, 1}.
		File in = write(tmp.getRoot(), "in.properties",
			"Type=1\nnDelimiters=1\nPosition0=0.4\nRed0=255\nGreen0=0\nBlue0=0\nRed1=0\nGreen1=0\nBlue1=255\n");
		action(mc, "menu.settings.colorBar.colorDistribution");
		ChangeColorDistributionDialog d = waitForWindow(ChangeColorDistributionDialog.class, "Color Distribution");
		// The button is pressed later rather than waited on, so this thread stays free to answer
		// the file chooser it opens.
		clickLater(d, "Open...");
		chooseFile(in);
		// An empty task is queued behind the file choice, so the loaded values are in the dialog
		// before Apply.
		edt(() -> { });
		click(d, "Apply");
		ColorBarManager m = manager();
		assertEquals(ColorBarManager.TYPE_DISCRETE, m.getColorBarType());
		assertEquals(1, m.getNumDelimiters());
		assertEquals(0.4f, m.getDelimitPositions()[0], 0f);
		assertArrayEquals(new float[] { 1, 0, 0, 1 }, m.getDelimitColors()[0], 1e-6f);
		assertArrayEquals(new float[] { 0, 0, 1, 1 }, m.getDelimitColors()[1], 1e-6f);

		File out = new File(tmp.getRoot(), "out.properties");
		clickLater(d, "Save As...");
		chooseFile(out);
		// The file is written after the chooser closes, so the test waits for it to have content
		// before loading it.
		waitFor(() -> out.length() > 0, 10000);
		Properties saved = new Properties();
		try (FileInputStream fis = new FileInputStream(out)) {
			saved.load(fis);
		}
		// The saved values match what was loaded: type 1, position 0.4, and Blue1 kept as the int
		// 255.
		assertEquals("1", saved.getProperty("Type"));
		assertEquals("0.4", saved.getProperty("Position0"));
		assertEquals("255", saved.getProperty("Blue1"));

		// Without colours the check fails and the colour bar keeps its distribution.
		click(d, "Clear");
		click(d, "Apply");
		waitFor(() -> closedMessageContains("Some values are invalid. Positions must be"), 10000);
		assertEquals(0.4f, manager().getDelimitPositions()[0], 0f);
		click(d, "Close");

		// A new dialog opens on the explanation tab, where OK keeps the distribution applied.
		action(mc, "menu.settings.colorBar.colorDistribution");
		ChangeColorDistributionDialog again = waitForWindow(ChangeColorDistributionDialog.class, "Color Distribution");
		click(again, "OK");
		assertEquals(ColorBarManager.TYPE_DISCRETE, manager().getColorBarType());
		assertEquals(0.4f, manager().getDelimitPositions()[0], 0f);
	}

	@Test(timeout = 60000)
	public void openedDiscreteSettingReplacesTheDefaultDelimiters() throws Exception {
		File in = write(tmp.getRoot(), "one.properties",
			"Type=1\nnDelimiters=1\nPosition0=0.3\nRed0=255\nGreen0=0\nBlue0=0\nRed1=0\nGreen1=0\nBlue1=255\n");
		action(mc, "menu.settings.colorBar.colorDistribution");
		ChangeColorDistributionDialog d = waitForWindow(ChangeColorDistributionDialog.class, "Color Distribution");
		JTabbedPane tabs = find(d, JTabbedPane.class);
		// The discrete defaults (0.2, 0.4, 0.6, 0.8), then the file opened from the continuous tab.
		edt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Discrete")));
		click(d, "Default (discrete)");
		edt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Continuous")));
		clickLater(d, "Open...");
		chooseFile(in);
		edt(() -> { });
		// Apply must take the opened one-delimiter setting, not the four defaults set just before
		// it, so the count is 1 at 0.3.
		click(d, "Apply");
		assertEquals(ColorBarManager.TYPE_DISCRETE, manager().getColorBarType());
		assertEquals(1, manager().getNumDelimiters());
		assertEquals(0.3f, manager().getDelimitPositions()[0], 0f);
		click(d, "Close");
	}

	@Test(timeout = 60000)
	public void colourBarPositionAndSize() throws Exception {
		action(mc, "menu.settings.colorBar.positionAndSize");
		ChangeColorBarPositionAndSizeDialog d = waitForWindow(ChangeColorBarPositionAndSizeDialog.class, "Color Bar Position");
		JTextField width = field(d, "_tfWidth");
		JTextField height = field(d, "_tfHeight");
		edt(() -> {
			width.setText("40");
			height.setText("200");
		});
		// Left applies at once: the drawer's private fields show position 1 and the typed size of
		// 40 by 200 pixels.
		click(d, "Left");
		Object drawer = field(view3D(), "_colorBarDrawer");
		assertEquals(1, (int) field(drawer, "_colorBarPosition"));
		assertEquals(40, (int) field(drawer, "_colorBarWidth"));
		assertEquals(200, (int) field(drawer, "_colorBarHeight"));

		edt(() -> width.setText("wide"));
		// A width that is not a whole number is refused with a message; the width stays 40 and the
		// dialog stays open.
		click(d, "OK");
		waitFor(() -> closedMessageContains("whole numbers of pixels"), 10000);
		assertEquals(40, (int) field(drawer, "_colorBarWidth"));
		assertTrue(d.isShowing());

		// Sizes below the minimum are raised, and the dialog shows what was used.
		edt(() -> width.setText("3"));
		click(d, "OK");
		// Here the minimum width is 10.
		assertEquals("10", width.getText());
		assertFalse(d.isShowing());
	}
}
