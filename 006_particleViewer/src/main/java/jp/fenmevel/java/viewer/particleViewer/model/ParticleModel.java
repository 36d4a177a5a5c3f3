/*
 * Holds one loaded particle set for the viewer: flat xyz coordinates, per-particle normals and
 * surface levels, named int and float value columns, and an axis-aligned bounding box derived from
 * the coordinates. Loaders push data in through the setters. setCoords is the only setter that
 * also sets the particle count and recomputes the box, so it must run before either is read.
 * getProperties turns the stored labels, values and box into a name/value table, scanning each
 * value column again on every call. Every setter stores the array reference it is given, so the
 * caller and this model hold the same arrays.
 */
package jp.fenmevel.java.viewer.particleViewer.model;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.fenmevel.java.viewer.particleViewer.io.IOUtil;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class ParticleModel implements Model {

    /**
     * Obtained by class name, so all ParticleModel instances get the same Logger object, and a
     * level change made through any one instance applies to all of them.
     */
    private Logger _logger;

    // --- Raw Data Section ---

    // Number of particles
    private int _nParticles;
    // Particle coordinates
    private float[] _coords;
    // Normals of surfaces
    private byte[] _normals;
    // Particle distance
    private float _particleDistance;
    // Surface levels
    private byte[] _surfaceLevels;
    // Values defined on each particle (int)
    private int[][] _valuesInt;
    // Values defined on each particle (float)
    private float[][] _valuesFloat;
    // Labels for Values (int)
    private String[] _labelsInt;
    // Number of created values (int)
    private int _nCreatedValuesInt;
    // Labels for Values (float)
    private String[] _labelsFloat;
    // Number of created values (float)
    private int _nCreatedValuesFloat;
    // Raw label strings
    private String[] _labelsRaw;
    // Types of the values
    private int[] _numericalTypes;
    // Number of created values (raw)
    private int _nCreatedValuesRaw;

    // --- Computed Data ---

    // Max and Min values of each axis
    private float _minX;
    /**
     * Like _minX, set by computeBoundingBox from the coordinate triples. After clear() the min
     * fields hold negative infinity and the max fields positive infinity until setCoords runs.
     */
    private float _minY;
    private float _minZ;
    private float _maxX;
    private float _maxY;
    private float _maxZ;

    /**
     * Changed only through setFilePath. clear() does not reset it, nor the particle distance, the
     * numerical types or the three created-value counts.
     */
    private String _filePath;

    public ParticleModel() {
        init(true);
    }

    /**
     * Passing false starts the model with Level.OFF on the shared logger, which also silences
     * logging for other instances.
     */
    public ParticleModel(boolean isLoggerEnabled) {
        init(isLoggerEnabled);
    }

    private void init(boolean isLoggerEnabled) {
        // The logger has to exist before enableLogger is called, because enableLogger calls
        // setLevel on it.
        _logger = Logger.getLogger(this.getClass().getName());
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        enableLogger(isLoggerEnabled);
        clear();
    }

    /**
     * Enabling restores Common.GLOBAL_LOG_LEVEL, not any level set earlier. Disabling sets
     * Level.OFF, which suppresses the info messages from setNormals, setParticleDistance and
     * computeBoundingBox.
     */
    public void enableLogger(boolean isEnabled) {
        if (isEnabled) {
            _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        } else {
            _logger.setLevel(Level.OFF);
        }
    }

    public void clear() {

        // Drops the references to the particle arrays and sets the count to zero, so getProperties
        // and the loops that run up to _nParticles do nothing until new data is set.
        _nParticles = 0;
        _coords = null;
        _normals = null;
        _surfaceLevels = null;
        _valuesInt = null;
        _valuesFloat = null;
        _labelsInt = null;
        _labelsFloat = null;
        _labelsRaw = null;

        // Minimums get negative infinity and maximums positive infinity. A cleared model therefore
        // reports an unbounded box on every axis until setCoords recomputes it.
        _minX = Float.NEGATIVE_INFINITY;
        _minY = Float.NEGATIVE_INFINITY;
        _minZ = Float.NEGATIVE_INFINITY;
        _maxX = Float.POSITIVE_INFINITY;
        _maxY = Float.POSITIVE_INFINITY;
        _maxZ = Float.POSITIVE_INFINITY;
    }

    /* (non-Javadoc)
    * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getFilePath()
    */
    @Override
    public String getFilePath() {
        return _filePath;
    }

    public void setFilePath(String filePath) {
        this._filePath = filePath;
    }

    /**
     * Returns two parallel rows: row 0 holds item names and row 1 their display strings. FilePath,
     * Number of particles and Particle distance always come first. After them comes one entry per
     * raw label, in raw-label order, for each label that is a coordinate label or is found among
     * the float or int labels. Null raw labels and labels that match nothing add no entry.
     */
    @Override
    public String[][] getProperties() {

        ArrayList<String> listItemName = new ArrayList<String>();
        ArrayList<String> listItemData = new ArrayList<String>();

        int tmpItemID;
        String label;
        float min, max;
        int iParticle;
        float value;

        listItemName.add("FilePath");
        listItemData.add(_filePath);

        listItemName.add("Number of particles");
        listItemData.add(Integer.toString(_nParticles));

        listItemName.add("Particle distance");
        listItemData.add(Float.toString(_particleDistance));

        if (_labelsRaw != null) {
            for (int itemID = 0; itemID < _labelsRaw.length; itemID++) {

                label = _labelsRaw[itemID];

                if (label != null) {
                    // Coordinate labels report the cached bounding box instead of scanning a value
                    // column.
                    if (IOUtil.isCoordinateXLabel(label)) {
                        listItemName.add("CoordinateX");
                        listItemData.add(Common.formatFloatMinMax(_minX, _maxX));
                    } else if (IOUtil.isCoordinateYLabel(label)) {
                        listItemName.add("CoordinateY");
                        listItemData.add(Common.formatFloatMinMax(_minY, _maxY));
                    } else if (IOUtil.isCoordinateZLabel(label)) {
                        listItemName.add("CoordinateZ");
                        listItemData.add(Common.formatFloatMinMax(_minZ, _maxZ));
                    } else {

                        // The length check keeps tmpItemID a valid index into _valuesFloat. Each
                        // matched column must still hold at least _nParticles entries. A label
                        // present in both the float and int lists produces two entries.
                        if (_labelsFloat != null && _valuesFloat != null && _labelsFloat.length == _valuesFloat.length) {

                            for (tmpItemID = 0; tmpItemID < _labelsFloat.length; tmpItemID++) {

                                if (label.equals(_labelsFloat[tmpItemID])) {

                                    // Example: values 2.5, -1, 4 give min -1 and max 4. With zero
                                    // particles the loop never runs, so the range stays at min
                                    // positive infinity and max negative infinity.
                                    min = Float.POSITIVE_INFINITY;
                                    max = Float.NEGATIVE_INFINITY;

                                    for (iParticle = 0; iParticle < _nParticles; iParticle++) {

                                        value = _valuesFloat[tmpItemID][iParticle];

                                        if (min > value) {
                                            min = value;
                                        }

                                        if (max < value) {
                                            max = value;
                                        }
                                    }

                                    listItemName.add(_labelsFloat[tmpItemID]);
                                    listItemData.add(Common.formatFloatMinMax(min, max));

                                    // Only the first float column carrying this label is reported.
                                    break;
                                }
                            }
                        }

                        if (_labelsInt != null && _valuesInt != null && _labelsInt.length == _valuesInt.length) {

                            for (tmpItemID = 0; tmpItemID < _labelsInt.length; tmpItemID++) {

                                if (label.equals(_labelsInt[tmpItemID])) {

                                    // The int range starts at Integer.MAX_VALUE and
                                    // Integer.MIN_VALUE, so with zero particles those two values
                                    // are what gets formatted.
                                    int minInt = Integer.MAX_VALUE;
                                    int maxInt = Integer.MIN_VALUE;

                                    for (iParticle = 0; iParticle < _nParticles; iParticle++) {

                                        int valueInt = _valuesInt[tmpItemID][iParticle];

                                        if (minInt > valueInt) {
                                            minInt = valueInt;
                                        }

                                        if (maxInt < valueInt) {
                                            maxInt = valueInt;
                                        }
                                    }

                                    listItemName.add(_labelsInt[tmpItemID]);
                                    listItemData.add(Common.formatIntMinMax(minInt, maxInt));

                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        String[][] properties = new String[2][];
        properties[0] = Common.toStringArray(listItemName);
        properties[1] = Common.toStringArray(listItemData);

        return properties;
    }

    /**
     * Zero until setCoords runs, and zero again after clear().
     */
    public int getNumParticles() {
        return _nParticles;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getCoords()
     */
    @Override
    public float[] getCoords() {
        return _coords;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getNormals()
     */
    @Override
    public byte[] getNormals() {
        return _normals;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getDistance()
     */
    @Override
    public float getDistance() {
        return _particleDistance;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#setDistance(float)
     */
    @Override
    public void setDistance(float distance) {
        _particleDistance = distance;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getSurfaceLevels()
     */
    @Override
    public byte[] getSurfaceLevels() {
        return _surfaceLevels;
    }

    public int[][] getValuesInt() {
        return _valuesInt;
    }

    public int[] getValuesInt(String variableName) {

        int[] arrayInt = Common.getMatchedIntArray(_labelsInt, _valuesInt, variableName);

        return arrayInt;
    }

    public float[][] getValuesFloat() {
        return _valuesFloat;
    }

    public float[] getValuesFloat(String variableName) {

        float[] arrayFloat = Common.getMatchedFloatArray(_labelsFloat, _valuesFloat, variableName);

        return arrayFloat;
    }

    public String[] getLabelsInt() {
        return _labelsInt;
    }

    public String[] getLabelsFloat() {
        return _labelsFloat;
    }

    public String[] getLabelsRaw() {
        return _labelsRaw;
    }

    public int[] getNumericalTypes() {
        return _numericalTypes;
    }

    public int getNumCreatedValuesInt() {
        return _nCreatedValuesInt;
    }

    public int getNumCreatedValuesFloat() {
        return _nCreatedValuesFloat;
    }

    public int getNumCreatedValuesRaw() {
        return _nCreatedValuesRaw;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMinX()
     */
    @Override
    public float getMinX() {
        return _minX;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMinY()
     */
    @Override
    public float getMinY() {
        return _minY;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMinZ()
     */
    @Override
    public float getMinZ() {
        return _minZ;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMaxX()
     */
    @Override
    public float getMaxX() {
        return _maxX;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMaxY()
     */
    @Override
    public float getMaxY() {
        return _maxY;
    }

    /* (non-Javadoc)
     * @see jp.fenmevel.java.viewer.particleViewer.model.Model#getMaxZ()
     */
    @Override
    public float getMaxZ() {
        return _maxZ;
    }

    /**
     * The count is the array length divided by three using integer division, so a 9-float array
     * gives 3 particles. A null array throws NullPointerException at the length read.
     */
    public void setCoords(float[] coords) {

        _coords = coords;

        // Three coordinates (x, y, z) per particle
        _nParticles = _coords.length / 3;

        // computeBoundingBox reads indices 0 to 2 without a check, so the array needs at least
        // three entries. An empty array throws ArrayIndexOutOfBoundsException here, after _coords
        // and _nParticles have already been replaced.
        computeBoundingBox();
    }

    public void setNormals(byte[] normals) {

        _normals = normals;

        // The zeros are what gets logged for an empty array. Otherwise the isFirst branch replaces
        // both with the first element, so an all-negative array still logs its true range; for
        // example {-5, 3, -2} logs -5 3.
        byte min = 0, max = 0;
        boolean isFirst = true;

        for (int i = 0; i < _normals.length; i++) {

            if (isFirst) {
                isFirst = false;
                min = _normals[i];
                max = _normals[i];
            } else {

                if (min > _normals[i]) {
                    min = _normals[i];
                }

                if (max < _normals[i]) {
                    max = _normals[i];
                }
            }
        }

        // The scan only feeds this log line. The stored normals are not modified or validated.
        _logger.info("MinMax of normals : " + min + " " + max);
    }

    public void setParticleDistance(float distance) {

        _logger.info("Particle distance : " + distance);

        _particleDistance = distance;
    }

    public void setSurfaceLevels(byte[] surfaceLevels) {
        _surfaceLevels = surfaceLevels;
    }

    public void setValues(int[][] valuesInt, String[] labelsInt, float[][] valuesFloat, String[] labelsFloat, String[] labelsRaw, int[] numericalTypes) {
        // Convenience form that records zero for all three created-value counts.
        this.setValues(valuesInt, labelsInt, valuesFloat, labelsFloat, labelsRaw, numericalTypes, 0, 0, 0);
    }

    /**
     * Stores every argument by reference without checking that label and value arrays line up.
     * getProperties later skips the int or float lookup when that type's label and value counts
     * differ.
     */
    public void setValues(int[][] valuesInt, String[] labelsInt, float[][] valuesFloat, String[] labelsFloat, String[] labelsRaw, int[] numericalTypes, int nCreatedValuesInt, int nCreatedValuesFloat, int nCreatedValuesRaw) {
        _valuesInt = valuesInt;
        _valuesFloat = valuesFloat;
        _labelsInt = labelsInt;
        _labelsFloat = labelsFloat;
        _labelsRaw = labelsRaw;
        _numericalTypes = numericalTypes;
        _nCreatedValuesInt = nCreatedValuesInt;
        _nCreatedValuesFloat = nCreatedValuesFloat;
        _nCreatedValuesRaw = nCreatedValuesRaw;
    }

    /**
     * Seeds the box from the first particle instead of from infinities, then widens it with each
     * later triple. For coords {1,2,3, -1,5,0} the box is min (-1,2,0) and max (1,5,3).
     */
    private void computeBoundingBox() {

        _minX = _coords[0];
        _minY = _coords[1];
        _minZ = _coords[2];
        _maxX = _coords[0];
        _maxY = _coords[1];
        _maxZ = _coords[2];

        float x, y, z;

        for (int i = 3; i < _coords.length; i += 3) {

            x = _coords[i];
            if (_minX > x) {
                _minX = x;
            }
            if (_maxX < x) {
                _maxX = x;
            }

            y = _coords[i + 1];
            if (_minY > y) {
                _minY = y;
            }
            if (_maxY < y) {
                _maxY = y;
            }

            z = _coords[i + 2];
            if (_minZ > z) {
                _minZ = z;
            }
            if (_maxZ < z) {
                _maxZ = z;
            }
        }

        // Logs the resulting box at INFO level, with min and max on separate lines.
        StringBuffer strbuff = new StringBuffer();
        String commaSpace = ", ";
        strbuff.append("Bounding box").append(Common.EOL);
        strbuff.append("min    : (").append(_minX).append(commaSpace).append(_minY).append(commaSpace);
        strbuff.append(_minZ).append(")").append(Common.EOL);
        strbuff.append("max    : (").append(_maxX).append(commaSpace).append(_maxY).append(commaSpace);
        strbuff.append(_maxZ).append(")");
        _logger.info(strbuff.toString());
    }
}
