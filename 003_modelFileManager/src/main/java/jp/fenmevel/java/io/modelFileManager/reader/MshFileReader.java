/*
 * Reads a plain-text mesh in three sections: an element count with one line of node indices per
 * element, a node count with one x y z line per node, and an optional volume section that assigns
 * elements to volume indices. read() fills flat coordinate, connectivity and per-element volume
 * arrays, advancing a progress fraction and polling a cancel flag between lines. Any failure or
 * cancellation nulls all three arrays, so the getters, which are meant to be used after read()
 * returns, only expose complete data when isSuccess() is true.
 */
package jp.fenmevel.java.io.modelFileManager.reader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.util.Common;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;

public class MshFileReader implements AcceptableFileReader {

  /**
   * Progress weights for the three sections; they sum to 1.0, so progress runs from 0 toward 1
   * across a full read.
   */
  private static final float PROGRESS_RATIO_READ_CONNECTIVITY = 0.4f;
  private static final float PROGRESS_RATIO_READ_COORDINATE = 0.5f;
  private static final float PROGRESS_RATIO_READ_MULTI_VOLUME = 0.1f;

  /**
   * number of node in each vertex of tetrahedron
   */
  private static final int NUM_NODES_PER_ELEMENT_OF_TETRAHEDRON = 4;

  /**
   * number of node in each vertex of tetrahedron(Second order)
   */
  private static final int NUM_NODES_PER_ELEMENT_OF_TETRAHEDRON_SECOND_ORDER = 10;

  /**
   * number of node in each vertex of hexahedron
   */
  private static final int NUM_NODES_PER_ELEMENT_OF_HEXAHEDRON = 8;

  /**
   * number of node in each vertex of hexahedron(Second order)
   */
  private static final int NUM_NODES_PER_ELEMENT_OF_HEXAHEDRON_SECOND_ORDER = 20;

  /**
   * number of elements or nodes for which storage is reserved before it grows while reading
   */
  private static final int INITIAL_CAPACITY = 1024;

  private Logger _logger = Logger.getLogger(this.getClass().getName());

  private FileEntity _fileEntity;

  private float[] _coords;

  private int[] _connectivity;

  private int[] _volumeIDOfElement;

  private int _nNodes;

  private int _nElements;

  private int _nVolumes;

  private int _nNodesPerElement;

  private boolean _isSuccess;

  private float _progress;

  /**
   * Volatile so a cancel() from another thread is seen by the loops inside read().
   */
  private volatile boolean _isCanceled;

  public MshFileReader(FileEntity fileEntity) {
    _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

    _fileEntity = fileEntity;

    _coords = null;
    _connectivity = null;
    _volumeIDOfElement = null;

    _isCanceled = false;
    _progress = 0f;
  }

