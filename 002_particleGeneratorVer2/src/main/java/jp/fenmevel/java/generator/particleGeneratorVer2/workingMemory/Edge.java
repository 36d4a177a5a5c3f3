/*
 * Holds an undirected pair of node numbers whose equals and hashCode ignore the order of the two,
 * so (3,7) and (7,3) act as the same key in hash-based collections. The pair can be changed in
 * place through setNodeNumbers or through the array returned by getValues.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory;

public
class   Edge
{
        ///////////////////////////////////////
        // FIELD //////////////////////////////
        ///////////////////////////////////////
        private         int[]           _index = new int[2];

        ///////////////////////////////////////
        // CONSTRUCTOR ////////////////////////
        ///////////////////////////////////////
        public
        Edge(int nodeNumber1, int nodeNumber2)
        {
                _index[ 0 ] = nodeNumber1;
                _index[ 1 ] = nodeNumber2;
        }

        ///////////////////////////////////////
        // FUNCTIONS //////////////////////////
        ///////////////////////////////////////
        public
        void    setNodeNumbers(int nodeNumber1, int nodeNumber2)
        {
                // Changing the numbers changes the hash code, so an edge must not be changed while
                // it is a key in a hash-based set or map.
                _index[ 0 ] = nodeNumber1;
                _index[ 1 ] = nodeNumber2;
        }

        @Override
        public
        boolean equals(Object obj)
        {
                // instanceof is false for null, so equals(null) returns false.
                if ( obj instanceof Edge ) {
                        Edge    edge = (Edge)obj;
                        // Matches either the same order or the swapped order.
                        if (         ( _index[0] == edge._index[0] && _index[1] == edge._index[1] )
                                        || ( _index[0] == edge._index[1] && _index[1] == edge._index[0] ) ) {
                                return true;
                        }
                }
                return false;
        }

        @Override
        public
        int     hashCode()
        {
                // order-independent: the larger node number always comes first
                int     max = _index[0];
                int     min = _index[1];
                if ( max < min ) {
                        max = _index[1];
                        min = _index[0];
                }

                // Edge (3,7) starts with max 3 and min 7, swaps to max 7 and min 3, and hashes the
                // string "@7@3", the same string as edge (7,3).
                return ("@"+max+"@"+min).hashCode();
        }

        public
        int[]           getValues()
        {
                // Returns the internal array itself, so writes to it change this edge and its hash
                // code.
                return _index;
        }

}
