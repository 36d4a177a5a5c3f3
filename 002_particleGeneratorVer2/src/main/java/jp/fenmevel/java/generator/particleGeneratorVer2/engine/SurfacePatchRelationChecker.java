/*
 * Computes, for every bucket of a 3D bucket grid, the signed distance from a sample point to a
 * triangle mesh and a unit direction, and stores them in four float bucket arrays that share the
 * grid's layout. The caller builds it from node coordinates, per-node normals and triangle
 * connectivity. It must call setRadiusOfInputModel before check, because every tolerance and the
 * starting distance derive from that radius, and it may enable face-group mode or nearest-element
 * tracking first. check visits each triangle and tests the buckets around it through
 * checkRelationBetweenTriangleAndPoint, which falls back to checkRelationBetweenLineAndPoint for
 * the edges; it keeps the nearest result per bucket and then normalizes the accumulated normals.
 * The getters, reverseDistanceAndNormalVectors and removeNegativeDistanceParticles read or
 * post-process those results afterwards.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.engine;

import java.util.HashMap;
import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.generator.particleGeneratorVer2.util.ProgressEntity;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.ByteBucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.FloatBucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.IntBucketArray3D;
import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point4f;


/**
 * Instances keep the inputs, the tolerances and the result arrays between calls, so one instance
 * serves one mesh and one grid; each call to check reallocates the result arrays.
 */
public class SurfacePatchRelationChecker {

	/**
	 * Default fraction of the bucket interval used as the tie tolerance in face-group mode; for
	 * example an interval of 0.5 gives 0.05. It also replaces any non-positive ratio passed to the
	 * four-argument setter.
	 */
	public final static float RATIO_OF_CHANGED_METHOD_TO_COMPUTE_DISTANCE = 0.1f;

	private Logger _logger;
	
	/**
	 * Flat xyz triples indexed by node number times three; _normalsOfNode uses the same layout,
	 * and _connectivity holds three node numbers per triangle.
	 */
	private float[] _nodes;
	private int[] _connectivity;
	private float[] _normalsOfNode;
	
	private String _particleType = null;
	private String _particlePositionType = null;
	/**
	 * Extra bucket layers added on each side of a triangle's index bounding box when the search is
	 * restricted to that box.
	 */
	private int _nLayersToAdd = 0;
	private float _radiusOfInputModel = 0.0f;
	/**
	 * Tolerances set in setRadiusOfInputModel: a length, its square for squared lengths, and its
	 * fourth power for the Gram determinant; all stay zero until that call.
	 */
	private double _thresholdForDistance = 0.0;
	private double _thresholdForInnerProduct = 0.0;
	private double _thresholdForProductOfInnerProduct = 0.0;
	private ByteBucketArray3D _byteBucketArray = null;
	
	/**
	 * Results of check, allocated with the layout of _byteBucketArray: the signed distance and the
	 * x, y, z components of the normal; null until check gets past its validation.
	 */
	private FloatBucketArray3D _floatBucketArrayDistanceFromSurfacePatch = null;
	private FloatBucketArray3D _floatBucketArrayNormalVectorX = null;
	private FloatBucketArray3D _floatBucketArrayNormalVectorY = null;
	private FloatBucketArray3D _floatBucketArrayNormalVectorZ = null;
	/**
	 * Face-group mode: when true, near-ties between triangles are resolved per face group, looked
	 * up per triangle in _faceGroup, using the coarser tolerance
	 * _thresholdForDistanceForChangedMethod.
	 */
	private boolean _toChangeMethodToComputeDistance = false;
	private double _thresholdForDistanceForChangedMethod = 0.0;
	private int[] _faceGroup = null;
	private float _interval;
	private boolean _toComputeNearestElementID = false;
	/**
	 * Triangle number (connectivity offset divided by three) of the nearest triangle per bucket,
	 * allocated only when _toComputeNearestElementID is set; on ties the earlier triangle is kept.
	 */
	private IntBucketArray3D _intBucketArrayNearestElementID = null;
	/**
	 * Face-group mode only: maps a bucket's serial ID to, per face group, an array {distance, nx,
	 * ny, nz} for buckets where triangles of two or more groups lie within the tolerance;
	 * recreated by each check.
	 */
	private HashMap<Long, HashMap<Integer, float[]>> _mapMultiNeighborFaceGroup = null;

	
	
	/**
	 * Stores the arrays by reference without checking them; check later returns early if nodes,
	 * connectivity or the bucket array is null.
	 */
	public SurfacePatchRelationChecker(float[] nodes, int[] connectivity,
			float[] normalsOfNode, ByteBucketArray3D byteBucketArray,
			String particleType, String particlePositionType, int nLayersToAdd) {
		
		this._logger = Logger.getLogger(this.getClass().getName());
		this._logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		
		this._nodes = nodes;
		this._connectivity = connectivity;
		this._normalsOfNode = normalsOfNode;
		
		this._byteBucketArray = byteBucketArray;
		
		this._particleType = particleType;
		this._particlePositionType = particlePositionType;
		this._nLayersToAdd = nLayersToAdd;
	}
	
	
	
