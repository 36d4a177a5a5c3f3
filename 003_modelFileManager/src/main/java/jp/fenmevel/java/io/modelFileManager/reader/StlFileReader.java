package jp.fenmevel.java.io.modelFileManager.reader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.util.Common;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;

/**
 * Reader of STL file format, binary or ASCII.<br>
 * Facet vertices are returned as they are stored, 9 floats per facet with connectivity 0..n-1;
 * vertices shared by facets are not merged.
 */
public class StlFileReader implements AcceptableFileReader {

  private static final String LABEL_SOLID = "solid";
  private static final String LABEL_VERTEX = "vertex";
  private static final String LABEL_END_SOLID = "endsolid";

  private static final int LENGTH_HEADER = 80;
  private static final int LENGTH_BLOCK = 50;

  private static final float PROGRESS_RATIO_COUNT = 0.5f;
  private static final float PROGRESS_RATIO_READ = 0.5f;

  private Logger _logger = Logger.getLogger(this.getClass().getName());

  private FileEntity _fileEntity;

  private float[] _coords;

  private int[] _connectivity;

  private int _nNodes;

  private boolean _isSuccess;

  private float _progress;

  private volatile boolean _isCanceled;

  public StlFileReader(FileEntity fileEntity) {
    _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

    _fileEntity = fileEntity;

    _coords = null;
    _connectivity = null;
    _nNodes = 0;

    _isCanceled = false;
    _progress = 0f;
  }

