/*
 * Holds one mesh for the viewer: flat node coordinates, volume and surface connectivity, edge
 * lists with their normals, adjacency tables, and named integer and float value arrays. Data
 * enters through setFilePath, setCoords, setGeometry, setValues and setBarEdge, and is read back
 * through getters; the setters keep the caller's array references, so both sides share the same
 * arrays. setCoords derives the node count and bounding box, and getDistance turns that box into a
 * small length. setGeometry derives per-element node counts and element, face and edge counts from
 * the element type. getProperties builds a name/value table for display, including a volume
 * computed on demand, so for volume-bearing types both setCoords and setGeometry must have run
 * first.
 */
package jp.fenmevel.java.viewer.particleViewer.model;

import java.util.ArrayList;
import java.util.logging.Logger;

import jp.fenmevel.java.geometry.geometryUtil.MeshUtil;
import jp.fenmevel.java.viewer.particleViewer.util.Common;
import jp.fenmevel.java.viewer.particleViewer.util.GeometryUtil;

/**
 * Implements Model, but getNormals, getSurfaceLevels and setDistance have no effect here; mesh
 * data is read through the mesh-specific getters instead.
 */
public class MeshModel implements Model {

    /**
     * Divisor used in getDistance: each axis extent is split into this many steps, so an extent of
     * 2.0 gives 0.002.
     */
    private static final int NUM_DIVISION_FOR_DISTANCE = 1000;

    /**
     * Element type codes stored in _elementType and passed to MeshUtil.toElementName; setGeometry,
     * getProperties and computeVolume branch on them, and UNKNOWN is the value after clear.
     */
    public static final int ELEMENT_TYPE_UNKNOWN = -1;
    public static final int ELEMENT_TYPE_TRIANGLE = 10;
    public static final int ELEMENT_TYPE_QUADRANGLE = 20;
    public static final int ELEMENT_TYPE_TETRAHEDRON = 30;
    public static final int ELEMENT_TYPE_HEXAHEDRON = 40;
    public static final int ELEMENT_TYPE_TETRAHEDRON_SECOND_ORDER = 50;
    public static final int ELEMENT_TYPE_HEXAHEDRON_SECOND_ORDER = 60;

    /**
     * Nodes per element for each shape, used by setGeometry to stride through the flat
     * connectivity arrays; second-order counts are larger, and computeVolume reads only the
     * leading entries of each element.
     */
    private static final int NUM_NODES_PER_ELEMENT_OF_TRIANGLE = 3;
    private static final int NUM_NODES_PER_ELEMENT_OF_QUADRANGLE = 4;
    private static final int NUM_NODES_PER_ELEMENT_OF_TRIANGLE_SECOND_ORDER = 6;
    private static final int NUM_NODES_PER_ELEMENT_OF_QUADRANGLE_SECOND_ORDER = 8;
    private static final int NUM_NODES_PER_ELEMENT_OF_TETRAHEDRON = 4;
    private static final int NUM_NODES_PER_ELEMENT_OF_TETRAHEDRON_SECOND_ORDER = 10;
    private static final int NUM_NODES_PER_ELEMENT_OF_HEXAHEDRON = 8;
    private static final int NUM_NODES_PER_ELEMENT_OF_HEXAHEDRON_SECOND_ORDER = 20;

    /**
     * Its level is set from Common.GLOBAL_LOG_LEVEL in the constructor; computeBoundingBox logs
     * the box at INFO.
     */
    private Logger _logger = Logger.getLogger(this.getClass().getName());

    private String _filePath;

    /**
     * Coordinates packed as x, y, z per node, so node i lives at indices 3i to 3i+2; every
     * connectivity array holds node indices into this layout.
     */
    private float[] _coords;
    /**
     * Volume connectivity, _nNodesPerElement node indices per element back to back; for triangle
     * and quadrangle meshes it is not read, and _nElements is 0.
     */
    private int[] _connectivity;
    /**
     * Surface connectivity with _nNodesPerSurfaceElement indices per face; for triangle meshes
     * this is the only face list computeVolume uses.
     */
    private int[] _connectivityOfSurfaceMesh;
    private byte[] _normalsOfSurfaceMesh;
    /**
     * Edge lists store two node indices per edge, which is why setGeometry halves their lengths to
     * get the edge counts.
     */
    private int[] _connectivityOfSurfaceEdges;
    private byte[] _normalsOfSurfaceEdges;
    private int[] _connectivityOfMainEdges;
    private byte[] _normalsOfMainEdges;
    /**
     * These adjacency tables are only stored by setGeometry and returned by getters; nothing in
     * this class reads them.
     */
    private int[] _mapSurfaceFaceToGlobalElement;
    private int[][] _mapGlobalNodeToGlobalElement;
    private int[][] _neighborOfElements;
    private int[][] _neighborOfSurfaceElements;

