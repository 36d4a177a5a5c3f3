package jp.fenmevel.java.viewer.particleViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jp.fenmevel.java.license.floatingLicense.server.FloatingLicenseControl;
import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The program's start: -version, the refused licence check, and the ends of the process (File >
 * Exit, closing the window). System.exit is caught here, so the test's JVM lives on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ParticleViewerHPCMainTest {

	/**
	 * A SecurityException subtype, so checkExit may throw it; the tests catch exactly this type to
	 * tell an intended exit from any other failure.
	 */
	static class ExitCaught extends SecurityException {
		private static final long serialVersionUID = 1L;
	}

	private static volatile Integer exitStatus;

	@BeforeClass
	@SuppressWarnings("removal")
	public static void catchExit() {
		// checkPermission is left empty, so every other permission is granted and only exit is
		// intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The status is stored before the throw, so a test can read it after catching
				// ExitCaught, or by polling when the exit happened on another thread.
				exitStatus = status;
				throw new ExitCaught();
			}
		});
	}

	@AfterClass
	@SuppressWarnings("removal")
	public static void release() {
		// Setting no manager after the class means other test classes run without the exit
		// interception.
		System.setSecurityManager(null);
	}

	private static int showingFrames() {
		int n = 0;
		for (Window w : Window.getWindows()) {
			// isDisplayable turns false once a frame is disposed, so a frame that was created and
			// then disposed is not counted, though Window.getWindows still lists it.
			if (w instanceof Frame && w.isDisplayable()) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void a_versionLogsTheProductAndOpensNoWindow() {
		// A handler on the main class's logger collects the messages of the -version run; it is
		// removed before the asserts, so later tests do not append to this builder.
		StringBuilder log = new StringBuilder();
		Logger logger = Logger.getLogger(ParticleViewerHPCMain.class.getName());
		Handler h = new Handler() {
			@Override
			public void publish(LogRecord r) {
				log.append(r.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(h);
		new ParticleViewerHPCMain(new String[] { "-version" });
		logger.removeHandler(h);
		assertTrue(log.toString().contains("ParticleViewerHPC"));
		assertTrue(log.toString().contains("Ver3.0"));
		// -version must neither open a window nor call System.exit; an exit would have set
		// exitStatus.
		assertEquals(0, showingFrames());
		assertEquals(null, exitStatus);
	}

	@Test(timeout = 120000)
	public void b_aRefusedLicenceShowsItsMessageAndEndsTheStart() throws Exception {
		// There must be no licence file in the working directory, so the check fails with its "No
		// licence file" message.
		assertFalse(new File("license").exists());
		// The closer answers the licence error dialog, which would otherwise keep the start
		// waiting on a modal message.
		ViewerTestSupport.startDialogCloser();
		try {
			new ParticleViewerHPCMain(new String[] { "no-such-file.par" });
		} catch (ExitCaught e) {
			// the refused check ended the process here
		}
		// Even the refused start ends with status 0.
		assertEquals(Integer.valueOf(0), exitStatus);
		assertTrue(ViewerTestSupport.closedMessageContains("No licence file was found."));
		assertTrue(ViewerTestSupport.closedMessageContains("HostName : "));
		assertEquals(0, showingFrames());
		// The window was never enabled, so the command-line file was never imported.
		int frames = 0;
		for (Window w : Window.getWindows()) {
			if (w instanceof JFrame) {
				frames++;
				assertFalse(w.isEnabled());
			}
		}
		// Exactly one JFrame remains in Window.getWindows although showingFrames was 0: it was
		// created and disposed without ever being enabled.
		assertEquals(1, frames);
	}

	@Test(timeout = 120000)
	public void c_exitAndClosingTheWindowSaveTheSettingsAndEndTheProcess() throws Exception {
		File settings = new File(Common.PATH_TMPDIR + "userSetting.properties");
		// Two passes: pass 0 uses File > Exit and pass 1 sends WINDOW_CLOSING to the frame; each
		// pass deletes the settings file first, so isFile proves that this pass wrote it.
		for (int close = 0; close < 2; close++) {
			exitStatus = null;
			settings.delete();
			MainControl mc = ViewerTestSupport.start();
			// start turns stand-alone mode off; turning it back on makes the exit path call
			// System.exit, which the security manager turns into exitStatus.
			MainControl.setIsStandAloneMode(true);
			JFrame frame = ViewerTestSupport.findWindow(JFrame.class, null);
			if (close == 0) {
				ViewerTestSupport.action(mc, "menu.file.exit");
			} else {
				// Posted to the event thread like a real close and not waited on, so this thread
				// stays free to poll exitStatus.
				SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			}
			// ExitCaught is thrown on the event thread and ends only that event, so this thread
			// sees the exit by polling.
			ViewerTestSupport.waitFor(() -> exitStatus != null, 30000);
			assertEquals(Integer.valueOf(0), exitStatus);
			assertTrue(settings.isFile());
			assertFalse(frame.isDisplayable());
		}
	}

	@Test(timeout = 120000)
	public void d_theFloatingLicenceServerRefusesAndTheStartEnds() throws Exception {
		int port;
		// Binding port 0 gets a free port from the system; closing the socket releases it for the
		// licence server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Starts the floating licence server on that port, whose refusal is what this test
		// expects.
		FloatingLicenseControl.main(new String[] { String.valueOf(port) });
		File serverInfo = new File("serverInfo.properties");
		// The file must not exist beforehand, because finally deletes it.
		assertFalse(serverInfo.exists());
		// The licenseServerAddress key with host:port points the start at the server just
		// launched.
		Files.write(serverInfo.toPath(), ("licenseServerAddress=localhost:" + port + "\n").getBytes("UTF-8"));
		exitStatus = null;
		try {
			new ParticleViewerHPCMain(new String[0]);
		} catch (ExitCaught e) {
			// the refused check ended the process here
		} finally {
			// Deleted in finally, so a start that fails another way does not leave the file behind
			// in the working directory.
			serverInfo.delete();
		}
		assertEquals(Integer.valueOf(0), exitStatus);
		assertEquals(0, showingFrames());
	}
}
