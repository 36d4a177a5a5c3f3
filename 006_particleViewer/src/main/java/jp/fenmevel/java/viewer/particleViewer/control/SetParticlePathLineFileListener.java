/*
 * Callback that receives the file to use for particle path lines.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import java.io.File;

public interface SetParticlePathLineFileListener {
	public void setParticlePathLineFile(File fTrail);
}