	/**
	 * The result getters return null until check has allocated the arrays.
	 */
	public FloatBucketArray3D getFloatBucketArray3DOfDistanceFromSurfacePatch() {
		return this._floatBucketArrayDistanceFromSurfacePatch;
	}
	public FloatBucketArray3D getFloatBucketArray3DOfNormalVectorX() {
		return this._floatBucketArrayNormalVectorX;
	}
	public FloatBucketArray3D getFloatBucketArray3DOfNormalVectorY() {
		return this._floatBucketArrayNormalVectorY;
	}
	public FloatBucketArray3D getFloatBucketArray3DOfNormalVectorZ() {
		return this._floatBucketArrayNormalVectorZ;
	}
	public IntBucketArray3D getIntBucketArray3DOfNearestElementID() {
		return this._intBucketArrayNearestElementID;
	}
	/**
	 * Returns null unless face-group mode was on during the last check; the per-group arrays hold
	 * raw, unnormalized normal sums.
	 */
	public HashMap<Long, HashMap<Integer, float[]>> getMapMultiNeighborFaceGroup() {
		return this._mapMultiNeighborFaceGroup;
	}
	
	
	/**
	 * Must precede check: a radius of 100 gives a length tolerance of 1e-4, a squared tolerance of
	 * 1e-8 and a determinant tolerance of 1e-16, and check starts every bucket at twice the
	 * radius. Left at zero, the starting distance and all tolerances are zero, so no candidate can
	 * beat the starting value and every bucket keeps distance 0 and a zero normal.
	 */
	public void setRadiusOfInputModel(float radius) {
		this._radiusOfInputModel = radius;

		this._thresholdForDistance = this._radiusOfInputModel * 1.0e-6f;
		this._thresholdForInnerProduct = this._thresholdForDistance * this._thresholdForDistance;
		this._thresholdForProductOfInnerProduct = this._thresholdForInnerProduct * this._thresholdForInnerProduct;
	}
	/**
	 * Uses the default ratio of 0.1.
	 */
	public void setToChangeMethodToComputeDistance(boolean toChangeMethodToComputeDistance, int[] faceGroup, float interval)
	{
		setToChangeMethodToComputeDistance( toChangeMethodToComputeDistance, faceGroup, interval, RATIO_OF_CHANGED_METHOD_TO_COMPUTE_DISTANCE);
	}
	/**
	 * faceGroup must hold one group ID per triangle, in connectivity order, because check indexes
	 * it by triangle number.
	 */
	public void setToChangeMethodToComputeDistance(boolean toChangeMethodToComputeDistance, int[] faceGroup, float interval, float ratio)
	{
		this._toChangeMethodToComputeDistance = toChangeMethodToComputeDistance;
		this._faceGroup = faceGroup;
		this._interval = interval;
		
		// A zero or negative ratio falls back to the default, so the tolerance stays positive
		// whenever interval is.
		if( ratio > 0 ) {
			this._thresholdForDistanceForChangedMethod = this._interval * ratio;
		}
		else
		{
			this._thresholdForDistanceForChangedMethod = this._interval * RATIO_OF_CHANGED_METHOD_TO_COMPUTE_DISTANCE;
		}
	}
	public void setToComputeNearestElementID(boolean toComputeNearestElementID)
	{
		this._toComputeNearestElementID = toComputeNearestElementID;
	}
	
	
	/**
	 * Negates the signed distance and the normal of every bucket, which swaps the side that counts
	 * as negative; arrays that check has not allocated are left alone, and calling it twice
	 * restores the values.
	 */
	public void reverseDistanceAndNormalVectors() {
		if( this._floatBucketArrayDistanceFromSurfacePatch != null )
			this._floatBucketArrayDistanceFromSurfacePatch.multiply(-1.0f);
		if( this._floatBucketArrayNormalVectorX != null )
			this._floatBucketArrayNormalVectorX.multiply(-1.0f);
		if( this._floatBucketArrayNormalVectorY != null )
			this._floatBucketArrayNormalVectorY.multiply(-1.0f);
		if( this._floatBucketArrayNormalVectorZ != null )
			this._floatBucketArrayNormalVectorZ.multiply(-1.0f);
	}
	
	/**
	 * Marks with state 11 each bucket whose distance lies below zero by at least the length
	 * tolerance; check and its final pass skip such buckets. Buckets on the surface within the
	 * tolerance stay unmarked, and cancellation stops the marking for the rest of the grid.
	 */
	public void removeNegativeDistanceParticles(ProgressEntity progressEntity) {
		
		if( this._byteBucketArray == null || this._floatBucketArrayDistanceFromSurfacePatch == null )
			return;
		
		int nBucketsX = this._byteBucketArray.getNumBucketsX();
		int nBucketsY = this._byteBucketArray.getNumBucketsY();
		int nBucketsZ = this._byteBucketArray.getNumBucketsZ();
		
		
		for (int k = 0; k < nBucketsZ; k++) {
			for (int j = 0; j < nBucketsY; j++) {
				for (int i = 0; i < nBucketsX && !progressEntity.isCanceled(); i++) {
					
					float distance = this._floatBucketArrayDistanceFromSurfacePatch.getBucketState(i, j, k);
					
					// For example, with a tolerance of 1e-4 a distance of -2e-4 is marked and
					// -5e-5 is kept.
					if( distance <= -this._thresholdForDistance ) {
						this._byteBucketArray.setBucketState_DivideIfNeeded(i, j, k, (byte) 11);
					}
				}
			}
		}
	}
	
