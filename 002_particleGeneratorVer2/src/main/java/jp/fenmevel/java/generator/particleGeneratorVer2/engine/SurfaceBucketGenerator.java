/*
 * Marks the cells of a uniform 3D bucket grid that a triangle surface mesh touches, setting each
 * such bucket's state to 1 through ByteBucketArray3D. The mesh is a flat coordinate array (x, y, z
 * per node) plus a connectivity array holding three node indices per triangle. generate first
 * paints the bucket of every node, then walks each triangle's three edges with a grid-plane
 * traversal and fills the triangle interior by slicing it at bucket centres along X, Y and Z and
 * traversing each slice segment the same way. Every painted node and crossing midpoint also opens
 * its 2x2x2 neighbourhood of buckets. When setToGenerateMapElementToBucket(true) is called before
 * generate, each triangle index is also mapped to serial bucket IDs, with the shared
 * _currentNodeID and _currentElementID deciding which triangles are credited.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.generator.particleGeneratorVer2.util.ProgressEntity;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.ByteBucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.Edge;
import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point3f;

/**
 * Stating Inputs:
 *   _nodes[]
 *   _connectivity[]
 *   _bucketArray
 * Product: 点や辺が接触している部位のBucketを塗る。
 */
public class SurfaceBucketGenerator {
    private Logger _logger;
    /**
     * Sentinel t value above 1 marking an axis that has no further plane crossings on the current
     * segment; throwAnEdgeIntoBucket3D stops once tx, ty and tz all exceed 1, so the value only
     * needs to be greater than 1.
     */
    private static final double OUT_OF_RANGE = 1.1;
    
    /**
     * Axis codes used only to choose the slicing branch in throwSurfaceIntoBucket3D.
     */
    private static final int X_AXIS = 0;
    private static final int Y_AXIS = 1;
    private static final int Z_AXIS = 2;

    /**
     * Node coordinates packed as x, y, z per node, so node n sits at indices 3n, 3n+1 and 3n+2.
     */
    protected float[] _nodes;
    /**
     * Three node indices per triangle; triangle t uses entries 3t, 3t+1 and 3t+2, and t is the
     * element ID used as the key in the element-to-bucket map.
     */
    protected int[] _connectivity;
    /**
     * Grid being painted; bucket index lookups, corner and centre coordinates, serial IDs and
     * state writes all go through it.
     */
    protected ByteBucketArray3D _buckeArray;
    
    /**
     * Bucket edge length, the step between successive crossing planes in throwAnEdgeIntoBucket3D
     * and the scale of the corner tolerance in addNeighborPoints.
     */
    protected double _interval;
    protected int _nGPsX;
    protected int _nGPsY;
    protected int _nGPsZ;
    
    /**
     * Set only through setToGenerateMapElementToBucket; while false, the map fields stay unbuilt
     * and no serial IDs are recorded.
     */
    protected boolean _toGenerateMap = false;
    /**
     * Index of the triangle being processed by the edge and surface pass; throwAnEdgeIntoBucket3D
     * and addNeighborPoints credit recorded buckets to it, and generate resets it to -1 after that
     * pass.
     */
    protected int _currentElementID;
    /**
     * Index of the node being processed by the node pass, set to -1 once that pass ends; while it
     * is not -1, addNeighborPoints credits buckets to every triangle using this node instead of to
     * _currentElementID.
     */
    protected int _currentNodeID;
    /**
     * Jagged node-to-triangle lookup: row n lists, in triangle order, the indices of triangles
     * whose connectivity names node n.
     */
    protected int [][] _mapVertexToElement;
    /**
     * Triangle index to set of serial bucket IDs; null until the map is requested, and handed out
     * as-is by getMapElementToBuckets.
     */
    protected HashMap<Integer, HashSet<Long>> _mapElemToBucket = null;

    // 三角形の三つの節点の座標 (作業用)
    private Point3f triNode0 = new Point3f();
    private Point3f triNode1 = new Point3f();
    private Point3f triNode2 = new Point3f();

    /* -----------------------------------------------------------------------
     * コンストラクタ
     * ----------------------------------------------------------------------- */
    public SurfaceBucketGenerator(
            float [] nodes,
            int [] connectivity,
            ByteBucketArray3D bucketArray
    ) {
        // Logger level follows the program-wide setting in Common.
        _logger = Logger.getLogger(SurfaceBucketGenerator.class.getName());
        _logger.setLevel(Common.GLOBAL_LOG_LEVEL);

        this._nodes = nodes;
        this._connectivity = connectivity;
        this._buckeArray = bucketArray;

        // Interval and bucket counts are copied once here; later changes to the bucket array are
        // not reflected in these fields.
        this._interval = this._buckeArray.getInterval();
        this._nGPsX = this._buckeArray.getNumBucketsX();
        this._nGPsY = this._buckeArray.getNumBucketsY();
        this._nGPsZ = this._buckeArray.getNumBucketsZ();
    }

    /* -----------------------------------------------------------------------
     * 要素とバケットのマップを作る
     * ----------------------------------------------------------------------- */
    public void setToGenerateMapElementToBucket(boolean toGenerateMap) {
        // Passing true rebuilds both maps from scratch, so for a map to be produced it must be
        // called before generate, and any map from a previous run is replaced.
        _toGenerateMap = toGenerateMap;

        if(toGenerateMap) {
            int i;
            int ix3;
            
            // One empty set is created for each key from 0 to _connectivity.length - 1, which
            // covers every triangle index (the triangle count is length / 3), so later get calls
            // for any triangle find a set.
            _mapElemToBucket = new HashMap<Integer, HashSet<Long>>();
            for(i=0; i<_connectivity.length; i++) {
                _mapElemToBucket.put(i, new HashSet<Long>());
            }
            
            int nNodes = _nodes.length / 3;

            // 共通する節点があるときは、マップにより表されるべき
            int[] countPerVertex = new int[nNodes];
            for(i=0; i<nNodes; i++) {
                countPerVertex[i] = 0;
            }
            // First counting pass: how many connectivity slots name each node, which sizes that
            // node's row; a node named twice in one triangle is counted and later listed once per
            // occurrence.
            for(i=0; i<_connectivity.length; i++) {
                countPerVertex[_connectivity[i]]++;
            }
            
            // Rows are allocated at their exact size and the counters reset to 0 so they serve as
            // write cursors in the fill pass below.
            _mapVertexToElement = new int[nNodes][];
            for(i=0; i<nNodes; i++) {
                _mapVertexToElement[i] = new int[countPerVertex[i]];
                countPerVertex[i] = 0;
            }
            
            // i is the triangle index while ix3 walks its three connectivity slots. Example: if
            // node 5 appears in triangles 0 and 3, row 5 ends up as {0, 3}.
            i=0;
            for(ix3=0; ix3 < _connectivity.length; ix3=ix3+3) {
                int vertex0 = _connectivity[ix3];
                _mapVertexToElement[vertex0][countPerVertex[vertex0]] = i;
                countPerVertex[vertex0]++;

                int vertex1 = _connectivity[ix3+1];
                _mapVertexToElement[vertex1][countPerVertex[vertex1]] = i;
                countPerVertex[vertex1]++;

                int vertex2 = _connectivity[ix3+2];
                _mapVertexToElement[vertex2][countPerVertex[vertex2]] = i;
                countPerVertex[vertex2]++;
                
                i++;
            }
            
        }
    }

