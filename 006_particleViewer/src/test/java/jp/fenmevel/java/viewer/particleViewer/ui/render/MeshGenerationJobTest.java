package jp.fenmevel.java.viewer.particleViewer.ui.render;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.ui.SingleBarMonitorDialog;

/**
 * The surface mesh of a particle model: made when faces or edges are shown, and made anew by
 * View > Regenerate mesh.
 */
public class MeshGenerationJobTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MainControl mc;

	@BeforeClass
	public static void startViewer() throws Exception {
		mc = start();
	}

	/** A 5 x 5 x 5 lattice of unit spacing. */
	static File lattice(File dir) throws Exception {
		StringBuilder sb = new StringBuilder("125\n");
		for (int i = 0; i < 125; i++) {
			sb.append(i % 5).append(' ').append(i / 5 % 5).append(' ').append(i / 25).append('\n');
		}
		return write(dir, "lattice.par", sb.toString());
	}

	/** Opens the lattice, answering "yes" to its surface mesh, and waits until the mesh is shown. */
	static ParticleDrawer openLattice(MainControl mc, File dir) throws Exception {
		answer = JOptionPane.YES_OPTION;
		assertTrue(mc.importFilesImpl(new File[] { lattice(dir) }, false, false));
		ParticleDrawer drawer = (ParticleDrawer) mc.getView3DControl().getModelDrawers()[0];
		waitFor(() -> drawer.isSurfaceMeshGenerated() && findWindow(SingleBarMonitorDialog.class, null) == null, 30000);
		return drawer;
	}

	@Test
	public void showingFacesMakesTheSurfaceMeshAndRegenerateMakesItAnew() throws Exception {
		// Faces are shown by default, so opening the model asks; "no" leaves it without a mesh.
		answer = JOptionPane.NO_OPTION;
		assertTrue(mc.importFilesImpl(new File[] { lattice(tmp.getRoot()) }, false, false));
		ParticleDrawer drawer = (ParticleDrawer) mc.getView3DControl().getModelDrawers()[0];
		assertTrue(closedMessageContains("Generate a surface mesh"));
		assertFalse(drawer.isSurfaceMeshGenerated());

		// With the particles hidden, switching the edges on asks again, and "yes" makes the mesh
		// of the lattice's surface, which the view then shows: 6 sides of 4 x 4 squares, two
		// triangles each, every triangle kept facing both ways.
		edt(() -> mc.action("menu.view.particle", false));
		BufferedImage before = screen(mc);
		answer = JOptionPane.YES_OPTION;
		edt(() -> mc.action("menu.view.edge", true));
		waitFor(drawer::isSurfaceMeshGenerated, 30000);
		MeshDrawer mesh = drawer.getSurfaceMeshDrawer();
		assertEquals(6 * 16 * 2 * 2, mesh.getModel().getNumSurfaceElements());
		assertTrue(changedPixels(before, screen(mc)) > 10000);

		action(mc, "menu.view.regenerateMesh");
		waitFor(() -> drawer.getSurfaceMeshDrawer() != mesh, 30000);
		assertTrue(closedMessageContains("Generate the surface mesh again"));
		assertEquals(384, drawer.getSurfaceMeshDrawer().getModel().getNumSurfaceElements());
	}

	@Test
	public void aParticleGivenTwiceStillGetsTheSurfaceMesh() throws Exception {
		// The 5 x 5 x 5 lattice with its first particle written twice.
		StringBuilder sb = new StringBuilder("126\n");
		for (int i = 0; i < 125; i++) {
			sb.append(i % 5).append(' ').append(i / 5 % 5).append(' ').append(i / 25).append('\n');
		}
		File doubled = write(tmp.getRoot(), "doubled.par", sb.append("0 0 0\n").toString());
		answer = JOptionPane.YES_OPTION;
		assertTrue(mc.importFilesImpl(new File[] { doubled }, false, false));
		ParticleDrawer drawer = (ParticleDrawer) mc.getView3DControl().getModelDrawers()[0];
		waitFor(() -> drawer.isSurfaceMeshGenerated() && findWindow(SingleBarMonitorDialog.class, null) == null, 30000);
		assertEquals(384, drawer.getSurfaceMeshDrawer().getModel().getNumSurfaceElements());
	}
}