	/**
	 * Runs in two passes. The first loops over triangles and, for each one, over the buckets in
	 * its search box, merging that triangle's result into the stored one. The second rebuilds
	 * multi-group buckets and normalizes every accumulated normal. Cancellation returns at once
	 * and leaves the arrays partly updated.
	 */
	public void check(ProgressEntity progressEntity) {
		
		float progressStart = progressEntity.getProgressStart();
		float progressEnd   = progressEntity.getProgressEnd();
		float progressDelta = progressEnd - progressStart;
		
		// Invalid types or missing inputs return before anything is reallocated, so any earlier
		// results stay as they were.
		if( !ParticleGenerator.isValidParticleType(this._particleType) )
			return;
		if( !ParticleGenerator.isValidParticlePositionType(this._particlePositionType) )
			return;
		if( this._nodes == null || this._connectivity == null || this._byteBucketArray == null )
			return;
		
		// Fresh arrays on every call, so results of an earlier check are discarded.
		this._floatBucketArrayDistanceFromSurfacePatch = this._byteBucketArray.allocateAsFloatBucketArray3D();
		this._floatBucketArrayNormalVectorX = this._byteBucketArray.allocateAsFloatBucketArray3D();
		this._floatBucketArrayNormalVectorY = this._byteBucketArray.allocateAsFloatBucketArray3D();
		this._floatBucketArrayNormalVectorZ = this._byteBucketArray.allocateAsFloatBucketArray3D();
		IntBucketArray3D intBucketArrayOfFaceGroupID = null;
		this._mapMultiNeighborFaceGroup = null;
		// The face-group ID grid is local to this call; only the multi-neighbor map outlives it.
		if( this._toChangeMethodToComputeDistance )
		{
			intBucketArrayOfFaceGroupID = this._byteBucketArray.allocateAsIntBucketArray3D();
			this._mapMultiNeighborFaceGroup = new HashMap<Long, HashMap<Integer, float[]>>();
		}
		if( this._toComputeNearestElementID )
		{
			this._intBucketArrayNearestElementID = this._byteBucketArray.allocateAsIntBucketArray3D();
		}
			
		// Starting distance of twice the radius. A triangle that leaves it unchanged had no point
		// nearer than that by more than the tolerance, and buckets that are never reached keep it.
		float initialDistance = 2.0f * this._radiusOfInputModel;
		this._floatBucketArrayDistanceFromSurfacePatch.fill(initialDistance);
		
		float initialVector = 0.0f;
		this._floatBucketArrayNormalVectorX.fill(initialVector);
		this._floatBucketArrayNormalVectorY.fill(initialVector);
		this._floatBucketArrayNormalVectorZ.fill(initialVector);
		int INVALID_FACE_GROUP_ID = -1;
		
		int nBucketsX = this._byteBucketArray.getNumBucketsX();
		int nBucketsY = this._byteBucketArray.getNumBucketsY();
		int nBucketsZ = this._byteBucketArray.getNumBucketsZ();

		int bucketIndexXMax = nBucketsX - 1;
		int bucketIndexYMax = nBucketsY - 1;
		int bucketIndexZMax = nBucketsZ - 1;
		// Search box margins in buckets: one layer below and two above each triangle's index
		// range, on top of _nLayersToAdd.
		int nLayersToAddXLow = 1;
		int nLayersToAddYLow = 1;
		int nLayersToAddZLow = 1;
		int nLayersToAddXUp = 2;
		int nLayersToAddYUp = 2;
		int nLayersToAddZUp = 2;
		// Fill types test every bucket against every triangle; other types test only the box
		// around each triangle.
		boolean isFillType = ParticleGenerator.isFillParticleType( this._particleType );
		ParticleGenerator.isAddLayersParticleType( this._particleType );
		boolean isCenterType = this._particlePositionType.equalsIgnoreCase("centerOfBuckets");
		boolean isVertexType = this._particlePositionType.equalsIgnoreCase("vertexOfBuckets");
		

		int xIntMin = 0;
		int yIntMin = 0;
		int zIntMin = 0;
		int xIntMax = bucketIndexXMax;
		int yIntMax = bucketIndexYMax;
		int zIntMax = bucketIndexZMax;

		Point4f distanceAndNormal = new Point4f();
		
		// log progress every 10% of the connectivity array
		long progressIncrement = (long) (this._connectivity.length * 0.1);
		// With 3000 entries the increment is 300 and logs appear at offsets 303, 603 and so on;
		// with fewer than 10 entries the increment is 0 and every triangle after the first is
		// logged.
		long progressThreshold = progressIncrement;


		// elementID equals elementIDx3 / 3 and indexes both _faceGroup and the nearest-element
		// grid.
		int elementID = 0;
		for (int elementIDx3 = 0; elementIDx3 < this._connectivity.length; elementIDx3 += 3) {
			
			if (elementIDx3 > progressThreshold) {
				this._logger.info("progress : " + elementIDx3 + " / " + this._connectivity.length + " : " + 100L * elementIDx3 / this._connectivity.length + "%");
				progressThreshold += progressIncrement;
			}
			
			// Node numbers are scaled by three to index the flat coordinate and normal arrays.
			int p0x3 = this._connectivity[elementIDx3 + 0] * 3;
			int p1x3 = this._connectivity[elementIDx3 + 1] * 3;
			int p2x3 = this._connectivity[elementIDx3 + 2] * 3;

			float x0 = this._nodes[p0x3 + 0];
			float y0 = this._nodes[p0x3 + 1];
			float z0 = this._nodes[p0x3 + 2];
			float x1 = this._nodes[p1x3 + 0];
			float y1 = this._nodes[p1x3 + 1];
			float z1 = this._nodes[p1x3 + 2];
			float x2 = this._nodes[p2x3 + 0];
			float y2 = this._nodes[p2x3 + 1];
			float z2 = this._nodes[p2x3 + 2];
						
			float n0x = this._normalsOfNode[p0x3 + 0];
			float n0y = this._normalsOfNode[p0x3 + 1];
			float n0z = this._normalsOfNode[p0x3 + 2];
			float n1x = this._normalsOfNode[p1x3 + 0];
			float n1y = this._normalsOfNode[p1x3 + 1];
			float n1z = this._normalsOfNode[p1x3 + 2];
			float n2x = this._normalsOfNode[p2x3 + 0];
			float n2y = this._normalsOfNode[p2x3 + 1];
			float n2z = this._normalsOfNode[p2x3 + 2];

			// Reset to the full grid for each triangle, which is the range fill types keep.
			xIntMin = 0;
			yIntMin = 0;
			zIntMin = 0;
			xIntMax = bucketIndexXMax;
			yIntMax = bucketIndexYMax;
			zIntMax = bucketIndexZMax;
			
			// restrict the search to buckets around the triangle unless the whole volume is filled
			if( !isFillType ) {
				
				int x0Int = this._byteBucketArray.getBucketIndexX(x0);
				int y0Int = this._byteBucketArray.getBucketIndexY(y0);
				int z0Int = this._byteBucketArray.getBucketIndexZ(z0);
				int x1Int = this._byteBucketArray.getBucketIndexX(x1);
				int y1Int = this._byteBucketArray.getBucketIndexY(y1);
				int z1Int = this._byteBucketArray.getBucketIndexZ(z1);
				int x2Int = this._byteBucketArray.getBucketIndexX(x2);
				int y2Int = this._byteBucketArray.getBucketIndexY(y2);
				int z2Int = this._byteBucketArray.getBucketIndexZ(z2);
				
				// Example: vertex x indices 5, 7 and 6 with _nLayersToAdd 1 give the range 3 to 10
				// before clamping to the grid.
				xIntMin = Common.min(x0Int, x1Int, x2Int) - this._nLayersToAdd - nLayersToAddXLow;
				yIntMin = Common.min(y0Int, y1Int, y2Int) - this._nLayersToAdd - nLayersToAddYLow;
				zIntMin = Common.min(z0Int, z1Int, z2Int) - this._nLayersToAdd - nLayersToAddZLow;
				xIntMax = Common.max(x0Int, x1Int, x2Int) + this._nLayersToAdd + nLayersToAddXUp;
				yIntMax = Common.max(y0Int, y1Int, y2Int) + this._nLayersToAdd + nLayersToAddYUp;
				zIntMax = Common.max(z0Int, z1Int, z2Int) + this._nLayersToAdd + nLayersToAddZUp;

				if(xIntMin < 0) xIntMin = 0;
				if(yIntMin < 0) yIntMin = 0;
				if(zIntMin < 0) zIntMin = 0;
				if(xIntMax > bucketIndexXMax) xIntMax = bucketIndexXMax;
				if(yIntMax > bucketIndexYMax) yIntMax = bucketIndexYMax;
				if(zIntMax > bucketIndexZMax) zIntMax = bucketIndexZMax;
			}

			// Edge vectors in double precision, computed once per triangle and shared by every
			// bucket tested against it.
			double v01x = x1 - x0;
			double v01y = y1 - y0;
			double v01z = z1 - z0;
			double v02x = x2 - x0;
			double v02y = y2 - y0;
			double v02z = z2 - z0;
			double v12x = x2 - x1;
			double v12y = y2 - y1;
			double v12z = z2 - z1;			
			
			// Cross product v01 x v02. Its length is twice the triangle's area, so a length below
			// the tolerance marks a degenerate triangle, which is handled through its edges only.
			double normalOfTriangleX = v01y * v02z - v01z * v02y;
			double normalOfTriangleY = v01z * v02x - v01x * v02z;
			double normalOfTriangleZ = v01x * v02y - v01y * v02x;
			boolean isBadTriangle = false;

			double tmpLength = Math.sqrt( normalOfTriangleX * normalOfTriangleX + normalOfTriangleY * normalOfTriangleY + normalOfTriangleZ * normalOfTriangleZ );

			if( tmpLength < this._thresholdForDistance ) {
				isBadTriangle = true;
			}
			else {
				normalOfTriangleX /= tmpLength;
				normalOfTriangleY /= tmpLength;
				normalOfTriangleZ /= tmpLength;
			}
			double ipV01V01 = v01x * v01x + v01y * v01y + v01z * v01z;
			double ipV02V02 = v02x * v02x + v02y * v02y + v02z * v02z;
			double ipV12V12 = v12x * v12x + v12y * v12y + v12z * v12z;
			double ipV01V02 = v01x * v02x + v01y * v02y + v01z * v02z;
			// Gram determinant of v01 and v02, equal to the squared length of the cross product;
			// it is the denominator of the barycentric solve.
			double tmpDenominator = ipV01V01 * ipV02V02 - ipV01V02 * ipV01V02;
			
			int i, j, k;

			for (k = zIntMin; k <= zIntMax; k++) {
				for (j = yIntMin; j <= yIntMax; j++) {
					for (i = xIntMin; i <= xIntMax; i++) {
						
						if( progressEntity.isCanceled() )
							return;
						// Progress depends only on the triangle offset, so it is set repeatedly to
						// the same value inside the bucket loops.
						float progress = progressStart + progressDelta * elementIDx3 / this._connectivity.length;
						progressEntity.setProgress(progress);
						
						// Buckets in state 11, set by removeNegativeDistanceParticles, are never
						// evaluated and keep the starting distance and a zero normal.
						byte buckeState = this._byteBucketArray.getBucketState(i, j, k);
						if( buckeState == 11 )
							continue;

						float x = 0, y = 0, z = 0;
						// The sample point is the bucket's centre or its lower corner, depending
						// on the position type.
						if( isCenterType ) {
							x = this._byteBucketArray.getCoordinateXOfCenterOfBucket(i);
							y = this._byteBucketArray.getCoordinateYOfCenterOfBucket(j);
							z = this._byteBucketArray.getCoordinateZOfCenterOfBucket(k);
						}
						else if( isVertexType ){
							x = this._byteBucketArray.getCoordinateXOfLowerCornerOfBucket(i);
							y = this._byteBucketArray.getCoordinateYOfLowerCornerOfBucket(j);
							z = this._byteBucketArray.getCoordinateZOfLowerCornerOfBucket(k);
						}
						
						boolean isSuccess = true;

						// Reset for every bucket so the helper reports only this triangle's
						// nearest point; merging with other triangles happens below.
						distanceAndNormal.w = initialDistance;
						distanceAndNormal.x = 0.0f;
						distanceAndNormal.y = 0.0f;
						distanceAndNormal.z = 0.0f;

						isSuccess = checkRelationBetweenTriangleAndPoint(
								x0, y0, z0,
								n0x, n0y, n0z,
								x1, y1, z1,
								n1x, n1y, n1z,
								x2, y2, z2,
								n2x, n2y, n2z,
								x, y, z,
								distanceAndNormal, 
								v01x, v01y, v01z,
								v02x, v02y, v02z,
								v12x, v12y, v12z,
								normalOfTriangleX,
								normalOfTriangleY,
								normalOfTriangleZ,
								ipV01V01,
								ipV02V02,
								ipV12V12,
								ipV01V02,
								tmpDenominator,
								isBadTriangle
								);
						if( isSuccess ) {
							
							float distance = distanceAndNormal.w;
							float distanceAbs = Math.abs(distance);
							float vecterX = distanceAndNormal.x;
							float vecterY = distanceAndNormal.y;
							float vecterZ = distanceAndNormal.z;
							float currentDistance = this._floatBucketArrayDistanceFromSurfacePatch.getBucketState(i, j, k);
							float currentDistanceAbs = Math.abs(currentDistance);
							
							// no closer point was found on this triangle
							if( distance == initialDistance ) continue;
							
							float currenteVectorX = this._floatBucketArrayNormalVectorX.getBucketState(i, j, k);
							float currenteVectorY = this._floatBucketArrayNormalVectorY.getBucketState(i, j, k);
							float currenteVectorZ = this._floatBucketArrayNormalVectorZ.getBucketState(i, j, k);
							
							if( !this._toChangeMethodToComputeDistance )
							{
								
								// A result nearer by more than the length tolerance replaces the
								// distance, the normal and the nearest triangle. A result within
								// the tolerance band is a tie: its normal is added to the stored
								// one and normalized in the second pass. On a tie the distance
								// takes the new value only if that value is negative and either
								// strictly nearer or the stored value is positive, so ties favour
								// the negative side. Farther results are ignored.
								if( distanceAbs < currentDistanceAbs - this._thresholdForDistance ) {
									this._floatBucketArrayDistanceFromSurfacePatch.setBucketState_DivideIfNeeded(i, j, k, distance);
									this._floatBucketArrayNormalVectorX.setBucketState_DivideIfNeeded(i, j, k, vecterX);
									this._floatBucketArrayNormalVectorY.setBucketState_DivideIfNeeded(i, j, k, vecterY);
									this._floatBucketArrayNormalVectorZ.setBucketState_DivideIfNeeded(i, j, k, vecterZ);
									if( this._toComputeNearestElementID )
									{
										this._intBucketArrayNearestElementID.setBucketState_DivideIfNeeded(i, j, k, elementID);
									}
								}
								else if( distanceAbs <= currentDistanceAbs + this._thresholdForDistance ) {
									// Example: stored 0.5 with normal (1,0,0) and new -0.5 with
									// normal (0,1,0) give distance -0.5 and the normal sum
									// (1,1,0), later normalized to about (0.707, 0.707, 0).
									if( distance < 0.0f && (distanceAbs < currentDistanceAbs || currentDistance > 0.0f) ) {
										this._floatBucketArrayDistanceFromSurfacePatch.setBucketState_DivideIfNeeded(i, j, k, distance);
									}
									
									// equally near: accumulate the normals
									currenteVectorX += vecterX;
									currenteVectorY += vecterY;
									currenteVectorZ += vecterZ;
									this._floatBucketArrayNormalVectorX.setBucketState_DivideIfNeeded(i, j, k, currenteVectorX);
									this._floatBucketArrayNormalVectorY.setBucketState_DivideIfNeeded(i, j, k, currenteVectorY);
									this._floatBucketArrayNormalVectorZ.setBucketState_DivideIfNeeded(i, j, k, currenteVectorZ);
								}
								
							}
							else
							{
								// Face-group mode uses the coarser tolerance interval * ratio to
								// decide between replacement and tie. A clear replacement also
								// records the triangle's face group and drops any multi-group
								// entry for the bucket, because one group is now clearly nearest.
								if( distanceAbs < currentDistanceAbs - this._thresholdForDistanceForChangedMethod )
								{
									this._floatBucketArrayDistanceFromSurfacePatch.setBucketState_DivideIfNeeded(i, j, k, distance);
									this._floatBucketArrayNormalVectorX.setBucketState_DivideIfNeeded(i, j, k, vecterX);
									this._floatBucketArrayNormalVectorY.setBucketState_DivideIfNeeded(i, j, k, vecterY);
									this._floatBucketArrayNormalVectorZ.setBucketState_DivideIfNeeded(i, j, k, vecterZ);
									int faceGroupID = this._faceGroup[elementID];
									intBucketArrayOfFaceGroupID.setBucketState_DivideIfNeeded(i, j, k, faceGroupID);
									if( this._toComputeNearestElementID )
									{
										this._intBucketArrayNearestElementID.setBucketState_DivideIfNeeded(i, j, k, elementID);
									}
									// The serial ID comes from the face-group grid, which has the
									// byte grid's layout, and is the key of the multi-neighbor
									// map.
									long serialID = intBucketArrayOfFaceGroupID.getSerialBucketID(i, j, k);
									this._mapMultiNeighborFaceGroup.remove(serialID);
								}
								else if( distanceAbs <= currentDistanceAbs + this._thresholdForDistanceForChangedMethod )
								{
									// Tie within the coarse tolerance: either the bucket already
									// tracks several groups, or it holds a single group that is
									// compared with this triangle's group.
									long serialID = intBucketArrayOfFaceGroupID.getSerialBucketID(i, j, k);
									if( this._mapMultiNeighborFaceGroup.containsKey(serialID) )
									{
										int faceGroupID = this._faceGroup[elementID];
										HashMap<Integer, float[]> tmpMap = this._mapMultiNeighborFaceGroup.get(serialID);
										// An existing group entry is merged using the fine length
										// tolerance. Its distance follows any strictly nearer
										// result. Its normal is replaced by a clearly nearer
										// result, summed with an equally near one, and left alone
										// for a clearly farther one.
										if( tmpMap.containsKey(faceGroupID) )
										{
											float tmpDistance;
											float tmpVectorX;
											float tmpVectorY;
											float tmpVectorZ;
											float tmpDistanceAbs;
											float[] data;
											data = tmpMap.get(faceGroupID);
											tmpDistance = data[0];
											tmpVectorX = data[1];
											tmpVectorY = data[2];
											tmpVectorZ = data[3];
											tmpDistanceAbs = Math.abs(tmpDistance);
											if( distanceAbs < tmpDistanceAbs )
											{
												data[0] = distance;
											}
											if( distanceAbs < tmpDistanceAbs - this._thresholdForDistance )
											{
												data[1] = vecterX;
												data[2] = vecterY;
												data[3] = vecterZ;
											}
											else if( distanceAbs <= tmpDistanceAbs + this._thresholdForDistance )
											{
												data[1] = tmpVectorX + vecterX;
												data[2] = tmpVectorY + vecterY;
												data[3] = tmpVectorZ + vecterZ;
											}
										}
										else
										{
											// A group first seen at this bucket gets its own entry
											// holding this triangle's values.
											float[] dataNew = {distance, vecterX, vecterY, vecterZ};
											tmpMap.put(faceGroupID, dataNew);
										}
										// The bucket's distance keeps the smallest magnitude
										// across all groups.
										if( distanceAbs < currentDistanceAbs )
										{
											this._floatBucketArrayDistanceFromSurfacePatch.setBucketState_DivideIfNeeded(i, j, k, distance);
										}
									}
									else
									{
										// Same group as stored: merged as in the standard method,
										// except that the distance follows any strictly nearer
										// value whatever its sign.
										int currentFaceGroupID = intBucketArrayOfFaceGroupID.getBucketState(i, j, k);
										int faceGroupID = this._faceGroup[elementID];
										if( currentFaceGroupID == faceGroupID )
										{
											if( distanceAbs < currentDistanceAbs )
											{
												this._floatBucketArrayDistanceFromSurfacePatch.setBucketState_DivideIfNeeded(i, j, k, distance);
											}
											if( distanceAbs < currentDistanceAbs - this._thresholdForDistance )
											{
												this._floatBucketArrayNormalVectorX.setBucketState_DivideIfNeeded(i, j, k, vecterX);
												this._floatBucketArrayNormalVectorY.setBucketState_DivideIfNeeded(i, j, k, vecterY);
												this._floatBucketArrayNormalVectorZ.setBucketState_DivideIfNeeded(i, j, k, vecterZ);
												if( this._toComputeNearestElementID )
												{
													this._intBucketArrayNearestElementID.setBucketState_DivideIfNeeded(i, j, k, elementID);
												}
											}
											else if( distanceAbs <= currentDistanceAbs + this._thresholdForDistance )
											{
												this._floatBucketArrayNormalVectorX.setBucketState_DivideIfNeeded(i, j, k, currenteVectorX + vecterX);
												this._floatBucketArrayNormalVectorY.setBucketState_DivideIfNeeded(i, j, k, currenteVectorY + vecterY);
												this._floatBucketArrayNormalVectorZ.setBucketState_DivideIfNeeded(i, j, k, currenteVectorZ + vecterZ);
											}
										}
										else
										{
											// a different face group is equally near: keep both in the multi-neighbor map
											if( distanceAbs < currentDistanceAbs )
											{
												this._floatBucketArrayDistanceFromSurfacePatch.setBucketState_DivideIfNeeded(i, j, k, distance);
											}
											// The grid normal is cleared and the group set to -1
											// because the second pass rebuilds the normal from the
											// map. The map starts with the stored values and this
											// triangle's values.
											this._floatBucketArrayNormalVectorX.setBucketState_DivideIfNeeded(i, j, k, initialVector);
											this._floatBucketArrayNormalVectorY.setBucketState_DivideIfNeeded(i, j, k, initialVector);
											this._floatBucketArrayNormalVectorZ.setBucketState_DivideIfNeeded(i, j, k, initialVector);
											intBucketArrayOfFaceGroupID.setBucketState_DivideIfNeeded(i, j, k, INVALID_FACE_GROUP_ID);
											float[] dataCurrent = {currentDistance, currenteVectorX, currenteVectorY, currenteVectorZ};
											float[] dataNew = {distance, vecterX, vecterY, vecterZ};
											HashMap<Integer, float[]> tmpMap = new HashMap<Integer, float[]>();
											tmpMap.put(currentFaceGroupID, dataCurrent);
											tmpMap.put(faceGroupID, dataNew);
											this._mapMultiNeighborFaceGroup.put(serialID, tmpMap);
										}
									}
								}
							}
						}
					}
				}
			}
			elementID++;
		}
		
		// Tolerance on the squared normal length; the float literal widens to a double of about
		// 1e-12.
		double EPS_SQ = 1.0e-12f;
		for (int k = 0; k < nBucketsZ; k++) {
			for (int j = 0; j < nBucketsY; j++) {
				for (int i = 0; i < nBucketsX; i++) {
					
					if( progressEntity.isCanceled() )
						return;
					
					byte buckeState = this._byteBucketArray.getBucketState(i, j, k);
					if( buckeState == 11 )
						continue;
					
					if( this._toChangeMethodToComputeDistance )
					{
						float distance = this._floatBucketArrayDistanceFromSurfacePatch.getBucketState(i, j, k);
						long serialID = intBucketArrayOfFaceGroupID.getSerialBucketID(i, j, k);
						if( this._mapMultiNeighborFaceGroup.containsKey(serialID) )
						{
							// combine the unit normals of all neighboring face groups
							HashMap<Integer, float[]> tmpMap = this._mapMultiNeighborFaceGroup.get(serialID);
							// Each group's normal is scaled to unit length before summing, so
							// every group counts equally; a group whose normal is shorter than
							// 1e-6 adds nothing but still counts in nFaceGroups.
							int nFaceGroups = tmpMap.size();
							float tmpVectorX = 0.0f;
							float tmpVectorY = 0.0f;
							float tmpVectorZ = 0.0f;
							for( Integer faceGroupIDObject : tmpMap.keySet() )
							{
								int faceGroupID = faceGroupIDObject;
								float[] data = tmpMap.get(faceGroupID);
								float tmpVectorX2 = data[1];
								float tmpVectorY2 = data[2];
								float tmpVectorZ2 = data[3];
								float tmpLength2 = (float) Math.sqrt( tmpVectorX2 * tmpVectorX2 + tmpVectorY2 * tmpVectorY2 + tmpVectorZ2 * tmpVectorZ2 );
								if( tmpLength2 > 1.0e-6f )
								{
									tmpVectorX += tmpVectorX2 / tmpLength2;
									tmpVectorY += tmpVectorY2 / tmpLength2;
									tmpVectorZ += tmpVectorZ2 / tmpLength2;
								}
							}
							// Example: two groups with normals (2,0,0) and (0,1,0) and distance
							// 0.3 give distance 0.3 * sqrt(2), about 0.424, and normal (1,1,0),
							// which the step below normalizes.
							float distanceNew = (float) (distance * Math.sqrt(nFaceGroups));
							this._floatBucketArrayDistanceFromSurfacePatch.setBucketState_DivideIfNeeded(i, j, k, distanceNew);
							this._floatBucketArrayNormalVectorX.setBucketState_DivideIfNeeded(i, j, k, tmpVectorX);
							this._floatBucketArrayNormalVectorY.setBucketState_DivideIfNeeded(i, j, k, tmpVectorY);
							this._floatBucketArrayNormalVectorZ.setBucketState_DivideIfNeeded(i, j, k, tmpVectorZ);
						}
					}
					
					// normalize the accumulated normal vector
					float currenteVectorX = this._floatBucketArrayNormalVectorX.getBucketState(i, j, k);
					float currenteVectorY = this._floatBucketArrayNormalVectorY.getBucketState(i, j, k);
					float currenteVectorZ = this._floatBucketArrayNormalVectorZ.getBucketState(i, j, k);
					// This runs in both modes. Only nonzero vectors are rescaled, and a sum whose
					// squared length is at most EPS_SQ, as when opposite normals nearly cancel, is
					// reset to zero.
					if( currenteVectorX != initialVector || currenteVectorY != initialVector || currenteVectorZ != initialVector )
					{
						double lengthSQ = currenteVectorX * currenteVectorX + currenteVectorY * currenteVectorY + currenteVectorZ * currenteVectorZ;
						if( lengthSQ > EPS_SQ )
						{
							double length = Math.sqrt(lengthSQ);
							this._floatBucketArrayNormalVectorX.setBucketState_DivideIfNeeded(i, j, k, (float) (currenteVectorX / length));
							this._floatBucketArrayNormalVectorY.setBucketState_DivideIfNeeded(i, j, k, (float) (currenteVectorY / length));
							this._floatBucketArrayNormalVectorZ.setBucketState_DivideIfNeeded(i, j, k, (float) (currenteVectorZ / length));
						}
						else
						{
							this._floatBucketArrayNormalVectorX.setBucketState_DivideIfNeeded(i, j, k, initialVector);
							this._floatBucketArrayNormalVectorY.setBucketState_DivideIfNeeded(i, j, k, initialVector);
							this._floatBucketArrayNormalVectorZ.setBucketState_DivideIfNeeded(i, j, k, initialVector);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Finds the point of one triangle nearest to the sample point and writes its signed distance
	 * and unit normal into distanceAndNormal, but only if it is nearer than the value already
	 * there by more than the length tolerance. When the projection lies inside the triangle, the
	 * distance is the height along the winding normal; otherwise each of the three edges is tested
	 * in turn. The edge data come precomputed from check, and the method always returns true.
	 */
	private boolean checkRelationBetweenTriangleAndPoint(
			float x0, float y0, float z0,
			float n0x, float n0y, float n0z,
			float x1, float y1, float z1,
			float n1x, float n1y, float n1z,
			float x2, float y2, float z2,
			float n2x, float n2y, float n2z,
			float x, float y, float z,
			Point4f distanceAndNormal,
			double v01x, double v01y, double v01z,
			double v02x, double v02y, double v02z,
			double v12x, double v12y, double v12z,
			double nTriangleX, double nTriangleY, double nTriangleZ,
			double ipV01V01, double ipV02V02, double ipV12V12, double ipV01V02,
			double denominator,
			boolean isBadTriangle ) {
		
		boolean isSuccess = true;
		double distance = 0.0;
		double normalX = 0.0;
		double normalY = 0.0;
		double normalZ = 0.0;

		boolean flgLog = false;
		
		
		// v0p points from vertex 0 to the sample point, while v0, v1 and v2 point from the sample
		// point to the vertices, which puts the sample point at the origin for the edge tests.
		double v0px = x - x0;
		double v0py = y - y0;
		double v0pz = z - z0;
		
		double v0x = x0 - x;
		double v0y = y0 - y;
		double v0z = z0 - z;

		double v1x = x1 - x;
		double v1y = y1 - y;
		double v1z = z1 - z;

		double v2x = x2 - x;
		double v2y = y2 - y;
		double v2z = z2 - z;

		
		boolean flgInnerPoint = false;

		double r = 0.0;
		double s = 0.0;
		double t = 0.0;
		double tAbs = 0.0;
		
		double ipV0PV01;
		double ipV0PV02;
		double ipV0PV3;
			
		// Degenerate or nearly collinear triangles skip the projection and are handled only
		// through their edges.
		if( !isBadTriangle && denominator >= _thresholdForProductOfInnerProduct )
		{

			ipV0PV01 = v0px * v01x + v0py * v01y + v0pz * v01z;
			ipV0PV02 = v0px * v02x + v0py * v02y + v0pz * v02z;
			ipV0PV3 = v0px * nTriangleX + v0py * nTriangleY + v0pz * nTriangleZ;

			// barycentric coordinates (r, s) of the projected point and signed height t
			r = (ipV02V02 * ipV0PV01 - ipV01V02 * ipV0PV02) / denominator;
			s = (ipV01V01 * ipV0PV02 - ipV01V02 * ipV0PV01) / denominator;
			t = ipV0PV3;
			tAbs = Math.abs(t);
			
			// Points within 1e-6 of an edge count as inside. Example: triangle (0,0,0), (1,0,0),
			// (0,1,0) and point (0.25,0.25,2) give determinant 1, r = s = 0.25, unit normal
			// (0,0,1) and t = 2, so the point is inside at distance 2.
			if( r > -1.0e-6f && s > -1.0e-6f && (r+s) < 1.0f+1.0e-6f ) flgInnerPoint = true;
		}
				
		if( !flgInnerPoint )
		{
			// projection falls outside the triangle: use its edges
			checkRelationBetweenLineAndPoint(
				v0x, v0y, v0z,
				n0x, n0y, n0z,
				v1x, v1y, v1z,
				n1x, n1y, n1z,
				v01x, v01y, v01z,
				ipV01V01,
				distanceAndNormal,
				flgLog
				);

			checkRelationBetweenLineAndPoint(
				v0x, v0y, v0z,
				n0x, n0y, n0z,
				v2x, v2y, v2z,
				n2x, n2y, n2z,
				v02x, v02y, v02z,
				ipV02V02,
				distanceAndNormal,
				flgLog
				);
			checkRelationBetweenLineAndPoint(
				v1x, v1y, v1z,
				n1x, n1y, n1z,
				v2x, v2y, v2z,
				n2x, n2y, n2z,
				v12x, v12y, v12z,
				ipV12V12,
				distanceAndNormal,
				flgLog
				);

		}
		else {
			// Inside: the distance is the signed height, snapped to 0 below the length tolerance;
			// vertex normals are not used here, so the sign follows the triangle's winding.
			distance = t;
			normalX = nTriangleX;
			normalY = nTriangleY;
			normalZ = nTriangleZ;
			if( tAbs < this._thresholdForDistance ) distance = 0.0;
			
			double distanceAbs = Math.abs(distance);
			double distanceCurrentAbs = Math.abs(distanceAndNormal.w);
			if( distanceAbs < distanceCurrentAbs - this._thresholdForDistance ) {
				distanceAndNormal.w = (float)distance;
				distanceAndNormal.x = (float)normalX;
				distanceAndNormal.y = (float)normalY;
				distanceAndNormal.z = (float)normalZ;
			}
		}
		

		return isSuccess;
	}

	
	
	/**
	 * Works with the sample point at the origin: v1 and v2 are the endpoints relative to it, v12
	 * is the edge vector and innerProductV12V12 is its squared length. It finds the nearest point
	 * on the segment, a unit direction from that point toward the sample point, and a sign from
	 * the vertex normals interpolated there. It then updates distanceAndNormal under the same
	 * nearer-by-tolerance rule as the triangle helper and always returns true.
	 */
	private boolean checkRelationBetweenLineAndPoint(
		double v1x, double v1y, double v1z,
		double n1x, double n1y, double n1z,
		double v2x, double v2y, double v2z,
		double n2x, double n2y, double n2z,
		double v12x, double v12y, double v12z,
		double innerProductV12V12,
		Point4f distanceAndNormal,
		boolean flgLog
	) {
	    
	    boolean isSuccess = true;
		double distance = 0.0;
		double normalX = 0.0;
		double normalY = 0.0;
		double normalZ = 0.0;
	    
	    double t = 0.0;
		
	    boolean flgInnerPoint = false;

		// parameter t of the point on the segment nearest to the origin
		if( innerProductV12V12 >= this._thresholdForInnerProduct ) {
			// t = -(v1 . v12) / |v12|^2 projects the origin onto the edge's line; an edge whose
			// squared length is below the squared tolerance goes to the endpoint case.
			double ipV1V12 = -(v1x * v12x + v1y * v12y + v1z * v12z);
			t = (ipV1V12) / innerProductV12V12;
			
			if( t > -1.0e-6f && t < 1.0f+1.0e-6f ) flgInnerPoint = true;
		}

		
		if( flgInnerPoint ) {
			// The vector from the nearest point to the sample point, and below it the vertex
			// normal interpolated linearly at t.
			normalX = -(v1x + t * v12x );
			normalY = -(v1y + t * v12y );
			normalZ = -(v1z + t * v12z );
			
			double normalVectorX = (1.0d - t) * n1x + t * n2x;
			double normalVectorY = (1.0d - t) * n1y + t * n2y;
			double normalVectorZ = (1.0d - t) * n1z + t * n2z;
			
			// Example: v1 = (-1,0,-1) and v2 = (1,0,-1) give t = 0.5, direction (0,0,1) and
			// distance 1; with both vertex normals (0,0,-1) the dot product is negative, so the
			// result becomes -1 with direction (0,0,-1).
			distance = Math.sqrt( normalX * normalX + normalY * normalY + normalZ * normalZ );
			
			// On the edge itself the direction is undefined, so the interpolated vertex normal is
			// used, or zero if that normal is also shorter than the tolerance.
			if( distance < this._thresholdForDistance ) {
				distance = 0.0;
				normalX = normalVectorX;
				normalY = normalVectorY;
				normalZ = normalVectorZ;
				
				double tmpDistance = Math.sqrt( normalX * normalX + normalY * normalY + normalZ * normalZ );
				if( tmpDistance < this._thresholdForDistance ) {
					normalX = 0.0f;
					normalY = 0.0f;
					normalZ = 0.0f;
				}
				else {
					normalX = normalX / tmpDistance;
					normalY = normalY / tmpDistance;
					normalZ = normalZ / tmpDistance;
				}
			}
			else {
				normalX = normalX / distance;
				normalY = normalY / distance;
				normalZ = normalZ / distance;
				double tmpInnerProduct = normalX * normalVectorX + normalY * normalVectorY + normalZ * normalVectorZ;
				// A direction opposing the interpolated normal by more than 1e-6 makes the
				// distance negative; perpendicular or aligned directions keep it positive.
				if( tmpInnerProduct < -1.0e-6f ) {
					distance *= -1.0d;
					normalX *= -1.0d;
					normalY *= -1.0d;
					normalZ *= -1.0d;
				}
			}
		}
		else {
			
			// Outside the segment the nearer endpoint is used, and on equal distances the second
			// endpoint wins.
			double distance1SQ = v1x * v1x + v1y * v1y + v1z * v1z;
			double distance2SQ = v2x * v2x + v2y * v2y + v2z * v2z;
			distance = Math.sqrt( Math.min(distance1SQ, distance2SQ) );
			
			
			if( distance < this._thresholdForDistance ) {
				if( distance1SQ < distance2SQ ) {
					normalX = n1x;
					normalY = n1y;
					normalZ = n1z;
				}
				else {
					normalX = n2x;
					normalY = n2y;
					normalZ = n2z;
				}
				double tmpDistance = Math.sqrt( normalX * normalX + normalY * normalY + normalZ * normalZ );
				if( tmpDistance < this._thresholdForDistance ) {
					normalX = 0.0f;
					normalY = 0.0f;
					normalZ = 0.0f;
				}
				else {
					normalX = normalX / tmpDistance;
					normalY = normalY / tmpDistance;
					normalZ = normalZ / tmpDistance;
				}
			}
			else {
				double normalVectorX = 0.0d;
				double normalVectorY = 0.0d;
				double normalVectorZ = 0.0d;
				// The direction runs from the nearer endpoint to the sample point and is signed
				// against that endpoint's normal.
				if( distance1SQ < distance2SQ ) {
					normalX = -v1x;
					normalY = -v1y;
					normalZ = -v1z;
					normalVectorX = n1x;
					normalVectorY = n1y;
					normalVectorZ = n1z;
				}
				else {
					normalX = -v2x;
					normalY = -v2y;
					normalZ = -v2z;
					normalVectorX = n2x;
					normalVectorY = n2y;
					normalVectorZ = n2z;
				}
				
				normalX = normalX / distance;
				normalY = normalY / distance;
				normalZ = normalZ / distance;
				
				double tmpInnerProduct = normalX * normalVectorX + normalY * normalVectorY + normalZ * normalVectorZ;
				if( tmpInnerProduct < -1.0e-6f ) {
					distance *= -1.0d;
					normalX *= -1.0d;
					normalY *= -1.0d;
					normalZ *= -1.0d;
				}
			}
		}
		
		
		
		double distanceAbs = Math.abs(distance);
		double distanceCurrentAbs = Math.abs(distanceAndNormal.w);
		// The result must be nearer by more than the tolerance, so among the three edges the first
		// one tested wins a near-tie.
		if( distanceAbs < distanceCurrentAbs - this._thresholdForDistance ) {
			distanceAndNormal.w = (float)distance;
			distanceAndNormal.x = (float)normalX;
			distanceAndNormal.y = (float)normalY;
			distanceAndNormal.z = (float)normalZ;
		}
		return isSuccess;
	}



}
