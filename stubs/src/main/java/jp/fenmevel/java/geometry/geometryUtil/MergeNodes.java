/*
 * Stand-in for the maker's geometry library (jp.fenmevel.java.geometry.geometryUtil), which is not in
 * this repository and can't be had: merging of coincident nodes of a mesh (001, 002, 006), so that
 * elements sharing a corner share one node ID.
 */
package jp.fenmevel.java.geometry.geometryUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Arrays;

public class MergeNodes {
	private float[] _coords;
	private int[] _connectivity;
	private boolean _toReuseConnectivity;
	private float[] _mergedCoords;
	private int[] _mergedConnectivity;

	/** toReuseConnectivity: the merged node IDs are written into the given connectivity array instead of a new one. */
	public MergeNodes(float[] coords, int[] connectivity, boolean toReuseConnectivity) {
		_coords = coords;
		_connectivity = connectivity;
		_toReuseConnectivity = toReuseConnectivity;
	}

	/** Nodes with exactly equal coordinates become one node; node order is that of first occurrence, element count and order stay. */
	public void mergeNodes() {
		int nNodes = _coords.length / 3;
		HashMap<List<Integer>, Integer> mapCoordsToNewID = new HashMap<List<Integer>, Integer>();
		int[] newIDs = new int[nNodes];
		float[] merged = new float[nNodes * 3];
		int nMerged = 0;
		for (int i = 0; i < nNodes; i++) {
			// + 0.0f turns -0.0 into 0.0, so both compare equal.
			List<Integer> key = Arrays.asList(Float.floatToIntBits(_coords[i * 3] + 0.0f),
					Float.floatToIntBits(_coords[i * 3 + 1] + 0.0f), Float.floatToIntBits(_coords[i * 3 + 2] + 0.0f));
			Integer id = mapCoordsToNewID.get(key);
			if (id == null) {
				id = nMerged++;
				mapCoordsToNewID.put(key, id);
				System.arraycopy(_coords, i * 3, merged, id * 3, 3);
			}
			newIDs[i] = id;
		}
		_mergedCoords = Arrays.copyOf(merged, nMerged * 3);
		_mergedConnectivity = _toReuseConnectivity ? _connectivity : new int[_connectivity.length];
		for (int i = 0; i < _connectivity.length; i++) {
			_mergedConnectivity[i] = newIDs[_connectivity[i]];
		}
	}

	public float[] getMergedCoords() {
		return _mergedCoords;
	}

	public int[] getMergedConnectivity() {
		return _mergedConnectivity;
	}
}