  @Override
  public void read() {
    _isSuccess = true;
    _logger.info("### Start reading file : " + _fileEntity.getPath());

    DataInputStream dis = null;
    _progress = 0f;

    // The first 84 bytes (header and facet count of a binary file) tell the two formats apart.
    byte[] bytesHeader = new byte[LENGTH_HEADER + Common.LENGTH_OF_INT];
    int readLength = 0;
    try {
      dis = new DataInputStream(_fileEntity.getInputStream());
    }
    catch (Exception e) {
      _isSuccess = false;
      _logger.info("Failed to open file : " + _fileEntity.getPath());
    }

    if (_isSuccess) {
      try {
        int n = 0;
        while (readLength < bytesHeader.length
            && (n = dis.read(bytesHeader, readLength, bytesHeader.length - readLength)) > 0) {
          readLength += n;
        }
      }
      catch (Exception e) {
        _isSuccess = false;
        _logger.info("Error occured while reading STL file : " + _fileEntity.getPath());
        e.printStackTrace();
      }

      try {
        dis.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (_isSuccess) {
      // A binary file is exactly 84 + 50 * nFacets bytes. Some binary headers also start with
      // "solid", so the size decides first and the keyword only then.
      long nFacets = 0;
      if (readLength == bytesHeader.length) {
        ByteBuffer buffer = ByteBuffer.wrap(bytesHeader);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        nFacets = buffer.getInt(LENGTH_HEADER) & 0xffffffffL;
      }
      boolean isAscii = new String(bytesHeader, 0, readLength).trim().startsWith(LABEL_SOLID);
      if (_fileEntity.getSize() == bytesHeader.length + LENGTH_BLOCK * nFacets) {
        isAscii = false;
      }

      if (isAscii) {
        readAscii();
      }
      else {
        readBinary();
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

  /**
   * Binary STL, little-endian: 80-byte header, facet count, then per facet the normal, three
   * vertices and a 2-byte attribute field.
   */
  private void readBinary() {
    DataInputStream dis = null;
    int nFacets = 0;
    int iFacet = 0;

    try {
      dis = new DataInputStream(_fileEntity.getInputStream());
    }
    catch (Exception e) {
      _isSuccess = false;
      _logger.info("Failed to open file : " + _fileEntity.getPath());
    }

    try {
      byte[] bufferArray = new byte[LENGTH_HEADER + Common.LENGTH_OF_INT];
      ByteBuffer buffer = ByteBuffer.wrap(bufferArray);
      buffer.order(ByteOrder.LITTLE_ENDIAN);

      dis.readFully(bufferArray, 0, LENGTH_HEADER + Common.LENGTH_OF_INT);
      nFacets = buffer.getInt(LENGTH_HEADER);

      // A count larger than the file can hold means the file is truncated.
      long sizeFile = _fileEntity.getSize();
      if (nFacets <= 0 || (sizeFile >= 0
          && sizeFile < LENGTH_HEADER + Common.LENGTH_OF_INT + (long) LENGTH_BLOCK * nFacets)) {
        _isSuccess = false;
        _logger.info("Invalid number of facets : " + nFacets);
      }

      if (_isSuccess) {
        _nNodes = Math.multiplyExact(nFacets, 3);
        _coords = new float[Math.multiplyExact(_nNodes, 3)];
        _connectivity = new int[_nNodes];

        int ix9 = 0;
        for (iFacet = 0; iFacet < nFacets; iFacet++) {
          if (_isCanceled) {
            _isSuccess = false;
            break;
          }

          _progress = (float) iFacet / nFacets;

          // readFully throws EOFException if the file ends inside a facet.
          dis.readFully(bufferArray, 0, LENGTH_BLOCK);
          // The first three floats are the facet normal, which is not kept.
          for (int j = 0; j < 9; j++) {
            _coords[ix9 + j] = buffer.getFloat(Common.LENGTH_OF_FLOAT * (3 + j));
          }
          for (int j = 0; j < 3; j++) {
            _connectivity[iFacet * 3 + j] = iFacet * 3 + j;
          }

          ix9 += 9;
        }
      }
    }
    catch (Exception e) {
      _isSuccess = false;
      _logger.info("Error occured while reading binary STL file at " + iFacet + "th facet.");
      e.printStackTrace();
    }

    if (dis != null) {
      try {
        dis.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * ASCII STL: the first pass counts the "vertex" lines and checks that "endsolid" is reached,
   * the second pass reads the coordinates.
   */
  private void readAscii() {
    BufferedReader br = null;
    int linecount = 0;

    // first read
    try {
      br = new BufferedReader(new InputStreamReader(_fileEntity.getInputStream()));
    }
    catch (Exception e) {
      _isSuccess = false;
      _logger.info("Failed to open file : " + _fileEntity.getPath());
    }

    try {
      boolean isEndSolid = false;
      String line;
      while ((line = br.readLine()) != null) {
        if (_isCanceled) {
          _isSuccess = false;
          break;
        }

        linecount++;
        String tmpLine = line.trim();
        if (tmpLine.startsWith(LABEL_VERTEX)) {
          _nNodes = Math.addExact(_nNodes, 1);
        }
        else if (tmpLine.startsWith(LABEL_END_SOLID)) {
          isEndSolid = true;
          break;
        }
      }

      // A file cut short has no "endsolid", or a facet with fewer than three vertices.
      if (!isEndSolid || _nNodes <= 0 || _nNodes % 3 != 0) {
        _isSuccess = false;
        _logger.info("Invalid ASCII STL file : nVertices=" + _nNodes + ", endsolid=" + isEndSolid);
      }
    }
    catch (Exception e) {
      _isSuccess = false;
      _logger.info("Error occured while reading STL file at " + linecount + "th line.");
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

    // second read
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
        _coords = new float[Math.multiplyExact(_nNodes, 3)];
        _connectivity = new int[_nNodes];

        int iN = 0;
        while (iN < _nNodes) {
          if (_isCanceled) {
            _isSuccess = false;
            break;
          }

          _progress = PROGRESS_RATIO_COUNT + PROGRESS_RATIO_READ * iN / _nNodes;

          String line = br.readLine();
          linecount++;

          String[] lineSplit = line.trim().split("[\\s]+");
          if (lineSplit[0].equals(LABEL_VERTEX)) {
            _coords[iN * 3 + 0] = Float.parseFloat(lineSplit[1]);
            _coords[iN * 3 + 1] = Float.parseFloat(lineSplit[2]);
            _coords[iN * 3 + 2] = Float.parseFloat(lineSplit[3]);
            _connectivity[iN] = iN;
            iN++;
          }
        }
      }
      catch (Exception e) {
        _isSuccess = false;
        _logger.info("Error occured while reading STL file at " + linecount + "th line.");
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
