/*
 * Runs MainControl.convertVTKFiles on a background thread that the constructor starts at once,
 * passing the file paths and progress dialog it was given. Callers poll isAlive to learn when the
 * conversion has finished, and each instance runs the work a single time.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.ui.SingleBarMonitorDialog;

public class ConvertVTKExecuter implements Runnable
{
    private MainControl           _mainControl;
    private String[]              _filePaths;
    private SingleBarMonitorDialog _monitorDialog;
    private boolean               _toShowProgressDialog;
    private boolean               _toMemorizeViewPoint;

    private Thread                _thread;

    public ConvertVTKExecuter(
                              MainControl mainControl,
                              String[] filePaths,
                              SingleBarMonitorDialog monitorDialog)
    {
        _mainControl = mainControl;
        _filePaths = filePaths;
        _monitorDialog = monitorDialog;

        // The fields are assigned before start so the new thread sees them, and run may begin
        // before the constructor returns.
        _thread = new Thread(this);
        _thread.start();
    }

    public void run()
    {
        _mainControl.convertVTKFiles(_filePaths, _monitorDialog);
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
