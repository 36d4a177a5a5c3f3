/*
 * Loads particle data from a fixed-width text file, whose layout is described by a properties
 * file, and can also reload it from a binary cache or write that cache. loadProperties must run
 * before read or saveCacheFile: it fills the header and column metadata (line counts, field end
 * offsets, labels, int/float types) that every reading and writing loop indexes into. read tries
 * the cache first and falls back to the text file; each path fills packed coordinates plus
 * per-column int and float value rows. Progress and the cancel flag are shared with callers during
 * those loops, and errors collect in a buffer that persists across calls.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Holds two kinds of state: format metadata, built once by loadProperties, and output arrays,
 * replaced by each read. The int and float value arrays are laid out as [column among
 * non-coordinate columns of that type][particle].
 */
public class InputFileReader implements AcceptableFileReader {
    /** inputFormatファイル: 拡張子 */
    public static final String INPUT_FORMAT_EXTENSION =
        ".properties";
    /** inputFormatファイル: ファイル名 */
    public static final String INPUT_FORMAT_FILE_NAME =
        "inputFormat";
    /** inputFormatファイル: キー 粒子カラムのラベルの行番号 */
    public static final String LABEL_COLUMN =
        "labelColumn";
    /** inputFormatファイル: カラムの数 */
    public static final String N_COLUMNS =
        "nColumns";
    /** inputFormatファイル: キー preのコントロール行数 */
    public static final String N_PRE_CONTROL_LINES =
        "nPreControlLines";
    /** inputFormatファイル: キー 粒子行のトークンの数 */
    public static final String N_TOKENS_PARTICLE_LINES =
        "nTokensParticleLines";
    /** inputFormatファイル: キー preコントロール行のトークンの数 */
    public static final String N_TOKENS_PRE_CONTROL =
        "nTokensPreControl";

    /** inputFormatファイル: preのmaterial */
    public static final String NMATERIALS =
        "nMaterials";
    /** inputFormatファイル: キー 数値型のカラム */
    public static final String NUMERICAL_TYPE_COLUMN =
        "numericalTypeColumn";
    /** inputFormatファイル: キー preコントロールのiFrac */
    public static final String PRECONTROL_IFRAC =
        "ifrac";
    
    /** pre行のラベル: 粒子数 */
    public static final String LABEL_NUM_PARTICLES =
        "nParticles";



    // 汎用
    private File _cacheFile;
    private Logger _logger;
    private ResourceManager _rm;
    /**
     * Scratch buffer for log summaries; each summary clears it with setLength(0) first, so it
     * never carries text between calls.
     */
    private StringBuffer _sbInfoMessages;
    /**
     * Accumulates errors from loadProperties and the read paths until clearErrorMessages is
     * called, so messages from several calls can pile up.
     */
    private StringBuffer _sbErrorMessages;
    private FileEntity _fileEntity;

    // 出力
    private int _nParticles;
    /**
     * Three floats per particle, with particle i at indices 3i, 3i+1 and 3i+2 for x, y and z.
     */
    private float[] _coords;
    /**
     * Three bytes per particle, in the same order as _coords; only readCache or setNormals fill
     * it, and a text read leaves it unchanged.
     */
    private byte[] _normals;
    /**
     * One byte per particle; like _normals, it is filled only by readCache or setSurfaceLevels.
     */
    private byte[] _surfaceLevels;
    /**
     * Set to -1 by the constructor; later it comes from the cache header, from
     * IOUtil.computeParticleDistance after a text read, or from setParticleDistance.
     */
    private float _particleDistance;

    // 粒子メタデータ
    protected boolean _readCrackSettings = false;
    /**
     * Total column count of a particle line, coordinate columns included; every per-column array
     * below has this length.
     */
    private int _particleNumItems;
    /**
     * Count of int-typed columns that are not coordinates, which is the first dimension of
     * _particleValuesInt.
     */
    private int _particleNumItemsInt;
    /**
     * Count of float-typed columns that are not coordinates, which is the first dimension of
     * _particleValuesFloat.
     */
    private int _particleNumItemsFloat;
    /**
     * Cumulative end offset of each column within a line; lengths 6,6,6 become 6,12,18, so column
     * j spans from the previous end up to this one.
     */
    private int[] _particleEndOfItems;
    private String[] _particleLabels;
    /**
     * Flags, per column, for columns whose labels IOUtil recognises as the x coordinate; the Y and
     * Z arrays below do the same for y and z.
     */
    private boolean[] _particleLabelsIsCoordinateX;
    private boolean[] _particleLabelsIsCoordinateY;
    private boolean[] _particleLabelsIsCoordinateZ;
    private String[] _particleLabelsExceptingCoordinates;
    private String[] _particleLabelsInt;
    private String[] _particleLabelsFloat;
    /**
     * 1 means int and 2 means float; loadPropertiesParticle rejects any other type name, leaving 0
     * for that column.
     */
    private int[] _particleNumericalTypes;
    private int[][] _particleValuesInt;
    private float[][] _particleValuesFloat;
    
    // materialメタデータ
    private int _nMaterials;
    private int _materialNumLines;
    private int[] _materialNumItems;
    private int[][] _materialEndOfItems;
    private String[][] _materialLabels;
    private int[][] _materialNumericalTypes;
    private String[][][] _materialValues;

    // preメタデータ
    private int _preNumLines;
    /**
     * Number of fixed-width fields on each header line; it can be 0 for a line that is read and
     * ignored.
     */
    private int[] _preNumItems;
    /**
     * Per header line, the cumulative field end offsets, built in the same way as
     * _particleEndOfItems.
     */
    private int[][] _preEndOfItems;
    /**
     * Per header line, the field labels; readRegular uses them only to find the nParticles field.
     */
    private String[][] _preLabels;
    private int[][] _preNumericalTypes;
    private String [][] _preValues;

