/*
 * Drives the running viewer through MainControl to open particle files in several text and binary
 * formats and checks what each open yields. Each test writes a 64-particle 4x4x4 lattice into the
 * temporary folder and passes the files to open. That helper imports the files and asserts the
 * drawer class and the particle count. It also asserts that at least one particle is on the
 * surface, and that the variable menu items and one combo box list exactly the expected names. The
 * viewer is started once for the class, so all tests share its window, and every import must leave
 * exactly one model drawer.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport;
import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;
import jp.fenmevel.java.viewer.particleViewer.ui.ComboBoxWithCommand;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ParticleDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ParticleWithDisplacementDrawer;

/**
 * File > Open of the particle formats, on a 4x4x4 lattice, with the shipped dat/dau format files
 * of the working directory.
 */
public class ParticleFormatsTest {
	/**
	 * Particle count of the lattice, 4 per axis; lattice, text and writeBin all size their loops
	 * and buffers from it.
	 */
	private static final int N = 64;

	/**
	 * A class rule, so the folder lasts for all tests and the files written by start and by the
	 * tests stay until the class ends.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MainControl mc;

	@BeforeClass
	public static void start() throws Exception {
		// a file path on the command line is opened once the window is up
		File par = ViewerTestSupport.write(tmp.getRoot(), "start.par", N + "\n" + text(lattice(), "%f %f %f"));
		mc = ViewerTestSupport.start(par.getPath());
		// The wait ends only when one drawer exists and the main frame is enabled again, so no
		// test starts while this first open is still running.
		ViewerTestSupport.waitFor(() -> mc.getModelDrawers() != null && mc.getModelDrawers().length == 1
				&& ViewerTestSupport.findWindow(JFrame.class, null).isEnabled(), 30000);
		assertEquals(par.getPath(), mc.getModelDrawers()[0].getModel().getFilePath());
	}

	/**
	 * Builds x, y, z triples with x = i % 4, y = i / 4 % 4, z = i / 16; for example i = 21 gives
	 * (1, 1, 1), an inner point, and i = 63 gives (3, 3, 3).
	 */
	private static float[] lattice() {
		float[] c = new float[N * 3];
		for (int i = 0; i < N; i++) {
			c[i * 3] = i % 4;
			c[i * 3 + 1] = i / 4 % 4;
			c[i * 3 + 2] = i / 16;
		}
		return c;
	}

	/** Opens the files, checks the drawer type, the count, the offered variables and the surface, and returns the model. */
	private static ParticleModel open(Class<?> type, String[] variables, File... files) throws Exception {
		// An import that reports failure stops the test here, before the drawers are read.
		assertTrue(mc.importFilesImpl(files, false, false));
		ModelDrawer[] drawers = mc.getModelDrawers();
		assertEquals(1, drawers.length);
		assertEquals(type, drawers[0].getClass());
		ParticleModel model = (ParticleModel) drawers[0].getModel();
		assertEquals(N, model.getCoords().length / 3);
		boolean surface = false;
		// A surface level of 0 marks a surface particle, and the lattice's outer shell means at
		// least one such level must be present.
		for (byte level : model.getSurfaceLevels()) {
			surface |= level == 0;
		}
		assertTrue(surface);
		// Menu bars and combo boxes are Swing state, so they are read inside edt.
		ViewerTestSupport.edt(() -> {
			List<String> menu = new ArrayList<String>();
			List<List<String>> combos = new ArrayList<List<String>>();
			for (Window w : Window.getWindows()) {
				if (w instanceof JFrame && w.isShowing()) {
					for (MenuElement m : ((JFrame) w).getJMenuBar().getSubElements()) {
						variableItems((JMenu) m, menu);
					}
					combos((Container) w, combos);
				}
			}
			// The menu must match the expected names in order and with no extras, while the combos
			// need only include one box holding exactly that list; an empty array therefore means
			// no variable items at all.
			assertEquals(List.of(variables), menu);
			assertTrue(combos.toString(), combos.contains(List.of(variables)));
		});
		return model;
	}