    /* -----------------------------------------------------------------------
     * 要素とバケットのマップを渡す
     * ----------------------------------------------------------------------- */
    public HashMap<Integer, HashSet<Long>> getMapElementToBuckets() {
        // Returns the field itself; it is null unless map generation was enabled, and filled only
        // as generate runs.
        return _mapElemToBucket;
    }

    /* -----------------------------------------------------------------------
     * 幾何と作る
     * ----------------------------------------------------------------------- */
    public void generate(ProgressEntity progressEntity) {
        // Splits the caller's progress window: the node pass gets the first 40 percent and the
        // edge and surface pass the remaining 60 percent. Example: a window of 10 to 60 gives
        // nodes 10 to 30 and edges 30 to 60. A cancel before a phase skips it, and each phase also
        // checks for cancellation per item.
        float progressStart = progressEntity.getProgressStart();
        float progressEnd = progressEntity.getProgressEnd();
        float progressLength = progressEnd - progressStart;
        float tmpRatio = 0.4f;  //40.0%
        
        if(!progressEntity.isCanceled()) {
            _logger.info("Start throwing nodes in geometry into buckets.");
            float tmpStart = progressStart;
            float tmpEnd = tmpStart + progressLength * tmpRatio;
            progressEntity.init(tmpStart, tmpEnd);
            throwNodesIntoBucket3D(progressEntity);
            // Must be cleared before the edge pass: addNeighborPoints credits the node's triangles
            // while this is not -1 and only falls back to _currentElementID once it is.
            _currentNodeID = -1;
        }

        if(!progressEntity.isCanceled()) {
            _logger.info("Start throwing Edges into buckets.");  
            float tmpStart = progressStart + progressLength * tmpRatio;
            float tmpEnd = progressEnd;
            progressEntity.init(tmpStart, tmpEnd);
            throwEdgesIntoBucket3D(progressEntity);
            // With both IDs at -1 after the edge pass, a later addNeighborPoints call records
            // nothing in the map.
            _currentElementID = -1;
        }
        
    }
    
    /* -----------------------------------------------------------------------
     * 指定座標上で線分とX軸に垂直な面との交点を求める
     * ----------------------------------------------------------------------- */
    private Point3f getIntersectionX(Point3f startP, Point3f endP, float x) {
        // Finds where segment startP-endP meets the plane at the given x using t = (x - start.x) /
        // dx and linear interpolation of y and z. If x lies outside the segment's x span, the
        // nearer endpoint object itself is returned rather than a new point. Example: start
        // (0,0,0), end (2,4,6), x = 1 gives t = 0.5 and the point (1, 2, 3).
        double dx = endP.x - startP.x;
        
        // The clamp tests depend on direction: for an increasing segment end holds the upper x
        // bound, otherwise start holds the upper bound and end the lower.
        if(dx > 0) {
            if(x > endP.x) {
                return endP;
            } else if (x < startP.x) {
                return startP;
            }
        } else {
            if(x > startP.x) {
                return startP;
            } else if (x < endP.x) {
                return endP;
            }
        }

        double b = endP.y - startP.y;
        double c = endP.z - startP.z;
        double t = (x - startP.x)/dx;

        return new Point3f(
                x, 
                (float) (startP.y + t*b), 
                (float) (startP.z + t*c)
        );
    }
    
    /* -----------------------------------------------------------------------
     * 指定座標上で線分とY軸に垂直な面との交点を求める
     * ----------------------------------------------------------------------- */
    private Point3f getIntersectionY(Point3f startP, Point3f endP, float y) {
        // Same scheme as getIntersectionX with y as the slicing coordinate: outside the y span the
        // nearer endpoint is returned, otherwise x and z are interpolated at t = (y - start.y) /
        // b.
        double b = endP.y - startP.y;
        
        if(b > 0) {
            if(y > endP.y) {
                return endP;
            } else if (y < startP.y) {
                return startP;
            }
        } else {
            if(y > startP.y) {
                return startP;
            } else if (y < endP.y) {
                return endP;
            }
        }

        double a = endP.x - startP.x;
        double c = endP.z - startP.z;
        double t = (y - startP.y)/b;

        return new Point3f(
                (float) (startP.x + t*a), 
                y, 
                (float) (startP.z + t*c)
        );
    }
    
    /* -----------------------------------------------------------------------
     * 指定座標上で線分とZ軸に垂直な面との交点を求める
     * ----------------------------------------------------------------------- */
    private Point3f getIntersectionZ(Point3f startP, Point3f endP, float z) {
        // Same scheme as getIntersectionX with z as the slicing coordinate; x and y are
        // interpolated at t = (z - start.z) / c.
        double c = endP.z - startP.z;
        
        if(c > 0) {
            if(z > endP.z) {
                return endP;
            } else if (z < startP.z) {
                return startP;
            }
        } else {
            if(z > startP.z) {
                return startP;
            } else if (z < endP.z) {
                return endP;
            }
        }

        double a = endP.x - startP.x;
        double b = endP.y - startP.y;
        double t = (z - startP.z)/c;

        return new Point3f(
                (float) (startP.x + t*a), 
                (float) (startP.y + t*b), 
                z
        );
    }

    /* -----------------------------------------------------------------------
     * 三つの数値の大きいものを見つける
     * ----------------------------------------------------------------------- */
    private float getMax(float xx, float yy, float zz) {
        // Used together with getMin to measure a triangle's extent along one axis.
        float max = xx;
        if(max < yy) max = yy;
        if(max < zz) max = zz;
        return max;
    }

    /* -----------------------------------------------------------------------
     * 三つの数値の小さいものを見つける
     * ----------------------------------------------------------------------- */
    private float getMin(float xx, float yy, float zz) {
        float min = xx;
        if(yy < min) min = yy;
        if(zz < min) min = zz;
        return min;
    }

    /* -----------------------------------------------------------------------
     * X座標より当該BucketのIndexを取得する(0,..,n)
     * ----------------------------------------------------------------------- */
    private int getXBucketIndex(float coord) {
        // Bucket index along X comes from the bucket array; vertices, crossing midpoints and node
        // points all use the same lookups, so they agree on bucket boundaries.
        return _buckeArray.getBucketIndexX(coord);
    }
    
    /* -----------------------------------------------------------------------
     * 指定三角形の指定節点について、当該BucketのX Indexを取得する(0,..,n)
     * ----------------------------------------------------------------------- */
    private int getXBucketIndexOfTriVertex(int triID, int vertexID) {

        // 要素内の節点ID
        int vertex = _connectivity[triID*3+vertexID];
        
        // 節点ID→節点座標
        return getXBucketIndex(_nodes[vertex*3+0]);

    }
    
    /* -----------------------------------------------------------------------
     * 指定三角形について、X方向のRangeを取得する
     * ----------------------------------------------------------------------- */
    private float getXRange(int triID) {
        
        // Connectivity entries are scaled by 3 to reach each node's x coordinate, then max minus
        // min is taken. Example: x values 1.0, 4.5 and 2.0 give 3.5.
        int triIDx3 = triID * 3;
        int p0x3 = _connectivity[triIDx3    ]*3;
        int p1x3 = _connectivity[triIDx3 + 1]*3;
        int p2x3 = _connectivity[triIDx3 + 2]*3;
        
        float xRange = getMax( _nodes[p0x3], _nodes[p1x3], _nodes[p2x3] ) - 
                getMin( _nodes[p0x3], _nodes[p1x3], _nodes[p2x3] );
        
        return xRange;
    }
    