    // postメタデータ
    private int _postNumLines;
    private int[] _postNumItems;
    private int[][] _postEndOfItems;
    private String[][] _postLabels;
    private int[][] _postNumericalTypes;
    private String [][] _postValues;




    // 流れ制御用インスタンス変数
    private boolean _existCacheFile;
    /**
     * Result of the most recent read or saveCacheFile.
     */
    private boolean _isSuccess;
    /**
     * Fraction of particles processed so far by the running loop, from 0 up to just below 1.
     */
    private float _progress;
    /**
     * Volatile so that a cancel from another thread is seen by the loops. No shown method clears
     * it, so a canceled reader stays canceled.
     */
    private volatile boolean _isCanceled;

    /**
     * Stores the entity and its cache file, then checks for the cache. It loads no format, so
     * loadProperties must still be called before read.
     */
    public InputFileReader(
            FileEntity fileEntity
    ) {
        _logger = Logger.getLogger(getClass().getName());
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

        _rm = ResourceManager.getInstance();

        _sbInfoMessages = new StringBuffer();
        _sbErrorMessages = new StringBuffer();

        _fileEntity = fileEntity;
        _cacheFile = _fileEntity.getCacheFile();

        _coords = null;
        _normals = null;
        _surfaceLevels = null;

        // -1 marks the particle distance as not yet known.
        _particleDistance = -1;
        _existCacheFile = false;

        _isCanceled = false;

        _progress = 0;
        
        // Runs only here, so a cache written later by saveCacheFile is not seen by this instance's
        // read.
        checkCacheFile();
    }


    /**
     * Creates the cache's parent directory when missing, so that saveCacheFile can later create
     * the file there. With no cache file, the flag stays false and read goes straight to the text
     * file.
     */
    private void checkCacheFile() {
        _existCacheFile = false;

        if (_cacheFile != null) {
            // キャッシュフォルダがなければ生成
            File cacheDir = _cacheFile.getParentFile();
            if ((cacheDir != null) && (!cacheDir.exists())) {
                cacheDir.mkdirs();
            }

            boolean flgExists = _cacheFile.exists();
            if (flgExists) {
                _logger.info("Cache file found : " + _cacheFile.getAbsolutePath());
            } else {
                _logger.info("Cache file not found : " + _cacheFile.getAbsolutePath());
            }

            _existCacheFile = flgExists;
        }
    }

    /**
     * The cache path is tried first. Any cache failure nulls its arrays and falls through to the
     * text path, so the text path always starts fresh. Both paths are called with NIO mode off.
     */
    @Override
    public void read() {
        _isSuccess = false;

        // キャッシュファイルあれば
        if (_existCacheFile && !_isSuccess) {
            _isSuccess = readCache(false);
        }

        if (!_isSuccess) {
            _isSuccess = readRegular(false);
        }
    }

