/*
 * Callback that receives a PartialViewConfiguration to apply, and reports errors as a titled
 * message dialog.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import jp.fenmevel.java.viewer.particleViewer.ui.render.PartialViewConfiguration;

public interface PartialViewConfigurationListener {
	public void showErrorMessageDialog(String title, String message);
	public void setPartialViewConfiguration(PartialViewConfiguration pvg);
}