    /**
     * -1 after clear; otherwise the code passed to setGeometry.
     */
    private int _elementType;
    private int _nNodes;
    /**
     * Both per-element counts are 0 until setGeometry runs; _nNodesPerElement stays 0 for triangle
     * and quadrangle meshes, which have no volume elements.
     */
    private int _nNodesPerElement;
    private int _nNodesPerSurfaceElement;
    private int _nElements;
    private int _nElementsOfSurfaceMesh;
    private int _nEdgesOfSurfaceMesh;
    private int _nMainEdges;

    /**
     * clear sets the minima to negative infinity and the maxima to positive infinity; setCoords
     * replaces them with the real extents.
     */
    private float _minX;
    private float _minY;
    private float _minZ;
    private float _maxX;
    private float _maxY;
    private float _maxZ;

    /**
     * Paired with the label arrays by index: _valuesInt[k] belongs to _labelsInt[k], and likewise
     * for floats; getProperties summarizes them only when the two lengths match.
     */
    private int[][] _valuesInt;
    private float[][] _valuesFloat;
    private String[] _labelsInt;
    private String[] _labelsFloat;
    private String[] _labelsRaw;

    private int _nBarEdges;
    private int[][] _nodeIDForBarEdge;

    /**
     * Starts in the cleared state, so every array getter returns null and every count is 0 until
     * the setters run.
     */
    public MeshModel() {
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        _filePath = null;
        clear();
    }

    /**
     * Nulls every field reference so the model can take another file; arrays handed out earlier by
     * getters remain usable by their holders, since only the fields are reset.
     */
    public void clear() {
        _filePath = null;
        _coords = null;
        _connectivity = null;
        _connectivityOfSurfaceMesh = null;
        _normalsOfSurfaceMesh = null;
        _connectivityOfSurfaceEdges = null;
        _normalsOfSurfaceEdges = null;
        _connectivityOfMainEdges = null;
        _normalsOfMainEdges = null;
        _mapSurfaceFaceToGlobalElement = null;
        _mapGlobalNodeToGlobalElement = null;
        _neighborOfElements = null;
        _neighborOfSurfaceElements = null;
        _elementType = ELEMENT_TYPE_UNKNOWN;
        _nNodes = 0;
        _nNodesPerElement = 0;
        _nNodesPerSurfaceElement = 0;
        _nElements = 0;
        _nElementsOfSurfaceMesh = 0;
        _nEdgesOfSurfaceMesh = 0;
        _nMainEdges = 0;
        // With these bounds, getDistance sees each max above its min and divides an infinite
        // extent by 1000, so it returns positive infinity until setCoords runs.
        _minX = Float.NEGATIVE_INFINITY;
        _minY = Float.NEGATIVE_INFINITY;
        _minZ = Float.NEGATIVE_INFINITY;
        _maxX = Float.POSITIVE_INFINITY;
        _maxY = Float.POSITIVE_INFINITY;
        _maxZ = Float.POSITIVE_INFINITY;
        _valuesInt = null;
        _valuesFloat = null;
        _labelsInt = null;
        _labelsFloat = null;
        _labelsRaw = null;
    }

