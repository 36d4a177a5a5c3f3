/*
 * Drives Tools menu features of one running viewer through their dialogs and checks the files they
 * leave: a movie from two particle steps, a particle history CSV from two result files, and a
 * movie from a configuration file, plus the rule that enables OK in the movie dialog. startViewer
 * writes a shell script as the encoder, so the movie file ends up holding the encoder's arguments
 * one per line. It also writes the two steps that a_, c_ and d_ reuse. Tests run in name order and
 * share the viewer and its settings, and c_ leaves the encoder path pointing at a missing file for
 * whatever runs after it.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import static jp.fenmevel.java.viewer.particleViewer.ViewerTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import jp.fenmevel.java.viewer.particleViewer.ui.ImportMultiFilesPanel;
import jp.fenmevel.java.viewer.particleViewer.ui.RenderMovieDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.StartMovieRenderingDialog;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Tools > Render movie, Particle history and Render movie by configuration file. The movie
 * encoder set in Options is a script written here, which records its arguments in the movie file.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MovieRenderingTest {

	/**
	 * Created before startViewer runs and deleted after the last test, so every test writes into
	 * one folder and can reuse files made earlier.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MainControl mc;
	/**
	 * The two particle steps written by startViewer; a_ and d_ import both, and c_ names each one
	 * in its configuration file.
	 */
	private static File[] steps = new File[2];

	@BeforeClass
	public static void startViewer() throws Exception {
		mc = start();
		// The script keeps its last argument, the output movie path, in last, then writes every
		// argument on its own line into that file; a_ reads them back to see how the encoder was
		// called.
		File encoder = write(tmp.getRoot(), "encoder.sh",
			"#!/bin/sh\nfor a; do last=$a; done\nprintf '%s\\n' \"$@\" > \"$last\"\n");
		// Without the execute bit the viewer could not run the script as a program.
		encoder.setExecutable(true);
		UserControl.getInstance().setPathForMovieRenderingProgram(encoder.getPath());
		for (int i = 0; i < steps.length; i++) {
			// A cube of 27 particles, moved by i along X.
			StringBuilder par = new StringBuilder("27\n");
			for (int n = 0; n < 27; n++) {
				// Worked example: n = 5 at i = 1 gives x = 5 % 3 + 1 = 3, y = 5 / 3 % 3 = 1, z = 5
				// / 9 = 0, so each step's grid spans x from i to i + 2.
				par.append(n % 3 + i).append(' ').append(n / 3 % 3).append(' ').append(n / 9).append('\n');
			}
			steps[i] = write(tmp.getRoot(), "step" + i + ".par", par.toString());
		}
	}

	@Test
	public void a_renderMovieMakesFramesAndRunsTheEncoder() throws Exception {
		File movie = new File(tmp.getRoot(), "movie.wmv");
		File images = tmp.newFolder("images");
		action(mc, "menu.tool.renderMovie");
		RenderMovieDialog dialog = waitForWindow(RenderMovieDialog.class, null);
		edt(() -> {
			// Field 0 is the movie file and field 2 the image folder, counted in the order findAll
			// returns the text fields.
			fields(dialog)[0].setText(movie.getPath());
			fields(dialog)[2].setText(images.getPath());
			find(dialog, ImportMultiFilesPanel.class).importFiles(steps);
		});
		click(dialog, "OK");
		StartMovieRenderingDialog start = waitForWindow(StartMovieRenderingDialog.class, null);

		// A bad number in the manual colour range: OK keeps the dialog open.
		edt(() -> {
			radio(start, "Manual color range").setSelected(true);
			fields(start)[0].setText("x");
		});
		click(start, "OK");
		// The dialog staying visible is the sign that the input was refused; choosing the per-step
		// range lets the next OK go through.
		assertTrue(start.isVisible());
		edt(() -> radio(start, "Color range of each step").setSelected(true));
		click(start, "OK");

		// The test polls for up to 30 seconds until the script has written the movie file.
		waitFor(() -> movie.length() > 0, 30000);
		List<String> args = Files.readAllLines(movie.toPath());
		// Items 2 and 3 of the recorded arguments are the input option and the frame name pattern
		// under Common.PATH_DIR_FOR_IMAGE.
		assertEquals("-i", args.get(2));
		assertEquals(Common.PATH_DIR_FOR_IMAGE + "Image_%10d.png", args.get(3));
		// Frame 1 is looked for in the chosen image folder and frame 2 under
		// Common.PATH_DIR_FOR_IMAGE; two steps give two frames, so a third must not exist.
		assertNotNull(ImageIO.read(new File(images, "Image_0000000001.png")));
		assertNotNull(ImageIO.read(new File(Common.PATH_DIR_FOR_IMAGE, "Image_0000000002.png")));
		assertFalse(new File(images, "Image_0000000003.png").exists());
	}

	@Test
	public void b_particleHistoryWritesCsv() throws Exception {
		// The DAT format: a header line with one 10-wide int, nParticles, then particle lines of
		// widths 10, 3, 11, 11, 11 holding ID, material and X, Y, Z.
		File dat = write(tmp.getRoot(), "dat.properties", "Pre.nLines=1\nPre.nItems=1\nPre.lengths.0=10\n"
			+ "Pre.labels.0=nParticles\nPre.numericalTypes.0=int\nParticle.nItems=5\nParticle.lengths=10,3,11,11,11\n"
			+ "Particle.labels=ParticleID,MaterialID,CoordinateX,CoordinateY,CoordinateZ\n"
			+ "Particle.numericalTypes=int,int,float,float,float\n");
		// Each result file is read as four float columns, with Pressure last.
		File dau = write(tmp.getRoot(), "dau.properties", "nColumns=4\ncolumnLabel.0=CoordinateX\n"
			+ "columnNumericalType.0=float\ncolumnLabel.1=CoordinateY\ncolumnNumericalType.1=float\n"
			+ "columnLabel.2=CoordinateZ\ncolumnNumericalType.2=float\ncolumnLabel.3=Pressure\ncolumnNumericalType.3=float\n");
		UserControl.getInstance().setDATPropertiesFilePath(dat.getPath());
		UserControl.getInstance().setDAUPropertiesFilePath(dau.getPath());
		// Two particles, IDs 0 and 1, laid out to the widths above.
		File input = write(tmp.getRoot(), "in.dat", "         2\n         0  1    0.00000    0.00000    0.00000\n"
			+ "         1  1    1.00000    0.00000    0.00000\n");
		// Particle 1 has a Pressure of 2.5 in the first result and 4.5 in the second; these are
		// the values the CSV must carry.
		File[] results = { write(tmp.getRoot(), "r1.dau", "0.0,0.0,0.0,1.5\n1.0,0.5,0.0,2.5\n"),
			write(tmp.getRoot(), "r2.dau", "0.0,0.0,0.0,3.5\n1.0,0.9,0.0,4.5\n") };
		File csv = new File(tmp.getRoot(), "history.csv");

		action(mc, "menu.tool.particleHistory");
		RenderMovieDialog dialog = waitForWindow(RenderMovieDialog.class, null);
		edt(() -> {
			// Here field 0 is the CSV to write and field 1 the input model.
			fields(dialog)[0].setText(csv.getPath());
			fields(dialog)[1].setText(input.getPath());
			find(dialog, ImportMultiFilesPanel.class).importFiles(results);
		});
		click(dialog, "OK");
		StartMovieRenderingDialog start = waitForWindow(StartMovieRenderingDialog.class, null);
		// No particle picked: OK keeps the dialog open.
		click(start, "OK");
		assertTrue(start.isVisible());
		// Picks the particle whose history is wanted; the CSV title then names particle 1.
		mc.getView3DControl().setSelectedID(0, 1, 1);
		click(start, "OK");

		waitFor(() -> csv.length() > 0, 30000);
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("History of 1th particle.", lines.get(0));
		// Four lines: the title, one more line, then one row per result file in import order.
		assertEquals(4, lines.size());
		assertTrue(lines.get(2), lines.get(2).contains("2.5"));
		assertTrue(lines.get(3), lines.get(3).contains("4.5"));
	}

	@Test
	public void c_renderMovieByConfigurationFile() throws Exception {
		File movie = new File(tmp.getRoot(), "byConfiguration.wmv");
		// Frame= gives the number of frames a file takes: 2 for step0 and 1 for step1, three in
		// all, so image 3 must exist and image 4 must not.
		File conf = write(tmp.getRoot(), "movie.txt", "Common\nSaveFile=" + movie.getPath()
			+ "\nMode=ModeRenderMovie\nColorBarMode=ModeColorBarRespective\n\nFrame=2\nFile=" + steps[0].getPath()
			+ "\n\nFrame=1\nFile=" + steps[1].getPath() + "\n");
		action(mc, "menu.tool.renderMovieByConfigurationFile");
		chooseFile(conf);
		waitFor(() -> movie.length() > 0, 30000);
		assertTrue(new File(Common.PATH_DIR_FOR_IMAGE, "Image_0000000003.png").exists());
		assertFalse(new File(Common.PATH_DIR_FOR_IMAGE, "Image_0000000004.png").exists());

		// Without the encoder program the error is reported and no movie is made.
		movie.delete();
		// Points the encoder at a file that does not exist; the setting stays in place for any
		// test run after this one.
		UserControl.getInstance().setPathForMovieRenderingProgram(new File(tmp.getRoot(), "none").getPath());
		action(mc, "menu.tool.renderMovieByConfigurationFile");
		chooseFile(conf);
		waitFor(() -> closedMessageContains("The movie rendering program was not found."), 30000);
		assertFalse(movie.exists());
	}

	@Test
	public void d_typingTheSaveFileAfterTheResultFilesEnablesOk() throws Exception {
		action(mc, "menu.tool.renderMovie");
		RenderMovieDialog dialog = waitForWindow(RenderMovieDialog.class, null);
		// The OK button is found by its text among all the buttons of the dialog.
		JButton ok = findAll(dialog, JButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get();
		edt(() -> find(dialog, ImportMultiFilesPanel.class).importFiles(steps));
		// Result files alone leave OK disabled, because the save path is also needed.
		assertFalse(ok.isEnabled());
		edt(() -> fields(dialog)[0].setText(new File(tmp.getRoot(), "typed.wmv").getPath()));
		assertTrue(ok.isEnabled());
		click(dialog, "Cancel");
	}

	/**
	 * Returns all text fields of the container in the order findAll gives them; the tests address
	 * them by index.
	 */
	private static JTextField[] fields(java.awt.Container c) {
		return findAll(c, JTextField.class).toArray(new JTextField[0]);
	}

	/**
	 * Depth-first search for the radio button with exactly this text; returns null when there is
	 * none.
	 */
	private static JRadioButton radio(java.awt.Container c, String text) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JRadioButton && text.equals(((JRadioButton) child).getText())) {
				return (JRadioButton) child;
			}
			if (child instanceof java.awt.Container) {
				JRadioButton found = radio((java.awt.Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
