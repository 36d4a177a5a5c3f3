/*
 * Saves a reader's cache file on a background thread that the constructor starts, while cancel and
 * getProgress go straight to the same reader so callers can stop or watch the save.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;

public class SaveCacheFileExecuter implements Runnable{
	private AcceptableFileReader _reader;
	private Thread _thread;

	public SaveCacheFileExecuter(AcceptableFileReader reader){
		_reader=reader;
		_thread=new Thread(this);
		_thread.start();
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		_reader.saveCacheFile();
	}

	public boolean isAlive(){
		if(_thread!=null){
			return _thread.isAlive();
		}
		return false;
	}
	
	public void cancel(){
		_reader.cancel();
	}
	
	public float getProgress(){
		return _reader.getProgress();
	}

}
