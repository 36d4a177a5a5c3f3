package jp.fenmevel.java.viewer.particleViewer;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * What the viewer's tests share: the start behind the licence (as ParticleViewerHPCMain does once
 * the check passed), waiting, and answering the dialogs that the code under test shows.
 */
public final class ViewerTestSupport {

	/** Texts of the message dialogs closed so far (title, then message). */
	public static final List<String> CLOSED_MESSAGES = new ArrayList<String>();
	/** The answer given to confirmation dialogs. */
	public static volatile int answer = JOptionPane.YES_OPTION;

	private ViewerTestSupport() {
	}

	/** Starts the main window with the given arguments and waits until it is shown. */
	public static MainControl start(String... args) throws Exception {
		// exit() would end the test's JVM in stand-alone mode.
		MainControl.setIsStandAloneMode(false);
		startDialogCloser();
		// Each test class starts from the default settings, whatever an earlier class saved.
		new File(Common.PATH_TMPDIR + "userSetting.properties").delete();
		MainControl mc = new MainControl(args);
		waitFor(() -> mc.getStatus() == 10, 60000);
		edt(() -> { });
		return mc;
	}

	public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs a menu or toolbar command on the event thread, as a click does, without waiting for it. */
	public static void action(MainControl mc, String command) {
		SwingUtilities.invokeLater(() -> mc.action(command));
	}

	public static File write(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** The first showing window of that type whose title contains the text (null: any title). */
	public static <T extends Window> T findWindow(Class<T> type, String title) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				String t = (w instanceof JDialog) ? ((JDialog) w).getTitle() : null;
				if (title == null || (t != null && t.contains(title))) {
					return type.cast(w);
				}
			}
		}
		return null;
	}

	public static <T extends Window> T waitForWindow(Class<T> type, String title) throws Exception {
		waitFor(() -> findWindow(type, title) != null, 30000);
		return findWindow(type, title);
	}

	public static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The value of a private field of the object (or of its superclasses), for reading what the view holds. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The 3D view as it shows now, painted on the event thread. */
	public static java.awt.image.BufferedImage screen(MainControl mc) throws Exception {
		java.awt.Component view = mc.getView3DControl().getGLJPanel();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(view.getWidth(), view.getHeight(),
			java.awt.image.BufferedImage.TYPE_INT_RGB);
		edt(() -> view.paintAll(image.getGraphics()));
		return image;
	}

	/** The number of pixels in which two pictures of the same size differ. */
	public static int changedPixels(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b) {
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				n += (a.getRGB(x, y) != b.getRGB(x, y)) ? 1 : 0;
			}
		}
		return n;
	}

	/** Every component of that type inside the container, in layout order. */
	public static <T extends Component> List<T> findAll(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(findAll((Container) child, type));
			}
		}
		return found;
	}

	/** Clicks the button with that text in the window. */
	public static void click(Container c, String text) throws Exception {
		edt(() -> clickImpl(c, text));
	}

	/** Clicks that button later on the event thread, for a button that opens a modal dialog. */
	public static void clickLater(Container c, String text) {
		SwingUtilities.invokeLater(() -> clickImpl(c, text));
	}

	private static boolean clickImpl(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
				return true;
			}
			if (child instanceof Container && clickImpl((Container) child, text)) {
				return true;
			}
		}
		return false;
	}

	/** Waits for the file chooser the code under test shows, and chooses those files in it. */
	public static void chooseFile(File... files) throws Exception {
		waitFor(() -> chooser() != null, 30000);
		JFileChooser chooser = chooser();
		edt(() -> {
			// Also sets the single selection (the first file), which single-file choosers read.
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
		});
	}

	/** The file chooser of a showing window, or null. */
	public static JFileChooser chooser() {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof Container) {
				JFileChooser c = find((Container) w, JFileChooser.class);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	private static Thread closer;

	/** Closes each message or confirmation dialog as it appears, noting its texts. */
	public static synchronized void startDialogCloser() {
		if (closer != null) {
			return;
		}
		closer = new Thread(() -> {
			// A dialog is answered from the poll after the one that first saw it: a modal dialog
			// shown off the event thread and hidden at once leaves its caller waiting for ever.
			Set<Window> seen = new HashSet<Window>();
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						JOptionPane pane = find((JDialog) w, JOptionPane.class);
						if (pane != null && !seen.add(w)) {
							synchronized (CLOSED_MESSAGES) {
								CLOSED_MESSAGES.add(((JDialog) w).getTitle());
								CLOSED_MESSAGES.add(String.valueOf(pane.getMessage()));
							}
							SwingUtilities.invokeLater(() -> pane.setValue(answer));
						}
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
	}

	public static boolean closedMessageContains(String text) {
		synchronized (CLOSED_MESSAGES) {
			for (String s : CLOSED_MESSAGES) {
				if (s != null && s.contains(text)) {
					return true;
				}
			}
			return false;
		}
	}
}
