/*
 * Callback that is handed a ValueCalculationManager to use.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

public interface ValueCalculationListener {
	public void setValueCalculationManager(ValueCalculationManager vcm);
}
