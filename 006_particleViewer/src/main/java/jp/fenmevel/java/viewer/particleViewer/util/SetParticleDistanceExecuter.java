/*
 * Applies a new particle distance through the main control on a background thread that the
 * constructor starts, passing the monitor dialog along; callers can only poll isAlive to learn
 * when it ends, since no cancel or progress is offered here.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.ui.MonitorDialog;

public class SetParticleDistanceExecuter implements Runnable{
	private MainControl _mainControl;
	private float _distance;
	private MonitorDialog _monitorDialog;
	private Thread _thread;

	public SetParticleDistanceExecuter(MainControl mainControl, float distance, MonitorDialog monitorDialog){
		_mainControl=mainControl;
		_distance=distance;
		_monitorDialog=monitorDialog;
		_thread=new Thread(this);
		_thread.start();
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		_mainControl.setParticleDistanceImpl(_distance, _monitorDialog);
	}

	public boolean isAlive(){
		if(_thread!=null){
			return _thread.isAlive();
		}
		return false;
	}

}
