/*
 * Loads particle data from a binary model file, or from a cache file this class writes, into
 * shared arrays. These are xyz coordinates stored in triples, per-column int and float values, and
 * labels whose layout makeFormat builds from the component names. The constructor only records
 * whether the cache exists. read() tries readCache first and falls back to readRegular, so
 * loadProperties or copyProperties must run before read() to shape the layout. saveCacheFile
 * writes the same arrays back out. Progress and the cancel flag are fields polled while a read or
 * save runs.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class UCDBinaryFileReader implements AcceptableFileReader
{
    /**
     * Progress weights for readRegular: the three coordinate passes take 0.15 each and the value
     * pass the remaining 0.55, so the four add up to 1.0.
     */
    private static final float PROGRESS_RATIO_READ_COORDS_X  = 0.15f;
    private static final float PROGRESS_RATIO_READ_COORDS_Y  = 0.15f;
    private static final float PROGRESS_RATIO_READ_COORDS_Z  = 0.15f;
    private static final float PROGRESS_RATIO_READ_VALUES    = 0.55f;

    /**
     * Fixed byte widths of text fields in the source file; names and units are kept as raw byte
     * arrays of these lengths and trimmed only when turned into labels.
     */
    private static final int LENGTH_KEYWORD        = 7;
    private static final int LENGTH_TITLE          = 70;
    private static final int LENGTH_COMPONENT_NAME = 16;
    private static final int LENGTH_COMPONENT_UNIT = 16;

    /**
     * Suffix of the count key in both property groups, giving the keys MapOfLabels.nEntities and
     * CastToInt.nEntities.
     */
    private static final String LABEL_NUM_ENTITIES = "nEntities";

    /**
     * Expected value of the second header integer; any other value makes readRegular reinterpret
     * the particle count and switch the reader to little-endian.
     */
    private static final int CRITERION_FOR_BYTE_ORDER = 2;

    /**
     * Cache path taken from the file entity; checkCacheFile creates its parent directory if it is
     * absent.
     */
    private File _cacheFile;

    private Logger _logger;

    private ResourceManager _rm;

    /**
     * _sbInfoMessages is cleared and refilled before each log summary, while _sbErrorMessages
     * keeps adding property and cache-format messages until clearErrorMessages is called.
     */
    private StringBuffer _sbInfoMessages;
    private StringBuffer _sbErrorMessages;

    private FileEntity _fileEntity;
    private int                 _nParticles;
    /**
     * _coords holds x, y, z per particle in triples, so particle i sits at indices 3i to 3i+2;
     * _normals uses the same triple layout with one byte per axis, and _surfaceLevels has one byte
     * per particle, both filled only by readCache or the setters.
     */
    private float[]             _coords;
    private byte[]              _normals;
    private byte[]              _surfaceLevels;
    /**
     * Stays at minus one until readRegular computes it, readCache loads it or the setter supplies
     * it.
     */
    private float               _particleDistance;
    /**
     * _nItems counts every column: 3 coordinates, each component and one trailing RegionID int
     * column; _nItemsInt and _nItemsFloat split the non-coordinate columns and always add up to
     * _nComponents + 1.
     */
    private int _nItems;
    private int _nItemsInt;
    private int _nItemsFloat;
    /**
     * Column-major storage: the first index is the column within its type and the second is the
     * particle; the last int column is RegionID.
     */
    private int   [][] _valuesInt;
    private float [][] _valuesFloat;
    /**
     * _labels has one entry per item in file order, and the three flag arrays below mark indices
     * 0, 1 and 2 as X, Y and Z.
     */
    private String[] _labels;
    private boolean[] _labelsIsCoordinateX;
    private boolean[] _labelsIsCoordinateY;
    private boolean[] _labelsIsCoordinateZ;
    private String[] _labelsExceptingCoordinates;
    private String[] _labelsInt;
    private String[] _labelsFloat;
    /**
     * Type code per item, used by readCache and saveCacheFile: 1 for int, 2 for float. makeFormat
     * leaves the RegionID slot at 0, so neither method reads or writes that item.
     */
    private int   [] _numericalTypes;

    private int _nComponents;
    /**
     * Raw fixed-width byte arrays; units are filled only by readRegular, because the cache stores
     * the names alone.
     */
    private byte[][] _componentNames;
    private byte[][] _componentUnits;

    /**
     * Flag per component, indexed like _componentNames, that sends its values to _valuesInt after
     * truncating the float.
     */
    private boolean[] _toCastToInt;

    /**
     * _mapLabel renames component names, and _setLabelsToCastToInt holds names, raw or renamed,
     * whose columns become ints; both are filled by loadProperties and may be shared with another
     * reader through copyProperties.
     */
    private HashMap  <String, String> _mapLabel;
    private HashSet  <String        > _setLabelsToCastToInt;

    /**
     * Cleared by the ToOmitCellData property; while true, readRegular skips the block after the
     * coordinates before it reads the component count.
     */
    private boolean _toReadCellInfo = true;

    /**
     * Fixed at construction; read() uses it to decide whether to try the cache first.
     */
    private boolean _existCacheFile;

    /**
     * _isSuccess is set by both read() and saveCacheFile, so it reports whichever ran last;
     * _isCanceled is volatile so a cancel() from another thread is seen by the read loops.
     */
    private boolean _isSuccess;
    private float   _progress;
    private volatile boolean _isCanceled;

    /**
     * Logging is set up first because checkCacheFile, called last, logs whether the cache exists;
     * no file data is read until read().
     */
    public UCDBinaryFileReader(FileEntity fileEntity, boolean isLoggerEnabled)
    {
        _logger = Logger.getLogger(getClass().getName());
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        enableLogger(isLoggerEnabled);

        _rm = ResourceManager.getInstance();

        _sbInfoMessages  = new StringBuffer();
        _sbErrorMessages = new StringBuffer();

        _fileEntity = fileEntity;
        _cacheFile = _fileEntity.getCacheFile();

        _coords           = null;
        _normals          = null;
        _surfaceLevels    = null;
        _particleDistance = -1.0f;

        _existCacheFile = false;
        _isCanceled     = false;
        _progress       = 0.0f;

        _mapLabel              = new HashMap  <String, String>();
        _setLabelsToCastToInt  = new HashSet  <String        >();

        checkCacheFile();
    }

    /**
     * Chooses between the global log level and Level.OFF; the constructor sets the global level
     * first, so this flag decides the outcome.
     */
    public void enableLogger(boolean isEnabled)
    {
        if (isEnabled) _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        else _logger.setLevel(Level.OFF);
    }

    /**
     * Derives the column layout from _nComponents and _componentNames, so it must run after those
     * are read and before any value array is sized. Each component becomes an int column if its
     * trimmed name or its mapped name is in the cast set, otherwise a float column, and one
     * RegionID int column is appended. Example: components a, b, c with b in the cast set give
     * _nItems 7, _labels X, Y, Z, a, b, c, RegionID, _labelsFloat a, c and _labelsInt b, RegionID.
     */
    private void makeFormat()
    {
        // Starts with one int column held for RegionID and every component as a float; _nItems is
        // fixed here and stays right because each cast only moves a column from float to int.
        _nItemsInt   = 1;
        _nItemsFloat = _nComponents;

        _nItems = _nItemsInt + _nItemsFloat + 3;

        _toCastToInt = new boolean[_nComponents];
        // With an empty cast set the loop is skipped, and _toCastToInt stays all false as Java
        // initialises it.
        if (_setLabelsToCastToInt.size() > 0)
        {
            for (int i=0; i<_nComponents; i++)
            {
                String tmpName = new String(_componentNames[i]).trim();
                String tmpNameMapped = tmpName;
                // Both forms are checked, so the cast set may list either the name in the file or
                // the renamed label.
                if (_mapLabel.containsKey(tmpName))
                {
                    tmpNameMapped = _mapLabel.get(tmpName);
                }
                if (_setLabelsToCastToInt.contains(tmpName))
                {
                    _toCastToInt[i] = true;
                }
                else if (_setLabelsToCastToInt.contains(tmpNameMapped))
                {
                    _toCastToInt[i] = true;
                }
                else
                {
                    _toCastToInt[i] = false;
                }
                if (_toCastToInt[i]) {_nItemsFloat--; _nItemsInt++;}
            }
        }

        // Indices 0 to 2 are the coordinates; components follow from index 3 in file order.
        _labels = new String[_nItems];
        _labels[0] = "CoordinateX";
        _labels[1] = "CoordinateY";
        _labels[2] = "CoordinateZ";
        _numericalTypes = new int[_nItems];
        _numericalTypes[0] = 2;
        _numericalTypes[1] = 2;
        _numericalTypes[2] = 2;

        int offset = 3;
        _labelsFloat = new String[_nItemsFloat];
        _labelsInt   = new String[_nItemsInt];
        int countFloat = 0;
        int countInt   = 0;
        for (int i=0; i<_nComponents; i++)
        {
            String label = new String(_componentNames[i]).trim();
            // A label is the mapped name when one exists, otherwise the trimmed raw name.
            if (_mapLabel.containsKey(label)) label = _mapLabel.get(label);
            _labels[offset] = label;
            if (_toCastToInt[i])
            {
                _labelsInt[countInt] = label;
                _numericalTypes[offset] = 1;
                countInt++;
            }
            else
            {
                _labelsFloat[countFloat] = label;
                _numericalTypes[offset] = 2;
                countFloat++;
            }
            offset++;
        }
        // The last int slot and the last item are RegionID; _numericalTypes for that last item
        // keeps its default 0.
        _labelsInt[_nItemsInt-1] = "RegionID";
        _labels[_nItems-1]       = _labelsInt[_nItemsInt-1];

        // Coordinates are left out of this list because getCoords returns them separately.
        _labelsExceptingCoordinates = Common.joinStringArray(_labelsFloat, _labelsInt);

        _labelsIsCoordinateX = new boolean[_nItems];
        _labelsIsCoordinateY = new boolean[_nItems];
        _labelsIsCoordinateZ = new boolean[_nItems];
        Arrays.fill(_labelsIsCoordinateX, false);
        Arrays.fill(_labelsIsCoordinateY, false);
        Arrays.fill(_labelsIsCoordinateZ, false);
        _labelsIsCoordinateX[0] = true;
        _labelsIsCoordinateY[1] = true;
        _labelsIsCoordinateZ[2] = true;
    }

    /**
     * Creates the cache directory if needed so a later saveCacheFile can create the file there,
     * then records only whether the file exists.
     */
    private void checkCacheFile()
    {
        File cacheDir = _cacheFile.getParentFile();
        if (!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }
        boolean flgExists = _cacheFile.exists();
        if (flgExists)
        {
            _logger.info("Cache file found : " +
                         _cacheFile.getAbsolutePath());
        }
        else
        {
            _logger.info("Cache file not found : " +
                         _cacheFile.getAbsolutePath());
        }
        _existCacheFile = flgExists;
    }

    /**
     * Fills the RegionID column, the last int column, with one value for every particle. It must
     * follow a successful read, because _valuesInt is null before that and after a failure.
     * Neither read path fills this column from a file, so it stays 0 until this is called.
     */
    public void setVolumeID(int volumeID)
    {
        for (int i=0; i<_nParticles; i++)
        {
            _valuesInt[_nItemsInt-1][i] = volumeID;
        }
    }

    /**
     * Tries the cache first when it existed at construction, then the source file if the cache is
     * absent or fails; each helper nulls its arrays on failure.
     */
    @Override
    public void read()
    {
        _isSuccess = false;
        if (_existCacheFile && !_isSuccess)
        {
            _isSuccess = readCache(false);
        }
        if (!_isSuccess)
        {
            _isSuccess = readRegular(false);
        }
    }

    /**
     * Reads the source file in stages: a fixed header with the particle count and byte-order
     * marker, then x, y and z blocks that each hold every particle. An optional skipped block, the
     * component table and the values per particle follow. Each stage runs only if the earlier ones
     * succeeded, and offset tracks the byte position only for error messages. On failure the
     * result arrays are nulled; on success the particle distance is computed from the coordinates.
     */
    private boolean readRegular(boolean isNIOMode)
    {
        boolean isSuccess = true;
        _logger.info("Start readRegular");
        BinaryFileReader bfr = null;
        _progress = 0.0f;
        try
        {
            bfr = IOUtil.getBinaryFileReader(_fileEntity, isNIOMode);
        }
        catch (Exception e)
        {
            isSuccess = false;
            _logger.info("Failed to open file : " + _fileEntity.getPath());
        }

        int offset;
        offset = 0;

        int skipSize = 0;
        if (isSuccess)
        {
            try
            {
                skipSize = 0;
                // The header skip totals 7 + 4 + 70 + 4 + 4 = 89 bytes before the particle count.
                skipSize += LENGTH_KEYWORD;
                skipSize += 4; //? (guessed : integer)
                skipSize += LENGTH_TITLE;
                skipSize += 4; //? (guessed : integer)
                skipSize += 4; //? (guessed : integer)
                bfr.skipBytes(skipSize);
                offset += skipSize;
                _nParticles = bfr.readInt();
                offset += 4;

                int typeParticleCoords = bfr.readInt();
                offset += 4;

                _logger.info("# criterion for byte order(description type of coordinates) : " +
                             typeParticleCoords);
                // The marker is read in the reader's starting byte order; any value but 2 marks
                // the file as little-endian. The count was already read the other way, so its four
                // bytes are put big-endian, the ByteBuffer default, and read back little-endian,
                // which reverses them. Example: a count of 16 stored little-endian first reads as
                // 268435456 and comes back as 16. The reader is then switched for everything
                // after.
                if (typeParticleCoords != CRITERION_FOR_BYTE_ORDER)
                {
                    byte[] tmpBytes = new byte[4];
                    ByteBuffer tmpByteBuffer = ByteBuffer.wrap(tmpBytes);
                    tmpByteBuffer.putInt(0, _nParticles);
                    tmpByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    _nParticles = tmpByteBuffer.getInt(0);
                    bfr.setByteOrder(ByteOrder.LITTLE_ENDIAN);
                }
            }
            catch (Exception e)
            {
                isSuccess = false;
                _logger.info("Error occured in reading " +
                             "FortranBinary file. position=" + offset);
                e.printStackTrace();
            }
        }

        int lengthOfCoords = _nParticles * 3;

        _sbInfoMessages.setLength(0);
        _sbInfoMessages.append("Number of particles    : " + _nParticles + Common.EOL);
        _sbInfoMessages.append("length of _coords      : " + lengthOfCoords);

        _logger.info(_sbInfoMessages.toString());

        // A zero or negative count stops every later stage. This includes a new reader whose
        // header failed before the count was set.
        if (_nParticles > 0)
        {
            _coords = new float[lengthOfCoords];
        }
        else
        {
            isSuccess = false;
            _logger.info("Number of particles must be positive integer.");
        }

        if (isSuccess)
        {
        try
        {
            // Skips one 4-byte word per particle that comes before the coordinate blocks.
            skipSize = 4 * _nParticles;
            bfr.skipBytes(skipSize);
            offset += skipSize;

            // The file stores all x values, then all y, then all z, and the three loops interleave
            // them into triples: for 2 particles the file order x0 x1 y0 y1 z0 z1 becomes x0 y0 z0
            // x1 y1 z1 in _coords.
            for (int i=0, ix3=0; i<_nParticles; i++, ix3+=3)
            {
                _coords[ix3 + 0] = bfr.readFloat();
                offset += 4;
                _progress = PROGRESS_RATIO_READ_COORDS_X * i / _nParticles;
            }

            for (int i=0, ix3=0; i<_nParticles; i++, ix3+=3)
            {
                _coords[ix3 + 1] = bfr.readFloat();
                offset += 4;
                // Progress adds the completed passes to this pass's fraction; halfway through y it
                // is 0.15 + 0.15 * 0.5 = 0.225.
                _progress  = PROGRESS_RATIO_READ_COORDS_X;
                _progress += PROGRESS_RATIO_READ_COORDS_Y * i / _nParticles;
            }

            for (int i=0, ix3=0; i<_nParticles; i++, ix3+=3)
            {
                _coords[ix3 + 2] = bfr.readFloat();
                offset += 4;
                _progress  = PROGRESS_RATIO_READ_COORDS_X;
                _progress += PROGRESS_RATIO_READ_COORDS_Y;
                _progress += PROGRESS_RATIO_READ_COORDS_Z * i / _nParticles;
            }

            // The skipped size is 4 bytes plus 13 bytes per particle, for example 1304 bytes for
            // 100 particles; when ToOmitCellData is set, the component count is read at the
            // current position instead.
            if (_toReadCellInfo)
            {
                skipSize = 0;
                skipSize += 4; //? (guessed : integer)
                skipSize += 4 * _nParticles; //? (guessed : $float * $_nParticles)
                skipSize += 4 * _nParticles; //? (guessed : $float * $_nParticles)
                skipSize += 1 * _nParticles; //? (guessed : $byte * $_nParticles)
                skipSize += 4 * _nParticles; //? (guessed : $float * $_nParticles)
                bfr.skipBytes(skipSize);
                offset += skipSize;
            }

            // The component count sizes the name and unit tables and sets how many floats each
            // particle contributes.
            _nComponents = bfr.readInt();

            _logger.info("Number of components of particle data : " + _nComponents);

            //skip the integer preceding the component info
            bfr.readInt();

            //Values Info
            _componentNames = new byte[_nComponents][];
            _componentUnits = new byte[_nComponents][];
            // Each component entry is 16 name bytes, 16 unit bytes and 12 skipped bytes, 44 bytes
            // in all.
            for (int i=0; i<_nComponents; i++)
            {
                _componentNames[i] = bfr.readCertainLength(LENGTH_COMPONENT_NAME);
                _componentUnits[i] = bfr.readCertainLength(LENGTH_COMPONENT_UNIT);
                skipSize = 0;
                skipSize += 4; //? (unknown)
                skipSize += 4; //? (unknown)
                skipSize += 4; //? (unknown)
                bfr.skipBytes(skipSize);
                offset += skipSize;
            }

            //make format
            makeFormat();

            _sbInfoMessages.setLength(0);
            _sbInfoMessages.append("length of _valuesInt   : " + _nItemsInt   + " * " + _nParticles + Common.EOL);
            _sbInfoMessages.append("length of _valuesFloat : " + _nItemsFloat + " * " + _nParticles);

            _logger.info(_sbInfoMessages.toString());

            // The value arrays are sized only after makeFormat has split the columns into int and
            // float counts.
            _valuesFloat = new float[_nItemsFloat][_nParticles];
            _valuesInt   = new int  [_nItemsInt  ][_nParticles];
            // Values are stored per particle, one float per component in component order. Cast
            // components are truncated towards zero into the next int column and the rest go to
            // the next float column, so the RegionID column is untouched. Cancellation is checked
            // once per particle and marks the read as failed.
            for (int i=0; i<_nParticles; i++)
            {
                if (_isCanceled) {
                    isSuccess = false;
                    break;
                }
                int countFloat = 0;
                int countInt   = 0;
                for (int j=0; j<_nComponents; j++)
                {
                    float value = bfr.readFloat();
                    if (_toCastToInt[j])
                    {
                        _valuesInt[countInt][i] = (int)value;
                        countInt++;
                        offset += 4;
                    }
                    else
                    {
                        _valuesFloat[countFloat][i] = value;
                        countFloat++;
                        offset += 4;
                    }
                    // Across this pass progress runs from 0.45 up to just under 1.0 by particle
                    // index.
                    _progress  = PROGRESS_RATIO_READ_COORDS_X;
                    _progress += PROGRESS_RATIO_READ_COORDS_Y;
                    _progress += PROGRESS_RATIO_READ_COORDS_Z;
                    _progress += PROGRESS_RATIO_READ_VALUES * i / _nParticles;
                }
            }
        }
        catch (Exception e)
        {
            isSuccess = false;
            _logger.info("Error occured in reading " +
                         "FortranBinary file. position=" + offset);
            e.printStackTrace();
        }
        }

        // The reader is closed on every path once opened, including after an exception or a
        // cancellation.
        if (bfr != null)
        {
            try {bfr.close();} catch (Exception e) {e.printStackTrace();}
        }

        // Nulling on failure makes the getters return null rather than partly filled arrays.
        if (!isSuccess)
        {
            _coords    = null;
            _valuesInt = null;
            _valuesFloat = null;
        }
        else
        {
            // Distance is computed only once a full coordinate set has been read.
            _particleDistance = IOUtil.computeParticleDistance(_coords);
        }

        return isSuccess;
    }

    /**
     * Reads the layout saveCacheFile writes: particle count, particle distance, item count plus 4,
     * record size in bytes and the component names. Then comes one record per particle: item
     * values, padding up to the record size, three normal bytes and a surface level byte. The
     * component count is the stored count minus 8. Example: 5 components are stored as 13, giving
     * nItemsOfCache 9 and _nComponents 5. makeFormat applies the current label map and cast set,
     * so the int and float columns come back as written only if these match the ones used when
     * saving.
     */
    private boolean readCache(boolean isNIOMode)
    {
        boolean isSuccess = true;
        _logger.info("Start readCache");
        BinaryFileReader bfr = null;
        _progress = 0.0f;
        try
        {
            bfr = IOUtil.getBinaryFileReader(_cacheFile, isNIOMode);
        }
        catch (Exception e)
        {
            isSuccess = false;
            _logger.info("Failed to open cache file : " + _cacheFile.getAbsolutePath());
        }
        if (isSuccess)
        {
            try
            {
                _nParticles = bfr.readInt();
                _particleDistance = bfr.readFloat();
                int nItemsOfCache =   bfr.readInt() - 4;
                int nBytes        =   bfr.readInt();
                _nComponents = nItemsOfCache - 4;

                _componentNames = new byte[_nComponents][];
                for (int i=0; i<_nComponents; i++)
                {
                    _componentNames[i] = bfr.readCertainLength(LENGTH_COMPONENT_NAME);
                }
                // makeFormat must run before the arrays are sized, because the int and float
                // column counts come from it.
                makeFormat();

                _coords        = new float[_nParticles * 3];
                _normals       = new byte [_nParticles * 3];
                _surfaceLevels = new byte [_nParticles];

                _valuesInt     = new int  [_nItemsInt  ][_nParticles];
                _valuesFloat   = new float[_nItemsFloat][_nParticles];

                _sbInfoMessages.setLength(0);
                _sbInfoMessages.append("Number of particles      : " + _nParticles + Common.EOL);
                _sbInfoMessages.append("length of _coords        : " + _coords.length + Common.EOL);
                _sbInfoMessages.append("length of _valuesInt     : " + _nItemsInt   + " * " + _nParticles + Common.EOL);
                _sbInfoMessages.append("length of _valuesFloat   : " + _nItemsFloat + " * " + _nParticles + Common.EOL);
                _sbInfoMessages.append("Number of items par line : " + (nItemsOfCache+4) + Common.EOL);
                _sbInfoMessages.append("Size of column par line  : " + nBytes + "bytes" + Common.EOL);
                _sbInfoMessages.append("Particle distance to save         : " + _particleDistance);

                _logger.info(_sbInfoMessages.toString());

                boolean flgNumberFormatErrorOccured = false;
                // Each pass reads one record; the loop also stops once cancel() has been called.
                for (int i=0, ix3=0; i<_nParticles && !_isCanceled; i++, ix3+=3)
                {
                    _progress = 1.0f * i / _nParticles;
                    int valuesIntIndex   = 0;
                    int valuesFloatIndex = 0;
                    int bytesCount = 0;
                    boolean tmpFlgError   = false;
                    boolean tmpFlgWarning = false;
                    for (int itemIndex=0; itemIndex < _nItems; itemIndex++)
                    {
                        int     valueInt   = 0;
                        float   valueFloat = 0.0f;
                        // Items are decoded by their type code; the RegionID item has code 0, so
                        // nothing is read for it and its column stays 0.
                        if (itemIndex < nItemsOfCache)
                        {
                            if (_numericalTypes[itemIndex] == 1)
                            {
                                valueInt = bfr.readInt();
                            }
                            else if (_numericalTypes[itemIndex] == 2)
                            {
                                valueFloat = bfr.readFloat();
                            }
                        }
                        else
                        {
                            if (!flgNumberFormatErrorOccured)
                            {
                                _sbErrorMessages.append("Item index ").append(itemIndex)
                                                .append(" : number of items par line ").append(nItemsOfCache)
                                                .append(Common.EOL);
                                tmpFlgWarning = true;
                            }
                        }

                        // Coordinate items fill the triple, and other items go to the next int or
                        // float column in order, mirroring how saveCacheFile wrote them;
                        // bytesCount adds 4 per stored item.
                        if (_labelsIsCoordinateX[itemIndex])
                        {
                            _coords[ix3 + 0] = valueFloat;
                            bytesCount += 4;
                        }
                        else if (_labelsIsCoordinateY[itemIndex])
                        {
                            _coords[ix3 + 1] = valueFloat;
                            bytesCount += 4;
                        }
                        else if (_labelsIsCoordinateZ[itemIndex])
                        {
                            _coords[ix3 + 2] = valueFloat;
                            bytesCount += 4;
                        }
                        else if (_numericalTypes[itemIndex] == 1)
                        {
                            _valuesInt[valuesIntIndex][i] = valueInt;
                            valuesIntIndex++;
                            bytesCount += 4;
                        }
                        else if (_numericalTypes[itemIndex] == 2)
                        {
                            _valuesFloat[valuesFloatIndex][i] = valueFloat;
                            valuesFloatIndex++;
                            bytesCount += 4;
                        }
                    }

                    if (tmpFlgError || tmpFlgWarning) flgNumberFormatErrorOccured = true;

                    if (tmpFlgError)
                    {
                        isSuccess = false;
                        break;
                    }

                    // Skips any bytes the stored record size declares beyond the items read, so
                    // the reader lands on the normal bytes.
                    if (nBytes > bytesCount)
                    {
                        bfr.skipBytes(nBytes - bytesCount);
                    }

                    // Three normal bytes and one surface level byte end each record, matching the
                    // 4 extra items in the stored count.
                    _normals[ix3 + 0] = bfr.readByte();
                    _normals[ix3 + 1] = bfr.readByte();
                    _normals[ix3 + 2] = bfr.readByte();
                    _surfaceLevels[i] = bfr.readByte();
                }

                _logger.info("Finish reading from cache.");
            }
            catch (Exception e)
            {
                isSuccess = false;
                if (isNIOMode)
                    _logger.info("Error occured in reading Result cache file using NIO.");
                else
                    _logger.info("Error occured in reading Result cache file not using NIO.");
                e.printStackTrace();
            }
        }
        if (bfr != null)
        {
            try {bfr.close();} catch (Exception e) {e.printStackTrace();}
        }
        // As in readRegular, failure nulls every result array, here including the normals and
        // surface levels.
        if (!isSuccess)
        {
            _coords = null;
            _normals = null;
            _surfaceLevels = null;
            _valuesInt = null;
            _valuesFloat = null;
        }

        return isSuccess;
    }

    /**
     * Writes the cache format readCache reads, taken from the current arrays. It needs a
     * successful read, plus normals and surface levels from readCache or the setters; a null array
     * throws inside the try and leaves _isSuccess false. Records are packed into one reused byte
     * buffer and flushed in blocks, and _isSuccess becomes true only after the last block is
     * written.
     */
    @Override
    public void saveCacheFile()
    {
        _isSuccess = false;
        _logger.info("Start saveCacheFile");
        BinaryFileWriter bfw = null;
        _progress = 0.0f;
        try
        {
            bfw = new BinaryFileWriter(_cacheFile);

            //Determine the number of bytes for the column
            int nBytes  = 0;
            // The record size counts 4 bytes per coordinate, int or float item, and the RegionID
            // item with type 0 adds nothing; 5 components with none cast give 9 items and nBytes
            // 32.
            for (int itemIndex = 0; itemIndex < _nItems; itemIndex++)
            {
                if (IOUtil.isCoordinateXYZLabel(_labels[itemIndex]))
                {
                    nBytes += 4;
                }
                else
                {
                    if (_numericalTypes[itemIndex] == 1)
                    {
                        nBytes += 4;
                    }
                    else if (_numericalTypes[itemIndex] == 2)
                    {
                        nBytes += 4;
                    }
                }
            }

            bfw.writeInt(_nParticles);
            bfw.writeFloat(_particleDistance);
            // The count written includes RegionID, which readCache relies on when it subtracts 8
            // to recover the component count.
            bfw.writeInt(     _nItems + 4/* Add place for Normal(x,y,z) & SurfaceLevel */);
            bfw.writeInt(nBytes);

            _sbInfoMessages.setLength(0);
            _sbInfoMessages.append("Number of particles of cache file : " + _nParticles + Common.EOL);
            _sbInfoMessages.append("Number of items of cache file     : " + (_nItems + 4) + Common.EOL);
            _sbInfoMessages.append("Size of column                    : " + nBytes + "bytes" + Common.EOL);
            _sbInfoMessages.append("Particle distance to save         : " + _particleDistance);

            _logger.info(_sbInfoMessages.toString());

            // Only the raw name bytes as read from the source file are stored; units are not
            // saved.
            for (int i=0; i<_nComponents; i++)
            {
                bfw.writeByteArray(_componentNames[i]);
            }

            // The buffer holds 1,000,000 records of one particle each. A record is 4 bytes per
            // coordinate and value column, excluding the unwritten RegionID, plus 4 bytes for
            // normals and surface level. For example, 5 float components give
            // (4*(5+3) + 4*(1-1) + 4) * 1000000 = 36,000,000 bytes.
            int arrayLength = (4 * (_valuesFloat.length + 3/*X,Y,Z*/) + 4 * (_valuesInt.length - 1/*RegionID*/) + 4/*Normal(x,y,z) & SurfaceLevel*/) * 1000000;

            // Allocated once and reused; one record here is exactly the bytes the loop below
            // writes per particle, so the buffer holds exactly one million records.
            byte[] bytes = new byte[arrayLength];

            // currentLength carries across iterations as the fill position in the buffer.
            for (int i=0, ix3=0, currentLength=0; i<_nParticles; i++, ix3+=3)
            {
                _progress = 1.0f * i / _nParticles;
                int valuesIntIndex   = 0;
                int valuesFloatIndex = 0;
                for (int itemIndex = 0; itemIndex < _nItems; itemIndex++)
                {
                    if (_labelsIsCoordinateX[itemIndex])
                    {
                        IOUtil.addToByteArray(bytes, _coords[ix3 + 0], currentLength);
                        currentLength += 4;
                    }
                    else if (_labelsIsCoordinateY[itemIndex])
                    {
                        IOUtil.addToByteArray(bytes, _coords[ix3 + 1], currentLength);
                        currentLength += 4;
                    }
                    else if (_labelsIsCoordinateZ[itemIndex])
                    {
                        IOUtil.addToByteArray(bytes, _coords[ix3 + 2], currentLength);
                        currentLength += 4;
                    }
                    else if (_numericalTypes[itemIndex] == 1)
                    {
                        IOUtil.addToByteArray(bytes, _valuesInt[valuesIntIndex][i], currentLength);
                        valuesIntIndex++;
                        currentLength += 4;
                    }
                    else if (_numericalTypes[itemIndex] == 2)
                    {
                        IOUtil.addToByteArray(bytes, _valuesFloat[valuesFloatIndex][i], currentLength);
                        valuesFloatIndex++;
                        currentLength += 4;
                    }
                }

                // Normals and surface level are written as one byte each after the items, in the
                // order readCache reads them back.
                IOUtil.addToByteArray(bytes, _normals[ix3], currentLength);
                currentLength +=1;
                IOUtil.addToByteArray(bytes, _normals[ix3+1], currentLength);
                currentLength +=1;
                IOUtil.addToByteArray(bytes, _normals[ix3+2], currentLength);
                currentLength +=1;
                IOUtil.addToByteArray(bytes, _surfaceLevels[i], currentLength);
                currentLength +=1;

                // Flushes when the buffer is exactly full or after the last particle; 2,500,000
                // particles flush after particles 1,000,000, 2,000,000 and 2,500,000.
                if (currentLength >= arrayLength || i >= _nParticles-1)
                {
                    bfw.writeByteArray(bytes, 0, currentLength);
                    currentLength = 0;
                }
            }

            _isSuccess = true;
        }
        catch (Exception e)
        {
            _isSuccess = false;
            e.printStackTrace();
        }

        if (bfw != null)
        {
            try {bfw.close();} catch (Exception e) {e.printStackTrace();}
        }
    }

    /**
     * Reads optional settings from a properties file. A missing file returns true with nothing
     * changed, and an unreadable one returns false. Keys are ToOmitCellData, MapOfLabels.nEntities
     * with MapOfLabels.from.i and MapOfLabels.to.i pairs, and CastToInt.nEntities with CastToInt.i
     * names, where i counts from 0. A bad entry sets the result false and adds a message, but
     * parsing goes on, so valid entries still apply. Entries add to those already loaded, and a
     * repeated from name keeps its last target.
     */
    public boolean loadProperties(File file)
    {
        boolean isSuccess = true;

        if (!file.exists())
        {
            _logger.info("Properties file not found : " +
                         file.getAbsolutePath());
            isSuccess = true;
            return isSuccess;
        }

        Properties properties = new Properties();
        FileInputStream fis = null;
        _logger.info("Load properties file : " +
                     file.getAbsolutePath());
        try
        {
            fis = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            isSuccess = false;
        }
        // Settings are applied only if the file opened and loaded; the stream is closed either
        // way.
        if (fis != null)
        {
            try
            {
                properties.load(fis);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                isSuccess = false;
            }
            try {fis.close();} catch (Exception e) {e.printStackTrace();}
        }

        if (isSuccess)
        {
            String key   = null;
            String value = null;

            key   = "ToOmitCellData";
            value = properties.getProperty(key);
            // Accepts true or on to omit the cell block and false or off to read it, in any letter
            // case; any other value is reported and leaves the setting as it was.
            if (value != null)
            {
                if (value.equalsIgnoreCase("true") ||
                    value.equalsIgnoreCase("on"))
                {
                    _toReadCellInfo = false;
                }
                else if (value.equalsIgnoreCase("false") ||
                         value.equalsIgnoreCase("off"))
                {
                    _toReadCellInfo = true;
                }
                else
                {
                    isSuccess = false;
                    _sbErrorMessages.append("Unsupported property : " +
                                            "key="  +  key  + " : " +
                                            "value=" + value)
                                            .append(Common.EOL);
                }
            }

            String keyMapPre = "MapOfLabels.";
            key = keyMapPre + LABEL_NUM_ENTITIES;
            value = properties.getProperty(key);
            if (value != null)
            {
                int nEntities = 0;
                // A count that is not a number stays 0 and is reported the same way as a zero or
                // negative count.
                try {nEntities = Integer.parseInt(value);} catch (Exception e) { }
                if (nEntities <= 0)
                {
                    isSuccess = false;
                    _sbErrorMessages.append("Unsupported property : " +
                                            "key="  +  key  + " : " +
                                            "value=" + value)
                                            .append(Common.EOL);
                }
                else
                {
                    // Each index from 0 to nEntities-1 needs both a from and a to key; a pair
                    // missing either key is not added, and each missing key is reported.
                    for (int i=0; i<nEntities; i++)
                    {
                        String keyFrom = keyMapPre + "from." + i;
                        String keyTo   = keyMapPre +   "to." + i;
                        String valueFrom = properties.getProperty(keyFrom);
                        String valueTo   = properties.getProperty(  keyTo);
                        if (valueFrom != null && valueTo != null)
                        {
                            _mapLabel.put(valueFrom, valueTo);
                        }
                        else
                        {
                            isSuccess = false;
                            if (valueFrom == null)
                            {
                                _sbErrorMessages.append("Property not found : key=" + keyFrom)
                                                .append(Common.EOL);
                            }
                            if (valueTo == null)
                            {
                                _sbErrorMessages.append("Property not found : key=" + keyTo)
                                                .append(Common.EOL);
                            }
                        }
                    }
                }
            }

            String keyCastToIntPre = "CastToInt.";
            key = keyCastToIntPre + LABEL_NUM_ENTITIES;
            value = properties.getProperty(key);
            if (value != null)
            {
                int nEntities = 0;
                try {nEntities = Integer.parseInt(value);} catch (Exception e) { }
                if (nEntities <= 0)
                {
                    isSuccess = false;
                    _sbErrorMessages.append("Unsupported property : " +
                                            "key="  +  key  + " : " +
                                            "value=" + value)
                                            .append(Common.EOL);
                }
                else
                {
                    // For example CastToInt.nEntities=2 with CastToInt.0=id and CastToInt.1=type
                    // turns components named, or mapped to, id and type into int columns.
                    for (int i=0; i<nEntities; i++)
                    {
                        key  = keyCastToIntPre + i;
                        value = properties.getProperty(key);
                        if (value != null)
                        {
                            _setLabelsToCastToInt.add(value);
                        }
                        else
                        {
                            isSuccess = false;
                            _sbErrorMessages.append("Property not found : key=" + key)
                                            .append(Common.EOL);
                        }
                    }
                }
            }
        }

        return isSuccess;
    }

    /**
     * Copies the omit flag by value but the label map and cast set by reference, so both readers
     * then share them and properties loaded later into either affect both; it must run before
     * read() to change the layout.
     */
    public void copyProperties(UCDBinaryFileReader reader)
    {
        _toReadCellInfo        = reader. _toReadCellInfo       ;

        _mapLabel              = reader._mapLabel             ;
        _setLabelsToCastToInt  = reader._setLabelsToCastToInt ;
    }

    /**
     * The getters return the internal arrays themselves; coordinates and values are null before a
     * read and after a failed one.
     */
    public float[] getCoords()
    {
        return _coords;
    }

    public byte[] getNormals()
    {
        return _normals;
    }

    public byte[] getSurfaceLevels()
    {
        return _surfaceLevels;
    }

    public float getParticleDistance()
    {
        return _particleDistance;
    }

    /**
     * Non-coordinate labels, joined from the float labels and the int labels, with RegionID
     * included.
     */
    public String[] getLabels()
    {
        return _labelsExceptingCoordinates;
    }

    /**
     * All item labels in file order, coordinates first and RegionID last.
     */
    public String[] getLabelsRaw()
    {
        return _labels;
    }

    public String[] getLabelsInt()
    {
        return _labelsInt;
    }

    public String[] getLabelsFloat()
    {
        return _labelsFloat;
    }

    public int[][] getValuesInt()
    {
        return _valuesInt;
    }

    public float[][] getValuesFloat()
    {
        return _valuesFloat;
    }

    /**
     * Indexed like getLabelsRaw: 1 for int, 2 for float, 0 for RegionID.
     */
    public int[] getNumericalTypes()
    {
        return _numericalTypes;
    }

    /**
     * Stored as given; saveCacheFile expects three bytes per particle here and one per particle in
     * the surface levels.
     */
    public void setNormals(byte[] normals)
    {
        _normals = normals;
    }

    public void setSurfaceLevels(byte[] surfaceLevels)
    {
        _surfaceLevels = surfaceLevels;
    }

    public void setParticleDistance(float particleDistance)
    {
        _particleDistance = particleDistance;
    }

    /**
     * Reports the state checked in the constructor; a cache saved afterwards is not reflected.
     */
    public boolean exitstCacheFile()
    {
        return _existCacheFile;
    }

    public boolean isSuccess()
    {
        return _isSuccess;
    }

    /**
     * Only sets the flag; the read loops stop at their next check.
     */
    @Override
    public void cancel()
    {
        _isCanceled = true;
    }

    /**
     * Fraction from 0 towards 1 for the running read or save; it is reset to 0 at each start, and
     * the last loop pass leaves it just under 1.
     */
    @Override
    public float getProgress()
    {
        return _progress;
    }

    public void clearErrorMessages()
    {
        _sbErrorMessages.setLength(0);
    }

    /**
     * Returns null rather than an empty string when nothing has been recorded.
     */
    public String getErrorMessages()
    {
        if (_sbErrorMessages.length() == 0)
        {
            return null;
        }
        else
        {
            return _sbErrorMessages.toString();
        }
    }
}