	/**
	 * Walks submenus depth first and collects the text of every item whose action command begins
	 * with "variable.", in menu order.
	 */
	private static void variableItems(JMenu menu, List<String> out) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				variableItems((JMenu) c, out);
			} else if (c instanceof JMenuItem && ((JMenuItem) c).getActionCommand().startsWith("variable.")) {
				out.add(((JMenuItem) c).getText());
			}
		}
	}

	/**
	 * Recurses through the container tree and records each ComboBoxWithCommand's items in index
	 * order, one list per box; a combo box itself is not searched further.
	 */
	private static void combos(Container c, List<List<String>> out) {
		for (Component child : c.getComponents()) {
			if (child instanceof ComboBoxWithCommand) {
				ComboBoxWithCommand combo = (ComboBoxWithCommand) child;
				List<String> items = new ArrayList<String>();
				for (int i = 0; i < combo.getItemCount(); i++) {
					items.add(combo.getItemAt(i));
				}
				out.add(items);
			} else if (child instanceof Container) {
				combos((Container) child, out);
			}
		}
	}

	private static String text(float[] c, String format) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < N; i++) {
			// Locale.ROOT makes the decimal separator a point whatever the default locale is.
			sb.append(String.format(java.util.Locale.ROOT, format, c[i * 3], c[i * 3 + 1], c[i * 3 + 2])).append('\n');
		}
		return sb.toString();
	}

	/** UCD binary, big-endian: header, count, type 2, coordinate blocks, cell block, one component. */
	private static File writeBin(File bin) throws Exception {
		float[] c = lattice();
		// DataOutputStream writes ints and floats in big-endian order.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(bin))) {
			// The zero-filled blocks here and below only take up space between the fields the test
			// checks; their lengths must stay as written or every later field shifts.
			out.write(new byte[89]);
			out.writeInt(N);
			out.writeInt(2);
			out.write(new byte[4 * N]);
			// Coordinates go axis by axis: all 64 x values, then all y, then all z, not
			// interleaved triples as in lattice.
			for (int axis = 0; axis < 3; axis++) {
				for (int i = 0; i < N; i++) {
					out.writeFloat(c[i * 3 + axis]);
				}
			}
			out.write(new byte[4 + 13 * N]);
			out.writeInt(1);
			out.writeInt(0);
			// The component name and unit are each left-justified and padded to 16 ASCII bytes;
			// Pressure then appears as a variable in open's check.
			out.write(String.format("%-16s%-16s", "Pressure", "Pa").getBytes("US-ASCII"));
			out.write(new byte[12]);
			// The Pressure of particle i is simply i, so the values run from 0 to 63.
			for (int i = 0; i < N; i++) {
				out.writeFloat(i);
			}
		}
		return bin;
	}

	@Test
	public void particleTextFormats() throws Exception {
		float[] c = lattice();
		// A .par file is the count on one line, then one space-separated triple per particle; it
		// offers no variables.
		File par = ViewerTestSupport.write(tmp.getRoot(), "lattice.par", N + "\n" + text(c, "%f %f %f"));
		open(ParticleDrawer.class, new String[0], par);

		// a .dat in the layout Advanced > Save as DAT writes, read with the shipped dat_format.properties
		StringBuilder sb = new StringBuilder(String.format("%10d%n", N));
		// Each line holds the id, a zero, the three coordinates and zeroed columns; with the
		// shipped format this yields the ten variables listed below in menu order.
		for (int i = 0; i < N; i++) {
			sb.append(String.format(java.util.Locale.ROOT, "%10d%3d%11.5f%11.5f%11.5f%11.5f%11.5f%11.5f%12.5f%12.5f%12.5f%12.5f%5d%n",
					i, 0, c[i * 3], c[i * 3 + 1], c[i * 3 + 2], 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0));
		}
		File dat = ViewerTestSupport.write(tmp.getRoot(), "lattice.dat", sb.toString());
		open(ParticleDrawer.class, new String[] { "ParticleID", "VolumeID", "VelocityX", "VelocityY", "VelocityZ",
				"DistanceFromSurfaceMesh", "NormalVectorX", "NormalVectorY", "NormalVectorZ", "NumberOfNeighborFaceGroups" }, dat);

		// .dau with the shipped dau_format.properties: comma form, and the pair with a displacement of 0.5 in x
		for (int i = 0; i < N; i++) {
			// c is shifted in place, so each .dau point lies 0.5 from its .dat twin; the VTK block
			// below calls lattice again to get unshifted points.
			c[i * 3] += 0.5f;
		}
		File dau = ViewerTestSupport.write(tmp.getRoot(), "lattice.dau", text(c, "%f,%f,%f"));
		open(ParticleDrawer.class, new String[0], dau);
		// Opening dat and dau together gives the displacement drawer: particle 0 moves from
		// (0,0,0) to (0.5,0,0), so DisplacementX is 0.5, and particle 63 moves only in x, so its
		// magnitude Displacement is also 0.5.
		ParticleModel pair = open(ParticleWithDisplacementDrawer.class,
				new String[] { "DisplacementX", "DisplacementY", "DisplacementZ", "Displacement" }, dat, dau);
		assertArrayEquals(new float[] { 0.5f, 0.5f }, new float[] { pair.getValuesFloat("DisplacementX")[0], pair.getValuesFloat("Displacement")[N - 1] }, 1e-4f);

		StringBuilder vtk = new StringBuilder("# vtk DataFile Version 3.0\nlattice\nASCII\nDATASET UNSTRUCTURED_GRID\n");
		vtk.append("POINTS " + N + " float\n").append(text(lattice(), "%f %f %f"));
		// Each cell line is a count and one index, two numbers, so the CELLS size is 2N = 128;
		// cell type 1 is the VTK vertex.
		vtk.append("CELLS " + N + " " + 2 * N + "\n");
		for (int i = 0; i < N; i++) {
			vtk.append("1 " + i + "\n");
		}
		vtk.append("CELL_TYPES " + N + "\n");
		for (int i = 0; i < N; i++) {
			vtk.append("1\n");
		}
		// Scalar p is i * 0.5; the vector v adds v and its parts vX, vY and vZ, which together
		// give the five expected names.
		vtk.append("POINT_DATA " + N + "\nSCALARS p float 1\nLOOKUP_TABLE default\n");
		for (int i = 0; i < N; i++) {
			vtk.append(i * 0.5f + "\n");
		}
		vtk.append("VECTORS v float\n").append(text(lattice(), "%f %f %f"));
		open(ParticleDrawer.class, new String[] { "p", "v", "vX", "vY", "vZ" },
				ViewerTestSupport.write(tmp.getRoot(), "lattice.vtk", vtk.toString()));
	}

	@Test
	public void vtkWhoseTitleNamesASectionOpens() throws Exception {
		// the title line is free text, even where a word of it is a section keyword
		File vtk = ViewerTestSupport.write(tmp.getRoot(), "titled.vtk", "# vtk DataFile Version 3.0\nPOINTS sample\nASCII\n"
				+ "DATASET UNSTRUCTURED_GRID\nPOINTS " + N + " float\n" + text(lattice(), "%f %f %f"));
		// The file holds points only, so no variables are expected.
		open(ParticleDrawer.class, new String[0], vtk);
	}

	@Test
	public void particleBinaryFormats() throws Exception {
		float[] c = lattice();
		// The test expects RegionID 3 for particle 0, the number after the underscore in
		// part_3.bin.
		File bin = writeBin(new File(tmp.getRoot(), "part_3.bin"));
		ParticleModel model = open(ParticleDrawer.class, new String[] { "Pressure", "RegionID" }, bin);
		assertEquals(3, model.getValuesInt("RegionID")[0]);

		// Particle 21, at (1, 1, 1), gets level 1 and all others 0, so open still finds surface
		// particles; particle 5 gets ID 7, which is read back below.
		byte[] levels = new byte[N];
		levels[21] = 1;
		int[][] ids = new int[1][N];
		ids[0][5] = 7;
		File pvb = new File(tmp.getRoot(), "lattice.pvb");
		new PVBFileWriter(pvb, N, c, new String[] { "CoordinateX", "CoordinateY", "CoordinateZ", "ID" }, new int[] { 2, 2, 2, 1 },
				new String[] { "ID" }, ids, null, null, 1.0f, new byte[N * 3], levels).write();
		assertEquals(7, open(ParticleDrawer.class, new String[] { "ID" }, pvb).getValuesInt("ID")[5]);
	}

	@Test
	public void secondOpenReusesCache() throws Exception {
		File par = ViewerTestSupport.write(tmp.getRoot(), "cached.par", N + "\n" + text(lattice(), "%f %f %f"));
		File bin = writeBin(new File(tmp.getRoot(), "cached_1.bin"));
		for (File f : new File[] { par, bin }) {
			// The binary file carries Pressure and RegionID; the .par file carries none.
			String[] variables = f == par ? new String[0] : new String[] { "Pressure", "RegionID" };
			open(ParticleDrawer.class, variables, f);
			// The first open must leave a cache file at the path that FileImporter.toCacheFilePath
			// gives for the source file.
			assertTrue(new File(FileImporter.toCacheFilePath(f)).isFile());
			// the file no longer holds particles, but keeps its time: only the cache can give the model
			long time = f.lastModified();
			ViewerTestSupport.write(tmp.getRoot(), f.getName(), "x");
			assertTrue(f.setLastModified(time));
			open(ParticleDrawer.class, variables, f);
		}
	}
}
