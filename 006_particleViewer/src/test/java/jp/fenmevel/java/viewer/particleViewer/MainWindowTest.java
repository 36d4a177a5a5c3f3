/*
 * Starts the viewer through ViewerTestSupport.start, finds the shown JFrame and checks four
 * things: its title; its menu bar against six resource keys, in order; the labels of every nested
 * menu item; and the toolbar plus the GLJPanel that the 3D view control owns. The private collect
 * helper walks each top menu recursively, so items in submenus are checked too.
 */
package jp.fenmevel.java.viewer.particleViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import com.jogamp.opengl.awt.GLJPanel;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;

import org.junit.Test;

/** The main window, as it is built behind the licence. */
public class MainWindowTest {

	/**
	 * Submenus are recursed into, not added, so the list holds only leaf items; JMenu extends
	 * JMenuItem, so the JMenu test has to come first or submenus would be added and their children
	 * skipped.
	 */
	private static void collect(JMenu menu, List<JMenuItem> items) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				collect((JMenu) c, items);
			} else if (c instanceof JMenuItem) {
				items.add((JMenuItem) c);
			}
		}
	}

	@Test(timeout = 120000)
	public void theWindowShowsEveryMenuTheToolbarAndThe3DView() throws Exception {
		// start returns only after the control reports status 10 and the event queue has drained,
		// so the frame is already showing here.
		MainControl mc = ViewerTestSupport.start();
		JFrame frame = ViewerTestSupport.findWindow(JFrame.class, null);
		assertNotNull(frame);
		assertTrue(frame.isEnabled());
		assertTrue(frame.getTitle().startsWith("ParticleViewerHPC Ver3.0"));

		ResourceManager rm = ResourceManager.getInstance();
		// Order matters: menu i of the bar is compared with keys[i], and index 4, menu.advance, is
		// the one checked below for being disabled.
		String[] keys = { "menu.file", "menu.view", "menu.settings", "menu.tool", "menu.advance", "menu.help" };
		JMenuBar bar = frame.getJMenuBar();
		assertEquals(keys.length, bar.getMenuCount());
		List<JMenuItem> items = new ArrayList<JMenuItem>();
		for (int i = 0; i < keys.length; i++) {
			// startsWith rather than equals lets a menu's text carry more after the string from
			// the bundle.
			assertTrue(bar.getMenu(i).getText().startsWith(rm.getString(keys[i])));
			collect(bar.getMenu(i), items);
		}
		assertTrue(items.size() > 60);
		for (JMenuItem item : items) {
			// Every label comes from the bundle: none shows its raw key.
			assertFalse(item.getText(), item.getText().startsWith("menu."));
		}
		// Advanced stays disabled until the advance licence grants it.
		assertFalse(bar.getMenu(4).isEnabled());

		assertNotNull(ViewerTestSupport.find(frame.getContentPane(), JToolBar.class));
		GLJPanel panel = ViewerTestSupport.find(frame.getContentPane(), GLJPanel.class);
		assertNotNull(panel);
		// Waits up to 30 seconds for the panel to be showing with a nonzero width before comparing
		// it with the panel the view control holds.
		ViewerTestSupport.waitFor(() -> panel.isShowing() && panel.getWidth() > 0, 30000);
		assertEquals(mc.getView3DControl().getGLJPanel(), panel);
	}
}
