/*
 * Exposes a numeric status whose expected values are the STATUS constants, from initializing
 * through running to finished.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

public interface StatusObservable {
	
	public static final int STATUS_INITIALIZING = 0;
	public static final int STATUS_INITIALIZED = 1;
	public static final int STATUS_RUNNING = 10;
	public static final int STATUS_FINISHED = 99;
	
	public int getStatus();
}
