/*
 * Opens Help > About and checks its version and build labels, then triggers File > Reboot and
 * checks that a new main window replaces the old one. Name order is forced, so the a_ test runs
 * while the first window still exists.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;

/** Help > About, then File > Reboot (last, as it replaces the window). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AboutAndRebootTest {

	private static MainControl mc;

	@BeforeClass
	public static void startViewer() throws Exception {
		mc = start();
	}

	@Test
	public void a_aboutShowsTheBuildNumbersOfTheLibraries() throws Exception {
		action(mc, "menu.help.about");
		AboutDialog about = waitForWindow(AboutDialog.class, null);
		// The dialog's label texts are gathered so that each failed check prints all of them.
		List<String> texts = new ArrayList<String>();
		for (JLabel label : findAll(about, JLabel.class)) {
			texts.add(label.getText());
		}
		assertTrue(texts.toString(), texts.contains("ParticleViewerHPC Ver3.0"));
		assertTrue(texts.toString(), texts.contains("Build No. 3.0.0"));
		assertTrue(texts.toString(), texts.contains("Build No. of PSE library stand-in"));
		assertTrue(texts.toString(), texts.contains("Build No. of MDP library stand-in"));
		assertTrue(texts.toString(), texts.contains("Build No. of GU library stand-in"));
		assertTrue(texts.toString(), texts.contains("Build No. of MFM library 3.0.0"));
		click(about, "OK");
		assertFalse(about.isVisible());
	}

	@Test
	public void b_rebootClosesTheWindowAndOpensAFreshOne() throws Exception {
		View2D old = findWindow(View2D.class, null);
		action(mc, "menu.file.reboot");
		// Waiting until the old frame is no longer displayable keeps the next window lookup from
		// returning it; the test then expects status 99.
		waitFor(() -> !old.isDisplayable(), 30000);
		View2D fresh = waitForWindow(View2D.class, null);
		assertNotSame(old, fresh);
		assertEquals(99, mc.getStatus());
	}
}
