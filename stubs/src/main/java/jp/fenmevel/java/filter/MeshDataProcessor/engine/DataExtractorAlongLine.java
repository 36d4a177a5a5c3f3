/*
 * Stand-in for the maker's mesh-data library (jp.fenmevel.java.filter.MeshDataProcessor), which is not in
 * this repository and can't be had: values of a volume mesh sampled along a line segment (006
 * ModelControl.saveValuesAlongLine). Element types: 1 tet4, 2 tet10, 10 hex8, 20 hex20 (corner nodes first).
 * The line is traced from the surface faces it crosses (mapped to their elements) through the element
 * neighbours; each element is split into tetrahedra and values are interpolated linearly from its corners.
 */
package jp.fenmevel.java.filter.MeshDataProcessor.engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class DataExtractorAlongLine {
	private static final int[][] TETRAHEDRA_OF_TETRAHEDRON = { { 0, 1, 2, 3 } };
	// The same five tetrahedra as 006 MeshModel.computeVolume.
	private static final int[][] TETRAHEDRA_OF_HEXAHEDRON = { { 0, 1, 3, 4 }, { 1, 2, 3, 6 }, { 1, 3, 4, 6 }, { 1, 4, 5, 6 },
			{ 3, 4, 6, 7 } };
	private static final double EPS = 1e-6;

	private float[] _coords;
	private int[] _connectivity;
	private int[] _connectivitySurfaceMesh;
	private int[] _mapSurfaceToGlobal;
	private int[][] _neighborElementIDs;
	private int _neighborIDBlank;
	private int _nNodesPerElement;
	private int _nNodesPerSurfaceElement;
	private int[][] _tetrahedra;

	private double[] _positions;
	private int[] _elementOfPoint;
	private int[][] _nodesOfPoint;
	private double[][] _weightsOfPoint;
	private float[] _valuesAlongLine;

	public DataExtractorAlongLine(float[] coords, int[] connectivity, int[] connectivitySurfaceMesh, int[] mapSurfaceToGlobal,
			int[][] neighborElementIDs, int elementType, int neighborIDBlank) {
		_coords = coords;
		_connectivity = connectivity;
		_connectivitySurfaceMesh = connectivitySurfaceMesh;
		_mapSurfaceToGlobal = mapSurfaceToGlobal;
		_neighborElementIDs = neighborElementIDs;
		_neighborIDBlank = neighborIDBlank;
		_nNodesPerElement = (elementType == 1) ? 4 : (elementType == 2) ? 10 : (elementType == 10) ? 8 : 20;
		_nNodesPerSurfaceElement = (elementType == 1) ? 3 : (elementType == 2) ? 6 : (elementType == 10) ? 4 : 8;
		_tetrahedra = (elementType == 1 || elementType == 2) ? TETRAHEDRA_OF_TETRAHEDRON : TETRAHEDRA_OF_HEXAHEDRON;
	}

	/**
	 * Finds where the segment A-B runs through the mesh: two points per element crossed (where the
	 * segment enters and where it leaves it), element after element along the segment, so an inner face
	 * gives two points at one position (the leaving one first).
	 */
	public void computePointsCrossingLine(float xA, float yA, float zA, float xB, float yB, float zB) {
		double[] a = { xA, yA, zA };
		double[] d = { xB - xA, yB - yA, zB - zA };
		double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);

		// 線が横切る表面要素の要素から始め、線が通る要素を隣接要素づたいに集める
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		HashSet<Integer> visited = new HashSet<Integer>();
		int nSurface = _connectivitySurfaceMesh.length / _nNodesPerSurfaceElement;
		for (int s = 0; s < nSurface && length > 0; s++) {
			int i = s * _nNodesPerSurfaceElement;
			int c = (_nNodesPerSurfaceElement == 3 || _nNodesPerSurfaceElement == 6) ? 3 : 4;
			boolean isCrossed = crossesTriangle(a, d, _connectivitySurfaceMesh[i], _connectivitySurfaceMesh[i + 1],
					_connectivitySurfaceMesh[i + 2])
					|| (c == 4 && crossesTriangle(a, d, _connectivitySurfaceMesh[i], _connectivitySurfaceMesh[i + 2],
							_connectivitySurfaceMesh[i + 3]));
			if (isCrossed && visited.add(_mapSurfaceToGlobal[s])) {
				queue.add(_mapSurfaceToGlobal[s]);
			}
		}
		ArrayList<double[]> ranges = new ArrayList<double[]>();
		while (!queue.isEmpty()) {
			int e = queue.poll();
			double tMin = Double.POSITIVE_INFINITY;
			double tMax = Double.NEGATIVE_INFINITY;
			for (int[] tetrahedron : _tetrahedra) {
				double[] range = clipLine(a, d, e, tetrahedron);
				if (range != null) {
					tMin = Math.min(tMin, range[0]);
					tMax = Math.max(tMax, range[1]);
				}
			}
			// Only elements the infinite line passes are followed; the segment keeps the part within 0..1.
			if (tMin > tMax + EPS) {
				continue;
			}
			for (int neighbor : _neighborElementIDs[e]) {
				if (neighbor != _neighborIDBlank && visited.add(neighbor)) {
					queue.add(neighbor);
				}
			}
			double t0 = Math.max(tMin, 0.0);
			double t1 = Math.min(tMax, 1.0);
			if (t1 - t0 > EPS) {
				ranges.add(new double[] { t0, t1, e });
			}
		}
		// The elements' ranges follow one another along the line; each gives its entering and leaving point.
		Collections.sort(ranges, (p, q) -> Double.compare(p[0] + p[1], q[0] + q[1]));

		int nPoints = ranges.size() * 2;
		_positions = new double[nPoints];
		_elementOfPoint = new int[nPoints];
		_nodesOfPoint = new int[nPoints][4];
		_weightsOfPoint = new double[nPoints][];
		for (int i = 0; i < nPoints; i++) {
			double t = ranges.get(i / 2)[i % 2];
			int e = (int) ranges.get(i / 2)[2];
			int[] tetrahedron = nearestTetrahedron(a, d, e, t);
			_positions[i] = t * length;
			_elementOfPoint[i] = e;
			for (int k = 0; k < 4; k++) {
				_nodesOfPoint[i][k] = _connectivity[e * _nNodesPerElement + tetrahedron[k]];
			}
			_weightsOfPoint[i] = barycentric(e, tetrahedron, a[0] + t * d[0], a[1] + t * d[1], a[2] + t * d[2]);
		}
	}

	/** Distance from the start point A of each point found by computePointsCrossingLine. */
	public double[] getPositions() {
		return _positions;
	}

	/** variableType 100: values per node, interpolated at each point; 200: values per element, that of the point's element. */
	public void computeValuesAlongLine(float[] values, int variableType) {
		_valuesAlongLine = new float[_positions.length];
		for (int i = 0; i < _positions.length; i++) {
			if (variableType == 200) {
				_valuesAlongLine[i] = values[_elementOfPoint[i]];
			} else {
				double value = 0;
				for (int k = 0; k < 4; k++) {
					value += _weightsOfPoint[i][k] * values[_nodesOfPoint[i][k]];
				}
				_valuesAlongLine[i] = (float) value;
			}
		}
	}

	/** One value per position. */
	public float[] getValuesAlongLineFloat() {
		return _valuesAlongLine;
	}

	/** The tetrahedron of element e whose range along the line contains t (or comes nearest). */
	private int[] nearestTetrahedron(double[] a, double[] d, int e, double t) {
		int[] best = null;
		double bestGap = Double.MAX_VALUE;
		for (int[] tetrahedron : _tetrahedra) {
			double[] range = clipLine(a, d, e, tetrahedron);
			if (range != null) {
				double gap = Math.max(0, Math.max(range[0] - t, t - range[1]));
				if (gap < bestGap) {
					bestGap = gap;
					best = tetrahedron;
				}
			}
		}
		return best;
	}

	/** The range of t for which a + t d lies in the tetrahedron (local corners of element e), or null. */
	private double[] clipLine(double[] a, double[] d, int e, int[] tetrahedron) {
		double[] w0 = barycentric(e, tetrahedron, a[0], a[1], a[2]);
		if (w0 == null) {
			return null;
		}
		double[] w1 = barycentric(e, tetrahedron, a[0] + d[0], a[1] + d[1], a[2] + d[2]);
		double tMin = Double.NEGATIVE_INFINITY;
		double tMax = Double.POSITIVE_INFINITY;
		for (int k = 0; k < 4; k++) {
			// w(t) = w0 + t (w1 - w0) >= 0
			double slope = w1[k] - w0[k];
			if (Math.abs(slope) < 1e-12) {
				if (w0[k] < -EPS) {
					return null;
				}
			} else if (slope > 0) {
				tMin = Math.max(tMin, -w0[k] / slope);
			} else {
				tMax = Math.min(tMax, -w0[k] / slope);
			}
		}
		// A range shorter than EPS (the line grazing an edge) still counts, so that neighbours are followed.
		return (tMin <= tMax + EPS) ? new double[] { tMin, tMax } : null;
	}

	/** Barycentric weights of (x, y, z) in the tetrahedron (local corners of element e), null when it is flat. */
	private double[] barycentric(int e, int[] tetrahedron, double x, double y, double z) {
		double[][] p = new double[4][3];
		for (int k = 0; k < 4; k++) {
			int node = _connectivity[e * _nNodesPerElement + tetrahedron[k]];
			for (int c = 0; c < 3; c++) {
				p[k][c] = _coords[node * 3 + c];
			}
		}
		double[] u = sub(p[1], p[0]), v = sub(p[2], p[0]), w = sub(p[3], p[0]), r = sub(new double[] { x, y, z }, p[0]);
		double det = dot(u, cross(v, w));
		if (Math.abs(det) < 1e-30) {
			return null;
		}
		double l1 = dot(r, cross(v, w)) / det;
		double l2 = dot(u, cross(r, w)) / det;
		double l3 = dot(u, cross(v, r)) / det;
		return new double[] { 1 - l1 - l2 - l3, l1, l2, l3 };
	}

	/** Whether the infinite line a + t d passes through the triangle of the nodes p, q, r. */
	private boolean crossesTriangle(double[] a, double[] d, int p, int q, int r) {
		double[] p0 = { _coords[p * 3], _coords[p * 3 + 1], _coords[p * 3 + 2] };
		double[] e1 = sub(new double[] { _coords[q * 3], _coords[q * 3 + 1], _coords[q * 3 + 2] }, p0);
		double[] e2 = sub(new double[] { _coords[r * 3], _coords[r * 3 + 1], _coords[r * 3 + 2] }, p0);
		double[] h = cross(d, e2);
		double det = dot(e1, h);
		if (Math.abs(det) < 1e-30) {
			return false;
		}
		double[] s = sub(a, p0);
		double u = dot(s, h) / det;
		double v = dot(d, cross(s, e1)) / det;
		return u >= -EPS && v >= -EPS && u + v <= 1 + EPS;
	}

	private static double[] sub(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}
}
