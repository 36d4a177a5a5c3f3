/*
 * Starts one viewer for the class and drives File menu commands against it: opening several files
 * at once, a dynamic analysis series with its Model List, the recent-files submenu, the properties
 * table, deleting the cache, and loading a file without variables after one with them. Commands go
 * through action or mc.action on the event thread. pick, chooseFile and the dialog closer answer
 * the dialogs, and shows polls until the frame is enabled and the drawers hold models of the
 * expected particle counts. Tests share mc, frame and the recent list, so each imports its own
 * input first.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jp.fenmevel.java.viewer.particleViewer.ui.ImportMultiFilesDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.ModelListDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.PropertiesDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.View2D;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File menu jobs: open multiple files, dynamic analysis series, recent files, property, cache. */
public class FileJobsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static MainControl mc;
	static View2D frame;
	static File a, b, vtk;

	@BeforeClass
	public static void startAndWriteFiles() throws Exception {
		a = write(tmp.getRoot(), "a.par", "3\n0 0 0\n1 0 0\n0 1 0\n");
		b = write(tmp.getRoot(), "b.par", "4\n0 0 0\n1 0 0\n0 1 0\n0 0 1\n");
		// Two points whose scalar p holds 0.5 and 0.7, for the tests that need a loaded variable.
		vtk = write(tmp.getRoot(), "p.vtk", "# vtk DataFile Version 3.0\nsample\nASCII\nDATASET UNSTRUCTURED_GRID\n"
			+ "POINTS 2 float\n0 0 0 1 0 0\nCELLS 2 4\n1 0\n1 1\nCELL_TYPES 2\n1\n1\n"
			+ "POINT_DATA 2\nSCALARS p float 1\nLOOKUP_TABLE default\n0.5 0.7\n");
		mc = start();
		frame = findWindow(View2D.class, null);
	}

	/** Waits until the window is enabled again and shows models of these particle counts. */
	static void shows(int... nParticles) throws Exception {
		// counts is compared as a list, so order matters: {3, 4} means a.par, then b.par.
		waitFor(() -> frame.isEnabled() && counts().equals(asList(nParticles)), 30000);
	}

	static List<Integer> counts() {
		List<Integer> list = new ArrayList<Integer>();
		ModelDrawer[] drawers = mc.getView3DControl().getModelDrawers();
		// drawers is null before any model is shown; the loop then returns an empty list instead
		// of failing.
		for (int i = 0; drawers != null && i < drawers.length; i++) {
			ModelDrawer d = drawers[i];
			list.add(d.getModel().getCoords().length / 3);
		}
		return list;
	}

	static List<Integer> asList(int... n) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i : n) {
			list.add(i);
		}
		return list;
	}

	/** Adds the files in the multiple-files dialog of that title and presses OK. */
	static void pick(String title, File... files) throws Exception {
		// Add... opens a modal chooser that would block an edt call, so it is clicked later;
		// chooseFile answers the chooser from this thread, and only then is OK clicked.
		ImportMultiFilesDialog dialog = waitForWindow(ImportMultiFilesDialog.class, title);
		clickLater(dialog, "Add...");
		chooseFile(files);
		click(dialog, "OK");
	}

	@Test
	public void openMultipleFilesShowsOneSceneOfAll() throws Exception {
		action(mc, "menu.file.openMultipleFiles");
		pick("Open Multiple Files", a, b);
		shows(3, 4);
		// The title names the first file and the number of the rest, so two files give "a.par and
		// 1files.".
		assertTrue(frame.getTitle(), frame.getTitle().endsWith("a.par and 1files."));
	}

	@Test
	public void dynamicAnalysisShowsTheFirstAndTheModelListSwitches() throws Exception {
		assertTrue(mc.importFilesImpl(new File[] { vtk }, false, false));
		action(mc, "menu.file.openDynamicAnalysisResultFiles");
		pick("Open Dynamic Analysis Result Files", a, b);
		shows(3);
		ModelListDialog list = waitForWindow(ModelListDialog.class, "Model List (Dynamic Analysis)");
		// Selecting the second list entry switches the view to b.par, 4 particles.
		edt(() -> find(list, JList.class).setSelectedIndex(1));
		shows(4);
		edt(() -> list.setVisible(false));
	}

	@Test
	public void closingTheDialogAfterOkWithNoFilesCancelsIt() throws Exception {
		// It starts as an empty array, not null, so the later wait for null proves the dialog
		// returned null.
		AtomicReference<String[]> paths = new AtomicReference<String[]>(new String[0]);
		SwingUtilities.invokeLater(() -> paths.set(frame.showImportMultiFilesDialog("Open Multiple Files")));
		ImportMultiFilesDialog dialog = waitForWindow(ImportMultiFilesDialog.class, "Open Multiple Files");
		// OK with no files added leaves the dialog open; only closing the window returns null.
		click(dialog, "OK");
		assertTrue(dialog.isShowing());
		edt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> paths.get() == null, 10000);
	}

	@Test
	public void recentFilesReopenAndClear() throws Exception {
		// Cleared first, because other tests in the class have already added files to the list.
		edt(() -> mc.action("menu.file.recentFiles.clear"));
		assertTrue(mc.importFilesImpl(new File[] { a }, false, false));
		assertTrue(mc.importFilesImpl(new File[] { b }, false, false));
		// A recent-file item's action command is "RecentFiles:" followed by the absolute path, and
		// the same string passed to action reopens the file.
		String command = "RecentFiles:" + a.getAbsolutePath();
		edt(() -> assertTrue(recentCommands().contains(command)));
		action(mc, command);
		shows(3);
		edt(() -> mc.action("menu.file.recentFiles.clear"));
		edt(() -> assertTrue(recentCommands().isEmpty()));
		// Clearing empties both the submenu and the list that UserControl keeps.
		assertTrue(UserControl.getInstance().getRecentFilePaths().isEmpty());

		// The newest 20 are kept: the 21st opened file is listed and the oldest is gone.
		assertTrue(mc.importFilesImpl(new File[] { a }, false, false));
		// a was opened just before these 20 new files, so 21 were opened in all, and a, the
		// oldest, must drop out of the 20 kept.
		for (int i = 0; i < 20; i++) {
			assertTrue(mc.importFilesImpl(new File[] { write(tmp.getRoot(), "r" + i + ".par", "1\n0 0 0\n") }, false, false));
		}
		edt(() -> assertTrue(recentCommands().contains("RecentFiles:" + new File(tmp.getRoot(), "r19.par").getAbsolutePath())));
		edt(() -> assertFalse(recentCommands().contains(command)));
		assertEquals(20, UserControl.getInstance().getRecentFilePaths().size());
	}

	/**
	 * Looks only one level into each top menu's submenus, which is where the recent files are
	 * listed.
	 */
	static List<String> recentCommands() {
		List<String> commands = new ArrayList<String>();
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents()) {
				if (c instanceof JMenu) {
					for (Component item : ((JMenu) c).getMenuComponents()) {
						if (item instanceof JMenuItem && ((JMenuItem) item).getActionCommand().startsWith("RecentFiles:")) {
							commands.add(((JMenuItem) item).getActionCommand());
						}
					}
				}
			}
		}
		return commands;
	}

	@Test
	public void propertyShowsTheModelTable() throws Exception {
		assertTrue(mc.importFilesImpl(new File[] { b }, false, false));
		action(mc, "menu.file.property");
		PropertiesDialog dialog = waitForWindow(PropertiesDialog.class, "Properties");
		JTable table = find(dialog, JTable.class);
		// Row 0 holds the absolute file path, and row 1 holds the particle count as a string.
		assertEquals(b.getAbsolutePath(), table.getValueAt(0, 1));
		assertEquals("Number of particles", table.getValueAt(1, 0));
		assertEquals("4", table.getValueAt(1, 1));
		click(dialog, "OK");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void deleteCacheEmptiesTheCacheFolder() throws Exception {
		assertTrue(mc.importFilesImpl(new File[] { a }, false, false));
		File cache = new File(Common.PATH_CHACHE_DIR);
		// Importing a.par has put files into the cache folder, so it is not empty before the
		// delete.
		assertTrue(cache.list().length > 0);
		action(mc, "menu.file.deleteCache");
		// The folder itself goes too; the readers make it again.
		waitFor(() -> !cache.exists(), 30000);
		// The closer answered the confirmation with its default answer, YES_OPTION.
		assertTrue(closedMessageContains("Delete all cache files?"));
	}

	@Test
	public void aFileWithoutVariablesAfterOneWithThemClearsTheColourMeanings() throws Exception {
		assertTrue(mc.importFilesImpl(new File[] { vtk }, false, false));
		// a.par has no variables; the test passes if selecting the old name p after it returns
		// without throwing.
		assertTrue(mc.importFilesImpl(new File[] { a }, false, false));
		// Selecting the former variable, as a movie run does, used to throw NullPointerException.
		edt(() -> mc.setVariableName("p"));
	}
}
