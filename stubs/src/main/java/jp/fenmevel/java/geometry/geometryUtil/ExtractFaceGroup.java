/*
 * Stand-in for the maker's geometry library (jp.fenmevel.java.geometry.geometryUtil), which is not in
 * this repository and can't be had: grouping of the triangles of a surface mesh into smooth face groups
 * (001 ParticleEditor).
 */
package jp.fenmevel.java.geometry.geometryUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ExtractFaceGroup {
	private int[] _connectivity;
	private float[] _normals;
	private float _angleRadian;
	private int[] _faceGroup;

	public ExtractFaceGroup(float[] coords, int[] connectivity, float[] normalsPerTriangle, float angleRadian) {
		_connectivity = connectivity;
		_normals = normalsPerTriangle;
		_angleRadian = angleRadian;
	}

	/**
	 * Triangles sharing an edge whose normals make an angle below the threshold get the same group, and
	 * so on transitively. Group IDs are 0, 1, 2, ... in the order of their first triangle.
	 */
	public void extract() {
		int nTriangles = _connectivity.length / 3;
		HashMap<Long, ArrayList<Integer>> mapEdgeToTriangles = new HashMap<Long, ArrayList<Integer>>();
		for (int t = 0; t < nTriangles; t++) {
			for (int k = 0; k < 3; k++) {
				long key = edgeKey(_connectivity[t * 3 + k], _connectivity[t * 3 + (k + 1) % 3]);
				ArrayList<Integer> list = mapEdgeToTriangles.get(key);
				if (list == null) {
					list = new ArrayList<Integer>();
					mapEdgeToTriangles.put(key, list);
				}
				list.add(t);
			}
		}
		_faceGroup = new int[nTriangles];
		Arrays.fill(_faceGroup, -1);
		int nGroups = 0;
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		for (int seed = 0; seed < nTriangles; seed++) {
			if (_faceGroup[seed] != -1) {
				continue;
			}
			_faceGroup[seed] = nGroups;
			queue.add(seed);
			while (!queue.isEmpty()) {
				int t = queue.poll();
				for (int k = 0; k < 3; k++) {
					long key = edgeKey(_connectivity[t * 3 + k], _connectivity[t * 3 + (k + 1) % 3]);
					for (int u : mapEdgeToTriangles.get(key)) {
						if (_faceGroup[u] == -1 && angle(t, u) < _angleRadian) {
							_faceGroup[u] = nGroups;
							queue.add(u);
						}
					}
				}
			}
			nGroups++;
		}
	}

	/** One group ID (0 or more) per triangle, in connectivity order. */
	public int[] getFaceGroup() {
		return _faceGroup;
	}

	private double angle(int t, int u) {
		double dot = 0, lengthT = 0, lengthU = 0;
		for (int k = 0; k < 3; k++) {
			dot += _normals[t * 3 + k] * _normals[u * 3 + k];
			lengthT += _normals[t * 3 + k] * _normals[t * 3 + k];
			lengthU += _normals[u * 3 + k] * _normals[u * 3 + k];
		}
		double cos = dot / Math.sqrt(lengthT * lengthU);
		return Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
	}

	static long edgeKey(int a, int b) {
		return ((long) Math.min(a, b) << 32) | Math.max(a, b);
	}
}