    /* -----------------------------------------------------------------------
     * Y座標より当該BucketのIndexを取得する(0,..,n)
     * ----------------------------------------------------------------------- */
    private int getYBucketIndex(float coord) {
        return _buckeArray.getBucketIndexY(coord);
    }

    /* -----------------------------------------------------------------------
     * 指定三角形の指定節点につき、当該BucketのY Indexを取得する(0,..,n)
     * ----------------------------------------------------------------------- */
    private int getYBucketIndexOfTriVertex(int triID, int vertexID) {
        
        // 要素内の節点ID
        int vertex = _connectivity[triID*3+vertexID];
        
        // 節点ID→節点座標
        return getYBucketIndex(_nodes[vertex*3+1]);
    }
    
    /* -----------------------------------------------------------------------
     * 指定三角形につき、Y方向のRangeを取得する
     * ----------------------------------------------------------------------- */
    private float getYRange(int triID) {
        // Same as getXRange but reads the y coordinate at offset +1 of each node.
        int triIDx3 = triID * 3;
        int p0x3 = _connectivity[triIDx3  ] * 3;
        int p1x3 = _connectivity[triIDx3 + 1] * 3;
        int p2x3 = _connectivity[triIDx3 + 2] * 3;
        
        float yRange = getMax( _nodes[p0x3 + 1], _nodes[p1x3 + 1], _nodes[p2x3 + 1] ) - 
                getMin( _nodes[p0x3 + 1], _nodes[p1x3 + 1], _nodes[p2x3 + 1] );
              
        return yRange;
    }
    
    /* -----------------------------------------------------------------------
     * Z座標より当該BucketのIndexを取得する(0,..,n)
     * ----------------------------------------------------------------------- */
    private int getZBucketIndex(float coord) {
        return _buckeArray.getBucketIndexZ(coord);
    }

    /* -----------------------------------------------------------------------
     * 指定三角形の指定節点につき、当該BucketのZ Indexを取得する(0,..,n)
     * ----------------------------------------------------------------------- */
    private int getZBucketIndexOfTriVertex(int triID, int vertexID) {

        // 要素内の節点ID
        int vertex = _connectivity[triID*3+vertexID];

        // 節点ID→節点座標
        return getZBucketIndex(_nodes[vertex*3+2]);
    }
    
    /* -----------------------------------------------------------------------
     * 指定三角形につき、Z方向のRangeを取得する
     * ----------------------------------------------------------------------- */
    private float getZRange(int triID) {
        // Same as getXRange but reads the z coordinate at offset +2 of each node.
        int triIDx3 = triID * 3;
        int p0x3 = _connectivity[triIDx3  ]*3;
        int p1x3 = _connectivity[triIDx3 + 1]*3;
        int p2x3 = _connectivity[triIDx3 + 2]*3;
        
        float zRange = getMax( _nodes[p0x3 + 2], _nodes[p1x3 + 2], _nodes[p2x3 + 2] ) - 
                getMin( _nodes[p0x3 + 2], _nodes[p1x3 + 2], _nodes[p2x3 + 2] );
              
        return zRange;
    }
    
    
    /* -----------------------------------------------------------------------
     * 三つの数値につき、最大値と最小値の差を得る
     * ----------------------------------------------------------------------- */
    public int getRange(int N0, int N1, int N2) {
        // Spread of three integers, max minus min; example (3, 7, 5) gives 4.
        // throwSurfaceIntoBucket3D applies it to the vertex bucket indices of each axis.
        int min = N0;
        int max = N0;

        if (min > N1) min = N1;
        if (max < N1) max = N1;
        
        if (min > N2) min = N2;
        if (max < N2) max = N2;
        
        return max - min;
    }
    