    /**
     * Returns a 2 x n table: row 0 holds display names and row 1 the matching values, in the order
     * added below, so callers index both rows with the same column.
     */
    public String[][] getProperties() {
        ArrayList<String> listItemName = new ArrayList<String>();
        ArrayList<String> listItemData = new ArrayList<String>();

        listItemName.add("FilePath");
        listItemData.add(_filePath);
        listItemName.add("Number of nodes");
        listItemData.add(Integer.toString(_nNodes));
        listItemName.add("Number of elements");
        listItemData.add(Integer.toString(_nElements));
        listItemName.add("Eelement type");
        listItemData.add(MeshUtil.toElementName(_elementType));
        listItemName.add("Number of elements of surface mesh");
        listItemData.add(Integer.toString(_nElementsOfSurfaceMesh));
        listItemName.add("Number of edges of surface mesh");
        listItemData.add(Integer.toString(_nEdgesOfSurfaceMesh));
        listItemName.add("Number of main edges");
        listItemData.add(Integer.toString(_nMainEdges));
        listItemName.add("CoordinateX");
        listItemData.add(Common.formatFloatMinMax(_minX, _maxX));
        listItemName.add("CoordinateY");
        listItemData.add(Common.formatFloatMinMax(_minY, _maxY));
        listItemName.add("CoordinateZ");
        listItemData.add(Common.formatFloatMinMax(_minZ, _maxZ));
        // Volume is listed for the volume element types and for triangle surfaces, but not for
        // quadrangles; it is recomputed on every call, which is a full pass over the elements.
        if ((_elementType == ELEMENT_TYPE_TETRAHEDRON)
                || (_elementType == ELEMENT_TYPE_TETRAHEDRON_SECOND_ORDER)
                || (_elementType == ELEMENT_TYPE_HEXAHEDRON)
                || (_elementType == ELEMENT_TYPE_HEXAHEDRON_SECOND_ORDER)
                || (_elementType == ELEMENT_TYPE_TRIANGLE)) {
            double volume = computeVolume();
            listItemName.add("Volume");
            listItemData.add(Double.toString(volume));
        }
        // Each float variable is shown as its min and max over all entries; a label count that
        // differs from the value count skips the whole block, so no label is paired with the wrong
        // array.
        if ((_labelsFloat != null) && (_valuesFloat != null)
                && (_labelsFloat.length == _valuesFloat.length)) {
            for (int itemID = 0; itemID < _labelsFloat.length; itemID++) {
                // Starting from opposite infinities means an empty array reports min +infinity and
                // max -infinity; any real value replaces both on the first pass.
                float min = Float.POSITIVE_INFINITY;
                float max = Float.NEGATIVE_INFINITY;
                float[] values = _valuesFloat[itemID];
                for (int i = 0; i < values.length; i++) {
                    float value = values[i];
                    if (min > value) {
                        min = value;
                    }
                    if (max < value) {
                        max = value;
                    }
                }
                listItemName.add(_labelsFloat[itemID]);
                listItemData.add(Common.formatFloatMinMax(min, max));
            }
        }
        if ((_labelsInt != null) && (_valuesInt != null)
                && (_labelsInt.length == _valuesInt.length)) {
            for (int itemID = 0; itemID < _labelsInt.length; itemID++) {
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                int[] values = _valuesInt[itemID];
                for (int i = 0; i < values.length; i++) {
                    int value = values[i];
                    if (min > value) {
                        min = value;
                    }
                    if (max < value) {
                        max = value;
                    }
                }
                listItemName.add(_labelsInt[itemID]);
                listItemData.add(Common.formatIntMinMax(min, max));
            }
        }
        String[][] properties = new String[2][];
        properties[0] = Common.toStringArray(listItemName);
        properties[1] = Common.toStringArray(listItemData);
        return properties;
    }

