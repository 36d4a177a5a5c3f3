package jp.fenmevel.java.io.modelFileManager.reader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.util.Common;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;

/**
 * Reader of PCH file format: node count, one "x y z" line per node, triangle count, and one line
 * of three node indices per triangle.<br>
 *
 */
public class PchFileReader implements AcceptableFileReader {

  private static final float PROGRESS_RATIO_READ_COORDINATE = 0.5f;
  private static final float PROGRESS_RATIO_READ_CONNECTIVITY = 0.5f;

  private Logger _logger = Logger.getLogger(this.getClass().getName());

  private FileEntity _fileEntity;

  private float[] _coords;

  private int[] _connectivity;

  private int _nNodes;

  private int _nElements;

  private boolean _isSuccess;

  private float _progress;

  private volatile boolean _isCanceled;

  public PchFileReader(FileEntity fileEntity) {
    _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

    _fileEntity = fileEntity;

    _coords = null;
    _connectivity = null;
    _nNodes = 0;
    _nElements = 0;

    _isCanceled = false;
    _progress = 0f;
  }

  @Override
  public void read() {
    _isSuccess = true;
    _logger.info("### Start reading file : " + _fileEntity.getPath());

    BufferedReader br = null;
    _progress = 0f;
    int linecount = 0;

    // first read: the counts are checked against the lines present before any array is made.
    if (_isSuccess) {
      try {
        br = new BufferedReader(new InputStreamReader(_fileEntity.getInputStream()));
      }
      catch (Exception e) {
        _isSuccess = false;
        _logger.info("Failed to open file : " + _fileEntity.getPath());
      }

      try {
        // first line
        String line = br.readLine();
        linecount++;
        _nNodes = Integer.parseInt(line.trim());

        if (_nNodes <= 0) {
          _isSuccess = false;
        }

        // node coords
        for (int iN = 0; iN < _nNodes; iN++) {
          if (_isCanceled) {
            _isSuccess = false;
            break;
          }

          line = br.readLine();
          linecount++;
        }

        if (_isSuccess) {
          // A missing count line (end of file) throws here and ends as a failure.
          line = br.readLine();
          linecount++;
          _nElements = Integer.parseInt(line.trim());

          if (_nElements <= 0) {
            _isSuccess = false;
          }

          for (int iE = 0; iE < _nElements; iE++) {
            if (_isCanceled) {
              _isSuccess = false;
              break;
            }

            line = br.readLine();
            linecount++;
          }
        }
      }
      catch (Exception e) {
        _isSuccess = false;
        _logger.info("Error occured while reading PCH file at " + linecount + "th line.");
        e.printStackTrace();
      }

      if (br != null) {
        try {
          br.close();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // The second pass reads from the first line again.
    linecount = 0;
    if (_isSuccess) {
      try {
        br = new BufferedReader(new InputStreamReader(_fileEntity.getInputStream()));
      }
      catch (Exception e) {
        _isSuccess = false;
        _logger.info("Failed to open file : " + _fileEntity.getPath());
      }

      try {
        // first line
        String line = br.readLine();
        linecount++;

        //// second read
        // coords
        _coords = new float[Math.multiplyExact(_nNodes, 3)];
        int ix3 = 0;
        for (int iN = 0; iN < _nNodes; iN++) {
          if (_isCanceled) {
            _isSuccess = false;
            break;
          }

          _progress = PROGRESS_RATIO_READ_COORDINATE * iN / _nNodes;

          line = br.readLine();
          linecount++;

          String[] lineSplit = line.trim().split("[\\s]+");
          _coords[ix3 + 0] = Float.parseFloat(lineSplit[0]);
          _coords[ix3 + 1] = Float.parseFloat(lineSplit[1]);
          _coords[ix3 + 2] = Float.parseFloat(lineSplit[2]);

          ix3 += 3;
        }

        // connectivity
        if (_isSuccess) {
          // number of triangles
          line = br.readLine();
          linecount++;

          _connectivity = new int[Math.multiplyExact(_nElements, 3)];

          int offset = 0;
          for (int iE = 0; iE < _nElements; iE++) {
            if (_isCanceled) {
              _isSuccess = false;
              break;
            }

            _progress = PROGRESS_RATIO_READ_COORDINATE;
            _progress += PROGRESS_RATIO_READ_CONNECTIVITY * iE / _nElements;

            line = br.readLine();
            linecount++;

            String[] lineSplit = line.trim().split("[\\s]+");
            int node0 = Integer.parseInt(lineSplit[0]);
            int node1 = Integer.parseInt(lineSplit[1]);
            int node2 = Integer.parseInt(lineSplit[2]);

            // The writer stores each triangle as node0 node2 node1, so swapping the second and
            // third nodes back gives the triangle that was written.
            _connectivity[offset + 0] = node0;
            _connectivity[offset + 1] = node2;
            _connectivity[offset + 2] = node1;

            offset += 3;
          }
        }
      }
      catch (Exception e) {
        _isSuccess = false;
        _logger.info("Error occured while reading PCH file at " + linecount + "th line.");
        e.printStackTrace();
      }

      if (br != null) {
        try {
          br.close();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    if (!_isSuccess) {
      _coords = null;
      _connectivity = null;
    }

    try {
      _fileEntity.close();
    }
    catch (Exception e) {
      // Do nothing...
    }

    _logger.info("### Finish reading file : " + _fileEntity.getPath());
  }

  @Override
  public void saveCacheFile() {
  }

  public float[] getCoords() {
    return _coords;
  }

  public int[] getConnectivity() {
    return _connectivity;
  }

  public boolean isSuccess() {
    return _isSuccess;
  }

  @Override
  public void cancel() {
    _isCanceled = true;
  }

  @Override
  public float getProgress() {
    return _progress;
  }

}
