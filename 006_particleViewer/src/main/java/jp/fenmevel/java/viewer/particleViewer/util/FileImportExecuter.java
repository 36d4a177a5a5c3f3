/*
 * Runs MainControl.importFilesImpl for the given files on a background thread started by the
 * constructor, and keeps its boolean result. Callers poll isAlive and read isSuccess once the
 * thread has ended.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import java.io.File;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;

public class FileImportExecuter implements Runnable
{
    private MainControl _mainControl;
    private File[] _files;
    private boolean _isSuccess;
    private boolean _toShowProgressDialog;
    private boolean _toMemorizeViewPoint;

    private Thread _thread;

    public FileImportExecuter(
        MainControl mainControl,
        File[] files,
        boolean toShowProgressDialog,
        boolean toMemorizeViewPoint
        )
    {
        _mainControl = mainControl;
        _files = files;
        _isSuccess = false;
        _toShowProgressDialog = toShowProgressDialog;
        _toMemorizeViewPoint = toMemorizeViewPoint;

        _thread = new Thread(this);
        _thread.start();
    }

    public void run()
    {
        // This stays false until importFilesImpl returns, so a true value means the import
        // finished and reported success.
        _isSuccess = _mainControl.importFilesImpl(
                                                  _files,
                                                  _toShowProgressDialog,
                                                  _toMemorizeViewPoint);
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
     * Meaningful only after isAlive returns false; detecting termination through isAlive makes the
     * worker thread's write visible to the caller.
     */
    public boolean isSuccess()
    {
        return _isSuccess;
    }

}
