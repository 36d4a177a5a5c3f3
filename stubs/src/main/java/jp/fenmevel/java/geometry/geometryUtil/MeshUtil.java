/*
 * Stand-in for the maker's geometry library (jp.fenmevel.java.geometry.geometryUtil), which is not in
 * this repository and can't be had: surface, edge and neighbour extraction of meshes (006 FileImporter,
 * MeshGenerationControl, MeshModel). Element type codes are those of 006 MeshModel: 10 triangle,
 * 20 quadrangle (surface meshes: the elements are the surface faces), 30 tet4, 40 hex8, 50 tet10, 60 hex20.
 * Volume elements list their corner nodes first (tet 0-3, hex 0-3 one side and 4-7 the other, 4+i above
 * i); second-order nodes follow in any order (each is matched to the edge whose midpoint is nearest).
 */
package jp.fenmevel.java.geometry.geometryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MeshUtil {
	private static final int[][] FACES_OF_TETRAHEDRON = { { 1, 2, 3 }, { 0, 3, 2 }, { 0, 1, 3 }, { 0, 2, 1 } };
	private static final int[][] FACES_OF_HEXAHEDRON = { { 0, 3, 2, 1 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 }, { 1, 2, 6, 5 },
			{ 2, 3, 7, 6 }, { 3, 0, 4, 7 } };
	// An edge between two faces of one volume whose normals differ by more than this is a main edge.
	private static final double COS_FEATURE_ANGLE = Math.cos(Math.toRadians(30.0));

	private int _elementType;
	private float[] _coords;
	private int[] _connectivity;
	private int _nNodesPerElement;
	private int _nCornersPerElement;

	private int[] _connectivityOfSurfaceMesh;
	private int _nNodesPerSurfaceElement;
	private int[] _mapSurfaceFaceToGlobalElement;
	private byte[] _normalsOfSurfaceElements;
	private int[] _connectivityOfSurfaceEdges;
	private byte[] _normalsOfSurfaceEdges;
	private int[] _connectivityOfMainEdges;
	private byte[] _normalsOfMainEdges;
	private int[][] _mapGlobalNodeToGlobalElement;
	private int[][] _neighborElementIDs;
	private int[][] _neighborSurfaceElementIDs;

	/** connectivity: the elements' node IDs, element after element (for types 10 and 20 the surface mesh itself). */
	public MeshUtil(int elementType, int nNodes, float[] coords, int[] connectivity) {
		_elementType = elementType;
		_coords = coords;
		_connectivity = connectivity;
		_nNodesPerElement = toNumNodesPerElement(elementType);
		_nCornersPerElement = (elementType == 10) ? 3 : (elementType == 40 || elementType == 60) ? 8 : 4;

		// 節点から、その節点を含む要素への対応
		int nElements = connectivity.length / _nNodesPerElement;
		int[] counts = new int[nNodes];
		for (int i = 0; i < nElements * _nNodesPerElement; i++) {
			counts[connectivity[i]]++;
		}
		_mapGlobalNodeToGlobalElement = new int[nNodes][];
		for (int i = 0; i < nNodes; i++) {
			_mapGlobalNodeToGlobalElement[i] = new int[counts[i]];
			counts[i] = 0;
		}
		for (int e = 0; e < nElements; e++) {
			for (int k = 0; k < _nNodesPerElement; k++) {
				int node = connectivity[e * _nNodesPerElement + k];
				// An element listing a node twice keeps one entry; the second slot is trimmed below.
				if (counts[node] == 0 || _mapGlobalNodeToGlobalElement[node][counts[node] - 1] != e) {
					_mapGlobalNodeToGlobalElement[node][counts[node]++] = e;
				}
			}
		}
		for (int i = 0; i < nNodes; i++) {
			_mapGlobalNodeToGlobalElement[i] = Arrays.copyOf(_mapGlobalNodeToGlobalElement[i], counts[i]);
		}
	}

	/**
	 * For volume types: the faces of the elements that are not shared with another element of the same ID
	 * (idPerElement, null for one ID) form the surface mesh. A face between two IDs appears once for each
	 * of its two elements. Also sets the element neighbours.
	 */
	public void extractSurfaceFromMesh(int[] idPerElement) {
		int[][] faces = (_nCornersPerElement == 4) ? FACES_OF_TETRAHEDRON : FACES_OF_HEXAHEDRON;
		int nFaces = faces.length;
		int nElements = _connectivity.length / _nNodesPerElement;
		_neighborElementIDs = new int[nElements][nFaces];
		HashMap<String, Integer> mapOpenFaces = new HashMap<String, Integer>();
		for (int e = 0; e < nElements; e++) {
			Arrays.fill(_neighborElementIDs[e], -1);
			for (int f = 0; f < nFaces; f++) {
				String key = toKey(0, cornersOfFace(e, faces[f]));
				Integer other = mapOpenFaces.remove(key);
				if (other != null) {
					_neighborElementIDs[e][f] = other / nFaces;
					_neighborElementIDs[other / nFaces][other % nFaces] = e;
				} else {
					mapOpenFaces.put(key, e * nFaces + f);
				}
			}
		}

		_nNodesPerSurfaceElement = (_nNodesPerElement == 10) ? 6 : (_nNodesPerElement == 20) ? 8 : nFaces == 4 ? 3 : 4;
		ArrayList<int[]> listFaces = new ArrayList<int[]>();
		ArrayList<Integer> listElements = new ArrayList<Integer>();
		for (int e = 0; e < nElements; e++) {
			for (int f = 0; f < nFaces; f++) {
				int neighbor = _neighborElementIDs[e][f];
				if (neighbor == -1 || (idPerElement != null && idPerElement[neighbor] != idPerElement[e])) {
					listFaces.add(toSurfaceElement(e, faces[f]));
					listElements.add(e);
				}
			}
		}
		_connectivityOfSurfaceMesh = new int[listFaces.size() * _nNodesPerSurfaceElement];
		_mapSurfaceFaceToGlobalElement = new int[listFaces.size()];
		for (int s = 0; s < listFaces.size(); s++) {
			System.arraycopy(listFaces.get(s), 0, _connectivityOfSurfaceMesh, s * _nNodesPerSurfaceElement, _nNodesPerSurfaceElement);
			_mapSurfaceFaceToGlobalElement[s] = listElements.get(s);
		}
	}

	public void extractEdgesFromSurfaceMesh() {
		extractEdgesFromSurfaceMesh(null);
	}

	/**
	 * Extracts the edges of the surface mesh (the input itself for types 10 and 20), the main edges among
	 * them and the surface normals. volumeIDs (per element, or null) makes each volume's outline count
	 * on its own: an edge is a main edge when, among the distinct faces of one volume meeting there, there
	 * are not exactly two, or two of them bend by more than the feature angle (30 degrees).
	 */
	public void extractEdgesFromSurfaceMesh(int[] volumeIDs) {
		boolean isSurfaceType = (_elementType == 10 || _elementType == 20);
		if (isSurfaceType) {
			_connectivityOfSurfaceMesh = _connectivity;
			_nNodesPerSurfaceElement = _nNodesPerElement;
			_mapSurfaceFaceToGlobalElement = new int[_connectivity.length / _nNodesPerElement];
			for (int s = 0; s < _mapSurfaceFaceToGlobalElement.length; s++) {
				_mapSurfaceFaceToGlobalElement[s] = s;
			}
		} else if (_connectivityOfSurfaceMesh == null) {
			extractSurfaceFromMesh(volumeIDs);
		}
		int stride = _nNodesPerSurfaceElement;
		int nCorners = (stride == 3 || stride == 6) ? 3 : 4;
		int nSurface = _connectivityOfSurfaceMesh.length / stride;

		// 面の法線と、重複面を見分けるキー
		double[] normals = new double[nSurface * 3];
		String[] keys = new String[nSurface];
		int[] groups = new int[nSurface];
		LinkedHashMap<Long, ArrayList<Integer>> mapEdgeToFaces = new LinkedHashMap<Long, ArrayList<Integer>>();
		for (int s = 0; s < nSurface; s++) {
			int[] corners = Arrays.copyOfRange(_connectivityOfSurfaceMesh, s * stride, s * stride + nCorners);
			double[] normal = computeNormal(corners);
			System.arraycopy(normal, 0, normals, s * 3, 3);
			groups[s] = (volumeIDs == null) ? 0 : volumeIDs[_mapSurfaceFaceToGlobalElement[s]];
			keys[s] = toKey(groups[s], corners);
			for (int k = 0; k < nCorners; k++) {
				long key = ExtractFaceGroup.edgeKey(corners[k], corners[(k + 1) % nCorners]);
				ArrayList<Integer> list = mapEdgeToFaces.get(key);
				if (list == null) {
					list = new ArrayList<Integer>();
					mapEdgeToFaces.put(key, list);
				}
				list.add(s);
			}
		}
		_normalsOfSurfaceElements = toByteNormals(normals);

		// 表面の辺と主要な辺
		int nEdges = mapEdgeToFaces.size();
		_connectivityOfSurfaceEdges = new int[nEdges * 2];
		double[] normalsEdges = new double[nEdges * 3];
		ArrayList<Integer> listMainEdges = new ArrayList<Integer>();
		int edgeID = 0;
		for (java.util.Map.Entry<Long, ArrayList<Integer>> entry : mapEdgeToFaces.entrySet()) {
			_connectivityOfSurfaceEdges[edgeID * 2] = (int) (entry.getKey() >> 32);
			_connectivityOfSurfaceEdges[edgeID * 2 + 1] = (int) (long) entry.getKey();
			ArrayList<Integer> distinct = new ArrayList<Integer>();
			ArrayList<String> distinctKeys = new ArrayList<String>();
			for (int s : entry.getValue()) {
				if (!distinctKeys.contains(keys[s])) {
					distinctKeys.add(keys[s]);
					distinct.add(s);
				}
			}
			boolean isMain = false;
			for (int s : distinct) {
				int nSameGroup = 0;
				for (int u : distinct) {
					if (groups[u] == groups[s]) {
						nSameGroup++;
						if (dot(normals, s, u) < COS_FEATURE_ANGLE) {
							isMain = true;
						}
					}
				}
				isMain |= (nSameGroup != 2);
				for (int k = 0; k < 3; k++) {
					normalsEdges[edgeID * 3 + k] += normals[s * 3 + k];
				}
			}
			// Opposite faces (both sides of an interface) cancel out; the first face's normal is used then.
			if (dot(normalsEdges, edgeID, edgeID) < 1e-6) {
				System.arraycopy(normals, distinct.get(0) * 3, normalsEdges, edgeID * 3, 3);
			}
			if (isMain) {
				listMainEdges.add(edgeID);
			}
			edgeID++;
		}
		_normalsOfSurfaceEdges = toByteNormals(normalize(normalsEdges));
		_connectivityOfMainEdges = new int[listMainEdges.size() * 2];
		_normalsOfMainEdges = new byte[listMainEdges.size() * 3];
		for (int i = 0; i < listMainEdges.size(); i++) {
			System.arraycopy(_connectivityOfSurfaceEdges, listMainEdges.get(i) * 2, _connectivityOfMainEdges, i * 2, 2);
			System.arraycopy(_normalsOfSurfaceEdges, listMainEdges.get(i) * 3, _normalsOfMainEdges, i * 3, 3);
		}

		// 隣接する表面要素 (同じ体積の、同じ節点の組でない面)
		_neighborSurfaceElementIDs = new int[nSurface][nCorners];
		for (int s = 0; s < nSurface; s++) {
			for (int k = 0; k < nCorners; k++) {
				_neighborSurfaceElementIDs[s][k] = -1;
				long key = ExtractFaceGroup.edgeKey(_connectivityOfSurfaceMesh[s * stride + k],
						_connectivityOfSurfaceMesh[s * stride + (k + 1) % nCorners]);
				for (int u : mapEdgeToFaces.get(key)) {
					if (groups[u] == groups[s] && !keys[u].equals(keys[s])) {
						_neighborSurfaceElementIDs[s][k] = u;
						break;
					}
				}
			}
		}
		if (isSurfaceType) {
			_neighborElementIDs = _neighborSurfaceElementIDs;
		}
	}

	/** Surface elements, stride 3/4/6/8 (tri/quad/tet10/hex20 faces): corners counter-clockwise seen from outside, then the mid nodes of edges c0-c1, c1-c2, c2-c0 (or c2-c3, c3-c0). */
	public int[] getConnectivityOfSurfaceMesh() { return _connectivityOfSurfaceMesh; }
	/** Node pairs, one per distinct edge between surface corners (edge i = nodes [2i], [2i+1]). */
	public int[] getConnectivityOfSurfaceEdges() { return _connectivityOfSurfaceEdges; }
	/** Node pairs of the main edges, a subset of the surface edges. */
	public int[] getConnectivityOfMainEdges() { return _connectivityOfMainEdges; }
	/** nx, ny, nz per surface element (outward, unit vector scaled to -127..127). */
	public byte[] getNormalsOfSurfaceElements() { return _normalsOfSurfaceElements; }
	/** nx, ny, nz per surface edge: the mean of the normals of the faces meeting there, scaled as above. */
	public byte[] getNormalsOfSurfaceEdges() { return _normalsOfSurfaceEdges; }
	/** nx, ny, nz per main edge, scaled as above. */
	public byte[] getNormalsOfMainEdges() { return _normalsOfMainEdges; }
	/** Per surface element, the element it is a face of (for types 10 and 20 the element itself). */
	public int[] getMapSurfaceFaceToGlobalElement() { return _mapSurfaceFaceToGlobalElement; }
	/** Per node, the IDs of the elements containing it, ascending (empty when none). */
	public int[][] getMapGlobalNodeToGlobalElement() { return _mapGlobalNodeToGlobalElement; }
	/** Per element, per face (tet: face f opposite corner f; hex: 0321, 4567, 0154, 1265, 2376, 3047; tri/quad: edge k from corner k), the element across it or -1. */
	public int[][] getNeighborElementIDs() { return _neighborElementIDs; }
	/** Per surface element, per edge k (corner k to k+1), a surface element of the same volume across it or -1. */
	public int[][] getNeighborSurfaceElementIDs() { return _neighborSurfaceElementIDs; }

	public static String toElementName(int elementType) {
		switch (elementType) {
		case 10: return "Triangle";
		case 20: return "Quadrangle";
		case 30: return "Tetrahedron";
		case 40: return "Hexahedron";
		case 50: return "Tetrahedron (second order)";
		case 60: return "Hexahedron (second order)";
		default: return "Unknown";
		}
	}

	public static int toElementTypeFromNumNodesPerElement(int nNodesPerElement) {
		switch (nNodesPerElement) {
		case 4: return 30;
		case 10: return 50;
		case 8: return 40;
		case 20: return 60;
		default: return -1;
		}
	}

	private static int toNumNodesPerElement(int elementType) {
		switch (elementType) {
		case 10: return 3;
		case 20: return 4;
		case 30: return 4;
		case 40: return 8;
		case 50: return 10;
		default: return 20;
		}
	}

	private int[] cornersOfFace(int e, int[] face) {
		int[] corners = new int[face.length];
		for (int k = 0; k < face.length; k++) {
			corners[k] = _connectivity[e * _nNodesPerElement + face[k]];
		}
		return corners;
	}

	/** The face's corners turned to face away from the element's centre, followed by its mid-edge nodes. */
	private int[] toSurfaceElement(int e, int[] face) {
		int nCorners = face.length;
		int[] corners = cornersOfFace(e, face);
		double[] normal = computeNormal(corners);
		double[] centerOfElement = center(cornersOfFace(e, nCorners == 3 ? new int[] { 0, 1, 2, 3 } : new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }));
		double[] centerOfFace = center(corners);
		double side = 0;
		for (int k = 0; k < 3; k++) {
			side += normal[k] * (centerOfFace[k] - centerOfElement[k]);
		}
		int[] nodes = new int[_nNodesPerSurfaceElement];
		for (int k = 0; k < nCorners; k++) {
			nodes[k] = (side >= 0) ? corners[k] : corners[(nCorners - k) % nCorners];
		}
		for (int k = nCorners; k < _nNodesPerSurfaceElement; k++) {
			int a = nodes[k - nCorners] * 3;
			int b = nodes[(k - nCorners + 1) % nCorners] * 3;
			double minDistance = Double.MAX_VALUE;
			for (int i = _nCornersPerElement; i < _nNodesPerElement; i++) {
				int node = _connectivity[e * _nNodesPerElement + i];
				double distance = 0;
				for (int c = 0; c < 3; c++) {
					double d = _coords[node * 3 + c] - (_coords[a + c] + _coords[b + c]) / 2;
					distance += d * d;
				}
				if (distance < minDistance) {
					minDistance = distance;
					nodes[k] = node;
				}
			}
		}
		return nodes;
	}

	/** Unit normal by the right-hand rule (Newell's method, so quadrangles need not be planar). */
	private double[] computeNormal(int[] corners) {
		double[] n = new double[3];
		for (int k = 0; k < corners.length; k++) {
			int p = corners[k] * 3;
			int q = corners[(k + 1) % corners.length] * 3;
			n[0] += (_coords[p + 1] - _coords[q + 1]) * (_coords[p + 2] + _coords[q + 2]);
			n[1] += (_coords[p + 2] - _coords[q + 2]) * (_coords[p] + _coords[q]);
			n[2] += (_coords[p] - _coords[q]) * (_coords[p + 1] + _coords[q + 1]);
		}
		return normalize(n);
	}

	private double[] center(int[] nodes) {
		double[] c = new double[3];
		for (int node : nodes) {
			for (int k = 0; k < 3; k++) {
				c[k] += _coords[node * 3 + k] / nodes.length;
			}
		}
		return c;
	}

	private static String toKey(int group, int[] corners) {
		int[] sorted = corners.clone();
		Arrays.sort(sorted);
		return group + ":" + Arrays.toString(sorted);
	}

	private static double dot(double[] v, int i, int j) {
		return v[i * 3] * v[j * 3] + v[i * 3 + 1] * v[j * 3 + 1] + v[i * 3 + 2] * v[j * 3 + 2];
	}

	private static double[] normalize(double[] v) {
		for (int i = 0; i < v.length; i += 3) {
			double length = Math.sqrt(dot(v, i / 3, i / 3));
			for (int k = 0; length > 0 && k < 3; k++) {
				v[i + k] /= length;
			}
		}
		return v;
	}

	private static byte[] toByteNormals(double[] normals) {
		byte[] bytes = new byte[normals.length];
		for (int i = 0; i < normals.length; i++) {
			bytes[i] = (byte) Math.round(normals[i] * 127);
		}
		return bytes;
	}
}
