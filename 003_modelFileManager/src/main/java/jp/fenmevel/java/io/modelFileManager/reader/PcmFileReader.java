/*
 * Reads a triangle mesh in PCM text form in two passes over the input. The header's first token
 * gives the node count and its third the volume count; node lines follow, then each volume has a
 * count line and one line per triangle. The first pass only counts and validates so the second can
 * allocate exact-size arrays, then reparses coordinates, triangle indices and each triangle's
 * volume index. The second pass needs _fileEntity.getInputStream() to return a fresh stream from
 * the start of the file. On failure the arrays are nulled, and the file entity is closed in every
 * case.
 */
package jp.fenmevel.java.io.modelFileManager.reader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.util.Common;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;

/**
 * Reader of PCM file format<br>
 *
 */
public class PcmFileReader implements AcceptableFileReader {

  /**
   * Progress only advances during the second pass, half for coordinates and half for connectivity;
   * the first pass leaves it at 0.
   */
  private static final float PROGRESS_RATIO_READ_COORDINATE = 0.5f;
  private static final float PROGRESS_RATIO_READ_CONNECTIVITY = 0.5f;

  private Logger _logger = Logger.getLogger(this.getClass().getName());

  private FileEntity _fileEntity;

  private float[] _coords;

  private int[] _connectivity;

  /**
   * Volume index of each triangle, parallel to the triangles in the connectivity array.
   */
  private int[] _volumeID;

  private int _nNodes;

  private boolean _isSuccess;

  private float _progress;

  private volatile boolean _isCanceled;

  public PcmFileReader(FileEntity fileEntity) {
    _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

    _fileEntity = fileEntity;

    _coords = null;
    _connectivity = null;
    _volumeID = null;
    _nNodes = 0;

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

    // Counts from the first pass that size the arrays and drive the loops of the second pass.
    int nVolumes = 0;
    int nElements = 0;

    // first read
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
        String[] lineSplit = line.trim().split("[\\s]+");

        // Only the first and third header tokens are used; a header with fewer than three tokens
        // throws and fails the read.
        _nNodes = Integer.parseInt(lineSplit[0].trim());
        nVolumes = Integer.parseInt(lineSplit[2].trim());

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

        if (nVolumes <= 0) {
          _isSuccess = false;
        }

        if (_isSuccess) {
          for (int iV = 0; iV < nVolumes; iV++) {
            line = br.readLine();
            linecount++;
            lineSplit = line.trim().split("[\\s]+");

            // A volume with zero or negative triangles fails the whole read.
            int nElementsOfVolume = Integer.parseInt(lineSplit[0].trim());
            if (nElementsOfVolume <= 0) {
              _isSuccess = false;
              break;
            }

            // addExact throws on overflow, which the catch below turns into a failed read.
            nElements = Math.addExact(nElements, nElementsOfVolume);

            for (int iE = 0; iE < nElementsOfVolume; iE++) {
              if (_isCanceled) {
                _isSuccess = false;
                break;
              }

              line = br.readLine();
              linecount++;
            }
          }
        }

        if (nElements <= 0) {
          _isSuccess = false;
        }
      }
      catch (Exception e) {
        _isSuccess = false;
        _logger.info("Error occured while reading PCM file at " + linecount + "th line.");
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

    // Reset so second-pass error messages count lines from the start of the file again.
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
          _connectivity = new int[Math.multiplyExact(nElements, 3)];
          _volumeID = new int[nElements];

          int offset = 0;
          int count = 0;
          for (int iV = 0; iV < nVolumes; iV++) {
            line = br.readLine();
            linecount++;
            String[] lineSplit = line.trim().split("[\\s]+");

            // The count is not rechecked here; it was validated in the first pass.
            int nElementsOfVolume = Integer.parseInt(lineSplit[0].trim());

            for (int iE = 0; iE < nElementsOfVolume; iE++) {
              if (_isCanceled) {
                _isSuccess = false;
                break;
              }

              // Example: triangle 50 of 200 gives 0.5 + 0.5 * 50 / 200 = 0.625.
              _progress = PROGRESS_RATIO_READ_COORDINATE;
              _progress += PROGRESS_RATIO_READ_CONNECTIVITY * count / nElements;

              line = br.readLine();
              linecount++;

              lineSplit = line.trim().split("[\\s]+");
              int node0 = Integer.parseInt(lineSplit[0]);
              int node1 = Integer.parseInt(lineSplit[1]);
              int node2 = Integer.parseInt(lineSplit[2]);

              // The second and third indices are swapped, reversing each triangle's winding: a
              // line "5 6 7" is stored as 5, 7, 6.
              _connectivity[offset + 0] = node0;
              _connectivity[offset + 1] = node2;
              _connectivity[offset + 2] = node1;

              // count is the triangle's index across all volumes, so _volumeID lines up with the
              // connectivity triples.
              _volumeID[count] = iV;

              offset += 3;
              count++;
            }
          }
        }
      }
      catch (Exception e) {
        _isSuccess = false;
        _logger.info("Error occured while reading PCM file at " + linecount + "th line.");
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
      _volumeID = null;
    }

    try {
      // Closes the entity whatever the outcome; any exception from closing is ignored.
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

  /**
   * Holds x, y, z per node, length nNodes * 3 after a successful read.
   */
  public float[] getCoords() {
    return _coords;
  }

  public int[] getConnectivity() {
    return _connectivity;
  }

  public int[] getVolumeID() {
    return _volumeID;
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
