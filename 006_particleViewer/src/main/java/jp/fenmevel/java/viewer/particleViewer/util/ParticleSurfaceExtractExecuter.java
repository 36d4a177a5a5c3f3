/*
 * Runs a particle surface extraction on a background thread that the constructor starts, so
 * callers can poll isAlive and getProgress while the extractor works.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.filter.particleSurfaceExtractor.ParticleSurfaceExtractor;

public class ParticleSurfaceExtractExecuter implements Runnable{
	private ParticleSurfaceExtractor _extractor;
	private Thread _thread;
	private int _nLayers;
	private float _distance;
	private boolean _toUseDistance;

	public ParticleSurfaceExtractExecuter(ParticleSurfaceExtractor extractor, int nLayers, float distance, boolean toUseDistance){
		_extractor=extractor;
		_nLayers=nLayers;
		_distance=distance;
		_toUseDistance=toUseDistance;
		_thread=new Thread(this);
		// The thread starts before the constructor returns, so every field must be set above this
		// line or run could read it unset.
		_thread.start();
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// The distance is passed only when toUseDistance is true; otherwise it is ignored.
		if(_toUseDistance){
			_extractor.extractSurface(_nLayers, _distance);
		}
		else{
			_extractor.extractSurface(_nLayers);
		}
	}

	public boolean isAlive(){
		if(_thread!=null){
			return _thread.isAlive();
		}
		return false;
	}
	
	public void cancel(){
		// extraction does not support cancellation
	}
	
	/**
	 * Progress comes straight from the extractor, so it can be polled from another thread while
	 * run is still going.
	 */
	public float getProgress(){
		return _extractor.getProgress();
	}

}
