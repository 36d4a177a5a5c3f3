/*
 * Builds a mesh from a particle model on a background thread, through a MeshGenerationControl that
 * this executer creates and owns. The constructor starts the thread. Callers poll isAlive, may
 * call cancel meanwhile, and read isSuccess once the thread has ended.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.java.viewer.particleViewer.control.MeshGenerationControl;
import jp.fenmevel.java.viewer.particleViewer.model.MeshModel;
import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;

public class GenerateMeshForParticleModelExecuter implements Runnable
{
    private Thread                   _thread;
    private MeshGenerationControl    _meshGenerationControl;
    private ParticleModel            _modelInput;
    private MeshModel                _modelOutput;
    private boolean                  _toUseCacheFile;
    private boolean                  _isSuccess;

    public GenerateMeshForParticleModelExecuter(
        final ParticleModel modelInput,
        final MeshModel modelOutput,
        final boolean toUseCacheFile)
    {
        _modelInput = modelInput;
        _modelOutput = modelOutput;
        // A fresh control per executer, so cancel affects only this run.
        _meshGenerationControl = new MeshGenerationControl();

        _isSuccess = false;

        _toUseCacheFile = toUseCacheFile;

        _thread = new Thread(this);
        _thread.start();
    }

    public void run()
    {
        _isSuccess = false;

        // Holds the generator's boolean result; it stays false during the run and after any
        // failure.
        _isSuccess = _meshGenerationControl.generateMeshForParticleModel(
                                                                          _modelInput,
                                                                          _modelOutput,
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

    /**
     * Forwards to the same control the worker thread is using, so it can be called while isAlive
     * is true.
     */
    public void cancel()
    {
        _meshGenerationControl.cancel();
    }

    public float getProgress()
    {
        // progress is not tracked
        return 0;
    }

    public boolean isSuccess()
    {
        return _isSuccess;
    }
}