  @Override
  public void read() {
    _isSuccess = true;
    _logger.info("### Start reading file : " + _fileEntity.getPath());

    BufferedReader br = null;
    _progress = 0f;
    // Defaults to one volume, so a file that ends after the node section keeps every element in
    // volume 0 and reports one volume.
    _nVolumes = 1;

    int linecount = 0;
    try {
      // If opening fails, br stays null and every section below is skipped because _isSuccess is
      // already false.
      br = new BufferedReader(new InputStreamReader(_fileEntity.getInputStream()));
    }
    catch (Exception e) {
      _isSuccess = false;
      _logger.info("Failed to open file : " + _fileEntity.getPath());
    }

    try {
      String line;
      String[] lineSplit;
      int offset;
      int connectivitySize = 0;

      if (_isSuccess) {
        line = br.readLine();
        linecount++;

        // An empty file gives a null line here; the resulting exception is caught below and fails
        // the read.
        _nElements = Integer.parseInt(line.trim());
        if (_nElements > 0) {
          _nNodesPerElement = 0;
          offset = 0;
          for (int i = 0; i < _nElements; i++) {
            if (_isCanceled) {
              _isSuccess = false;
              _logger.info("Process canceld.");
              break;
            }

            // Example: element 250 of 1000 gives 0.4 * 250 / 1000 = 0.1.
            _progress = PROGRESS_RATIO_READ_CONNECTIVITY * i / _nElements;

            line = br.readLine();
            linecount++;

            lineSplit = line.trim().split("[\\s]+");

            // The first element line fixes the node count per element; later lines use the same
            // count, ignoring extra tokens and throwing on too few.
            if (i == 0) {
              if (lineSplit == null || lineSplit.length == 0) {
                _isSuccess = false;
                _logger.info("Blank line appeared. line number=" + linecount);
                break;
              }

              _nNodesPerElement = lineSplit.length;

              if (_nNodesPerElement != NUM_NODES_PER_ELEMENT_OF_TETRAHEDRON
                  && _nNodesPerElement != NUM_NODES_PER_ELEMENT_OF_TETRAHEDRON_SECOND_ORDER
                  && _nNodesPerElement != NUM_NODES_PER_ELEMENT_OF_HEXAHEDRON
                  && _nNodesPerElement != NUM_NODES_PER_ELEMENT_OF_HEXAHEDRON_SECOND_ORDER) {
                _isSuccess = false;
                _logger.info("Unsupported number of nodes per element. nNodesPerElement="
                    + _nNodesPerElement);
                break;
              }

              // multiplyExact throws ArithmeticException on overflow, which the catch below turns
              // into a failed read.
              connectivitySize = Math.multiplyExact(_nElements, _nNodesPerElement);
              // Starts small and grows by doubling. Example: 5000 four-node elements start at 4096
              // ints, grow to 8192 and 16384, then are capped at 20000.
              _connectivity = new int[Math.min(_nElements, INITIAL_CAPACITY) * _nNodesPerElement];
            }

            // Growth is capped at the exact total size, so after every line is read the array
            // length is exactly nElements * nNodesPerElement; the long cast keeps the doubling
            // from overflowing int.
            if (offset + _nNodesPerElement > _connectivity.length) {
              _connectivity = Arrays.copyOf(_connectivity,
                  (int) Math.min((long) _connectivity.length * 2, connectivitySize));
            }
            for (int j = 0; j < _nNodesPerElement; j++) {
              // Node indices are stored exactly as written, with no range check against the node
              // count.
              _connectivity[offset + j] = Integer.parseInt(lineSplit[j].trim());
            }
            offset += _nNodesPerElement;
          }
          if (_isSuccess) {
            // Every element starts in volume 0 until the volume section reassigns it.
            _volumeIDOfElement = new int[_nElements];
            Arrays.fill(_volumeIDOfElement, 0);
          }
        }
        else {
          _isSuccess = false;
          _logger.info("Number of elements must be positive integer. nElements=" + _nElements);
        }
      }

      if (_isSuccess) {
        line = br.readLine();
        linecount++;

        _nNodes = Integer.parseInt(line.trim());
        if (_nNodes > 0) {
          int coordsSize = Math.multiplyExact(_nNodes, 3);
          // Same doubling growth as the connectivity array, with x, y, z interleaved three floats
          // per node.
          _coords = new float[Math.min(_nNodes, INITIAL_CAPACITY) * 3];

          for (int i = 0, ix3 = 0; i < _nNodes; i++) {
            if (_isCanceled) {
              _isSuccess = false;
              _logger.info("Process canceld.");
              break;
            }

            _progress = PROGRESS_RATIO_READ_CONNECTIVITY;
            _progress += PROGRESS_RATIO_READ_COORDINATE * i / _nNodes;

            line = br.readLine();
            linecount++;
            lineSplit = line.trim().split("[\\s]+");
            if (ix3 + 3 > _coords.length) {
              _coords = Arrays.copyOf(_coords, (int) Math.min((long) _coords.length * 2, coordsSize));
            }
            _coords[ix3] = Float.parseFloat(lineSplit[0].trim());
            _coords[ix3 + 1] = Float.parseFloat(lineSplit[1].trim());
            _coords[ix3 + 2] = Float.parseFloat(lineSplit[2].trim());

            ix3 += 3;
          }
        }
        else {
          _isSuccess = false;
          _logger.info("Number of nodes must be positive integer. nNodes=" + _nNodes);
        }
      }

      if (_isSuccess) {
        line = br.readLine();
        linecount++;

        // A missing or empty line after the nodes means there is no volume section, and _nVolumes
        // keeps its default of 1.
        if (line != null && line.length() > 0) {
          _nVolumes = Integer.parseInt(line.trim());
          if (_nVolumes < 0) {
            _isSuccess = false;
            _logger.info("Number of volumes must be positive integer. nVolumes=" + _nVolumes);
          }
          else if (_nVolumes != 0) {
            // Each volume block is a count line followed by one element index per line, used
            // directly as a 0-based index; an out-of-range index throws and fails the read, and a
            // later volume overwrites an earlier one for the same element.
            for (int i = 0; i < _nVolumes; i++) {
              if (_isCanceled) {
                _isSuccess = false;
                _logger.info("Process canceld.");
                break;
              }

              _progress = PROGRESS_RATIO_READ_CONNECTIVITY;
              _progress += PROGRESS_RATIO_READ_COORDINATE;
              _progress += PROGRESS_RATIO_READ_MULTI_VOLUME * i / _nVolumes;

              line = br.readLine();
              linecount++;

              int nElementsInVolume = Integer.parseInt(line.trim());
              int tmpElementID;
              // A cancel here only ends this inner loop; the outer loop sees the flag on its next
              // pass.
              for (int j = 0; j < nElementsInVolume; j++) {
                if (_isCanceled) {
                  _isSuccess = false;
                  _logger.info("Process canceld.");
                  break;
                }

                line = br.readLine();
                linecount++;

                tmpElementID = Integer.parseInt(line.trim());
                _volumeIDOfElement[tmpElementID] = i;
              }
            }
          }
          else {
            // Zero volumes is not an error: the read still succeeds, every element stays in volume
            // 0, and getNumVolumes() returns 0.
            StringBuffer sb = new StringBuffer();
            sb.append("");
            sb.append("##############################################").append(Common.EOL);
            sb.append("Number of volumes equals 0!!!").append(Common.EOL);
            sb.append("##############################################");
            _logger.warning(sb.toString());
          }
        }
      }
    }
    catch (Exception e) {
      _isSuccess = false;
      _logger.info("Error occured in reading MSH file at " + linecount + "th line.");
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

    // Catches a cancel that arrives after the last in-loop check.
    if (_isCanceled) {
      _isSuccess = false;
    }

    // Only the arrays are cleared; the counts keep whatever values were reached.
    if (!_isSuccess) {
      _coords = null;
      _connectivity = null;
      _volumeIDOfElement = null;
    }

    _logger.info("### Finish reading file : " + _fileEntity.getPath() + " : " + _isSuccess);
  }

  /**
   * Nothing is cached for this format.
   */
  @Override
  public void saveCacheFile() {
  }

  /**
   * Holds x, y, z per node, length nNodes * 3 after a successful read.
   */
  public float[] getCoords() {
    return _coords;
  }

  /**
   * Holds nNodesPerElement node indices per element, in file order.
   */
  public int[] getConnectivity() {
    return _connectivity;
  }

  /**
   * Holds each element's volume index, numbered by the order of volume blocks in the file.
   */
  public int[] getVolumeIDOfElement() {
    return _volumeIDOfElement;
  }

  public int getNumNodes() {
    return _nNodes;
  }

  public int getNumElements() {
    return _nElements;
  }

  public int getNumVolumes() {
    return _nVolumes;
  }

  public int getNumNodesPerElement() {
    return _nNodesPerElement;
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
