/*
 * Keeps one byte state per bucket of a 3D grid whose buckets are grouped in blocks of 10 per axis,
 * each block a ByteBucketGroup holding either one value for all its buckets or a per-bucket array.
 * Per-bucket calls check the global index against the base class bucket counts, split each axis
 * index into a group index and an in-group index, and delegate to that group. Bulk calls visit
 * every group. The group array starts null, so initBucketGroups must run before any accessor.
 * Neighbour queries answer per bucket in a divided group and per group face otherwise, filling one
 * of two buffers that every call reuses.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory;

import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point3f;

public
class   ByteBucketArray3D
extends BucketArray3D
{

        ///////////////////////////////////////
        // FIELD //////////////////////////////
        ///////////////////////////////////////
        private         ByteBucketGroup[] [] []         _byteBucketGroups;
        /**
         * Reused output buffer for the six face neighbours of a bucket in a divided group; every
         * call to getSerialBucketIDsOfNeighbors overwrites it, so a caller must finish with or
         * copy the result before the next call.
         */
        private         long[]                          _serialIDsOfBucket;
        /**
         * Reused output buffer for the undivided case: six faces of a 10 by 10 block at 100 IDs
         * each gives exactly 600 slots.
         */
        private         long[]                          _serialIDsOfBucketGroup;

        ///////////////////////////////////////
        // CONSTRUCTOR ////////////////////////
        ///////////////////////////////////////
        public
        ByteBucketArray3D(float interval, Point3f min, Point3f range)
        {
                super(interval, min, range);

                // Gives the inherited logger field a logger named for this class, at the level set
                // in Common.
                _logger = Logger.getLogger( ByteBucketArray3D.class.getName() );
                _logger.setLevel( Common.GLOBAL_LOG_LEVEL );

                // Groups are created only by initBucketGroups; until then any accessor that
                // reaches this array throws a NullPointerException.
                this._byteBucketGroups = null;
                // Both buffers are allocated once here and reused, so neighbour queries allocate
                // nothing.
                this._serialIDsOfBucket = new long[ 6 ];
                this._serialIDsOfBucketGroup = new long[ 600 ];
        }

        ///////////////////////////////////////
        // POLYMORPHISM ///////////////////////
        ///////////////////////////////////////

        // Methods for Initialization
        @Override
        protected void  initBucketGroups()
        {
                // One group per cell of the group grid; each starts undivided with state 0, so a
                // fresh grid reads 0 everywhere.
                _byteBucketGroups = new ByteBucketGroup[ _nGroupsX ][ _nGroupsY ][ _nGroupsZ ];
                for ( int i = 0; i < _nGroupsX; i++ ) {
                        for ( int j = 0; j < _nGroupsY; j++ ) {
                                for ( int k = 0; k < _nGroupsZ; k++ ) {
                                        _byteBucketGroups[ i ][ j ][ k ] = new ByteBucketGroup();
                                }
                        }
                }
        }

        ///////////////////////////////////////
        // FUNCTIONS //////////////////////////
        ///////////////////////////////////////

        // Accessor
        // Divided group: the 6 direct neighbours of the bucket.
        // Undivided group: all buckets bordering the six faces of the 10x10x10 group.
        public
        long[]  getSerialBucketIDsOfNeighbors(int indexX, int indexY, int indexZ)
        {
                // No range check is made here, unlike getBucketState; the neighbour indices
                // computed below can lie one step outside the group's block and go to
                // getSerialBucketID unchanged.
                int             idGroupX = _mapBucketIndexToGroupIndex[ indexX ];
                int             idGroupY = _mapBucketIndexToGroupIndex[ indexY ];
                int             idGroupZ = _mapBucketIndexToGroupIndex[ indexZ ];

                // The group's division decides the resolution of the answer: a divided group
                // reports single neighbouring buckets, an undivided one reports its whole
                // surrounding shell.
                boolean         isDivided = _byteBucketGroups[ idGroupX ][ idGroupY ][ idGroupZ ].isDivided();

                long[]          serialIDs = null;

                if ( isDivided ) {
                        // Slot order is +X, -X, +Y, -Y, +Z, -Z; for bucket (5,5,5) the slots hold
                        // the IDs of (6,5,5), (4,5,5), (5,6,5), (5,4,5), (5,5,6) and (5,5,4).
                        serialIDs = _serialIDsOfBucket;
                        serialIDs[ 0 ] = this.getSerialBucketID( indexX + 1, indexY, indexZ );
                        serialIDs[ 1 ] = this.getSerialBucketID( indexX - 1, indexY, indexZ );
                        serialIDs[ 2 ] = this.getSerialBucketID( indexX, indexY + 1, indexZ );
                        serialIDs[ 3 ] = this.getSerialBucketID( indexX, indexY - 1, indexZ );
                        serialIDs[ 4 ] = this.getSerialBucketID( indexX, indexY, indexZ + 1 );
                        serialIDs[ 5 ] = this.getSerialBucketID( indexX, indexY, indexZ - 1 );
                }
                else {
                        // The bucket's own position inside the group plays no part here: every
                        // bucket of the same undivided group gets the same 600 IDs.
                        serialIDs = _serialIDsOfBucketGroup;
                        int             countIDs = 0;
                        // Global index of the group's first bucket on each axis; group (1,2,0)
                        // starts at bucket (10,20,0) and covers x 10..19, y 20..29, z 0..9.
                        int             indexXLower = idGroupX * 10;
                        int             indexYLower = idGroupY * 10;
                        int             indexZLower = idGroupZ * 10;

                        // +X face, slots 0 to 99: the layer one past the block's high X end,
                        // walked over y then z; for group (1,2,0) that is x = 20, y 20..29, z
                        // 0..9. Only the six face layers are collected, so buckets diagonal to the
                        // block's edges and corners are left out.
                        int             offsetX = 10;
                        int             offsetY = 0;
                        int             offsetZ = 0;
                        for ( int k = 0; k < 10; k++ ) {
                                for ( int j = 0; j < 10; j++ ) {
                                        int             tmpX = indexXLower + offsetX;
                                        int             tmpY = indexYLower + offsetY + j;
                                        int             tmpZ = indexZLower + offsetZ + k;
                                        serialIDs[ countIDs ] = getSerialBucketID( tmpX, tmpY, tmpZ );
                                        countIDs++;
                                }
                        }

                        // -X face, slots 100 to 199: the layer just below the block's low X end,
                        // so x = 9 for group (1,2,0); for the first group on X this index is -1.
                        offsetX = -1;
                        offsetY = 0;
                        offsetZ = 0;
                        for ( int k = 0; k < 10; k++ ) {
                                for ( int j = 0; j < 10; j++ ) {
                                        int             tmpX = indexXLower + offsetX;
                                        int             tmpY = indexYLower + offsetY + j;
                                        int             tmpZ = indexZLower + offsetZ + k;
                                        serialIDs[ countIDs ] = getSerialBucketID( tmpX, tmpY, tmpZ );
                                        countIDs++;
                                }
                        }

                        // +Y face, slots 200 to 299, at y = lower + 10 with x and z running over
                        // the block.
                        offsetX = 0;
                        offsetY = 10;
                        offsetZ = 0;
                        for ( int k = 0; k < 10; k++ ) {
                                for ( int i = 0; i < 10; i++ ) {
                                        int             tmpX = indexXLower + offsetX + i;
                                        int             tmpY = indexYLower + offsetY;
                                        int             tmpZ = indexZLower + offsetZ + k;
                                        serialIDs[ countIDs ] = getSerialBucketID( tmpX, tmpY, tmpZ );
                                        countIDs++;
                                }
                        }

                        // -Y face, slots 300 to 399, at y = lower - 1.
                        offsetX = 0;
                        offsetY = -1;
                        offsetZ = 0;
                        for ( int k = 0; k < 10; k++ ) {
                                for ( int i = 0; i < 10; i++ ) {
                                        int             tmpX = indexXLower + offsetX + i;
                                        int             tmpY = indexYLower + offsetY;
                                        int             tmpZ = indexZLower + offsetZ + k;
                                        serialIDs[ countIDs ] = getSerialBucketID( tmpX, tmpY, tmpZ );
                                        countIDs++;
                                }
                        }

                        // +Z face, slots 400 to 499, at z = lower + 10 with x and y running over
                        // the block.
                        offsetX = 0;
                        offsetY = 0;
                        offsetZ = 10;
                        for ( int j = 0; j < 10; j++ ) {
                                for ( int i = 0; i < 10; i++ ) {
                                        int             tmpX = indexXLower + offsetX + i;
                                        int             tmpY = indexYLower + offsetY + j;
                                        int             tmpZ = indexZLower + offsetZ;
                                        serialIDs[ countIDs ] = getSerialBucketID( tmpX, tmpY, tmpZ );
                                        countIDs++;
                                }
                        }

                        // -Z face, slots 500 to 599, at z = lower - 1; countIDs ends at 600,
                        // filling the buffer exactly.
                        offsetX = 0;
                        offsetY = 0;
                        offsetZ = -1;
                        for ( int j = 0; j < 10; j++ ) {
                                for ( int i = 0; i < 10; i++ ) {
                                        int             tmpX = indexXLower + offsetX + i;
                                        int             tmpY = indexYLower + offsetY + j;
                                        int             tmpZ = indexZLower + offsetZ;
                                        serialIDs[ countIDs ] = getSerialBucketID( tmpX, tmpY, tmpZ );
                                        countIDs++;
                                }
                        }
                }

                // Returns one of the shared buffers, not a copy; its length, 6 or 600, tells the
                // caller which case applied.
                return serialIDs;
        }

        // Accessor
        public
        byte    getBucketState(int indexX, int indexY, int indexZ)
        {
                // Out-of-range reads throw, while the setters below drop out-of-range writes
                // without any sign.
                if (         indexX < 0 || indexY < 0 || indexZ < 0
                         || indexX >= _nBucketsX || indexY >= _nBucketsY || indexZ >= _nBucketsZ ) {
                        throw new ArrayIndexOutOfBoundsException();
                }

                // Each axis is mapped on its own through the base class tables: one gives the
                // group index, the other the bucket's index inside that group.
                int             idGroupX = _mapBucketIndexToGroupIndex[ indexX ];
                int             idGroupY = _mapBucketIndexToGroupIndex[ indexY ];
                int             idGroupZ = _mapBucketIndexToGroupIndex[ indexZ ];

                int             remainX = _mapBucketIndexToBucketIndexInGroup[ indexX ];
                int             remainY = _mapBucketIndexToBucketIndexInGroup[ indexY ];
                int             remainZ = _mapBucketIndexToBucketIndexInGroup[ indexZ ];

                // For an undivided group this returns the group's single state whatever the
                // in-group index.
                return _byteBucketGroups[ idGroupX ][ idGroupY ][ idGroupZ ].getBucketState( remainX, remainY, remainZ );
        }

        public
        void    setBucketState_DivideIfNeeded(int indexX, int indexY, int indexZ, byte state)
        {
                // Writes outside the grid are dropped without error.
                if (         indexX < 0 || indexY < 0 || indexZ < 0
                         || indexX >= _nBucketsX || indexY >= _nBucketsY || indexZ >= _nBucketsZ ) {

                        return;
                }

                int             idGroupX = _mapBucketIndexToGroupIndex[ indexX ];
                int             idGroupY = _mapBucketIndexToGroupIndex[ indexY ];
                int             idGroupZ = _mapBucketIndexToGroupIndex[ indexZ ];

                int             remainX = _mapBucketIndexToBucketIndexInGroup[ indexX ];
                int             remainY = _mapBucketIndexToBucketIndexInGroup[ indexY ];
                int             remainZ = _mapBucketIndexToBucketIndexInGroup[ indexZ ];
                // Divides the group first if it is still undivided, so one write makes the group
                // hold 1000 separate values from then on.
                _byteBucketGroups[ idGroupX ][ idGroupY ][ idGroupZ ].setBucketState_DivideIfNeeded(
                        remainX, remainY, remainZ, state
                );

                return;
        }

        public
        void    setBucketState_FillIfNotDivided(int indexX, int indexY, int indexZ, byte state)
        {
                // Same silent drop of out-of-range writes as above.
                if (         indexX < 0 || indexY < 0 || indexZ < 0
                         || indexX >= _nBucketsX || indexY >= _nBucketsY || indexZ >= _nBucketsZ ) {
                        return;
                }

                int             idGroupX = _mapBucketIndexToGroupIndex[ indexX ];
                int             idGroupY = _mapBucketIndexToGroupIndex[ indexY ];
                int             idGroupZ = _mapBucketIndexToGroupIndex[ indexZ ];

                int             remainX = _mapBucketIndexToBucketIndexInGroup[ indexX ];
                int             remainY = _mapBucketIndexToBucketIndexInGroup[ indexY ];
                int             remainZ = _mapBucketIndexToBucketIndexInGroup[ indexZ ];
                // On an undivided group this sets the state of all 1000 buckets in it, not only
                // the one addressed; on a divided group it writes one bucket.
                _byteBucketGroups[ idGroupX ][ idGroupY ][ idGroupZ ].setBucketState_FillIfNotDivided(
                        remainX, remainY, remainZ, state
                );

                return;
        }

        /**
         * Counts groups still holding one shared state; a ByteBucketGroup, once divided, never
         * returns to that form, so between calls to initBucketGroups this count can only fall.
         */
        public
        int             countUnDividedGroups()
        {
                int     count = 0;

                for ( int i = 0; i < _nGroupsX; i++ ) {
                        for ( int j = 0; j < _nGroupsY; j++ ) {
                                for ( int k = 0; k < _nGroupsZ; k++ ) {
                                        if ( !_byteBucketGroups[i][j][k].isDivided() ) count++;
                                }
                        }
                }
                return count;
        }

        /**
         * Turns every bucket equal to stateFrom into stateTo and leaves the rest; an undivided
         * group is handled through its single state, so no group is divided by this call. States
         * {0,1,2} with (1,5) give {0,5,2}.
         */
        public
        void    replaceStateIfOnly(byte stateFrom, byte stateTo)
        {
                for ( int i = 0; i < _nGroupsX; i++ ) {
                        for ( int j = 0; j < _nGroupsY; j++ ) {
                                for ( int k = 0; k < _nGroupsZ; k++ ) {
                                        _byteBucketGroups[i][j][k].replaceStateIfOnly(stateFrom, stateTo);
                                }
                        }
                }
        }

        /**
         * The inverse test: every bucket not equal to stateFrom becomes stateTo, so states {0,1,2}
         * with (1,0) give {0,1,0}. This call does not divide any group either.
         */
        public
        void    replaceStateIfNot(byte stateFrom, byte stateTo)
        {
                for ( int i = 0; i < _nGroupsX; i++ ) {
                        for ( int j = 0; j < _nGroupsY; j++ ) {
                                for ( int k = 0; k < _nGroupsZ; k++ ) {
                                        _byteBucketGroups[i][j][k].replaceStateIfNot(stateFrom, stateTo);
                                }
                        }
                }
        }

}