    /* -----------------------------------------------------------------------
     * 直線（境界要素）を幾何に投げ入れる
     * ----------------------------------------------------------------------- */
    private int[][] throwAnEdgeIntoBucket3D(Point3f startP, Point3f endP) {
        // Rasterizes segment startP-endP: it collects the parameter t of every crossing with a
        // bucket boundary plane on X, Y and Z in increasing order, then paints the bucket at the
        // midpoint between each pair of consecutive crossings and opens its neighbours. Returns
        // the painted indices as three rows (x, y, z), or null when both endpoints share a bucket.
        // The buckets holding the endpoints are not painted by the midpoint loop itself.
        double rangeX = endP.x - startP.x;
        double rangeY = endP.y - startP.y;
        double rangeZ = endP.z - startP.z;

        //////////////////////////////////////////
        //求直线两个端点各自所在bucketIndex
        //////////////////////////////////////////
        int xSIndex = getXBucketIndex(startP.x);
        // Endpoint bucket indices decide per axis whether the traversal goes up, down or stays in
        // one index.
        int xEIndex = getXBucketIndex(endP.x);
        int ySIndex = getYBucketIndex(startP.y);
        int yEIndex = getYBucketIndex(endP.y);
        int zSIndex = getZBucketIndex(startP.z);
        int zEIndex = getZBucketIndex(endP.z);
        
        
        //////////////////////////////////////////////////
        //求直线线性方向: 0(无方向)、正(增加)、负(减少)
        //////////////////////////////////////////////////
        int xIndexInc = 1;
        // Step applied to an axis's bucket index after each of its crossings: +1 when the end
        // index is higher, -1 when it is lower.
        int yIndexInc = 1;
        int zIndexInc = 1;

        // 起点と終点の走査範囲のIndex
        int startXIndex, endXIndex;
        int startYIndex, endYIndex;
        int startZIndex, endZIndex;

        startXIndex = xSIndex; endXIndex = xEIndex;
        startYIndex = ySIndex; endYIndex = yEIndex;
        startZIndex = zSIndex; endZIndex = zEIndex;
        
        // 方向毎の增加的単位
        int gradSEX, gradSEY, gradSEZ;
        // For an increasing axis the scan range shifts up by one, so the first plane is the lower
        // corner of the bucket after the start bucket; for a decreasing axis it starts at the
        // start bucket's own lower corner. Example: X indices 2 to 5 scan 3 to 6 and cross the
        // lower corners of buckets 3, 4 and 5; 5 to 2 crosses those of 5, 4 and 3.
        if ( xEIndex > xSIndex) {
            // X軸の正方向が指す
            startXIndex = xSIndex + 1; endXIndex = xEIndex + 1;
            gradSEX = 1;
        } else if (xEIndex == xSIndex) {
            gradSEX = 0;
        } else {
            // X軸の逆方向（负方向）が指す
            xIndexInc = -1;            
            gradSEX = -1;
        }
        if ( yEIndex > ySIndex) {

           // Y軸の正方向が指す
            startYIndex = ySIndex + 1; endYIndex = yEIndex + 1;
            gradSEY = 1;
        } else if (yEIndex == ySIndex) {
            gradSEY = 0;
        } else {
           // Y軸の逆方向（负方向）が指す
            yIndexInc = -1;
            gradSEY = -1;
        }
        if ( zEIndex > zSIndex) {

            // Z軸の正方向が指す
            startZIndex = zSIndex + 1; endZIndex = zEIndex + 1;
            gradSEZ = 1;
        } else if (zEIndex == zSIndex) {
            gradSEZ = 0;
        } else {
            // Z軸の逆方向が指す
            zIndexInc = -1;
            gradSEZ = -1;
        }
        
        /////////////////////////////////////
        //计算的分格点（该格点与直线相交）个数
        //initial分格点是在起点、终点确定
        /////////////////////////////////////
        int tCount = Math.abs(endXIndex - startXIndex) 
                + Math.abs(endYIndex - startYIndex)
                + Math.abs(endZIndex - startZIndex);
        // tCount is the number of boundary planes crossed over all three axes, which is how many t
        // values are collected; zero means both endpoints lie in one bucket, so nothing is painted
        // and null is returned.
        if(tCount == 0) {
        	return null;    	
        }

        
        // Crossing parameters, filled in ascending order, measured from startP (t = 0) toward endP
        // (t = 1).
        double[] t = new double[tCount];  // (0, 1)
        
        
        //开始点分格、终止点分格的外侧交点的座标
        float xStartB = _buckeArray.getCoordinateXOfLowerCornerOfBucket(startXIndex);
        float xEndB = _buckeArray.getCoordinateXOfLowerCornerOfBucket(endXIndex);
        float yStartB = _buckeArray.getCoordinateYOfLowerCornerOfBucket(startYIndex);
        float yEndB = _buckeArray.getCoordinateYOfLowerCornerOfBucket(endYIndex);
        float zStartB = _buckeArray.getCoordinateZOfLowerCornerOfBucket(startZIndex);
        float zEndB = _buckeArray.getCoordinateZOfLowerCornerOfBucket(endZIndex);

        
        //////////////////////////////////////////
        //直線から各座标方向に增加する单位
        //格子分がない場合、_grad*_intervalが０になる
        //////////////////////////////////////////
        double incrementX, incrementY, incrementZ;
        double tx, ty, tz;
        
        // x, y and z hold the coordinate of the next plane to cross on each axis, starting at the
        // lower corner of the first scanned bucket and moving one interval per crossing in the
        // axis direction; a zero grad leaves an axis fixed.
        int GPCount = 0;
        int xIndex, yIndex, zIndex;
        float x = xStartB;
        float y = yStartB;
        float z = zStartB;
        incrementX = gradSEX * _interval;
        incrementY = gradSEY * _interval;
        incrementZ = gradSEZ * _interval;
        xIndex = startXIndex;
        yIndex = startYIndex;
        zIndex = startZIndex;
        // -1 marks each t as not yet computed so the first pass derives it from the starting
        // plane; only OUT_OF_RANGE stays fixed once set.
        tx = -1;
        ty = -1;
        tz = -1;
        
        // Merge step: each pass computes the pending t per axis, takes the smallest, records it
        // and advances that axis to its next plane. Ties go to X, then Y, then Z because the
        // comparisons are strict.
        while(true) {
            //////////////////////////////////////////////////////
            //求当前座标方向的（起点到交点）的t値
            ///////////////////////////////////////////////////////
            if(rangeX != 0) {
                // An axis with no planes to cross, or with zero extent in the else branch, is
                // parked at OUT_OF_RANGE so it never wins the minimum; once parked it stays parked
                // for the rest of this segment.
                if(startXIndex == endXIndex) {   //交点がない：垂直等の場合
                    tx = OUT_OF_RANGE;             
                } else {
                    if(tx == OUT_OF_RANGE) {   //以降交点がない
                        
                    } else {   //交点がある
                        tx = (x - startP.x)/rangeX;
                    }
                }
                
            } else { //直線はxIndexS~E間に、バケットがない:例えば、x座標に垂直
                tx = OUT_OF_RANGE;
                
            }
            //-end(x座標, t値確定)

            if(rangeY != 0) {
                if(startYIndex == endYIndex) {
                    ty = OUT_OF_RANGE;
                } else {
                    if(ty == OUT_OF_RANGE) {
                        
                    } else {
                        ty = (y - startP.y)/rangeY;
                        
                    }
                }
                
            } else {
                ty = OUT_OF_RANGE;
                
            }
            //-end(y座標, t値確定)

            if(rangeZ != 0) {
                if(startZIndex == endZIndex) {
                    tz = OUT_OF_RANGE;
                } else {
                    if(tz == OUT_OF_RANGE) {
                        
                    } else {
                        tz = (z - startP.z)/rangeZ;
                        
                    }
                }
            } else {
                tz = OUT_OF_RANGE;
            }
            //-end(z座標, t値確定)
            
            // There is no more intersection
            if( tx > 1 && ty >1 && tz > 1) break;
            
            
            // tのMINium値を探す
            int whichAxisIsMin = 0;  //0:x, 1:y, 2:z
            double tmin = tx;
            if(ty < tmin) {
                tmin = ty;
                whichAxisIsMin = 1;
            }
            if(tz < tmin) {
                tmin = tz;
                whichAxisIsMin = 2;
            }
            
            // The recorded t equals the pending tx; the axis then moves to its next plane, and
            // reaching endXIndex means all its planes are used, so it is parked.
            if(whichAxisIsMin == 0) {
                t[GPCount]
                        = (x - startP.x)/rangeX;   
                GPCount++;
                x = (float) (x + incrementX);
                xIndex = xIndex + xIndexInc;
                if(xIndex == endXIndex) {
                    tx = OUT_OF_RANGE;
                }
                
            } else if (whichAxisIsMin == 1){
                t[GPCount]
                        = (y - startP.y)/rangeY;   
                GPCount++;
                y = (float) (y + incrementY);
                yIndex = yIndex + yIndexInc;
                if(yIndex == endYIndex) {
                    ty = OUT_OF_RANGE;
                }
            } else if (whichAxisIsMin == 2){
                t[GPCount]
                        = (z - startP.z)/rangeZ;   
                GPCount++;
                z = (float) (z + incrementZ);
                zIndex = zIndex + zIndexInc;
                if(zIndex == endZIndex) {
                    tz = OUT_OF_RANGE;
                }
            }
            //////////////////////////////////////////////////////////            
            
            // There is no more intersection
            if( tx > 1 && ty >1 && tz > 1) break;
        };
        

        // One painted bucket per gap between consecutive crossings, so tCount crossings give
        // tCount - 1 columns; a single crossing yields zero columns but not null.
        int[][] bucket = new int[3][t.length-1];

        //////////////////////////////////////////
        //ここで貼り方を処理する
        //////////////////////////////////////////
        for(int it = 0; it < t.length-1; it++) {
            // The midpoint of two successive crossings lies inside the bucket traversed between
            // them rather than on a boundary, unless the two crossings coincide. Example: t values
            // 0.2 and 0.5 give midT 0.35.
            double midT = (t[it]+t[it+1])/2.0;  
            
            Point3f aGrid = new Point3f(
                    (float) (startP.x + midT*rangeX), 
                    (float) (startP.y + midT*rangeY), 
                    (float) (startP.z + midT*rangeZ)
            );

            //////////////////////////////////////////
            //t座標に対応するバケットを計算し着色
            //////////////////////////////////////////
            int bucketX = getXBucketIndex(aGrid.x);
            int bucketY = getYBucketIndex(aGrid.y);
            int bucketZ = getZBucketIndex(aGrid.z);

            //バケットを着色する
            _buckeArray.setBucketState_DivideIfNeeded(bucketX, bucketY, bucketZ, (byte) 1);
            // In map mode the bucket is credited to _currentElementID, which
            // throwEdgesIntoBucket3D sets before rasterizing a triangle's edges and slices.
            if(_toGenerateMap) {
                HashSet<Long> tmpSet = _mapElemToBucket.get(_currentElementID);
                long tmpSerial = _buckeArray.getSerialBucketID(bucketX, bucketY, bucketZ);
                tmpSet.add(tmpSerial);
            }

            // Rows keep the painted indices in traversal order, from startP toward endP.
            bucket[0][it] = bucketX;
            bucket[1][it] = bucketY;
            bucket[2][it] = bucketZ;

            //////////////////////////////////////////            
            // 交点に近隣の格点に着色
            //////////////////////////////////////////
            addNeighborPoints(aGrid.x, aGrid.y, aGrid.z, bucketX, bucketY, bucketZ);
        }
        return bucket;
    }

    
    /* -----------------------------------------------------------------------
     * 所有の直線（境界要素）を幾何に投げ入れる
     * ----------------------------------------------------------------------- */
    private void throwEdgesIntoBucket3D(ProgressEntity progressEntity) {
        // For each triangle, rasterizes its three edges and then hands their bucket lists to
        // throwSurfaceIntoBucket3D to fill the interior. Progress runs linearly over the
        // connectivity array, and a cancel stops before the next triangle.
        float progressStart = progressEntity.getProgressStart();
        float progressEnd = progressEntity.getProgressEnd();
        float progressLength = progressEnd - progressStart;

        Point3f startP = new Point3f();
        Point3f endP = new Point3f();

        Set<Edge> edges = new HashSet<Edge> ();
        Map<Edge, int[][]> edgeBuckets = new HashMap<Edge, int[][]> ();
        
        int countEdges = 0;
        
        int node0, node1, node2;
        int[][] bucket01;
        int[][] bucket12;
        int[][] bucket20;

        int i;
        int ix3;
        i=0;
        // i is the triangle index and ix3 its first connectivity slot.
        for(ix3=0; ix3 < _connectivity.length; ix3=ix3+3) {
            if(progressEntity.isCanceled()) {
                break;
            }
            
            // Example: with 300 connectivity entries and a window of 40 to 100, slot 150 reports
            // 40 + 60 * 150 / 300 = 70.
            float progress = progressStart + progressLength * ix3/_connectivity.length;
            progressEntity.setProgress(progress);
            
            // Set before any painting so map entries from edges, slices and neighbour openings are
            // credited to this triangle.
            _currentElementID = i;

            bucket01 = null;
            bucket12 = null;
            bucket20 = null;

            node0 = _connectivity[ix3];
            node1 = _connectivity[ix3+1];            
            node2 = _connectivity[ix3+2];

            // An edge already present in edgeBuckets is not rasterized again and its stored
            // result, possibly null, is reused; in map mode its buckets are therefore recorded
            // only under the triangle that first drew it.
            Edge edge01 = new Edge(node0, node1);
            if(!edgeBuckets.containsKey(edge01)) {

                // startP and endP are reused for every edge; throwAnEdgeIntoBucket3D only reads
                // their coordinates during the call and builds new points for its midpoints.
                startP.x = _nodes[node0*3+0];
                startP.y = _nodes[node0*3+1];
                startP.z = _nodes[node0*3+2];
                endP.x = _nodes[node1*3+0];
                endP.y = _nodes[node1*3+1];
                endP.z = _nodes[node1*3+2];

                bucket01 = throwAnEdgeIntoBucket3D(startP, endP);
                edgeBuckets.put(edge01, bucket01);
                countEdges++;
            } else {
                bucket01 = edgeBuckets.get(edge01);
            }
            
            Edge edge12 = new Edge(node1, node2);
            if(!edgeBuckets.containsKey(edge12)) {

                startP.x = _nodes[node1*3+0];
                startP.y = _nodes[node1*3+1];
                startP.z = _nodes[node1*3+2];
                endP.x = _nodes[node2*3+0];
                endP.y = _nodes[node2*3+1];
                endP.z = _nodes[node2*3+2];

                bucket12 = throwAnEdgeIntoBucket3D(startP, endP);
                edgeBuckets.put(edge12, bucket12);
                countEdges++;
            } else {
                bucket12 = edgeBuckets.get(edge12);
            }

            Edge edge20 = new Edge(node2, node0);
            if(!edgeBuckets.containsKey(edge20)) {

                startP.x = _nodes[node2*3+0];
                startP.y = _nodes[node2*3+1];
                startP.z = _nodes[node2*3+2];
                endP.x = _nodes[node0*3+0];
                endP.y = _nodes[node0*3+1];
                endP.z = _nodes[node0*3+2];

                bucket20 = throwAnEdgeIntoBucket3D(startP, endP);
                edgeBuckets.put(edge20, bucket20);
                countEdges++;
            } else {
                bucket20 = edgeBuckets.get(edge20);
            }

            // 三角形の面を着色する
            throwSurfaceIntoBucket3D(i, bucket01, bucket12, bucket20);
            
            // The triangle index advances in step with ix3, keeping _currentElementID aligned with
            // the triangle at slots ix3 to ix3 + 2.
            i++;
        };

    }
    