    /**
     * Sums GeometryUtil tetrahedron volumes over all elements and returns 0 for quadrangle and
     * unknown types; it needs _coords and the connectivity for the current type to be set,
     * otherwise the null array throws NullPointerException.
     */
    private double computeVolume() {
        double volume = 0;
        if ((_elementType == ELEMENT_TYPE_TETRAHEDRON)
                || (_elementType == ELEMENT_TYPE_TETRAHEDRON_SECOND_ORDER)) {
            // The index advances by one whole element each step; for second-order tetrahedra only
            // the first four entries of each element are read and the rest are skipped.
            for (int ixN = 0; ixN < _connectivity.length; ixN += _nNodesPerElement) {
                // Multiplying a node index by 3 gives the offset of its x coordinate in _coords;
                // for example, node 5 starts at index 15.
                int p0x3 = _connectivity[ixN + 0] * 3;
                int p1x3 = _connectivity[ixN + 1] * 3;
                int p2x3 = _connectivity[ixN + 2] * 3;
                int p3x3 = _connectivity[ixN + 3] * 3;
                double x0 = _coords[p0x3 + 0];
                double y0 = _coords[p0x3 + 1];
                double z0 = _coords[p0x3 + 2];
                double x1 = _coords[p1x3 + 0];
                double y1 = _coords[p1x3 + 1];
                double z1 = _coords[p1x3 + 2];
                double x2 = _coords[p2x3 + 0];
                double y2 = _coords[p2x3 + 1];
                double z2 = _coords[p2x3 + 2];
                double x3 = _coords[p3x3 + 0];
                double y3 = _coords[p3x3 + 1];
                double z3 = _coords[p3x3 + 2];
                double tmpVolume = GeometryUtil.computeVolumeOfTetrahedron(x0, y0, z0, x1, y1, z1,
                        x2, y2, z2, x3, y3, z3);
                volume += tmpVolume;
            }
        } else if ((_elementType == ELEMENT_TYPE_HEXAHEDRON)
                || (_elementType == ELEMENT_TYPE_HEXAHEDRON_SECOND_ORDER)) {
            // Each hexahedron is split into five tetrahedra.
            for (int ixN = 0; ixN < _connectivity.length; ixN += _nNodesPerElement) {
                // Only entries 0 to 7 of each element feed the split below; second-order hexahedra
                // skip their remaining twelve entries.
                int p0x3 = _connectivity[ixN + 0] * 3;
                int p1x3 = _connectivity[ixN + 1] * 3;
                int p2x3 = _connectivity[ixN + 2] * 3;
                int p3x3 = _connectivity[ixN + 3] * 3;
                int p4x3 = _connectivity[ixN + 4] * 3;
                int p5x3 = _connectivity[ixN + 5] * 3;
                int p6x3 = _connectivity[ixN + 6] * 3;
                int p7x3 = _connectivity[ixN + 7] * 3;
                double x0 = _coords[p0x3 + 0];
                double y0 = _coords[p0x3 + 1];
                double z0 = _coords[p0x3 + 2];
                double x1 = _coords[p1x3 + 0];
                double y1 = _coords[p1x3 + 1];
                double z1 = _coords[p1x3 + 2];
                double x2 = _coords[p2x3 + 0];
                double y2 = _coords[p2x3 + 1];
                double z2 = _coords[p2x3 + 2];
                double x3 = _coords[p3x3 + 0];
                double y3 = _coords[p3x3 + 1];
                double z3 = _coords[p3x3 + 2];
                double x4 = _coords[p4x3 + 0];
                double y4 = _coords[p4x3 + 1];
                double z4 = _coords[p4x3 + 2];
                double x5 = _coords[p5x3 + 0];
                double y5 = _coords[p5x3 + 1];
                double z5 = _coords[p5x3 + 2];
                double x6 = _coords[p6x3 + 0];
                double y6 = _coords[p6x3 + 1];
                double z6 = _coords[p6x3 + 2];
                double x7 = _coords[p7x3 + 0];
                double y7 = _coords[p7x3 + 1];
                double z7 = _coords[p7x3 + 2];
                // The five pieces are one inner tetrahedron on entries 1, 3, 4 and 6, plus four
                // that each join one of entries 0, 2, 5 and 7 to three of those inner entries.
                double tmpVolume1 = GeometryUtil.computeVolumeOfTetrahedron(x0, y0, z0, x1, y1, z1,
                        x3, y3, z3, x4, y4, z4);
                double tmpVolume2 = GeometryUtil.computeVolumeOfTetrahedron(x1, y1, z1, x2, y2, z2,
                        x3, y3, z3, x6, y6, z6);
                double tmpVolume3 = GeometryUtil.computeVolumeOfTetrahedron(x1, y1, z1, x3, y3, z3,
                        x4, y4, z4, x6, y6, z6);
                double tmpVolume4 = GeometryUtil.computeVolumeOfTetrahedron(x1, y1, z1, x4, y4, z4,
                        x5, y5, z5, x6, y6, z6);
                double tmpVolume5 = GeometryUtil.computeVolumeOfTetrahedron(x3, y3, z3, x4, y4, z4,
                        x6, y6, z6, x7, y7, z7);
                volume += tmpVolume1;
                volume += tmpVolume2;
                volume += tmpVolume3;
                volume += tmpVolume4;
                volume += tmpVolume5;
            }
        } else if (_elementType == ELEMENT_TYPE_TRIANGLE) {
            // Sum of tetrahedra spanned by the origin and each surface triangle.
            double originX = 0;
            double originY = 0;
            double originZ = 0;
            // Steps by _nNodesPerSurfaceElement, which is 3 for this type, so each pass reads one
            // triangle's three node indices.
            for (int ixN = 0; ixN < _connectivityOfSurfaceMesh.length; ixN += _nNodesPerSurfaceElement) {
                int p0x3 = _connectivityOfSurfaceMesh[ixN + 0] * 3;
                int p1x3 = _connectivityOfSurfaceMesh[ixN + 1] * 3;
                int p2x3 = _connectivityOfSurfaceMesh[ixN + 2] * 3;
                double x0 = _coords[p0x3 + 0];
                double y0 = _coords[p0x3 + 1];
                double z0 = _coords[p0x3 + 2];
                double x1 = _coords[p1x3 + 0];
                double y1 = _coords[p1x3 + 1];
                double z1 = _coords[p1x3 + 2];
                double x2 = _coords[p2x3 + 0];
                double y2 = _coords[p2x3 + 1];
                double z2 = _coords[p2x3 + 2];
                double tmpVolume = GeometryUtil.computeVolumeOfTetrahedron(originX, originY,
                        originZ, x0, y0, z0, x1, y1, z1, x2, y2, z2);
                volume += tmpVolume;
            }
        }
        return volume;
    }

