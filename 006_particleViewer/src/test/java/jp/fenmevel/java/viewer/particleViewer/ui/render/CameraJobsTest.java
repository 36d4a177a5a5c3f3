/*
 * Drives the camera commands of the View menu on one shared viewer that holds the 5 x 5 x 5
 * lattice, and checks each result in two ways: by reading back the camera's "label=value"
 * configuration lines and by comparing screenshots. The three camera tests begin with
 * menu.view.resetCamera because the static viewer carries camera state from one test to the next,
 * whatever order JUnit runs them in. assertSameView compares transformations within a float
 * tolerance, while some checks compare the raw strings exactly.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.HashSet;

import javax.swing.JSpinner;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.control.UserControl;
import jp.fenmevel.java.viewer.particleViewer.ui.PointStyleChooserDialog;

/**
 * View menu and toolbar jobs on the camera: projection, reserved and rotated viewpoints, memorized
 * viewpoints, auto fitting and reset, and the particle styles.
 */
public class CameraJobsTest {

	/**
	 * Created before startViewer runs, so openLattice can write its file into the folder's root.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MainControl mc;
	/**
	 * This is the lattice's ParticleDrawer, and particleStyles reads its private style fields.
	 */
	private static ParticleDrawer drawer;

	@BeforeClass
	public static void startViewer() throws Exception {
		mc = start();
		drawer = MeshGenerationJobTest.openLattice(mc, tmp.getRoot());
	}

	private static void run(String command) throws Exception {
		edt(() -> mc.action(command));
	}

	/** The value of one line of the camera's configuration, e.g. "Perspective". */
	private static String camera(String label) {
		// The label is matched together with its "=", so a label only matches a line whose key is
		// exactly that label. When no line matches, null is returned and any caller that splits
		// the value fails.
		for (String line : mc.getView3DControl().getViewConfigurations()) {
			if (line.startsWith(label + "=")) {
				// For example, "Perspective=false" with the 11-character label gives the text from
				// index 12, "false".
				return line.substring(label.length() + 1);
			}
		}
		return null;
	}

	private static void assertSameView(String expected) {
		// The values are compared number by number within 1e-4, so views that differ only by float
		// rounding still match, as after a rotation and its inverse.
		String[] a = expected.split(",");
		String[] b = camera("TransformationOfModel").split(",");
		assertEquals(a.length, b.length);
		for (int i = 0; i < a.length; i++) {
			assertEquals(Float.parseFloat(a[i].trim()), Float.parseFloat(b[i].trim()), 1e-4f);
		}
	}

	@Test
	public void projectionReservedViewpointsAndRotation() throws Exception {
		run("menu.view.resetCamera");
		BufferedImage perspective = screen(mc);
		run("menu.view.projection.orthographic");
		assertEquals("false", camera("Perspective"));
		assertTrue(changedPixels(perspective, screen(mc)) > 100);
		run("menu.view.projection.perspective");
		assertEquals("true", camera("Perspective"));
		// Going back to perspective must reproduce the first image exactly.
		assertEquals(0, changedPixels(perspective, screen(mc)));

		// Each reserved viewpoint looks from its own side.
		HashSet<String> views = new HashSet<String>();
		for (String side : new String[] { "xFore", "xBack", "yFore", "yBack", "zFore", "zBack" }) {
			run("menu.view.viewpoint.reserved." + side);
			views.add(camera("TransformationOfModel"));
		}
		// Six distinct strings show that no two reserved viewpoints share a transformation.
		assertEquals(6, views.size());

		// Each rotation turns the view, and its opposite turns it back.
		for (String axis : new String[] { "x", "y", "z" }) {
			// This is the exact string before the turn. A turn must change it, but the opposite
			// turn only has to restore it within tolerance.
			String view = camera("TransformationOfModel");
			BufferedImage before = screen(mc);
			run("menu.view.viewpoint.rotate." + axis + "Fore");
			assertNotEquals(view, camera("TransformationOfModel"));
			assertTrue(axis, changedPixels(before, screen(mc)) > 100);
			run("menu.view.viewpoint.rotate." + axis + "Back");
			assertSameView(view);
		}
	}

	@Test
	public void panOffsetKeepsItsPlaceAcrossTheProjections() throws Exception {
		run("menu.view.resetCamera");
		// A pan of 100 pixels to the right, as a configuration line gives it.
		edt(() -> mc.setViewParameters("Translate", new String[] { "100", "0" }));
		// The first entry of CenterOfView carries the horizontal pan.
		float x = Float.parseFloat(camera("CenterOfView").split(",")[0]);
		assertNotEquals(0f, x, 0f);
		run("menu.view.projection.orthographic");
		float orthographic = Float.parseFloat(camera("CenterOfView").split(",")[0]);
		run("menu.view.projection.perspective");
		float back = Float.parseFloat(camera("CenterOfView").split(",")[0]);
		// The camera is reset before the asserts, so a failed assert does not leave the pan behind
		// for the other tests.
		run("menu.view.resetCamera");
		// Orthographic projection scales the centre by 5: a perspective x of 0.2 becomes 1.0. The
		// tolerance is relative to |x|.
		assertEquals(5 * x, orthographic, Math.abs(x) * 1e-4f);
		assertEquals(x, back, Math.abs(x) * 1e-4f);
	}

	@Test
	public void memorizedViewpointsAutoFittingAndReset() throws Exception {
		run("menu.view.resetCamera");
		String initial = camera("TransformationOfModel");
		run("menu.view.viewpoint.memorizeViewpoint.1");
		run("menu.view.viewpoint.rotate.yFore");
		String turned = camera("TransformationOfModel");
		// A slot never memorized changes nothing; slot 1 brings the memorized view back.
		run("menu.view.viewpoint.recallViewpoint.2");
		assertEquals(turned, camera("TransformationOfModel"));
		run("menu.view.viewpoint.recallViewpoint.1");
		assertSameView(initial);

		run("menu.view.viewpoint.rotate.xFore");
		run("menu.view.viewpoint.autoFitting");
		// Auto fitting must also bring back the orientation that reset gives.
		assertSameView(initial);
		run("menu.view.viewpoint.rotate.zFore");
		run("menu.view.resetCamera");
		assertSameView(initial);
	}

	@Test
	public void particleStyles() throws Exception {
		BufferedImage before = screen(mc);
		action(mc, "menu.view.particleStyle.regular");
		PointStyleChooserDialog dialog = waitForWindow(PointStyleChooserDialog.class, "Regular Particles");
		edt(() -> find(dialog, JSpinner.class).setValue(12));
		click(dialog, "Circle");
		click(dialog, "OK");
		// OK commits the choice both to UserControl and to the drawer.
		assertEquals("circle", UserControl.getInstance().getPointStyleRegular());
		assertEquals(12, UserControl.getInstance().getPointSizeRegular());
		assertEquals("circle", field(drawer, "_pointStyleRegular"));
		assertTrue(changedPixels(before, screen(mc)) > 1000);

		// Cancel takes back what the dialog changed.
		action(mc, "menu.view.particleStyle.special");
		PointStyleChooserDialog special = waitForWindow(PointStyleChooserDialog.class, "Special Particles");
		float size = field(drawer, "_pointSizeSpecial");
		edt(() -> find(special, JSpinner.class).setValue(30));
		// A spinner change reaches the drawer while the dialog is still open.
		assertEquals(30f, (Float) field(drawer, "_pointSizeSpecial"), 0f);
		click(special, "Cancel");
		assertEquals(size, (Float) field(drawer, "_pointSizeSpecial"), 0f);
	}
}
