/*
 * Starts the viewer once for the class and enables the Advanced menu, as the licensed start does.
 * Each export issues its menu command, answers the save chooser with chooseFile and waits until
 * the output has content and the frame is enabled again. The written files are then read back as
 * text, or reopened through importFilesImpl and checked by count. The inputs are a three-particle
 * .par, a two-point VTK with scalar p, and a tetrahedron surface written with PchFileWriter. Tests
 * share mc and frame, so each one first opens the model it needs.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.fenmevel.java.io.modelFileManager.writer.PchFileWriter;
import jp.fenmevel.java.viewer.particleViewer.model.MeshModel;
import jp.fenmevel.java.viewer.particleViewer.ui.ImportMultiFilesDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.SimpleSelectOptionDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.View2D;
import jp.fenmevel.java.viewer.particleViewer.ui.render.MeshDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Export STL / PCH, and the Advanced menu's Save as DAT, Convert VTK and Save particle statistic. */
public class ExportJobsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static MainControl mc;
	static View2D frame;
	static File dir, par, vtk, pch;

	@BeforeClass
	public static void startWithTheAdvancedMenu() throws Exception {
		dir = tmp.getRoot();
		par = write(dir, "a.par", "3\n0 0 0\n1 0 0\n0 1 0\n");
		vtk = write(dir, "p.vtk", "# vtk DataFile Version 3.0\nsample\nASCII\nDATASET UNSTRUCTURED_GRID\n"
			+ "POINTS 2 float\n0 0 0 1 0 0\nCELLS 2 4\n1 0\n1 1\nCELL_TYPES 2\n1\n1\n"
			+ "POINT_DATA 2\nSCALARS p float 1\nLOOKUP_TABLE default\n0.5 1.5\n");
		pch = new File(dir, "tet.pch");
		// Four nodes and four triangles, the faces of one tetrahedron, given as flat coordinates
		// and triples of node indices.
		new PchFileWriter(pch, new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1 },
			new int[] { 0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3 }).write();
		mc = start();
		frame = findWindow(View2D.class, null);
		// As the licensed start does.
		mc.setEnabledAdvanceFunctionMenuItems(true);
	}

	static ModelDrawer[] open(File file) throws Exception {
		// The empty edt call waits until events queued by the import have run, and only then are
		// the drawers read.
		assertTrue(mc.importFilesImpl(new File[] { file }, false, false));
		edt(() -> { });
		return mc.getView3DControl().getModelDrawers();
	}

	/** Runs the menu command (if any), names the file in the save chooser, waits until it is written. */
	static File save(String command, String name) throws Exception {
		File out = new File(dir, name);
		if (command != null) {
			action(mc, command);
		}
		chooseFile(out);
		// Both conditions are needed: a nonempty file, and the frame enabled again after the job.
		waitFor(() -> out.length() > 0 && frame.isEnabled(), 30000);
		edt(() -> { });
		return out;
	}

	static MeshModel reopenedMesh(File file) throws Exception {
		ModelDrawer[] drawers = open(file);
		assertEquals(1, drawers.length);
		return ((MeshDrawer) drawers[0]).getModel();
	}

	@Test
	public void exportStlOfAMeshAndPchOfAParticleSurfaceOpenAgain() throws Exception {
		open(pch);
		File stl = save("menu.file.exportSTL", "out.stl");
		// Binary STL: 80-byte header, count, 50 bytes per triangle.
		assertEquals(84 + 4 * 50, stl.length());
		// 84 + 4 × 50 = 284 bytes; reopening the STL gives back the tetrahedron's 4 faces.
		assertEquals(4, reopenedMesh(stl).getNumSurfaceElements());

		open(par);
		File surface = save("menu.file.exportPCH", "surface.pch");
		// The surface exported for the three particles has one node per particle, so 3.
		assertEquals(3, reopenedMesh(surface).getNumNodes());
	}

	@Test
	public void saveAsDatWritesTheParticles() throws Exception {
		open(par);
		List<String> lines = Files.readAllLines(save("menu.advance.saveAsDat", "out.dat").toPath());
		assertEquals(4, lines.size());
		assertEquals("         3", lines.get(0));
		assertEquals(132, lines.get(2).length());
		assertEquals("         1  0    1.00000    0.00000    0.00000", lines.get(2).substring(0, 46));

		// A file that cannot be written is reported.
		action(mc, "menu.advance.saveAsDat");
		// The subdirectory "missing" does not exist, so the write fails, and the dialog closer
		// records the failure message.
		chooseFile(new File(dir, "missing/out.dat"));
		waitFor(() -> closedMessageContains("Failed to save the particles as a DAT file."), 10000);
	}

	@Test
	public void convertVtkWritesAPvbThatOpensAgain() throws Exception {
		// The converter writes beside the input with .pvb appended, so p.vtk gives p.vtk.pvb.
		File pvb = new File(vtk.getPath() + ".pvb");
		action(mc, "menu.advance.convertVtk");
		ImportMultiFilesDialog dialog = waitForWindow(ImportMultiFilesDialog.class, "Convert to VTK Files");
		clickLater(dialog, "Add...");
		chooseFile(vtk);
		click(dialog, "OK");
		waitFor(() -> pvb.length() > 0 && frame.isEnabled(), 30000);
		// The two VTK points come back as 2 particles, and the current variable becomes the scalar
		// p.
		assertEquals(2, open(pvb)[0].getModel().getCoords().length / 3);
		assertEquals("p", mc.getCurrentVariableName());
	}

	@Test
	public void saveParticleStatisticWritesTheCsv() throws Exception {
		open(vtk);
		action(mc, "menu.advance.saveParticleStatistic");
		// The first option, the current variable, is preselected.
		clickLater(waitForWindow(SimpleSelectOptionDialog.class, "Save Particle Statistics"), "OK");
		// The command is null because the menu command was already issued; the save chooser comes
		// after the option dialog.
		List<String> lines = Files.readAllLines(save(null, "stat.csv").toPath());
		assertEquals("NumParticles,2", lines.get(0));
		assertEquals("Label,p", lines.get(2));
		// The p.vtk row for the values 0.5 and 1.5: minimum 0.5, maximum 1.5, mean 1.0, then 0.5,
		// which is the population standard deviation of two values 1.0 apart.
		assertEquals("p.vtk,0.5,1.5,1.0,0.5,", lines.get(4));
	}

	@Test
	public void particleStatisticOfEqualValuesHasNoDeviation() throws Exception {
		// 64 particles that all hold 0.1: rounding must not turn the deviation into NaN
		StringBuilder points = new StringBuilder(), values = new StringBuilder();
		for (int i = 0; i < 64; i++) {
			// The index lays out a 4 × 4 × 4 grid: x = i mod 4, y = (i / 4) mod 4, z = i / 16; for
			// example, i = 37 gives (1, 1, 2).
			points.append(i % 4 + " " + i / 4 % 4 + " " + i / 16 + "\n");
			values.append("0.1\n");
		}
		open(write(dir, "flat.vtk", "# vtk DataFile Version 3.0\nflat\nASCII\nDATASET UNSTRUCTURED_GRID\n"
			+ "POINTS 64 float\n" + points + "POINT_DATA 64\nSCALARS p float 1\nLOOKUP_TABLE default\n" + values));
		action(mc, "menu.advance.saveParticleStatistic");
		clickLater(waitForWindow(SimpleSelectOptionDialog.class, "Save Particle Statistics"), "OK");
		List<String> lines = Files.readAllLines(save(null, "flat.csv").toPath());
		assertEquals("Label,p", lines.get(2));
		// Index 4 is the fifth field, the one that held 0.5 in the two-value test above.
		assertEquals("0.0", lines.get(4).split(",")[4]);
	}
}