    /**
     * Model hook with no mesh-level result; normals here come per surface face, surface edge and
     * main edge from the dedicated getters.
     */
    public byte[] getNormals() {
        // Do nothing.
        return null;
    }

    public byte[] getSurfaceLevels() {
        // Do nothing.
        return null;
    }

    /**
     * Ignored, because getDistance derives its length from the bounding box instead of a stored
     * value.
     */
    public void setDistance(float distance) {
        // Do nothing.
    }

    public String getFilePath() {
        return _filePath;
    }

    /**
     * Returns the stored array itself; changes made by the caller alter the model's coordinates
     * but not _nNodes or the bounding box, which only setCoords recomputes.
     */
    public float[] getCoords() {
        return _coords;
    }

    public int[] getConnectivity() {
        return _connectivity;
    }

    public int[] getConnectivityOfSurfaceMesh() {
        return _connectivityOfSurfaceMesh;
    }

    public byte[] getNormalsOfSurfaceMesh() {
        return _normalsOfSurfaceMesh;
    }

    public int[] getConnectivityOfSurfaceEdges() {
        return _connectivityOfSurfaceEdges;
    }

    public byte[] getNormalsOfSurfaceEdges() {
        return _normalsOfSurfaceEdges;
    }

    public int[] getConnectivityOfMainEdges() {
        return _connectivityOfMainEdges;
    }

    public byte[] getNormalsOfMainEdges() {
        return _normalsOfMainEdges;
    }

    public int[] getMapSurfaceFaceToGlobalElement() {
        return _mapSurfaceFaceToGlobalElement;
    }

    public int[][] getMapGlobalNodeToGlobalElement() {
        return _mapGlobalNodeToGlobalElement;
    }

    public int[][] getNeighborOfElements() {
        return _neighborOfElements;
    }

    public int[][] getNeighborOfSurfaceElements() {
        return _neighborOfSurfaceElements;
    }

    public int getElementType() {
        return _elementType;
    }

    public int getNumNodes() {
        return _nNodes;
    }

    public int getNumNodesPerElement() {
        return _nNodesPerElement;
    }

    public int getNumNodesPerSurfaceElement() {
        return _nNodesPerSurfaceElement;
    }

    public int getNumElements() {
        return _nElements;
    }

    public int getNumSurfaceElements() {
        return _nElementsOfSurfaceMesh;
    }

    public int getNumEdgesOfSurfaceMesh() {
        return _nEdgesOfSurfaceMesh;
    }

    public int getNumMainEdges() {
        return _nMainEdges;
    }

    public float getMinX() {
        return _minX;
    }

    public float getMinY() {
        return _minY;
    }

    public float getMinZ() {
        return _minZ;
    }

    public float getMaxX() {
        return _maxX;
    }

    public float getMaxY() {
        return _maxY;
    }

    public float getMaxZ() {
        return _maxZ;
    }

    public int[][] getValuesInt() {
        return _valuesInt;
    }

    /**
     * Looks up the value array matched to variableName through Common.getMatchedIntArray, using
     * the paired label and value arrays.
     */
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

