/*
 * Keeps one float value per bucket of a 3D grid in the same group layout as the byte version: base
 * class maps split each axis index into a group index and an in-group index, and each
 * FloatBucketGroup holds one shared value or a 1000-slot array. Per-bucket reads throw for indices
 * outside the grid, while per-bucket writes ignore them. fill and multiply visit every group and
 * act on whichever form it is in, so they never divide a group. initBucketGroups must run before
 * any accessor, since the group array starts null.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory;

import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point3f;

public
class   FloatBucketArray3D
extends BucketArray3D
{

        ///////////////////////////////////////
        // FIELD //////////////////////////////
        ///////////////////////////////////////
        private         FloatBucketGroup[] [] []       _floatBucketGroups;

        ///////////////////////////////////////
        // CONSTRUCTOR ////////////////////////
        ///////////////////////////////////////
        public
        FloatBucketArray3D(float interval, Point3f min, Point3f range)
        {
                super(interval, min, range);

                // Gives the inherited logger field a logger named for this class, at the level set
                // in Common.
                _logger = Logger.getLogger( FloatBucketArray3D.class.getName() );
                _logger.setLevel( Common.GLOBAL_LOG_LEVEL );

                // Left null until initBucketGroups fills it.
                this._floatBucketGroups = null;
        }

        ///////////////////////////////////////
        // POLYMORPHISM ///////////////////////
        ///////////////////////////////////////

        // Methods for Initialization
        @Override
        protected void  initBucketGroups()
        {
                // Every group starts undivided at 0.0f, so a fresh grid reads 0.0f everywhere.
                _floatBucketGroups = new FloatBucketGroup[ _nGroupsX ][ _nGroupsY ][ _nGroupsZ ];
                for ( int i = 0; i < _nGroupsX; i++ ) {
                        for ( int j = 0; j < _nGroupsY; j++ ) {
                                for ( int k = 0; k < _nGroupsZ; k++ ) {
                                        _floatBucketGroups[ i ][ j ][ k ] = new FloatBucketGroup();
                                }
                        }
                }
        }

        ///////////////////////////////////////
        // FUNCTIONS //////////////////////////
        ///////////////////////////////////////

        // Accessor
        public
        float   getBucketState(int indexX, int indexY, int indexZ)
        {
                // Reads outside the grid throw instead of returning a default.
                if ( indexX < 0 || indexY < 0 || indexZ < 0
                                || indexX >= _nBucketsX || indexY >= _nBucketsY || indexZ >= _nBucketsZ ) {
                        throw new ArrayIndexOutOfBoundsException();
                }

                // Splits each axis index: the group index picks the FloatBucketGroup, the in-group
                // index picks the bucket inside it.
                int                     idGroupX = _mapBucketIndexToGroupIndex[ indexX ];
                int                     idGroupY = _mapBucketIndexToGroupIndex[ indexY ];
                int                     idGroupZ = _mapBucketIndexToGroupIndex[ indexZ ];

                int                     remainX = _mapBucketIndexToBucketIndexInGroup[ indexX ];
                int                     remainY = _mapBucketIndexToBucketIndexInGroup[ indexY ];
                int                     remainZ = _mapBucketIndexToBucketIndexInGroup[ indexZ ];

                return _floatBucketGroups[ idGroupX ][ idGroupY ][ idGroupZ ].getBucketState( remainX, remainY, remainZ );
        }

        public
        void    setBucketState_DivideIfNeeded(int indexX, int indexY, int indexZ, float state)
        {
                // Writes outside the grid are dropped silently.
                if (         indexX < 0 || indexY < 0 || indexZ < 0
                                || indexX >= _nBucketsX || indexY >= _nBucketsY || indexZ >= _nBucketsZ ) {
                        return;
                }

                int                     idGroupX = _mapBucketIndexToGroupIndex[ indexX ];
                int                     idGroupY = _mapBucketIndexToGroupIndex[ indexY ];
                int                     idGroupZ = _mapBucketIndexToGroupIndex[ indexZ ];

                int                     remainX = _mapBucketIndexToBucketIndexInGroup[ indexX ];
                int                     remainY = _mapBucketIndexToBucketIndexInGroup[ indexY ];
                int                     remainZ = _mapBucketIndexToBucketIndexInGroup[ indexZ ];
                // The first such write to an undivided group allocates its 1000 values, copying
                // the old shared value into each, before this bucket is set.
                _floatBucketGroups[ idGroupX ][ idGroupY ][ idGroupZ ].setBucketState_DivideIfNeeded(
                                remainX, remainY, remainZ, state
                );
        }

        public
        void    setBucketState_FillIfNotDivided(int indexX, int indexY, int indexZ, float state)
        {
                // Same silent drop of out-of-range writes as above.
                if (         indexX < 0 || indexY < 0 || indexZ < 0
                                || indexX >= _nBucketsX || indexY >= _nBucketsY || indexZ >= _nBucketsZ ) {
                        return;
                }

                int                     idGroupX = _mapBucketIndexToGroupIndex[ indexX ];
                int                     idGroupY = _mapBucketIndexToGroupIndex[ indexY ];
                int                     idGroupZ = _mapBucketIndexToGroupIndex[ indexZ ];

                int                     remainX = _mapBucketIndexToBucketIndexInGroup[ indexX ];
                int                     remainY = _mapBucketIndexToBucketIndexInGroup[ indexY ];
                int                     remainZ = _mapBucketIndexToBucketIndexInGroup[ indexZ ];
                // On an undivided group this sets all 1000 buckets of that group at once, not only
                // this one.
                _floatBucketGroups[ idGroupX ][ idGroupY ][ idGroupZ ].setBucketState_FillIfNotDivided(
                                remainX, remainY, remainZ, state
                );
        }

        /**
         * Sets every bucket, but a divided group keeps its array and stays divided, so memory use
         * does not drop.
         */
        public
        void    fill(float state)
        {
                for ( int i = 0; i < _nGroupsX; i++ ) {
                        for ( int j = 0; j < _nGroupsY; j++ ) {
                                for ( int k = 0; k < _nGroupsZ; k++ ) {
                                        _floatBucketGroups[ i ][ j ][ k ].fill( state );
                                }
                        }
                }
        }

        /**
         * Scales every bucket; an undivided group scales its one shared value, which equals
         * scaling all 1000 buckets. A shared 2.0f times 0.5f gives 1.0f for the whole group.
         */
        public
        void    multiply(float value)
        {
                for ( int i = 0; i < _nGroupsX; i++ ) {
                        for ( int j = 0; j < _nGroupsY; j++ ) {
                                for ( int k = 0; k < _nGroupsZ; k++ ) {
                                        _floatBucketGroups[ i ][ j ][ k ].multiply( value );
                                }
                        }
                }
        }

}
