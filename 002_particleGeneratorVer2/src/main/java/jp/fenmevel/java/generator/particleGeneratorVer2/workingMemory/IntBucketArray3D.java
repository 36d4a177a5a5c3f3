/*
 * Keeps an int state per bucket of a 3D grid split into groups held as IntBucketGroup objects,
 * laid out like the byte and float bucket arrays. Each accessor checks the global bucket index
 * against the base class bucket counts, splits each axis index through the base class maps into a
 * group index and an index inside that group, and passes the call to that group's method of the
 * same name. Reads outside the grid throw, while writes outside it are ignored. initBucketGroups
 * must run first, because the group array starts null.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory;

import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.geometry.geometryUtil.workingMemory.Point3f;

public
class   IntBucketArray3D
extends BucketArray3D
{

        ///////////////////////////////////////
        // FIELD //////////////////////////////
        ///////////////////////////////////////
        private         IntBucketGroup[] [] []  _intBucketGroups;

        ///////////////////////////////////////
        // CONSTRUCTOR ////////////////////////
        ///////////////////////////////////////
        public
        IntBucketArray3D(float interval, Point3f min, Point3f range)
        {
                super(interval, min, range);

                // Gives the inherited logger field a logger named for this class, at the level set
                // in Common.
                _logger = Logger.getLogger( IntBucketArray3D.class.getName() );
                _logger.setLevel( Common.GLOBAL_LOG_LEVEL );

                // Stays null until initBucketGroups runs; any accessor reaching it before then
                // throws a NullPointerException.
                this._intBucketGroups = null;
        }

        ///////////////////////////////////////
        // POLYMORPHISM ///////////////////////
        ///////////////////////////////////////

        // Methods for Initialization
        @Override
        protected void  initBucketGroups()
        {
                // One IntBucketGroup per cell of the group grid, sized by the base class group
                // counts.
                _intBucketGroups = new IntBucketGroup[ _nGroupsX ][ _nGroupsY ][ _nGroupsZ ];
                for ( int i = 0; i < _nGroupsX; i++ ) {
                        for ( int j = 0; j < _nGroupsY; j++ ) {
                                for ( int k = 0; k < _nGroupsZ; k++ ) {
                                        _intBucketGroups[ i ][ j ][ k ] = new IntBucketGroup();
                                }
                        }
                }
        }

        ///////////////////////////////////////
        // FUNCTIONS //////////////////////////
        ///////////////////////////////////////

        // Accessor
        public
        int     getBucketState(int indexX, int indexY, int indexZ)
        {
                // Out-of-range reads throw an ArrayIndexOutOfBoundsException with no message
                // instead of returning a default.
                if ( indexX < 0 || indexY < 0 || indexZ < 0
                                || indexX >= _nBucketsX || indexY >= _nBucketsY || indexZ >= _nBucketsZ ) {
                        throw new ArrayIndexOutOfBoundsException();
                }

                // The group index picks which IntBucketGroup holds the bucket.
                int                     idGroupX = _mapBucketIndexToGroupIndex[ indexX ];
                int                     idGroupY = _mapBucketIndexToGroupIndex[ indexY ];
                int                     idGroupZ = _mapBucketIndexToGroupIndex[ indexZ ];

                // The in-group index locates the bucket inside that group.
                int                     remainX = _mapBucketIndexToBucketIndexInGroup[ indexX ];
                int                     remainY = _mapBucketIndexToBucketIndexInGroup[ indexY ];
                int                     remainZ = _mapBucketIndexToBucketIndexInGroup[ indexZ ];

                return _intBucketGroups[ idGroupX ][ idGroupY ][ idGroupZ ].getBucketState( remainX, remainY, remainZ );
        }

        public
        void    setBucketState_DivideIfNeeded(int indexX, int indexY, int indexZ, int state)
        {
                // Out-of-range writes return with no effect and no error, so a caller gets no sign
                // that a write was dropped.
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
                // The group decides how the state is stored; this class only routes the call.
                _intBucketGroups[ idGroupX ][ idGroupY ][ idGroupZ ].setBucketState_DivideIfNeeded(
                                remainX, remainY, remainZ, state
                );
        }

        public
        void    setBucketState_FillIfNotDivided(int indexX, int indexY, int indexZ, int state)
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
                // Routed to the group's fill-if-not-divided method with the in-group index.
                _intBucketGroups[ idGroupX ][ idGroupY ][ idGroupZ ].setBucketState_FillIfNotDivided(
                                remainX, remainY, remainZ, state
                );
        }

}
