/*
 * Stand-in for the maker's geometry library (jp.fenmevel.java.geometry.geometryUtil), which is not in
 * this repository and can't be had: surface, edge and neighbour extraction of meshes (006).
 */
package jp.fenmevel.java.geometry.geometryUtil;

public class MeshUtil {
	public MeshUtil(int elementType, int nNodes, float[] coords, int[] connectivity) {
	}

	public void extractSurfaceFromMesh(int[] idPerElement) {
	}

	public void extractEdgesFromSurfaceMesh() {
	}

	public void extractEdgesFromSurfaceMesh(int[] volumeIDs) {
	}

	public int[] getConnectivityOfSurfaceMesh() { return null; }
	public int[] getConnectivityOfSurfaceEdges() { return null; }
	public int[] getConnectivityOfMainEdges() { return null; }
	public byte[] getNormalsOfSurfaceElements() { return null; }
	public byte[] getNormalsOfSurfaceEdges() { return null; }
	public byte[] getNormalsOfMainEdges() { return null; }
	public int[] getMapSurfaceFaceToGlobalElement() { return null; }
	public int[][] getMapGlobalNodeToGlobalElement() { return null; }
	public int[][] getNeighborElementIDs() { return null; }
	public int[][] getNeighborSurfaceElementIDs() { return null; }

	public static String toElementName(int elementType) {
		return null;
	}

	public static int toElementTypeFromNumNodesPerElement(int nNodesPerElement) {
		return -1;
	}
}
