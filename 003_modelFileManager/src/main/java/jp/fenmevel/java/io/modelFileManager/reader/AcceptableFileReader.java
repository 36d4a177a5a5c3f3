/*
 * Declares what every reader offers: reading, saving a cache file, cancelling and reporting
 * progress as a float.
 */
package jp.fenmevel.java.io.modelFileManager.reader;

public interface AcceptableFileReader {

	public static final float DEFAULT_PARTICLE_DISTANCE = -1;

	void read();

	void saveCacheFile();

	void cancel();

	float getProgress();
}
