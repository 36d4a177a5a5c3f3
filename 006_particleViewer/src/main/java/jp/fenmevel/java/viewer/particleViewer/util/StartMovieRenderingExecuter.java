/*
 * Starts movie rendering in the given mode on a background thread that the constructor launches,
 * so the caller is not blocked; isAlive reports whether rendering is still running.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;

public class StartMovieRenderingExecuter implements Runnable{
	private MainControl _mainControl;
	private int _mode;
	private Thread _thread;

	public StartMovieRenderingExecuter(MainControl mainControl, int mode){
		_mainControl=mainControl;
		_mode=mode;
		_thread=new Thread(this);
		_thread.start();
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		_mainControl.startMovieRendering(_mode);
	}

	public boolean isAlive(){
		if(_thread!=null){
			return _thread.isAlive();
		}
		return false;
	}

}
