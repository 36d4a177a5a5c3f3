/*
 * Runs MainControl.generateMeshForParticleModelImpl on a background thread started in the
 * constructor, handing over the drawers, monitor dialog and cache-file flag unchanged. Callers
 * poll isAlive to wait for mesh generation to end; no result is kept.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.ui.MonitorDialog;
import jp.fenmevel.java.viewer.particleViewer.ui.render.ModelDrawer;

public class GenerateMeshExecuter implements Runnable
{
    private MainControl        _mainControl;
    private ModelDrawer[]      _modelDrawers;
    private MonitorDialog      _monitorDialog;
    private boolean            _toUseCacheFile;

    private Thread             _thread;

    public GenerateMeshExecuter(
        final MainControl mainControl,
        final ModelDrawer[] modelDrawers,
        final MonitorDialog monitorDialog,
        final boolean toUseCacheFile)
    {
        _mainControl = mainControl;
        _modelDrawers = modelDrawers;
        _monitorDialog = monitorDialog;
        _toUseCacheFile = toUseCacheFile;

        // All four fields are set before start, so the new thread reads them as passed; run may
        // begin before the constructor returns.
        _thread = new Thread(this);
        _thread.start();
    }

    public void run()
    {
        _mainControl.generateMeshForParticleModelImpl(
                                                       _modelDrawers,
                                                       _monitorDialog,
                                                       _toUseCacheFile);
    }

    public boolean isAlive()
    {
        if (_thread != null) {
            return _thread.isAlive();
        }
        else {
            return false;
        }
    }
}
