/*
 * Runs a particle generator's init and then generate on a background thread that the constructor
 * starts. Callers poll isAlive until it returns false, then read isSuccess, which is false while
 * the run is going and after any thrown error.
 */
package jp.fenmevel.java.generator.ParticleEditor.util;

import jp.fenmevel.java.generator.particleGeneratorVer2.engine.ParticleGenerator;

public class ParticleGenExecuter implements Runnable{
	
	private ParticleGenerator _particleGenerator;
	private boolean _isSuccess;
	private Thread _thread;
	
	public ParticleGenExecuter( final ParticleGenerator particleGenerator ) {
		_particleGenerator = particleGenerator;
		_isSuccess         = false;
		
		_thread = new Thread(this);
		_thread.start();
	}
	
	@Override
	public void run(){
		
		try{
			_particleGenerator.init();
			_particleGenerator.generate();
			
			_isSuccess = true;
		}catch( Throwable throwable ) {	
			
			// Every Throwable is caught here, errors included, so a failed run ends the thread
			// with isSuccess left false.
			throwable.printStackTrace();
			
			_isSuccess = false;
		}
	}
	
	public boolean isAlive(){
		
		if( _thread != null ) {
			return _thread.isAlive();
		}
		
		return false;
	}
	
	public boolean isSuccess(){
		return _isSuccess;
	}
	
}
