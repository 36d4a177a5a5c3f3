/*
 * Callback interface for model-control events: setting which menus are visible from a view
 * configuration, showing a context menu at a position in a mode given by the CONTEXT_MODE
 * constants, editing or setting one particle's coordinates, and reporting errors.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import jp.fenmevel.java.viewer.particleViewer.ui.render.ViewConfiguration;

public interface ModelControlListener {
	
	public static final int CONTEXT_MODE_NONE = 0;
	public static final int CONTEXT_MODE_EDIT_COORDINATES = 10;
	
	public void setStateOfVisibleMenus(ViewConfiguration config);
	public void showContextMenu(int x, int y, int mode);
	
	public void editCoordinates(int viewMode, int iParticle,
			float x, float y, float z);
	
	public void setPointCoordinates(int viewMode, int iParticle,
			float x, float y, float z);
	
	public void showErrorMessageDialog(String title, String message);
	
}