    /**
     * Returns the smallest per-axis extent divided by NUM_DIVISION_FOR_DISTANCE, skipping flat
     * axes; for example, extents 2, 0.5 and 0 give 0.002, 0.0005 and a skipped Z, so the result is
     * 0.0005. If every axis is flat, as for a single node, the result stays positive infinity.
     */
    public float getDistance() {
        float distance = Float.POSITIVE_INFINITY;
        if (_maxX > _minX) {
            float tmp = (_maxX - _minX) / NUM_DIVISION_FOR_DISTANCE;
            if (distance > tmp) {
                distance = tmp;
            }
        }
        if (_maxY > _minY) {
            float tmp = (_maxY - _minY) / NUM_DIVISION_FOR_DISTANCE;
            if (distance > tmp) {
                distance = tmp;
            }
        }
        if (_maxZ > _minZ) {
            float tmp = (_maxZ - _minZ) / NUM_DIVISION_FOR_DISTANCE;
            if (distance > tmp) {
                distance = tmp;
            }
        }
        return distance;
    }

    public int getNumBarEdges() {
        return _nBarEdges;
    }

    public int[][] getNodeIDForBarEdge() {
        return _nodeIDForBarEdge;
    }

    public void setFilePath(String filePath) {
        _filePath = filePath;
    }

    /**
     * coords must be non-null, hold at least one node and have a length that is a multiple of 3;
     * computeBoundingBox reads the first three entries and then i+1 and i+2, so shorter or ragged
     * input throws ArrayIndexOutOfBoundsException.
     */
    public void setCoords(float[] coords) {
        _coords = coords;
        // Integer division by 3 coordinates per node; for example, 12 floats give 4 nodes.
        _nNodes = _coords.length / 3;
        computeBoundingBox();
    }

    /**
     * Stores the topology arrays by reference and derives counts from elementType. The surface
     * mesh, surface edge and main edge arrays must be non-null because their lengths are read,
     * while the volume connectivity is read only for the four volume types.
     */
    public void setGeometry(int elementType, int[] connectivity, int[] connectivityOfSurfaceMesh,
            byte[] normalsOfSurfaceMesh, int[] connectivityOfSurfaceEdges,
            byte[] normalsOfSurfaceEdges, int[] connectivityOfMainEdges,
            byte[] normalsOfMainEdges, int[] mapSurfaceFaceToGlobalElement,
            int[][] mapGlobalNodeToGlobalElement, int[][] neighborOfElements,
            int[][] neighborOfSurfaceElements) {
        _elementType = elementType;
        _connectivity = connectivity;
        _connectivityOfSurfaceMesh = connectivityOfSurfaceMesh;
        _normalsOfSurfaceMesh = normalsOfSurfaceMesh;
        _connectivityOfSurfaceEdges = connectivityOfSurfaceEdges;
        _normalsOfSurfaceEdges = normalsOfSurfaceEdges;
        _connectivityOfMainEdges = connectivityOfMainEdges;
        _normalsOfMainEdges = normalsOfMainEdges;
        _mapSurfaceFaceToGlobalElement = mapSurfaceFaceToGlobalElement;
        _mapGlobalNodeToGlobalElement = mapGlobalNodeToGlobalElement;
        _neighborOfElements = neighborOfElements;
        _neighborOfSurfaceElements = neighborOfSurfaceElements;
        // Reset first so that a type with no branch below leaves both counts at 0 instead of
        // values from an earlier call.
        _nNodesPerElement = 0;
        _nNodesPerSurfaceElement = 0;
        if (_elementType == ELEMENT_TYPE_TRIANGLE) {
            _nNodesPerSurfaceElement = NUM_NODES_PER_ELEMENT_OF_TRIANGLE;
        } else if (_elementType == ELEMENT_TYPE_QUADRANGLE) {
            _nNodesPerSurfaceElement = NUM_NODES_PER_ELEMENT_OF_QUADRANGLE;
        } else if (_elementType == ELEMENT_TYPE_TETRAHEDRON) {
            _nNodesPerElement = NUM_NODES_PER_ELEMENT_OF_TETRAHEDRON;
            _nNodesPerSurfaceElement = NUM_NODES_PER_ELEMENT_OF_TRIANGLE;
        } else if (_elementType == ELEMENT_TYPE_TETRAHEDRON_SECOND_ORDER) {
            _nNodesPerElement = NUM_NODES_PER_ELEMENT_OF_TETRAHEDRON_SECOND_ORDER;
            _nNodesPerSurfaceElement = NUM_NODES_PER_ELEMENT_OF_TRIANGLE_SECOND_ORDER;
        } else if (_elementType == ELEMENT_TYPE_HEXAHEDRON) {
            _nNodesPerElement = NUM_NODES_PER_ELEMENT_OF_HEXAHEDRON;
            _nNodesPerSurfaceElement = NUM_NODES_PER_ELEMENT_OF_QUADRANGLE;
        } else if (_elementType == ELEMENT_TYPE_HEXAHEDRON_SECOND_ORDER) {
            _nNodesPerElement = NUM_NODES_PER_ELEMENT_OF_HEXAHEDRON_SECOND_ORDER;
            _nNodesPerSurfaceElement = NUM_NODES_PER_ELEMENT_OF_QUADRANGLE_SECOND_ORDER;
        }
        // Surface-only types have no volume elements, so _nElements is 0 for them.
        if ((_elementType == ELEMENT_TYPE_TETRAHEDRON)
                || (_elementType == ELEMENT_TYPE_TETRAHEDRON_SECOND_ORDER)
                || (_elementType == ELEMENT_TYPE_HEXAHEDRON)
                || (_elementType == ELEMENT_TYPE_HEXAHEDRON_SECOND_ORDER)) {
            // For example, 40 hexahedron indices at 8 per element give 5 elements.
            _nElements = _connectivity.length / _nNodesPerElement;
        } else if ((_elementType == ELEMENT_TYPE_TRIANGLE)
                || (_elementType == ELEMENT_TYPE_QUADRANGLE)) {
            _nElements = 0;
        }
        // Needs a known elementType: an unknown one leaves the divisor at 0, and integer division
        // then throws ArithmeticException. For example, 18 triangle indices give 6 faces.
        _nElementsOfSurfaceMesh = _connectivityOfSurfaceMesh.length / _nNodesPerSurfaceElement;
        _nEdgesOfSurfaceMesh = _connectivityOfSurfaceEdges.length / 2;
        _nMainEdges = _connectivityOfMainEdges.length / 2;
    }

