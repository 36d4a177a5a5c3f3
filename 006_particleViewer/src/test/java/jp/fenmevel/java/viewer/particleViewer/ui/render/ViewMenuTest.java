/*
 * Checks View menu jobs against three things: the ViewConfiguration flags, drawer fields read
 * through field, and screenshot differences. One viewer is started for the whole class. Each test
 * opens the lattice again and then uses the drawer at index 0 after its import.
 * rightClickEditCoordinates sends a right-button press and release to the GL panel, finds the
 * popup that shows, clicks its first item and returns the Edit Coordinates dialog. The pick test
 * calls it twice: after picking a particle and after picking a mesh node.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.fenmevel.java.io.modelFileManager.writer.PchFileWriter;
import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.ui.EditCoordinatesDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.SetParameterDialog;

/**
 * View menu: the visibility check boxes, rendering acceleration, picking by ID and the right-click
 * edit of a particle's and a mesh node's coordinates.
 */
public class ViewMenuTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests, so visibility and acceleration settings carry over between them.
	 */
	private static MainControl mc;

	@BeforeClass
	public static void startViewer() throws Exception {
		mc = start();
	}

	private static ParticleDrawer openLattice() throws Exception {
		return MeshGenerationJobTest.openLattice(mc, tmp.getRoot());
	}

	@Test
	public void visibilityCheckBoxesChangeTheView() throws Exception {
		ParticleDrawer drawer = openLattice();
		MeshDrawer mesh = drawer.getSurfaceMeshDrawer();
		String[] commands = { "particle", "node", "edge", "mainEdge", "barEdge", "face", "axis", "minMax",
			"colorBar", "light", "reverse", "bothSide", "vectorArrow", "planeOfPartialView" };
		// This array runs parallel to commands: types[i] is the visibility code of commands[i].
		// For example, "edge" maps to 2, "node" to 5 and "colorBar" to 100.
		int[] types = { 1, 5, 2, 4, 6, 3, 10, 200, 100, 300, 400, 500, 1000, 10000 };
		// Those that this model shows differently at once; the others reach the drawers.
		String seen = " particle node edge face axis colorBar ";
		ViewConfiguration conf = mc.getView3DControl().getViewConfiguration();
		for (int i = 0; i < commands.length; i++) {
			String command = "menu.view." + commands[i];
			// Flipping the current state makes every command change something, whatever its
			// default.
			boolean state = !conf.isVisible(types[i]);
			BufferedImage before = screen(mc);
			edt(() -> mc.action(command, state));
			assertEquals(command, state, conf.isVisible(types[i]));
			// Particle visibility lives in a ParticleDrawer field. The other types are read from
			// the surface mesh's own ViewConfiguration, which shows that the command reached the
			// drawers.
			boolean drawn = (types[i] == 1) ? field(drawer, "_isParticleVisible")
				: ((ViewConfiguration) field(mesh, "_viewConfiguration")).isVisible(types[i]);
			assertEquals(command, state, drawn);
			if (seen.contains(" " + commands[i] + " ")) {
				assertTrue(command, changedPixels(before, screen(mc)) > 100);
			}
		}
	}

	@Test
	public void renderingAccelerationDrawsTheSameScene() throws Exception {
		openLattice();
		BufferedImage plain = screen(mc);
		edt(() -> mc.action("menu.view.renderingAcceleration", true));
		// The flag is read from the view object held inside the View3D control.
		assertTrue((Boolean) field(field(mc.getView3DControl(), "_view3D"), "_isVBORendering"));
		BufferedImage accelerated = screen(mc);
		// The same picture, drawn from buffers (lit colours may round one level apart).
		assertTrue(changedPixels(plain, accelerated) < 1000);
		// Acceleration is switched off again so later tests draw without buffers.
		edt(() -> mc.action("menu.view.renderingAcceleration", false));
	}

	/** A right click on the view offers to edit the picked point. */
	private static EditCoordinatesDialog rightClickEditCoordinates() throws Exception {
		Component view = mc.getView3DControl().getGLJPanel();
		edt(() -> {
			// The button-3 press and release land at (50, 50) with a click count of 1.
			for (int type : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				view.dispatchEvent(new MouseEvent(view, type, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
					50, 50, 1, false, MouseEvent.BUTTON3));
			}
		});
		JPopupMenu popup = null;
		for (Window w : Window.getWindows()) {
			// Keeps the first popup found among the windows that are showing and skips the rest.
			popup = (popup != null || !w.isShowing()) ? popup : find(w, JPopupMenu.class);
		}
		assertTrue(popup != null && popup.isShowing());
		// The popup's first item is taken as Edit Coordinates. The title that waitForWindow waits
		// for confirms it.
		JMenuItem editCoordinates = (JMenuItem) popup.getComponent(0);
		edt(editCoordinates::doClick);
		return waitForWindow(EditCoordinatesDialog.class, "Edit Coordinates");
	}

	@Test
	public void pickByIdAndEditCoordinatesOfAParticleAndAMeshNode() throws Exception {
		ParticleDrawer particles = openLattice();
		action(mc, "menu.view.pickByParticleID");
		SetParameterDialog pick = waitForWindow(SetParameterDialog.class, "Pick by Particle ID");
		JTextField id = find(pick, JTextField.class);
		// A non-integer ID must produce a message and leave the selection null.
		edt(() -> id.setText("x"));
		click(pick, "Apply");
		assertTrue(closedMessageContains("Enter an integer."));
		assertNull(particles.getSelectedIDs(1));
		BufferedImage before = screen(mc);
		// Particle 124 sits at (124 % 5, 124 / 5 % 5, 124 / 25) = (4, 4, 4), the lattice's far
		// corner.
		edt(() -> id.setText("124"));
		click(pick, "Apply");
		assertEquals(124, particles.getSelectedIDs(1)[0]);
		assertTrue(changedPixels(before, screen(mc)) > 50);
		click(pick, "Close");

		// The picked particle, the lattice's corner (4, 4, 4), moves in its model and on screen.
		EditCoordinatesDialog edit = rightClickEditCoordinates();
		JTextField x = find(edit, JTextField.class);
		assertEquals("4.0", x.getText());
		before = screen(mc);
		edt(() -> x.setText("2.5"));
		click(edit, "OK");
		// The x of particle 124 is stored at index 124 * 3 = 372.
		assertEquals(2.5f, particles.getModel().getCoords()[124 * 3], 0f);
		assertTrue(changedPixels(before, screen(mc)) > 50);

		// A tetrahedron, its node 3 on the z axis.
		File pch = new File(tmp.getRoot(), "tetra.pch");
		// The nodes are 0 at the origin, 1 at (1,0,0), 2 at (0,1,0) and 3 at (0,0,1). The second
		// array lists four triangles as node triples.
		PchFileWriter writer = new PchFileWriter(pch, new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1 },
			new int[] { 0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3 });
		writer.write();
		assertTrue(mc.importFilesImpl(new File[] { pch }, false, false));
		MeshDrawer mesh = (MeshDrawer) mc.getView3DControl().getModelDrawers()[0];
		action(mc, "menu.view.pickByNodeID");
		waitForWindow(SetParameterDialog.class, "Pick by Node ID");
		// Apply is sent through pick and its field id, the dialog found for the particle pick. The
		// test passes only when the Node ID pick is shown in that same dialog.
		edt(() -> id.setText("3"));
		click(pick, "Apply");
		// Type 5 is the node type, as in the visibility table above.
		assertEquals(3, mesh.getSelectedIDs(5)[0]);
		click(pick, "Close");

		edit = rightClickEditCoordinates();
		JTextField nodeX = find(edit, JTextField.class);
		assertEquals("0.0", nodeX.getText());
		edt(() -> nodeX.setText("one"));
		click(edit, "OK");
		assertTrue(closedMessageContains("Enter numbers for the coordinates."));
		// Node 3's x is stored at index 3 * 3 = 9 and must still be 0 after the rejected input.
		assertEquals(0f, mesh.getModel().getCoords()[9], 0f);
		before = screen(mc);
		edt(() -> nodeX.setText("0.5"));
		click(edit, "OK");
		// Valid input closes the dialog.
		assertFalse(edit.isShowing());
		assertEquals(0.5f, mesh.getModel().getCoords()[9], 0f);
		assertTrue(changedPixels(before, screen(mc)) > 1000);
	}
}
