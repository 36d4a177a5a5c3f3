/*
 * Stand-in for the maker's mesh-data library (jp.fenmevel.java.filter.MeshDataProcessor), which is not in
 * this repository and can't be had: values of a mesh sampled along a line (006 ModelControl.saveValuesAlongLine).
 */
package jp.fenmevel.java.filter.MeshDataProcessor.engine;

public class DataExtractorAlongLine {
	public DataExtractorAlongLine(float[] coords, int[] connectivity, int[] connectivitySurfaceMesh, int[] mapSurfaceToGlobal,
			int[][] neighborElementIDs, int elementType, int neighborIDBlank) {
	}

	public void computePointsCrossingLine(float xA, float yA, float zA, float xB, float yB, float zB) {
	}

	public double[] getPositions() {
		return null;
	}

	public void computeValuesAlongLine(float[] values, int variableType) {
	}

	public float[] getValuesAlongLineFloat() {
		return null;
	}
}