    /**
     * Labels and values are paired by position, and getProperties checks only that their lengths
     * agree, so the caller must keep both arrays in the same order.
     */
    public void setValues(int[][] valuesInt, String[] labelsInt, float[][] valuesFloat,
            String[] labelsFloat, String[] labelsRaw) {
        _valuesInt = valuesInt;
        _valuesFloat = valuesFloat;
        _labelsInt = labelsInt;
        _labelsFloat = labelsFloat;
        _labelsRaw = labelsRaw;
    }

    /**
     * Scans every node once, seeded from the first node, so the box is exactly the extent of the
     * coordinates; it then logs the result at INFO through _logger.
     */
    private void computeBoundingBox() {
        _minX = _coords[0];
        _minY = _coords[1];
        _minZ = _coords[2];
        _maxX = _coords[0];
        _maxY = _coords[1];
        _maxZ = _coords[2];
        // Starts at the second node, index 3, because the first node already set all six bounds
        // above.
        for (int i = 3; i < _coords.length; i += 3) {
            float x = _coords[i];
            if (_minX > x) {
                _minX = x;
            }
            if (_maxX < x) {
                _maxX = x;
            }
            float y = _coords[i + 1];
            if (_minY > y) {
                _minY = y;
            }
            if (_maxY < y) {
                _maxY = y;
            }
            float z = _coords[i + 2];
            if (_minZ > z) {
                _minZ = z;
            }
            if (_maxZ < z) {
                _maxZ = z;
            }
        }
        StringBuffer strbuff = new StringBuffer();
        String commaSpace = ", ";
        strbuff.append("Bounding box").append(Common.EOL);
        strbuff.append("min    : (").append(_minX).append(commaSpace).append(_minY)
                .append(commaSpace);
        strbuff.append(_minZ).append(")").append(Common.EOL);
        strbuff.append("max    : (").append(_maxX).append(commaSpace).append(_maxY)
                .append(commaSpace);
        strbuff.append(_maxZ).append(")");
        _logger.info(strbuff.toString());
    }

    /**
     * Both values are stored as passed, and no count is derived from the table, so callers must
     * keep nBars consistent with nodeIDForBar.
     */
    public void setBarEdge(int nBars, int[][] nodeIDForBar) {
        _nBarEdges = nBars;
        _nodeIDForBarEdge = nodeIDForBar;
    }
}
