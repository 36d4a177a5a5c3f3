/*
 * Holds the byte states of one block of 1000 buckets, either as one value standing for all of them
 * or, after the first write through setBucketState_DivideIfNeeded, as a 1000-slot array. A group
 * never goes back to the single-value form, since _buckets is set to null only in the constructor.
 * Reads and writes address a bucket by its in-group index on each axis, flattened through
 * _mapIndexY and _mapIndexZ from the base class.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory;

import java.util.Arrays;

public
class   ByteBucketGroup
extends BucketGroup
{
        ///////////////////////////////////////
        // STATIC /////////////////////////////
        ///////////////////////////////////////
        private static final byte        DEFAULT_STATE = 0;

        ///////////////////////////////////////
        // FIELD //////////////////////////////
        ///////////////////////////////////////
        private         byte            _state; // if not divided, the state of all buckets
        /**
         * Null while undivided; once set it always has 1000 entries, the count the loops below
         * rely on.
         */
        private         byte[]          _buckets;

        ///////////////////////////////////////
        // CONSTRUCTOR ////////////////////////
        ///////////////////////////////////////
        public
        ByteBucketGroup()
        {
                super();
                this.initMap();

                _state = ByteBucketGroup.DEFAULT_STATE;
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
        byte            getBucketState(int indexX, int indexY, int indexZ)
        {
                if ( _buckets == null ) {
                        return _state;
                }
                // The slot is indexX plus the mapped Y and Z offsets; no range check is made here.
                int     serialIndex = indexX + _mapIndexY[ indexY ] + _mapIndexZ[ indexZ ];
                return _buckets[ serialIndex ];
        }

        public
        void            setBucketState_DivideIfNeeded(int indexX, int indexY, int indexZ, byte state)
        {
                if ( _buckets == null ) {
                        // Division copies the shared state into all 1000 slots, so every other
                        // bucket keeps the value it had before this write.
                        _buckets = new byte[ 1000 ];
                        Arrays.fill( _buckets, _state );
                        // While divided, _state is no longer read; it is reset to the default.
                        _state = ByteBucketGroup.DEFAULT_STATE;
                }

                int     serialIndex = indexX + _mapIndexY[ indexY ] + _mapIndexZ[ indexZ ];
                _buckets[ serialIndex ] = state;
                return;
        }

        public
        void            setBucketState_FillIfNotDivided(int indexX, int indexY, int indexZ, byte state)
        {
                if ( _buckets == null ) {
                        // Undivided: the indices are ignored and the one state is set for the
                        // whole group, without allocating the array.
                        _state = state;
                }
                else {
                        int     serialIndex = indexX + _mapIndexY[ indexY ] + _mapIndexZ[ indexZ ];
                        _buckets[ serialIndex ] = state;
                }
                return;
        }

        public
        void            replaceStateIfOnly(byte stateFrom, byte stateTo)
        {
                if ( _buckets == null ) {
                        // Undivided groups compare only their single state, so neither replace
                        // method ever divides a group.
                        if ( _state == stateFrom ) _state = stateTo;
                }
                else {
                        for (int i = 0; i < 1000; i++) {
                                if ( _buckets[ i ] == stateFrom ) _buckets[ i ] = stateTo;
                        }
                }
        }

        public
        void            replaceStateIfNot(byte stateFrom, byte stateTo)
        {
                if ( _buckets == null ) {
                        if ( _state != stateFrom ) _state = stateTo;
                }
                else {
                        for (int i = 0; i < 1000; i++) {
                                // Example: buckets {0,3,7} with stateFrom 3 and stateTo 0 become
                                // {0,3,0}.
                                if ( _buckets[ i ] != stateFrom ) _buckets[ i ] = stateTo;
                        }
                }
        }



}
