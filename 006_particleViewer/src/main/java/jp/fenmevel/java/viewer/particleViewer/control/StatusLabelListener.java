/*
 * Sets text on a status label chosen by a LABEL_INDEX constant, and shows information in a
 * copyable dialog, flagged when it relates to a pick.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

public interface StatusLabelListener {
	
	public static final int LABEL_INDEX_PICK_INFO = 0;
	public static final int LABEL_INDEX_FPS = 1;
	
	public void setStatusText(int labelIndex, String text);
	
	public void showCopyableInformationDialog(String title, String information,
			boolean isForPick);
	
}
