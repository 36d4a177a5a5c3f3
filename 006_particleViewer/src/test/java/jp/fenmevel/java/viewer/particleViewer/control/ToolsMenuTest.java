package jp.fenmevel.java.viewer.particleViewer.control;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import jp.fenmevel.java.viewer.particleViewer.ui.ComputeParticlePathLineDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.ExtractDataAlongLineDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.ModelListDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.render.MeshDrawer;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;

/**
 * Tools menu: extract data along line, save screen image, particle path line (Model list). In this
 * order, so that no mesh generation for an earlier particle model runs under the mesh test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolsMenuTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MainControl mc;
	/** What failed in any thread, e.g. in the importer that the path-line dialog runs without listener. */
	private static List<Throwable> failures = new java.util.Vector<Throwable>();

	/** One tetrahedron with a nodal Pressure (INP). */
	private static final String INP = "1\ndata\nstep1\n4 1 1 0\n1 0 0 0\n2 1 0 0\n3 0 1 0\n4 0 0 1\n"
		+ "1 1 tet 1 2 3 4\n1 1\nlabels\nPressure,Pa\n1 0.5\n2 0.6\n3 0.7\n4 0.8\n";

	@BeforeClass
	public static void startViewer() throws Exception {
		mc = start();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
	}

	@Test
	public void a_extractDataAlongLineWritesCsv() throws Exception {
		assertTrue(mc.importFilesImpl(new File[] { write(tmp.getRoot(), "tet.inp", INP) }, false, false));
		action(mc, "menu.tool.extractDataAlongLine");
		ExtractDataAlongLineDialog dialog = waitForWindow(ExtractDataAlongLineDialog.class, null);
		File csv = new File(tmp.getRoot(), "line.csv");
		// The current variable MaterialID is no float one: nothing is written, and nothing fails.
		clickLater(dialog, "Save");
		chooseFile(csv);
		edt(() -> { });
		assertFalse(csv.exists());
		assertTrue(failures.toString(), failures.isEmpty());

		action(mc, "variable.Pressure");
		waitFor(() -> "Pressure".equals(mc.getCurrentVariableName()), 30000);
		clickLater(dialog, "Save");
		chooseFile(csv);
		waitFor(() -> csv.length() > 0, 30000);
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("Position,Pressure", lines.get(2));
		assertTrue(lines.size() > 3);

		// A bad number: the error is reported and nothing is written.
		csv.delete();
		edt(() -> find(dialog, JTextField.class).setText("x"));
		clickLater(dialog, "Save");
		waitFor(() -> closedMessageContains("Enter numbers for the start and end points."), 30000);
		assertFalse(csv.exists());
		click(dialog, "Close");
	}

	@Test
	public void b_saveScreenImageAsPngAndJpg() throws Exception {
		assertTrue(mc.importFilesImpl(new File[] { write(tmp.getRoot(), "m.par", "2\n0 0 0\n1 0 0\n") }, false, false));
		File png = new File(tmp.getRoot(), "screen.png");
		action(mc, "menu.tool.saveScreenImage");
		chooseFile(png);
		waitFor(() -> readable(png), 30000);

		File jpg = new File(tmp.getRoot(), "screen.jpg");
		action(mc, "menu.tool.saveScreenImage");
		chooseFiltered(jpg, "JPEG");
		waitFor(() -> jpg.length() > 0, 30000);
		byte[] head = Files.readAllBytes(jpg.toPath());
		assertEquals((byte) 0xFF, head[0]);
		assertEquals((byte) 0xD8, head[1]);
	}

	@Test
	public void c_particlePathLineFromModelList() throws Exception {
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			paths[i] = write(tmp.getRoot(), "step" + i + ".par", "2\n" + i + " 0 0\n" + i + " 1 0\n").getAbsolutePath();
		}
		edt(() -> mc.importDynamicAnalysisResultFiles(paths));
		ModelListDialog list = waitForWindow(ModelListDialog.class, null);
		edt(() -> find(list, JCheckBox.class).doClick());
		click(list, "Compute...");
		ComputeParticlePathLineDialog dialog = waitForWindow(ComputeParticlePathLineDialog.class, null);
		File lst = new File(tmp.getRoot(), "path.lst");

		// No particle ID: the error is reported and nothing is written.
		clickLater(dialog, "Compute");
		waitFor(() -> closedMessageContains("Enter valid particle IDs."), 30000);
		assertFalse(lst.exists());

		edt(() -> {
			find(dialog, JTextArea.class).setText("1");
			textFields(dialog)[2].setText(lst.getAbsolutePath());
		});
		clickLater(dialog, "Compute");
		File msh = new File(tmp.getRoot(), "path.lst.msh");
		waitFor(() -> msh.length() > 0, 30000);
		assertTrue(lst.length() > 0);
		// The path line is loaded with the selected model.
		waitFor(() -> hasMesh(mc.getView3DControl().getModelDrawers()), 30000);
		click(dialog, "Close");
		edt(() -> list.setVisible(false));
		assertTrue(failures.toString(), failures.isEmpty());
	}

	private static boolean readable(File f) {
		try {
			return ImageIO.read(f) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean hasMesh(ModelDrawer[] drawers) {
		if (drawers != null) {
			for (ModelDrawer d : drawers) {
				if (d instanceof MeshDrawer) {
					return true;
				}
			}
		}
		return false;
	}

	private static JTextField[] textFields(JDialog dialog) {
		return findAll(dialog.getContentPane(), JTextField.class).toArray(new JTextField[0]);
	}

	/** Chooses the file with the chooser's filter whose description contains the text. */
	private static void chooseFiltered(File file, String filter) throws Exception {
		waitFor(() -> chooser() != null, 30000);
		JFileChooser chooser = chooser();
		edt(() -> {
			for (FileFilter f : chooser.getChoosableFileFilters()) {
				if (f.getDescription().contains(filter)) {
					chooser.setFileFilter(f);
				}
			}
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}
}
