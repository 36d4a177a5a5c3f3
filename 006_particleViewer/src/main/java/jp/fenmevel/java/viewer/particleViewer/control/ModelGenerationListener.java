/*
 * Callback that receives an array of ModelDrawer objects to generate a particle-model mesh for.
 */
package jp.fenmevel.java.viewer.particleViewer.control;

import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;

public interface ModelGenerationListener {
	public void generateMeshForParticleModel(ModelDrawer[] mds);
}
