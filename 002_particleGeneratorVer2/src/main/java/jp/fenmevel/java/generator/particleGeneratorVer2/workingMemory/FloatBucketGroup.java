/*
 * Holds the float values of one block of 1000 buckets, as one shared value while undivided and as
 * a 1000-slot array after the first write through setBucketState_DivideIfNeeded. Nothing in the
 * class sets the array back to null, so a group never merges again. fill and multiply work on
 * whichever form is present.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory;

import java.util.Arrays;

public
class   FloatBucketGroup
extends BucketGroup
{
        ///////////////////////////////////////
        // STATIC /////////////////////////////
        ///////////////////////////////////////
        private static final float        DEFAULT_STATE = 0.0f;

        ///////////////////////////////////////
        // FIELD //////////////////////////////
        ///////////////////////////////////////
        private         float           _state; // if not divided, the state of all buckets
        /**
         * Null while undivided; once allocated it always has 1000 entries, matching the fixed loop
         * bounds below.
         */
        private         float[]         _buckets;

        ///////////////////////////////////////
        // CONSTRUCTOR ////////////////////////
        ///////////////////////////////////////
        public
        FloatBucketGroup()
        {
                super();
                this.initMap();

                _state = FloatBucketGroup.DEFAULT_STATE;
                _buckets = null;
        }

        ///////////////////////////////////////
        // FUNCTIONS //////////////////////////
        ///////////////////////////////////////
        public
        boolean         isDivided()
        {
                return _buckets != null;
        }

        public
        float            getBucketState(int indexX, int indexY, int indexZ)
        {
                if ( _buckets == null ) {
                        return _state;
                }
                // The slot is indexX plus the mapped Y and Z offsets from the base class tables;
                // nothing here checks the range.
                int     serialIndex = indexX + _mapIndexY[ indexY ] + _mapIndexZ[ indexZ ];
                return _buckets[ serialIndex ];
        }

        public
        void            setBucketState_DivideIfNeeded(int indexX, int indexY, int indexZ, float state)
        {
                if ( _buckets == null ) {
                        // Copies the shared value into every slot so the other 999 buckets keep
                        // their value when this one changes.
                        _buckets = new float[ 1000 ];
                        Arrays.fill( _buckets, _state );
                        // _state is not read while divided; it is reset to the default.
                        _state = FloatBucketGroup.DEFAULT_STATE;
                }

                int     serialIndex = indexX + _mapIndexY[ indexY ] + _mapIndexZ[ indexZ ];
                _buckets[ serialIndex ] = state;
        }

        public
        void            setBucketState_FillIfNotDivided(int indexX, int indexY, int indexZ, float state)
        {
                if ( _buckets == null ) {
                        // Undivided: the indices are ignored and the whole group takes the new
                        // value.
                        _state = state;
                }
                else {
                        int     serialIndex = indexX + _mapIndexY[ indexY ] + _mapIndexZ[ indexZ ];
                        _buckets[ serialIndex ] = state;
                }
        }

        public
        void            fill(float state)
        {
                // A divided group is overwritten slot by slot rather than going back to the shared
                // form.
                if ( _buckets == null ) {
                        _state = state;
                }
                else {
                        for ( int i = 0; i < 1000; i++ ) {
                                _buckets[ i ] = state;
                        }
                }
        }

        public
        void            multiply(float value)
        {
                if ( _buckets == null ) {
                        // One multiplication on the shared value stands for all 1000 buckets; 3.0f
                        // times 2.0f gives 6.0f everywhere in the group.
                        _state *= value;
                }
                else {
                        for ( int i = 0; i < 1000; i++ ) {
                                _buckets[ i ] *= value;
                        }
                }
        }

}
