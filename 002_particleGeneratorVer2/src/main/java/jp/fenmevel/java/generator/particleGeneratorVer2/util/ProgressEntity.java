/*
 * Holds a progress value that is meant to move from a start point to an end point, plus a cancel
 * flag; init resets both, so the same object can be reused for a new range.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.util;

/**
 * processの進捗状況を管理する<br>
 * 例えば複数のProcessをNestedしている場合<br>
 * _progressStartから_progressEndまでの範囲で進捗をカウントする
 */
public class ProgressEntity {
	
	///　Progress値を現す。初期：_progressStart その後、_progressStartから_progressEndまでの値をとる
	private float _progress;
	///　進捗のスタート点
	private float _progressStart;
	///　進捗のエンド点
	private float _progressEnd;
	
	/**
	 * The flag is volatile, so a cancel() from one thread is seen by another thread polling
	 * isCanceled(); _progress has no such guarantee.
	 */
	private volatile boolean _isCanceled;
	
	public ProgressEntity(float start,float end){
		init(start, end);
	}
	public void init(float start,float end){
		_progressStart=start;
		_progressEnd=end;
		_progress=_progressStart;
		_isCanceled=false;
	}
	
	
	
	public float getProgress(){
		return _progress;
	}
	
	/**
	 * The value is stored as given, with no clamping to the start to end range.
	 */
	public void setProgress(float progress){
		_progress=progress;
	}
	
	public float getProgressStart(){
		return _progressStart;
	}
	
	public float getProgressEnd(){
		return _progressEnd;
	}
	
	public boolean isCanceled(){
		return _isCanceled;
	}
	
	public void cancel(){
		_isCanceled=true;
	}
}