    /**
     * Works in two phases. First it reads _preNumLines header lines, sliced into fixed-width
     * fields, to find the particle count. Then it reads exactly that many particle lines, sliced
     * by _particleEndOfItems, and routes each field into _coords or a value row.
     */
    private boolean readRegular(boolean isNIOMode) {
        boolean isSuccess = true;

        _logger.info("Start readRegular");



        String line = "";
        String substr = "";
        BufferedReader br = null;

        // Reset so that, if the header yields no nParticles field, the count stays 0 and no
        // particle lines are read.
        _nParticles = 0;
        _progress = 0;

        // ファイル読み込み開始
        try {
            // If the file cannot be opened, isSuccess becomes false and both phases are skipped;
            // br stays null, so the close step below does nothing.
            br = IOUtil.getBufferedReader(_fileEntity, isNIOMode);
        } catch (Exception e) {
            isSuccess = false;
            _logger.info("Failed to open file : " + _fileEntity.getPath());
        }

        /* preセクションの読み込み */
        int lineNumber = 0;
        int offset = 0;
        if (isSuccess) {
            // The header must have at least _preNumLines lines; a null line means the file ended
            // early and fails the read.
            for (int i=0; i<_preNumLines; i++) {
                try {
                    line = br.readLine();
                    if (line == null) {
                        isSuccess = false;
                        break;
                    }
                    lineNumber++;
                    offset = 0;
                } catch (Exception e) {
                    isSuccess = false;
                    break;
                }

                // Fields are cut from offset to their end offset. Once offset reaches the line's
                // length, the remaining fields on that line are skipped without error.
                for (int j=0; j<_preEndOfItems[i].length; j++) {
                    if (offset < line.length()) {
                        int tmpEnd = _preEndOfItems[i][j];
                        // Clipping the end lets a short final field still be read. For example, an
                        // end of 20 on a 15-character line takes characters 10 to 15.
                        if (tmpEnd >= line.length()) {
                            tmpEnd = line.length();
                        }

                        substr = line.substring(offset, tmpEnd).trim();

                        offset = tmpEnd;

                        // Only the nParticles field is parsed; other header values are sliced and
                        // discarded. A parse failure marks the read failed, which skips the
                        // particle phase.
                        if (_preLabels[i][j].equalsIgnoreCase(LABEL_NUM_PARTICLES)) {
                            try {
                                _nParticles = Integer.parseInt(substr);
                            } catch (Exception e) {
                                _sbErrorMessages.append("Error in parsing ")
                                    .append(_preLabels[i][j])
                                    .append(Common.EOL);
                                isSuccess = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        
        int lengthOfCoords;
        if (isSuccess) {
            // Three floats per particle, so a header of 1000 particles gives 3000 coordinates; the
            // value rows get one slot per particle for each non-coordinate column.
            lengthOfCoords = _nParticles * 3;
            _sbInfoMessages.setLength(0);
            _sbInfoMessages.append("Number of particles            : ").append(_nParticles).append(Common.EOL);
            _sbInfoMessages.append("length of _coords              : ").append(lengthOfCoords).append(Common.EOL);
            _sbInfoMessages.append("length of _particleValuesInt   : ").append(_particleNumItemsInt).append(" * ").append(_nParticles).append(Common.EOL);
            _sbInfoMessages.append("length of _particleValuesFloat : ").append(_particleNumItemsFloat).append(" * ").append(_nParticles);
            _logger.info(_sbInfoMessages.toString());

            _coords = new float[lengthOfCoords];
            _particleValuesInt = new int[_particleNumItemsInt][_nParticles];
            _particleValuesFloat = new float[_particleNumItemsFloat][_nParticles];



            /* 粒子セクションの読み込み */
            int countInt = 0;
            int countFloat = 0;
            int countParticle = 0;

            try {
                boolean flgNumberFormatErrorOccured = false;
                int ix3 = 0;

                // Placeholder value. It is replaced by computeParticleDistance on success and
                // stays infinite if the particle phase fails.
                _particleDistance = Float.POSITIVE_INFINITY;

                for (countParticle=0; countParticle<_nParticles; countParticle++) {
                    // Checked once per particle, so a cancel ends the read as failed after at most
                    // one more line.
                    if (_isCanceled) {
                        isSuccess = false;
                        break;
                    }

                    // For example, particle 250 of 1000 reports 0.25.
                    _progress = ((float) 1 * countParticle) / ((float) _nParticles);

                    // If the file has fewer lines than nParticles, line is null, line.length()
                    // throws, and the catch below logs the line number.
                    line = br.readLine();
                    lineNumber++;

                    offset = 0;
                    countInt = 0;
                    countFloat = 0;

                    // An error, meaning an unparsable number, fails the whole read. A warning,
                    // meaning a blank field, is only recorded: the field keeps its default of 0
                    // and is still stored.
                    boolean tmpFlgError = false;
                    boolean tmpFlgWarning = false;

                    for (int j=0; j<(_particleNumItems); j++) {
                        int valueInt = 0;
                        float valueFloat = 0.0f;
                        boolean flgParseInt = true;
                        boolean flgParseFloat = true;

                        if (offset < line.length()) {
                            int tmpEnd = _particleEndOfItems[j];
                            if (tmpEnd > line.length()) {
                                tmpEnd = line.length();
                            }

                            substr = line.substring(offset, tmpEnd).trim();
                            offset = tmpEnd;

                            // A field of only spaces counts as blank, just like a field past the
                            // end of the line.
                            if (substr.equalsIgnoreCase("")) {
                                // Once any line has had a warning or error, later lines add no
                                // messages, so only the first faulty line is described.
                                if (!flgNumberFormatErrorOccured) {
                                    _sbErrorMessages
                                    .append(j)
                                    .append("th item is blank. label=")
                                    .append(_particleLabels[j])
                                    .append(Common.EOL);
                                }
                                tmpFlgWarning = true;
                            } else if (_particleNumericalTypes[j] == 1) {
                                try {
                                    valueInt = Integer.parseInt(substr);
                                } catch (Exception e) {
                                    flgParseInt = false;
                                    if (!flgNumberFormatErrorOccured) {
                                        _sbErrorMessages
                                        .append("Error in parsing ")
                                        .append(j)
                                        .append("th item.")
                                        .append(Common.EOL);
                                    }
                                    tmpFlgError = true;
                                }
                            } else if (_particleNumericalTypes[j] == 2) {
                                try {
                                    valueFloat = Float.parseFloat(substr);
                                } catch (Exception e) {
                                    flgParseFloat = false;
                                    if (!flgNumberFormatErrorOccured) {
                                        _sbErrorMessages
                                        .append("Error in parsing ")
                                        .append(j)
                                        .append("th item.")
                                        .append(Common.EOL);
                                    }
                                    tmpFlgError = true;
                                }
                            } else {
                                // NOP
                            }
                        } else {
                            if (!flgNumberFormatErrorOccured) {
                                _sbErrorMessages
                                .append(j)
                                .append("th item is blank. label=")
                                .append(_particleLabels[j])
                                .append(Common.EOL);
                            }
                            tmpFlgWarning = true;
                        }

                        // A failed parse skips storing this column; the error flag then stops the
                        // read after this line.
                        if (flgParseInt && flgParseFloat) {
                            // nop
                        } else {
                            tmpFlgError = true;
                            continue;
                        }


                        // Routes fields by column. For columns x,y,z,id(int),temp(float), x, y and
                        // z fill _coords[ix3..ix3+2], id goes to _particleValuesInt[0] and temp to
                        // _particleValuesFloat[0], because countInt and countFloat advance in
                        // column order.
                        if (_particleLabelsIsCoordinateX[j]) {
                            _coords[ix3] = valueFloat;
                        } else if (_particleLabelsIsCoordinateY[j]) {
                            _coords[ix3+1] = valueFloat;
                        } else if (_particleLabelsIsCoordinateZ[j]) {
                            _coords[ix3+2] = valueFloat;
                        } else if (_particleNumericalTypes[j] == 1) {
                            _particleValuesInt[countInt][countParticle] = valueInt;
                            countInt++;
                        } else if (_particleNumericalTypes[j] == 2) {
                            _particleValuesFloat[countFloat][countParticle] = valueFloat;
                            countFloat++;
                        }
                    }

                    if (tmpFlgError || tmpFlgWarning) {
                        flgNumberFormatErrorOccured = true;
                    }

                    // Only parse errors abort; blank fields alone let the read succeed.
                    if (tmpFlgError) {
                        isSuccess = false;
                        break;
                    }

                    // Advances to the next particle's coordinate triple.
                    ix3 = ix3 + 3;
                }
            } catch (Exception e) {
                isSuccess = false;
                if (isNIOMode) {
                    _logger.info("Error occured in reading Input file using NIO at "
                            + lineNumber
                            + "th line");
                } else {
                    _logger.info("Error occured in reading Input file not using NIO at "
                            + lineNumber
                            + "th line");
                }
                e.printStackTrace();
            }
        }

        // Runs on every path, so the reader is closed whether or not either phase succeeded.
        if (br != null) {
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // On failure, the arrays are nulled so getters return null instead of partial data. On
        // success, the distance is derived from the coordinates.
        if (!isSuccess) {
            _coords = null;
            _particleValuesInt = null;
            _particleValuesFloat = null;
        } else {
            _particleDistance = IOUtil.computeParticleDistance(_coords);
        }

        return isSuccess;
    }

    /**
     * Reads a binary cache. Its header is an int particle count, a float distance, an int column
     * count plus 4, and an int byte size per particle for the column data. Each particle record
     * then holds its column values, three normal bytes and one surface-level byte. Column types
     * and order come from the loaded properties, not from the cache.
     */
    private boolean readCache(boolean isNIOMode) {
        boolean isSuccess = true;

        _logger.info("Start readCache");

        BinaryFileReader bfr = null;

        _progress = 0;

        try {
            bfr = IOUtil.getBinaryFileReader(_cacheFile, isNIOMode);
        } catch (Exception e) {
            isSuccess = false;
            _logger.info("Failed to open cache file : " + _cacheFile.getAbsolutePath());
        }

        // A null reader is treated as a failure, just like an exception when opening.
        if (bfr == null) {
            isSuccess = false;
        }

        if (isSuccess) {
            try {
                int nParticles = bfr.readInt();
                _particleDistance = bfr.readFloat();
                // saveCacheFile writes the column count plus 4, so 4 is taken off; a stored 9
                // means 5 columns.
                int nColumnsOfCache = bfr.readInt() - 4;
                int nBytes = bfr.readInt();

                _sbInfoMessages.setLength(0);
                _sbInfoMessages.append("Number of particles           : ")
                .append(nParticles)
                .append(Common.EOL);
                _sbInfoMessages.append("Number of columns             : ")
                .append(nColumnsOfCache + 4)
                .append(Common.EOL);
                _sbInfoMessages.append("Size of column                : ")
                .append(nBytes)
                .append(Common.EOL);
                _sbInfoMessages.append("Particle distance from chache : ")
                .append(_particleDistance);
                _logger.info(_sbInfoMessages.toString());

                // Arrays are sized from the cache's own particle count, which is not copied into
                // _nParticles. The value rows still use the column counts of the current
                // properties.
                _coords = new float[nParticles * 3];
                _normals = new byte[nParticles * 3];
                _surfaceLevels = new byte[nParticles];
                _particleValuesInt = new int[_particleNumItemsInt][nParticles];
                _particleValuesFloat = new float[_particleNumItemsFloat][nParticles];
                
                int ix3 = 0;
                // Cancel stops the loop at the next particle boundary.
                for (int i=0; (i<nParticles) && (!_isCanceled); i++) {
                    _progress = ((float) 1 * i) / ((float) nParticles);

                    int valuesIntIndex = 0;
                    int valuesFloatIndex = 0;
                    int bytesCount = 0;
                    for (int columnIndex=0; columnIndex<_particleNumItems; columnIndex++) {
                        int valueInt = 0;
                        float valueFloat = 0.0f;

                        // Columns of the format beyond those in the cache read nothing and store
                        // 0.
                        if (columnIndex < nColumnsOfCache) {
                            if (_particleNumericalTypes[columnIndex] == 1) {
                                valueInt = bfr.readInt();
                            } else if (_particleNumericalTypes[columnIndex] == 2) {
                                valueFloat = bfr.readFloat();
                            }
                        }

                        // Routing matches readRegular. bytesCount adds 4 per stored column, so it
                        // can be compared with the per-particle size in the header.
                        if (_particleLabelsIsCoordinateX[columnIndex]) {
                            _coords[ix3] = valueFloat;
                            bytesCount += 4;
                        } else if (_particleLabelsIsCoordinateY[columnIndex]) {
                            _coords[ix3+1] = valueFloat;
                            bytesCount += 4;
                        } else if (_particleLabelsIsCoordinateZ[columnIndex]) {
                            _coords[ix3+2] = valueFloat;
                            bytesCount += 4;
                        } else if (_particleNumericalTypes[columnIndex] == 1) {
                            _particleValuesInt[valuesIntIndex][i] = valueInt;
                            valuesIntIndex++;
                            bytesCount += 4;
                        } else if (_particleNumericalTypes[columnIndex] == 2) {
                            _particleValuesFloat[valuesFloatIndex][i] = valueFloat;
                            valuesFloatIndex++;
                            bytesCount += 4;
                        }
                    }

                    // Skips surplus column bytes so the normal bytes line up. For example, nBytes
                    // 24 against bytesCount 20 skips 4 bytes.
                    if (nBytes > bytesCount) {
                        bfr.skipBytes(nBytes - bytesCount);
                    }

                    _normals[ix3] = bfr.readByte();
                    _normals[ix3 + 1] = bfr.readByte();
                    _normals[ix3 + 2] = bfr.readByte();

                    _surfaceLevels[i] = bfr.readByte();
                    ix3 = ix3 + 3;
                }

                _logger.info("Finish reading from cache.");
            } catch (Exception e) {
                isSuccess = false;
                if (isNIOMode) {
                    _logger.info("Error occured in reading Input cache file using NIO.");
                } else {
                    _logger.info("Error occured in reading Input cache file not using NIO.");
                }
                e.printStackTrace();
            }
        }

        if (bfr != null) {
            try {
                bfr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Nulls every output array on failure, so read can fall back to the text path without
        // stale data.
        if (!isSuccess) {
            _coords = null;
            _normals = null;
            _surfaceLevels = null;
            _particleValuesInt = null;
            _particleValuesFloat = null;
        }

        return isSuccess;
    }

    /**
     * Writes the cache in the layout readCache expects. It needs _coords and the value rows from a
     * read, and _normals and _surfaceLevels filled, for instance by setNormals and
     * setSurfaceLevels after a text read. Otherwise the exception is caught and _isSuccess is
     * false.
     */
    @Override
    public void saveCacheFile() {
        _isSuccess = false;

        _logger.info("Start saveCacheFile");

        BinaryFileWriter bfw = null;

        _progress = 0;

        try {
            bfw = new BinaryFileWriter(_cacheFile);

            // Four bytes for each coordinate, int or float column; for x,y,z,id,temp this gives
            // 20.
            int nBytes = 0;
            for (int columnIndex=0; columnIndex<_particleNumItems; columnIndex++) {
                if (IOUtil.isCoordinateXYZLabel(_particleLabels[columnIndex])) {
                    nBytes += 4;
                } else if (_particleNumericalTypes[columnIndex] == 1) {
                    nBytes += 4;
                } else if (_particleNumericalTypes[columnIndex] == 2) {
                    nBytes += 4;
                }
            }

            bfw.writeInt(_nParticles);
            bfw.writeFloat(_particleDistance);
            // The extra 4 is what readCache subtracts when it reads the count back.
            bfw.writeInt(_particleNumItems + 4);
            bfw.writeInt(nBytes);

            _sbInfoMessages.setLength(0);
            _sbInfoMessages.append("Number of particles of cache file : ")
            .append(_nParticles)
            .append(Common.EOL);
            _sbInfoMessages.append("Number of columns of cache file   : ")
            .append(_particleNumItems + 4)
            .append(Common.EOL);
            _sbInfoMessages.append("Size of column                    : ")
            .append(nBytes)
            .append(Common.EOL);
            _sbInfoMessages.append("Particle distance to save         : ")
            .append(_particleDistance);
            _logger.info(_sbInfoMessages.toString());

            /* バイトストリームの生成 */
            int arrayLength =
                ((4 * (_particleValuesFloat.length + 3))
                        + (4 * _particleValuesInt.length) +  4) * 1000000;
            byte[] bytes = new byte[arrayLength];
            int currentLength = 0;

            // データ書き込み
            int ix3 = 0;
            // Each record is appended to the buffer in column order, followed by the three normal
            // bytes and the surface byte.
            for (int i=0; i<_nParticles; i++) {
                _progress = 1 * (float) i / _nParticles;

                int valuesIntIndex = 0;
                int valuesFloatIndex = 0;

                for (int columnIndex=0; columnIndex<_particleNumItems; columnIndex++) {
                    if (_particleLabelsIsCoordinateX[columnIndex]) {
                        IOUtil.addToByteArray(bytes, _coords[ix3], currentLength);
                        currentLength += 4;
                    } else if (_particleLabelsIsCoordinateY[columnIndex]) {
                        IOUtil.addToByteArray(bytes, _coords[ix3 + 1], currentLength);
                        currentLength += 4;
                    } else if (_particleLabelsIsCoordinateZ[columnIndex]) {
                        IOUtil.addToByteArray(bytes, _coords[ix3 + 2], currentLength);
                        currentLength += 4;
                    } else if (_particleNumericalTypes[columnIndex] == 1) {
                        IOUtil.addToByteArray(bytes, _particleValuesInt[valuesIntIndex][i], currentLength);
                        valuesIntIndex++;
                        currentLength += 4;
                    } else if (_particleNumericalTypes[columnIndex] == 2) {
                        IOUtil.addToByteArray(bytes, _particleValuesFloat[valuesFloatIndex][i], currentLength);
                        valuesFloatIndex++;
                        currentLength += 4;
                    }
                }

                IOUtil.addToByteArray(bytes, _normals[ix3], currentLength);
                currentLength++;
                IOUtil.addToByteArray(bytes, _normals[ix3 + 1], currentLength);
                currentLength++;
                IOUtil.addToByteArray(bytes, _normals[ix3 + 2], currentLength);
                currentLength++;

                IOUtil.addToByteArray(bytes, _surfaceLevels[i], currentLength);
                currentLength++;

                // Flushes when the buffer is full or after the last particle, and then reuses it
                // from the start. With zero particles, only the header is written.
                if ( ( currentLength >= arrayLength ) || ( i >= (_nParticles - 1) ) ) {
                    bfw.writeByteArray(bytes, 0, currentLength);
                    currentLength = 0;
                }

                ix3 = ix3 + 3;
            }

            // Reached only if every write completed without an exception.
            _isSuccess = true;
        } catch (Exception e) {
            _isSuccess = false;
            e.printStackTrace();
        }

        if (bfw != null) {
            try {
                bfw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the properties file, then evaluates the Pre, Particle, Material and Post sections. All
     * four are called before their results are combined, so errors from every section reach the
     * error buffer in one pass.
     */
    public boolean loadProperties(File file) {
        boolean isSuccess = true;

        Properties properties = new Properties();

        /* Propertiesファイルの読み込み */
        FileInputStream fis = null;

        _logger.info("Load properties file : " + file.getAbsolutePath());
        try {
            // If the file is missing or unreadable, no section is evaluated and the previous
            // metadata is kept.
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        if (fis != null) {
            try {
                properties.load(fis);
            } catch (IOException e) {
                e.printStackTrace();
                isSuccess = false;
            }

            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* プロパティの評価 */
        if (isSuccess) {
            boolean isSuccessPre = loadPropertiesPre(properties);
            boolean isSuccessParticle = loadPropertiesParticle(properties);
            boolean isSuccessMaterial = loadPropertiesMaterial(properties);
            boolean isSuccessPost = loadPropertiesPost(properties);
            isSuccess = isSuccessPre
            && isSuccessParticle
            && isSuccessMaterial
            && isSuccessPost;
        }

        return isSuccess;
    }

    /**
     * Reads Particle.nItems and three comma lists (lengths, labels and numericalTypes) that each
     * hold one entry per column. From them it builds the end offsets, the coordinate flags, the
     * type codes and the label lists for int and float columns.
     */
    private boolean loadPropertiesParticle(Properties properties) {
        boolean isSuccess = true;

        String kyePreset = "Particle.";
        String keyNumItems =
            kyePreset + "nItems";
        String keyLengths =
            kyePreset + "lengths";
        String keyLabels =
            kyePreset + "labels";
        String keyNumericalTypes =
            kyePreset + "numericalTypes";

        String valueLengths = properties.getProperty(keyLengths);
        String valueLabels = properties.getProperty(keyLabels);
        String valueNumericalTypes = properties.getProperty(keyNumericalTypes);

        String tmpLabel;

        _particleNumItems = 0;

        // nItems
        try {
            // A missing or non-numeric nItems leaves 0, which the next check rejects.
            _particleNumItems = Integer.parseInt(properties.getProperty(keyNumItems));
        } catch (Exception e) {
            _sbErrorMessages.append("Error in parsing : ")
            .append(keyNumItems)
            .append(Common.EOL);
        }

        // Returns before any array is allocated, so arrays from an earlier load stay in place.
        if (_particleNumItems <= 0) {
            _sbErrorMessages.append("Number of items of particle line must be a positive integer.")
            .append(Common.EOL);
            isSuccess = false;
            return isSuccess;
        }

        // lengths
        String[] strLengths = null;
        // A missing key makes split throw on null; strLengths then stays null and is reported
        // below.
        try {
            strLengths= valueLengths.split(",");
        } catch (Exception e) {
            // NOP
        }

        if (strLengths != null) {
            _particleEndOfItems = new int[_particleNumItems];

            int offset = 0;
            // Too few entries throw per index and are reported, while extra entries are ignored. A
            // failed index keeps an end of 0 and does not advance the offset.
            for (int i=0; i<_particleNumItems; i++) {
                try {
                    int tmpLength = Integer.parseInt(strLengths[i].trim());
                    _particleEndOfItems[i] = offset + tmpLength;
                    offset = offset + tmpLength;
                } catch (Exception e) {
                    _sbErrorMessages.append("Error in parsing : ")
                    .append(keyLengths)
                    .append(".")
                    .append(i)
                    .append(Common.EOL)
                    ;
                    isSuccess = false;
                }
            }
        } else {
            _sbErrorMessages.append("Error in parsing : ")
            .append(keyLengths)
            .append(Common.EOL);
            isSuccess = false;
        }

        // labels
        String[] strLabels = null;
        try {
            strLabels = valueLabels.split(",");
        } catch (Exception e) {
            // NOP
        }
        if (strLabels != null) {
            _particleLabels = new String[_particleNumItems];
            _particleLabelsIsCoordinateX = new boolean[_particleNumItems];
            _particleLabelsIsCoordinateY = new boolean[_particleNumItems];
            _particleLabelsIsCoordinateZ = new boolean[_particleNumItems];
            for (int i=0; i<_particleNumItems; i++) {
                try {
                    // Each label is trimmed and tested once against the x, y and z coordinate
                    // names through IOUtil.
                    tmpLabel = strLabels[i].trim();
                    _particleLabels[i] = tmpLabel;
                    _particleLabelsIsCoordinateX[i] = IOUtil.isCoordinateXLabel(tmpLabel);
                    _particleLabelsIsCoordinateY[i] = IOUtil.isCoordinateYLabel(tmpLabel);
                    _particleLabelsIsCoordinateZ[i] = IOUtil.isCoordinateZLabel(tmpLabel);
                } catch (Exception e) {
                    _sbErrorMessages.append("Error in parsing : ")
                    .append(keyLabels)
                    .append(".")
                    .append(i)
                    .append(Common.EOL);
                    isSuccess = false;
                }
            }
        } else {
            _sbErrorMessages.append("Error in parsing : ")
            .append(keyLabels)
            .append(Common.EOL);
            isSuccess = false;
        }

        // numericalTypes
        String[] strNumericalTypes = null;
        String tmpType;
        try {
            strNumericalTypes = valueNumericalTypes.split(",");
        } catch (Exception e) {
            // NOP
        }

        // Without labels, types cannot be classified, so this block is skipped; isSuccess is
        // already false in that case.
        if ((strNumericalTypes != null) && (_particleLabels != null)) {
            _particleNumericalTypes = new int[_particleNumItems];

            int countIntExceptingCoordinates = 0;
            int countFloatExceptingCoordinates = 0;
            int nItemsExceptingCoordinates = 0;

            for (int i=0; i<_particleNumItems; i++) {
                if (i >= strNumericalTypes.length) {
                    _sbErrorMessages.append("Error in parsing : ")
                    .append(keyNumericalTypes)
                    .append(".")
                    .append(i)
                    .append(Common.EOL);
                    isSuccess = false;
                    continue;
                }
                tmpType = strNumericalTypes[i].trim();
                // Type names match without regard to case. Any other name reports an error and
                // leaves code 0 for that column.
                if (tmpType.equalsIgnoreCase("int")) {
                    _particleNumericalTypes[i] = 1;
                } else if (tmpType.equalsIgnoreCase("float")) {
                    _particleNumericalTypes[i] = 2;
                } else {
                    _sbErrorMessages.append("Numerical type ")
                    .append(tmpType)
                    .append(" is not supported.")
                    .append(Common.EOL);
                    isSuccess = false;
                }

                // Tallies the non-coordinate columns by type to size the label lists and value
                // rows.
                if (!IOUtil.isCoordinateXYZLabel(_particleLabels[i])) {
                    nItemsExceptingCoordinates++;
                    if (_particleNumericalTypes[i] == 1) {
                        countIntExceptingCoordinates++;
                    } else if (_particleNumericalTypes[i] == 2) {
                        countFloatExceptingCoordinates++;
                    }
                }
            }

            // Any failure so far returns here, before the int and float counts and label lists are
            // set.
            if (!isSuccess) {
                return isSuccess;
            }

            _particleNumItemsInt = countIntExceptingCoordinates;
            _particleNumItemsFloat = countFloatExceptingCoordinates;

            _sbInfoMessages.setLength(0);

            _sbInfoMessages.append("Number of int-type items   : ")
            .append(_particleNumItemsInt)
            .append(Common.EOL);

            _sbInfoMessages.append("Number of float-type items : ")
            .append(_particleNumItemsFloat)
            .append(Common.EOL);

            _sbInfoMessages.append("Labels and numerical types : ");
            for (int i=0; i<_particleNumItems; i++) {
                _sbInfoMessages
                .append(_particleLabels[i])
                .append(":");

                if (_particleNumericalTypes[i] == 1) {
                    _sbInfoMessages.append("int");
                } else if (_particleNumericalTypes[i] == 2) {
                    _sbInfoMessages.append("float");
                }

                if (i<(_particleNumItems -1)) {
                    _sbInfoMessages.append(", ");
                }
            }

            _logger.info(_sbInfoMessages.toString());

            // Filled in column order, the same order readRegular and readCache use to fill value
            // rows, so _particleLabelsInt[k] names _particleValuesInt[k].
            _particleLabelsInt = new String[_particleNumItemsInt];
            _particleLabelsFloat = new String[_particleNumItemsFloat];
            _particleLabelsExceptingCoordinates = new String[nItemsExceptingCoordinates];

            nItemsExceptingCoordinates = 0;
            countIntExceptingCoordinates = 0;
            countFloatExceptingCoordinates = 0;
            for (int i=0; i<_particleNumItems; i++) {
                if (!IOUtil.isCoordinateXYZLabel(_particleLabels[i])) {
                    _particleLabelsExceptingCoordinates[nItemsExceptingCoordinates] = _particleLabels[i];
                    nItemsExceptingCoordinates++;

                    if (_particleNumericalTypes[i] == 1) {
                        _particleLabelsInt[countIntExceptingCoordinates] = _particleLabels[i];
                        countIntExceptingCoordinates++;
                    } else if (_particleNumericalTypes[i] == 2) {
                        _particleLabelsFloat[countFloatExceptingCoordinates] = _particleLabels[i];
                        countFloatExceptingCoordinates++;
                    }
                }
            }
        }

        return isSuccess;
    }

    /**
     * Reads Pre.nLines and Pre.nItems, a comma list with one count per header line. For each line
     * with items, it reads Pre.lengths.i, Pre.labels.i and Pre.numericalTypes.i, with i the header
     * line index from 0.
     */
    private boolean loadPropertiesPre(Properties properties) {
        boolean isSuccess = true;

        String kyePreset = "Pre.";
        String keyNumLines =
            kyePreset + "nLines";
        String keyNumItems =
            kyePreset + "nItems";
        String keyLengths =
            kyePreset + "lengths";
        String keyLabels =
            kyePreset + "labels";
        String keyNumericalTypes =
            kyePreset + "numericalTypes";

        // nLines

        try {
            // Without a valid line count, no header arrays can be sized, so the method returns at
            // once.
            _preNumLines = Integer.parseInt(properties.getProperty(keyNumLines));
        } catch (Exception e) {
            _sbErrorMessages.append("Error in parsing : ")
            .append(keyNumLines)
            .append(Common.EOL);
            isSuccess = false;

            // preの行数がわからないと読めないので失敗
            return isSuccess;
        }

        // nItems
        // lengths
        // labels
        // numericalTypes

        _preNumItems = new int[_preNumLines];
        _preEndOfItems = new int[_preNumLines][];
        _preLabels = new String[_preNumLines][];
        _preNumericalTypes = new int[_preNumLines][];

        String[] strNumItemss = properties.getProperty(keyNumItems, "").split(",");

        for (int i=0; i<_preNumLines; i++) {
            try {
                int tmpNumItems = Integer.parseInt(strNumItemss[i].trim());
                _preNumItems[i] = tmpNumItems;
                _preEndOfItems[i] = new int[tmpNumItems];
                _preLabels[i] = new String[tmpNumItems];
                _preNumericalTypes[i] = new int[tmpNumItems];

                // A line declaring zero items needs no per-line keys; readRegular still reads and
                // ignores that line.
                if (tmpNumItems > 0) {
                    int offset = 0;
                    // A missing per-line key throws on null and is reported by the catch below as
                    // an error for this line.
                    String[] strLengths = properties.getProperty(keyLengths + "." + i).split(",");
                    String[] strLabels = properties.getProperty(keyLabels + "." + i).split(",");
                    String[] strNumericalTypes = properties.getProperty(keyNumericalTypes + "." + i).split(",");

                    for (int j=0; j<tmpNumItems; j++) {
                        // lengths to endOfItems
                        int tmpLength = Integer.parseInt(strLengths[j].trim());
                        _preEndOfItems[i][j] = offset + tmpLength;
                        offset = offset + tmpLength;

                        // labels
                        _preLabels[i][j] = strLabels[j].trim();

                        // numericalTypes
                        String tmpType = strNumericalTypes[j].trim();
                        if (tmpType.equalsIgnoreCase("int")) {
                            _preNumericalTypes[i][j] = 1;
                        } else if (tmpType.equalsIgnoreCase("float")) {
                            _preNumericalTypes[i][j] = 2;
                        } else {
                            _sbErrorMessages.append("Numerical type ")
                            .append(tmpType)
                            .append(" is not supported.")
                            .append(Common.EOL);
                            isSuccess = false;
                        }

                        // The particle count is parsed with Integer.parseInt, so its field must be
                        // declared int.
                        if (_preLabels[i][j].equalsIgnoreCase(LABEL_NUM_PARTICLES)) {
                            if (_preNumericalTypes[i][j] != 1) {
                                _sbErrorMessages.append("Numerical type of ")
                                .append(_preLabels[i][j])
                                .append(" must be ")
                                .append("int")
                                .append(Common.EOL);
                                isSuccess = false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                _sbErrorMessages.append("Error in parsing : ")
                .append(i)
                .append("th line of pre.")
                .append(Common.EOL);

                e.printStackTrace();

                isSuccess = false;
            }
        }




        return isSuccess;
    }

    /**
     * Returns true and reads no keys, so the material fields keep their defaults.
     */
    private boolean loadPropertiesMaterial(Properties properties) {
        boolean isSuccess = true;

        return isSuccess;
    }

    /**
     * Returns true and reads no keys, so the post fields keep their defaults.
     */
    private boolean loadPropertiesPost(Properties properties) { 
        boolean isSuccess = true;

        return isSuccess;
    }

    /**
     * Set only by the header of a text read; readCache does not change it.
     */
    public int getNumParticles() {
        return _nParticles;
    }

    /**
     * Returns the internal array itself, so a caller's edits change this reader's data.
     */
    public float[] getCoords() {
        return _coords;
    }

    public byte[] getNormals() {
        return _normals;
    }

    public byte[] getSurfaceLevels() {
        return _surfaceLevels;
    }

    public float getParticleDistance() {
        return _particleDistance;
    }

    /**
     * Labels of non-coordinate columns only, in column order; getParticleLabelsRaw returns every
     * column label.
     */
    public String[] getParticleLabels() {
        return _particleLabelsExceptingCoordinates;
    }

    public String[] getParticleLabelsInt() {
        return _particleLabelsInt;
    }

    public String[] getParticleLabelsFloat() {
        return _particleLabelsFloat;
    }

    public String[] getParticleLabelsRaw() {
        return _particleLabels;
    }

    /**
     * Indexed [int column][particle]; the column index matches getParticleLabelsInt.
     */
    public int[][] getValuesInt() {
        return _particleValuesInt;
    }

    public float[][] getValuesFloat() {
        return _particleValuesFloat;
    }

    /**
     * One code per column, coordinates included: 1 for int, 2 for float.
     */
    public int[] getNumericalTypes() {
        return _particleNumericalTypes;
    }

    /**
     * Expects three bytes per particle; saveCacheFile reads it after a text read, which leaves it
     * unset.
     */
    public void setNormals(byte[] normals) {
        _normals = normals;
    }

    /**
     * Expects one byte per particle, in the same order as the coordinates.
     */
    public void setSurfaceLevels(byte[] surfaceLevels) {
        _surfaceLevels = surfaceLevels;
    }

    public void setParticleDistance(float particleDistance) {
        _particleDistance = particleDistance;
    }

    /**
     * Reflects the check made in the constructor, not the current state of the disk.
     */
    public boolean exitstCacheFile() {
        return _existCacheFile;
    }

    /**
     * Reports the last read or saveCacheFile, whichever ran most recently.
     */
    public boolean isSuccess() {
        return _isSuccess;
    }

    /**
     * Polled per particle by both read loops; saveCacheFile does not check it.
     */
    @Override
    public void cancel() {
        _isCanceled = true;
    }

    @Override
    public float getProgress() {
        return _progress;
    }

    public void clearErrorMessages() {
        _sbErrorMessages.setLength(0);
    }

    /**
     * Returns null instead of an empty string when nothing has been recorded.
     */
    public String getErrorMessages() {
        if (_sbErrorMessages.length() == 0) {
            return null;
        } else {
            return _sbErrorMessages.toString();
        }
    }
}
