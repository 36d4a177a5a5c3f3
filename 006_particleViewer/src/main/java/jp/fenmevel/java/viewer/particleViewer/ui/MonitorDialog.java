package jp.fenmevel.java.viewer.particleViewer.ui;

/**
 * Progress dialog with two message lines, one progress value given in percent, and a cancel flag
 * read through isCanceled.
 */
public interface MonitorDialog {

    /**
     * set visible
     * 
     * @param toShow true: show, false: hide
     */
    public void setVisible(boolean toShow);

    /**
     * Set message for progress-bar1
     * 
     * @param message message
     */
    public void setMessage1(String message);

    /**
     * Set message for progress-bar2
     * 
     * @param message message
     */
    public void setMessage2(String message);

    /**
     * Set progress
     */
    public void setProgress(double progressPercent);

    /**
     * is User Canceled ?
     */
    public boolean isCanceled();
}