    /*
     * ----------------------------------------------------------------------- 
     * 節点（境界要素）を幾何に投げ入れる
     * -----------------------------------------------------------------------
     */
    private void throwNodesIntoBucket3D(ProgressEntity progressEntity) {
        // Paints the bucket holding each node and opens its neighbourhood, which covers the
        // endpoint buckets that edge rasterization does not paint through midpoints. Progress is
        // proportional to the position in the coordinate array.
        float progressStart = progressEntity.getProgressStart();
        float progressEnd = progressEntity.getProgressEnd();
        float progressLength = progressEnd - progressStart;

        int i;
        int bucketX, bucketY, bucketZ;
        Point3f nodeI = new Point3f();
        for(i=0; i<_nodes.length; i+=3) {
            if(progressEntity.isCanceled()) {
                break;
            }
            
            float progress = progressStart + progressLength * i/_nodes.length;
            progressEntity.setProgress(progress);
            
            // Node index derived from the packed offset; addNeighborPoints reads it to credit all
            // triangles sharing this node.
            _currentNodeID = i/3;

            nodeI.x = _nodes[i + 0];
            nodeI.y = _nodes[i + 1];
            nodeI.z = _nodes[i + 2];
            bucketX = getXBucketIndex(nodeI.x);
            bucketY = getYBucketIndex(nodeI.y);
            bucketZ = getZBucketIndex(nodeI.z);
            // Node buckets get state 1, the same mark that edges and slices write.
            _buckeArray.setBucketState_DivideIfNeeded(
                    bucketX, bucketY, bucketZ, (byte) 1
            );
            // In map mode the node's bucket goes into the set of every triangle listed for this
            // node in _mapVertexToElement, which setToGenerateMapElementToBucket must have built.
            if(_toGenerateMap) {
                long tmpSerial = _buckeArray.getSerialBucketID(bucketX, bucketY, bucketZ);
                for(int iii=0; iii<_mapVertexToElement[_currentNodeID].length; iii++) {
                    HashSet<Long> tmpSet = _mapElemToBucket.get(_mapVertexToElement[_currentNodeID][iii]);
                    tmpSet.add(tmpSerial);
                }
            }
            
            // Neighbour opening uses the node's own coordinates, so a node lying on a bucket's
            // lower corner also opens the lower block.
            addNeighborPoints(nodeI.x, nodeI.y, nodeI.z, bucketX, bucketY, bucketZ);

        }
        
    }
    
    
    /*
     * ----------------------------
     * 給定三角形について、面を着色する。
     * ----------------------------
     */
    private void throwSurfaceIntoBucket3D(int triID, int[][] bucket01, int[][] bucket12, int[][] bucket20) {
        
        // ----------------
        // 各節点のBucketIndex
        // 起点：S、中点：M、終点：E
        // ----------------
        int xIndexN0, yIndexN0, zIndexN0;
        // Fills a triangle's interior by slicing it with planes through bucket centres, once per
        // axis. For each axis the vertices are ordered by bucket index into start, mid and end;
        // each slice plane cuts one short edge (start-mid or mid-end) and the long edge start-end,
        // and the segment between the two cut points is rasterized with throwAnEdgeIntoBucket3D.
        int xIndexN1, yIndexN1, zIndexN1;
        int xIndexN2, yIndexN2, zIndexN2;
        
        xIndexN0 = getXBucketIndexOfTriVertex(triID, 0);
        yIndexN0 = getYBucketIndexOfTriVertex(triID, 0);
        zIndexN0 = getZBucketIndexOfTriVertex(triID, 0);
        
        xIndexN1 = getXBucketIndexOfTriVertex(triID, 1);
        yIndexN1 = getYBucketIndexOfTriVertex(triID, 1);
        zIndexN1 = getZBucketIndexOfTriVertex(triID, 1);

        xIndexN2 = getXBucketIndexOfTriVertex(triID, 2);
        yIndexN2 = getYBucketIndexOfTriVertex(triID, 2);
        zIndexN2 = getZBucketIndexOfTriVertex(triID, 2);

        int zMaxIndex = getRange(zIndexN0, zIndexN1, zIndexN2);
        int yMaxIndex = getRange(yIndexN0, yIndexN1, yIndexN2);
        int xMaxIndex = getRange(xIndexN0, xIndexN1, xIndexN2);
        
        
        // 該三角形につき、X, Y, Z方向のRange
        int triIDx3 = triID * 3;
        // Node indices of the triangle; their coordinates are copied below into the scratch points
        // triNode0 to triNode2, which the slice branches reorder by reference as startN, midN and
        // endN.
        int intN0 = _connectivity[triIDx3];
        int intN1 = _connectivity[triIDx3 + 1];
        int intN2 = _connectivity[triIDx3 + 2];
        
        float xRange = getXRange(triID);
        float yRange = getYRange(triID);
        float zRange = getZRange(triID);
        
       
        // ----------------
        //座標と節点番号 -- (節点N0, N1 ,N2)
        // ----------------

        triNode0.x = _nodes[intN0*3+0];
        triNode0.y = _nodes[intN0*3+1];
        triNode0.z = _nodes[intN0*3+2];

        triNode1.x = _nodes[intN1*3+0];
        triNode1.y = _nodes[intN1*3+1];
        triNode1.z = _nodes[intN1*3+2];
        
        triNode2.x = _nodes[intN2*3+0];
        triNode2.y = _nodes[intN2*3+1];
        triNode2.z = _nodes[intN2*3+2];

        
        //////////////////////////////////////////////////////
        //着色する軸の順序 (x, y, z)
        //////////////////////////////////////////////////////
        
        //-- 1. x方向で着色
        //-- 2. y, z方向で着色
        int axisCount = 3;
        // Axes are processed in the fixed order X, Y, Z; each pass slices perpendicular to its
        // axis, so a triangle is covered by up to three families of slice segments.
        int[] axis = new int[axisCount];
                
        // Priority (X > Y > Z)
        axis[0] = SurfaceBucketGenerator.X_AXIS;
        axis[1] = SurfaceBucketGenerator.Y_AXIS;
        axis[2] = SurfaceBucketGenerator.Z_AXIS;
            
        for(int i=0; i<axisCount; i++) {
            if(axis[i] == SurfaceBucketGenerator.X_AXIS) {

                // minIndex -- maxIndex 
                int xIStart = xIndexN0+1, xIMid = xIndexN1, xIEnd = xIndexN2;   //N0 -> N1 -> N2
                // Defaults assume N0 <= N1 <= N2 by X bucket index; the branches below reassign
                // start, mid and end for the other orderings.
                int[][] bsS2M = bucket01;   //small -> med
                int[][] bsM2E = bucket12;   //med -> end
                int[][] bsS2E = bucket20;   //small -> end
                Point3f startN = triNode0;
                Point3f midN = triNode1;
                Point3f endN = triNode2;

                // Example: X indices N0 = 6, N1 = 9, N2 = 2 take the first branch, giving start
                // N2, mid N0, end N1; slices then run at indices 3 to 5 against edge N2-N0 and 6
                // to 8 against edge N0-N1.
                if (xIndexN0 > xIndexN2) {
                    if ( xIndexN1 > xIndexN0) {
                        // N1 > N0 > N2;  //N2 -> N0 -> N1
                        xIStart = xIndexN2+1; xIMid = xIndexN0; xIEnd = xIndexN1;
                        bsS2M = bucket20;
                        bsM2E = bucket01;
                        bsS2E = bucket12;
                        startN = triNode2; midN = triNode0; endN = triNode1;
                    } else {
                        if ( xIndexN1 > xIndexN2) {
                        // N0 > N1 > N2; //N2 -> N1 -> N0
                            xIStart = xIndexN2+1; xIMid = xIndexN1; xIEnd = xIndexN0;
                            bsS2M = bucket12; bsM2E = bucket01; bsS2E = bucket20;
                            startN = triNode2; midN = triNode1; endN = triNode0;
                        } else {
                            // N0 > N2 > N1; //N1 -> N2 -> N0
                            xIStart = xIndexN1+1; xIMid = xIndexN2; xIEnd = xIndexN0;
                            bsS2M = bucket12; bsM2E = bucket20; bsS2E = bucket01;
                            startN = triNode1; midN = triNode2; endN = triNode0;
                        }
                    }
                } else {
                    //N0 <= N2
                    if ( xIndexN1 > xIndexN2) {
                        // N0 < N2 < N1
                        xIMid = xIndexN2; xIEnd = xIndexN1;
                        bsS2M = bucket20; bsM2E = bucket12; bsS2E = bucket01;
                        midN = triNode2; endN = triNode1;
                        //N0 -> N2 -> N1
                    } else {
                        if ( xIndexN0 > xIndexN1) {
                            //N1 < N0 < N2
                            xIStart = xIndexN1+1; xIMid = xIndexN0;
                            bsS2M = bucket01; bsM2E = bucket20; bsS2E = bucket12;
                            startN = triNode1; midN = triNode0; endN = triNode2;
                            //N1 -> N0 -> N2
                        } else {
                            //N0 <= N1 <= N2
                            //N0 -> N1 -> N2
                        }
                    }
                }

                int xIndex;
                float centerX;
                Point3f intersectL;
                Point3f intersectR;

                // start - - - - - mid
                for(xIndex=xIStart; xIndex<xIMid; xIndex++) {
                    // Slices run from start + 1 up to mid - 1 here and then mid up to end - 1,
                    // each plane at a bucket centre; the start vertex's own bucket is not sliced.
                    // Example: start 2, mid 5, end 8 slices at the centres of 3 and 4 here, then
                    // 5, 6 and 7 in the next loop.
                    centerX = _buckeArray.getCoordinateXOfCenterOfBucket(xIndex);
                    // Cut points are clamped by getIntersectionX, so if centerX falls outside an
                    // edge's X span the nearer vertex is used instead.
                    intersectL = getIntersectionX(
                            startN, 
                            midN, 
                            centerX);   //交点L
                    intersectR = getIntersectionX(
                            startN, 
                            endN, 
                            centerX);   //交点R
                    throwAnEdgeIntoBucket3D(intersectL, intersectR);   //直線（格子）を幾何に投げ入れる
                }

                // mid - - - - - end
                for(xIndex=xIMid; xIndex<xIEnd; xIndex++) {
                    // From mid onwards the left cut moves to edge mid-end while the right cut
                    // stays on the long edge start-end.
                    centerX = _buckeArray.getCoordinateXOfCenterOfBucket(xIndex);
                    intersectL = getIntersectionX(
                            midN, 
                            endN, 
                            centerX);   //交点L                            
                    intersectR = getIntersectionX(
                            startN, 
                            endN, 
                            centerX);   //交点R
                    throwAnEdgeIntoBucket3D(intersectL, intersectR);   //直線（格子）を幾何に投げ入れる
                }

            } else if(axis[i] == SurfaceBucketGenerator.Y_AXIS) {
                // The Y pass repeats the X ordering logic on Y bucket indices and slices at Y
                // bucket centres.
                int yIStart = yIndexN0+1, yIMid = yIndexN1, yIEnd = yIndexN2;
                int[][] bsS2M = bucket01;   //small -> med
                int[][] bsM2E = bucket12;   //med -> end
                int[][] bsS2E = bucket20;   //small -> end
                Point3f startN = triNode0;
                Point3f midN = triNode1;
                Point3f endN = triNode2;

                if (yIndexN0 > yIndexN2) {
                    if ( yIndexN1 > yIndexN0) {
                        // N1 > N0 > N2;  //N2 -> N0 -> N1
                        yIStart = yIndexN2+1; yIMid = yIndexN0; yIEnd = yIndexN1;
                        bsS2M = bucket20;
                        bsM2E = bucket01;
                        bsS2E = bucket12;
                        startN = triNode2; midN = triNode0; endN = triNode1;
                    } else {
                        if ( yIndexN1 > yIndexN2) {
                        // N0 > N1 > N2; //N2 -> N1 -> N0
                            yIStart = yIndexN2+1; yIMid = yIndexN1; yIEnd = yIndexN0;
                            bsS2M = bucket12; bsM2E = bucket01; bsS2E = bucket20;
                            startN = triNode2; midN = triNode1; endN = triNode0;
                        } else {
                            // N0 > N2 > N1; //N1 -> N2 -> N0
                            yIStart = yIndexN1+1; yIMid = yIndexN2; yIEnd = yIndexN0;
                            bsS2M = bucket12;   //small -> med
                            bsM2E = bucket20;   //med -> end
                            bsS2E = bucket01;
                            startN = triNode1; midN = triNode2; endN = triNode0;
                        }
                    }
                } else {
                    //N0 <= N2
                    if ( yIndexN1 > yIndexN2) {
                        // N0 < N2 < N1
                        yIMid = yIndexN2; yIEnd = yIndexN1;
                        bsS2M = bucket20;   //small -> med
                        bsM2E = bucket12;   //med -> end
                        bsS2E = bucket01;
                        midN = triNode2; endN = triNode1;
                        //N0 -> N2 -> N1
                    } else {
                        if ( yIndexN0 > yIndexN1) {
                            //N1 < N0 < N2
                            yIStart = yIndexN1+1; yIMid = yIndexN0;
                            bsS2M = bucket01; bsM2E = bucket20; bsS2E = bucket12;
                            startN = triNode1; midN = triNode0; endN = triNode2;
                            //N1 -> N0 -> N2
                        } else {
                            //N0 <= N1 <= N2
                            //N0 -> N1 -> N2
                        }
                    }
                } 
                
                int yIndex;
                float centerY;
                Point3f intersectL;
                Point3f intersectionLf;  //intersection Left
                Point3f intersectR;
                Point3f intersectionRf;  //intersection Right
                
                // start - - - - - mid
                for(yIndex=yIStart; yIndex<yIMid; yIndex++) {
                    centerY = _buckeArray.getCoordinateYOfCenterOfBucket(yIndex);
                    
                    //交点L                    
                    intersectL = getIntersectionY(startN, midN, centerY);   
                    // Cut points are copied into new objects, so the segment never holds a triNode
                    // scratch point directly even when getIntersectionY returns a vertex.
                    intersectionLf = new Point3f(intersectL.x, intersectL.y, intersectL.z);

                    //交点R
                    intersectR = getIntersectionY(startN, endN, centerY);
                    intersectionRf = new Point3f(intersectR.x, intersectR.y, intersectR.z);
                    
                    //直線（格子）を幾何に投げ入れる
                    throwAnEdgeIntoBucket3D(intersectionLf, intersectionRf);
                }

                // mid - - - - - end
                for(yIndex=yIMid; yIndex<yIEnd; yIndex++) {
                    centerY = _buckeArray.getCoordinateYOfCenterOfBucket(yIndex);

                    //交点L                                                
                    intersectL = getIntersectionY(midN, endN, centerY);
                    intersectionLf = new Point3f(intersectL.x, intersectL.y, intersectL.z);

                    //交点R
                    intersectR = getIntersectionY(startN, endN, centerY);
                    intersectionRf = new Point3f(intersectR.x, intersectR.y, intersectR.z);

                    //直線（格子）を幾何に投げ入れる
                    throwAnEdgeIntoBucket3D(intersectionLf, intersectionRf);                    
                }


                
            } else if(axis[i] == SurfaceBucketGenerator.Z_AXIS) {                

                // The Z pass uses the same ordering; in the N0 > N1 > N2 branch mid stays N1 by
                // default, so only start and end change.
                int zIStart = zIndexN0+1, zIMid = zIndexN1, zIEnd = zIndexN2;
                int[][] bsS2M = bucket01;   //small -> med
                int[][] bsM2E = bucket12;   //med -> end
                int[][] bsS2E = bucket20;   //small -> end
                Point3f startN = triNode0;
                Point3f midN = triNode1;
                Point3f endN = triNode2;

                if (zIndexN0 > zIndexN2) {
                    if ( zIndexN1 > zIndexN0) {
                        // N1 > N0 > N2;  //N2 -> N0 -> N1
                        zIStart = zIndexN2+1; zIMid = zIndexN0; zIEnd = zIndexN1;
                        bsS2M = bucket20;
                        bsM2E = bucket01;
                        bsS2E = bucket12;
                        startN = triNode2; midN = triNode0; endN = triNode1;
                    } else {
                        if ( zIndexN1 > zIndexN2) {
                        // N0 > N1 > N2; //N2 -> N1 -> N0
                            zIStart = zIndexN2+1; zIEnd = zIndexN0;
                            bsS2M = bucket12; bsM2E = bucket01; bsS2E = bucket20;
                            startN = triNode2; endN = triNode0;
                        } else {
                            // N0 > N2 > N1; //N1 -> N2 -> N0
                            zIStart = zIndexN1+1; zIMid = zIndexN2; zIEnd = zIndexN0;
                            bsS2M = bucket12;   //small -> med
                            bsM2E = bucket20;   //med -> end
                            bsS2E = bucket01;
                            startN = triNode1; midN = triNode2; endN = triNode0;
                        }
                    }
                } else {
                    //N0 <= N2
                    if ( zIndexN1 > zIndexN2) {
                        // N0 < N2 < N1
                        zIMid = zIndexN2; zIEnd = zIndexN1;
                        bsS2M = bucket20;   //small -> med
                        bsM2E = bucket12;   //med -> end
                        bsS2E = bucket01;
                        midN = triNode2; endN = triNode1;
                        //N0 -> N2 -> N1
                    } else {
                        if ( zIndexN0 > zIndexN1) {
                            //N1 < N0 < N2
                            zIStart = zIndexN1+1; zIMid = zIndexN0;
                            bsS2M = bucket01; bsM2E = bucket20; bsS2E = bucket12;
                            startN = triNode1; midN = triNode0; endN = triNode2;
                            //N1 -> N0 -> N2
                        } else {
                            //N0 <= N1 <= N2
                            //N0 -> N1 -> N2
                        }
                    }
                }
 
                
                int zIndex;
                float centerZ;
                Point3f intersectLeft;
                Point3f intersectRight;
                
                // start - - - - - mid
                for(zIndex=zIStart; zIndex<zIMid; zIndex++) {
                    // Here the cut points are passed without copying; throwAnEdgeIntoBucket3D only
                    // reads their coordinates.
                    centerZ = _buckeArray.getCoordinateZOfCenterOfBucket(zIndex);
                    
                    //交点L
                    intersectLeft = getIntersectionZ(
                            startN, 
                            midN, 
                        centerZ
                    );

                    //交点R
                    intersectRight = getIntersectionZ(
                            startN, 
                            endN, 
                            centerZ
                    );

                    //直線（格子）を幾何に投げ入れる
                    throwAnEdgeIntoBucket3D(intersectLeft, intersectRight);
                }

                // mid - - - - - end
                for(zIndex=zIMid; zIndex<zIEnd; zIndex++) {
                    // Same mid-to-end rule as in the X pass, with cut points copied as in the Y
                    // pass.
                    centerZ = _buckeArray.getCoordinateZOfCenterOfBucket(zIndex);

                    //交点L
                    Point3f intersectL = getIntersectionZ(
                            midN, 
                            endN, 
                            centerZ
                    );
                    Point3f intersectionLf = new Point3f(intersectL.x, intersectL.y, intersectL.z);

                    //交点R
                    Point3f intersectR = getIntersectionZ(
                            startN, 
                            endN, 
                            centerZ
                    );
                    Point3f intersectionRf = new Point3f(intersectR.x, intersectR.y, intersectR.z);

                    //直線（格子）を幾何に投げ入れる
                    throwAnEdgeIntoBucket3D(intersectionLf, intersectionRf);
                }

 
            }

        }

    }

    
    /* -----------------------------------------------------------------------
     * 目前の格点座標から近隣のバケットをオープン
     * ----------------------------------------------------------------------- */
    private void addNeighborPoints(
            double coordX, double coordY, double coordZ, int bucketX, int bucketY, int bucketZ
    ) {
        // Opens the 2x2x2 block of buckets from (bucketX, bucketY, bucketZ) upward around a
        // painted point, and also the block one lower on each axis where the point sits on that
        // bucket's lower corner. Example: a point strictly inside bucket (4, 7, 2) paints x 4-5, y
        // 7-8, z 2-3, eight buckets; if its x equals bucket 4's lower corner, x widens to 3-5.
        int cubeOccupyType;
        cubeOccupyType = 0;
        
        // Offset of the point above the lower corner of its bucket on each axis; an offset no
        // larger than a millionth of the interval counts as lying on the corner.
        double tmpDiffX, tmpDiffY, tmpDiffZ;

        // X方向
        tmpDiffX 
                = coordX 
                - _buckeArray.getCoordinateXOfLowerCornerOfBucket(bucketX);
        // Y方向
        tmpDiffY
                = coordY 
                -_buckeArray.getCoordinateYOfLowerCornerOfBucket(bucketY);
        // Z方向
        tmpDiffZ
                = coordZ 
                - _buckeArray.getCoordinateZOfLowerCornerOfBucket(bucketZ);
        
        //----------------------------------------------------------
        // 各方向につき、座標がBucketの下側の角にほぼ一致すれば、
        // 負方向(-1)の隣のBucketも対象に含める
        //----------------------------------------------------------
        int tmpX, tmpY, tmpZ;
        // Each offset loop runs once (0) normally and twice (0, then -1) when the point is on the
        // lower corner, because its bound evaluates to 0 or -1 from the offset.
        for(tmpX=0; tmpX >= (tmpDiffX > _interval*0.000001f ? 0 : -1); tmpX--) {
            for(tmpY=0; tmpY >= (tmpDiffY > _interval*0.000001f ? 0 : -1); tmpY--) {
                for(tmpZ=0; tmpZ >= (tmpDiffZ > _interval*0.000001f ? 0 : -1); tmpZ--) {
                    
                    //－－　部分位のBUCKET格点周り(0, 1)
                    for(int i=0; i<2; i++) {
                        for(int j=0; j<2; j++) {
                            for(int k=0; k<2; k++) {
                            //2D - (x+i), (y+j)
                            //3D - (x+i), (y+j), (z+k)
                                
                                //---　周りの格子ID
                                int tmpBucketX = bucketX + tmpX + i;
                                // Overlapping offsets can name the same bucket more than once, in
                                // which case its state write is repeated.
                                int tmpBucketY = bucketY + tmpY + j;
                                int tmpBucketZ = bucketZ + tmpZ + k;

                                //---　範囲内なら周りの格点を着色
                                if(    tmpBucketX>=0 && tmpBucketY>=0 && tmpBucketZ>=0
                                )  {
                                    // Buckets with a negative index on any axis are skipped.
                                    _buckeArray.setBucketState_DivideIfNeeded(
                                            tmpBucketX, tmpBucketY, tmpBucketZ,
                                            (byte) 1
                                    );
                                }
                                // In map mode the node pass credits all triangles sharing
                                // _currentNodeID and the edge pass credits _currentElementID; with
                                // both at -1 nothing is recorded.
                                if(_toGenerateMap) {
                                    long tmpSerial
                                            = _buckeArray.getSerialBucketID(
                                                    bucketX, bucketY, bucketZ
                                            );
                                    if(_currentNodeID != -1) {
                                        for(int iii=0; iii<_mapVertexToElement[_currentNodeID].length; iii++) {
                                            HashSet<Long> tmpSet = _mapElemToBucket.get(_mapVertexToElement[_currentNodeID][iii]);
                                            tmpSet.add(tmpSerial);
                                        }
                                    } else if (_currentElementID != -1) {
                                        HashSet<Long> tmpSet = _mapElemToBucket.get(_currentElementID);
                                        tmpSet.add(tmpSerial);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

}
