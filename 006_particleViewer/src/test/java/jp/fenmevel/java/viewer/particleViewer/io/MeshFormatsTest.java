/*
 * Opens each supported mesh format, a bar diagram and a zip in one viewer and checks the drawers
 * and variables that result. The viewer starts with a PCH file on its command line, and later
 * files come through File > Open, a drop onto the 3D view, or importFilesImpl directly. shown
 * waits for an import begun elsewhere, open runs one itself, and mesh checks the node, element and
 * surface counts. mesh also checks that the variable combo offers exactly the given names in
 * order. COORDS feeds every writer.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.TransferHandler;

import jp.fenmevel.java.io.modelFileManager.writer.MshFileWriter;
import jp.fenmevel.java.io.modelFileManager.writer.PchFileWriter;
import jp.fenmevel.java.io.modelFileManager.writer.PcmFileWriter;
import jp.fenmevel.java.io.modelFileManager.writer.StlFileWriter;
import jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport;
import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.model.MeshModel;
import jp.fenmevel.java.viewer.particleViewer.ui.ComboBoxWithCommand;
import jp.fenmevel.java.viewer.particleViewer.ui.render.MeshDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ParticleDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.TextureBoardDrawer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File > Open of the mesh formats, bar diagrams and zips: menu, drag and drop, command line. */
public class MeshFormatsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** One linear tetrahedron and its four surface triangles. */
	static final float[] COORDS = { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1 };
	/**
	 * Four triangles of node indices into COORDS, where node k sits at COORDS[3k] to COORDS[3k +
	 * 2]; the first, 0 2 1, lies in the plane z = 0.
	 */
	static final int[] TRIANGLES = { 0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3 };

	static MainControl mc;
	static File dir, pch;
	/**
	 * The drawers shown after the command-line import, kept for the first test.
	 */
	static ModelDrawer[] fromCommandLine;

	@BeforeClass
	public static void startWithAPchOnTheCommandLine() throws Exception {
		dir = tmp.getRoot();
		pch = new File(dir, "surface.pch");
		new PchFileWriter(pch, COORDS, TRIANGLES).write();
		// The PCH path is passed as a command-line argument, so the viewer imports it while
		// starting.
		mc = ViewerTestSupport.start(pch.getPath());
		fromCommandLine = shown(pch);
	}

	/** Waits until the import started elsewhere shows that file and the window is enabled again. */
	static ModelDrawer[] shown(File file) throws Exception {
		JFrame frame = findWindow(JFrame.class, null);
		waitFor(() -> {
			ModelDrawer[] d = mc.getView3DControl().getModelDrawers();
			// Ready only when the first drawer's model came from this file and the frame is
			// enabled again.
			return d != null && d.length > 0 && file.getAbsolutePath().equals(d[0].getModel().getFilePath()) && frame.isEnabled();
		}, 30000);
		// An empty task on the event thread, queued behind pending UI work, runs before the
		// drawers are read.
		edt(() -> { });
		return mc.getView3DControl().getModelDrawers();
	}

	static ModelDrawer[] open(File... files) throws Exception {
		assertTrue(mc.importFilesImpl(files, false, false));
		edt(() -> { });
		return mc.getView3DControl().getModelDrawers();
	}

	/** The variables in the toolbar combo (the colour-meaning one, the last on the toolbar). */
	static List<String> offered() {
		List<ComboBoxWithCommand> combos = findAll(findWindow(JFrame.class, null).getContentPane(), ComboBoxWithCommand.class);
		// Takes the last combo of the content pane, which is the variable one.
		ComboBoxWithCommand combo = combos.get(combos.size() - 1);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < combo.getItemCount(); i++) {
			items.add(combo.getItemAt(i));
		}
		return items;
	}

	static MeshModel mesh(ModelDrawer[] drawers, int nNodes, int nElements, int nSurface, String... variables) {
		assertEquals(1, drawers.length);
		assertTrue(drawers[0] instanceof MeshDrawer);
		MeshModel model = ((MeshDrawer) drawers[0]).getModel();
		assertEquals(nNodes, model.getNumNodes());
		assertEquals(nElements, model.getNumElements());
		assertEquals(nSurface, model.getNumSurfaceElements());
		// The combo must list exactly these names in this order; when no names are given, the
		// combo must be empty.
		assertEquals(Arrays.asList(variables), offered());
		return model;
	}

	@Test(timeout = 120000)
	public void meshFilesOpenFromTheCommandLineTheMenuByDragAndDropAndFromMainControl() throws Exception {
		// PCH on the command line: a surface mesh without variables.
		mesh(fromCommandLine, 4, 0, 4);

		// MSH through File > Open and its file chooser.
		File msh = new File(dir, "mesh.msh");
		// Writes the tetrahedron as a one-element MSH; once opened, it offers VolumeID.
		MshFileWriter mshWriter = new MshFileWriter(msh, 4, COORDS, new int[] { 0, 1, 2, 3 }, new int[] { 0 });
		mshWriter.write();
		action(mc, "menu.file.open");
		chooseFile(msh);
		mesh(shown(msh), 4, 1, 4, "VolumeID");

		// STL dropped onto the 3D view.
		File stl = new File(dir, "surface.stl");
		new StlFileWriter(stl, COORDS, TRIANGLES, new float[12], false).write();
		JComponent view = mc.getView3DControl().getGLJPanel();
		TransferHandler handler = view.getTransferHandler();
		// A drop that carries only the STL in the Java file list flavour; importData is called on
		// the event thread, where Swing delivers real drops.
		Transferable dropped = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}
			public boolean isDataFlavorSupported(DataFlavor f) {
				return DataFlavor.javaFileListFlavor.equals(f);
			}
			public Object getTransferData(DataFlavor f) {
				return Arrays.asList(stl);
			}
		};
		edt(() -> assertTrue(handler.importData(view, dropped)));
		mesh(shown(stl), 4, 0, 4);

		// PCM: one surface volume.
		File pcm = new File(dir, "volume.pcm");
		// PCM takes a list of triangle arrays, and here the one volume is TRIANGLES.
		new PcmFileWriter(pcm, COORDS, new int[][] { TRIANGLES }).write();
		mesh(open(pcm), 4, 0, 4, "VolumeID");

		// INP (UCD text) with a node variable.
		File inp = write(dir, "result.inp", "1\ndata\nstep1\n4 1 1 0\n1 0 0 0\n2 1 0 0\n3 0 1 0\n4 0 0 1\n1 1 tet 1 2 3 4\n"
				+ "1 1\nlabels\nPressure,Pa\n1 0.5\n2 0.6\n3 0.7\n4 0.8\n");
		MeshModel model = mesh(open(inp), 4, 1, 4, "MaterialID", "Pressure");
		// The node values must match exactly, with zero tolerance.
		assertArrayEquals(new float[] { 0.5F, 0.6F, 0.7F, 0.8F }, model.getValuesFloat("Pressure"), 0F);

		// LST with its MSH and a vector result file.
		write(dir, "disp.dat", "label=Displacement\nnum_items=4\n\n0 0 0 0\n1 3 4 0\n2 0 0 1\n3 0 0 0\n");
		// The LST names the MSH written above, then 2 result files; p.dat is labelled Pressure on
		// its own line.
		File lst = write(dir, "result.lst", "mesh.msh\n\n2\np.dat Pressure\ndisp.dat\n");
		write(dir, "p.dat", "label=Pressure\nnum_items=4\n\n0 0.5\n1 0.6\n2 0.7\n3 0.8\n");
		model = mesh(open(lst), 4, 1, 4, "VolumeID", "Pressure", "DisplacementX", "DisplacementY", "DisplacementZ", "Displacement");
		assertEquals(5F, model.getValuesFloat("Displacement")[1], 0F);

		// ATX with a truss bar and material IDs.
		File atx = write(dir, "model.atx", "#\nNode 4\n\n0 0 0\n1 0 0\n0 1 0\n0 0 1\n#\nElement 3DLinearTetrahedron 1\n\n0 1 2 3\n"
				+ "#\nElement Truss 1\nelement_set=BAR\n\n0 3\n#\nMaterialID 1\n\n0\n");
		model = mesh(open(atx), 4, 1, 4, "VolumeID");
		assertEquals(1, model.getNumBarEdges());
	}

	@Test(timeout = 60000)
	public void aBarDiagramShowsItsCharts() throws Exception {
		write(dir, "bars.txt", "1\n1 A\n0 0 0\n1 0 0\n0 1 0\n0 0 1\n");
		write(dir, "moment.txt", "##### Process 1 : 0.0\n#### BarID 1, Elemset A\n p0 = ( 0.0, 0.0, 0.0)\n p1 = ( 1.0, 0.0, 0.0)\n"
				+ " v1 = ( 0.0, 1.0, 0.0)\n v2 = ( 0.0, 0.0, 1.0)\n Number of evaluation points= 2\n# x Mz\n0.0 1.0\n1.0 2.0\n");
		File bmf = write(dir, "model.bmf", "bars.txt\nmoment.txt\n");
		ModelDrawer[] drawers = open(bmf);
		assertEquals(1, drawers.length);
		assertTrue(drawers[0] instanceof TextureBoardDrawer);
		// One chart per data label and step: x-axis label, label, process, step.
		assertEquals(Arrays.asList("x-Mz-0-0"), offered());
	}

	@Test(timeout = 60000)
	public void aZipOpensEachOfItsFiles() throws Exception {
		File pchInZip = new File(dir, "zipped.pch");
		new PchFileWriter(pchInZip, COORDS, TRIANGLES).write();
		File zip = new File(dir, "models.zip");
		// The stream is closed before opening, so the zip is complete on disk.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("zipped.pch"));
			out.write(Files.readAllBytes(pchInZip.toPath()));
			out.putNextEntry(new ZipEntry("points.par"));
			out.write("3\n0 0 0\n1 0 0\n0 1 0\n".getBytes("UTF-8"));
		}
		ModelDrawer[] drawers = open(zip);
		assertEquals(2, drawers.length);
		assertTrue(drawers[0] instanceof MeshDrawer);
		// Entries open in zip order: the PCH mesh with four surface triangles, then three
		// particles with 3 x 3 = 9 coordinates.
		assertEquals(4, ((MeshDrawer) drawers[0]).getModel().getNumSurfaceElements());
		assertTrue(drawers[1] instanceof ParticleDrawer);
		assertEquals(9, drawers[1].getModel().getCoords().length);
	}
}
