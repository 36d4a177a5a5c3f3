/*
 * Stand-in for the maker's geometry library (jp.fenmevel.java.geometry.geometryUtil), which is not in
 * this repository and can't be had: one normal per triangle (001, 002, 006).
 */
package jp.fenmevel.java.geometry.geometryUtil;

public class ComputeNormalVectorOfTriangles {
	/**
	 * Returns nx, ny, nz per triangle in connectivity order: (p1 - p0) x (p2 - p0), i.e. by the right-hand
	 * rule of the node order; of unit length when toNormalize (a degenerate triangle gives 0, 0, 0).
	 */
	public static float[] getNormalVector(float[] coords, int[] connectivity, boolean toNormalize) {
		int nTriangles = connectivity.length / 3;
		float[] normals = new float[nTriangles * 3];
		for (int i = 0; i < nTriangles * 3; i += 3) {
			int p0 = connectivity[i] * 3;
			int p1 = connectivity[i + 1] * 3;
			int p2 = connectivity[i + 2] * 3;
			double ax = coords[p1] - coords[p0], ay = coords[p1 + 1] - coords[p0 + 1], az = coords[p1 + 2] - coords[p0 + 2];
			double bx = coords[p2] - coords[p0], by = coords[p2 + 1] - coords[p0 + 1], bz = coords[p2 + 2] - coords[p0 + 2];
			double nx = ay * bz - az * by;
			double ny = az * bx - ax * bz;
			double nz = ax * by - ay * bx;
			double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (toNormalize && length > 0) {
				nx /= length;
				ny /= length;
				nz /= length;
			}
			normals[i] = (float) nx;
			normals[i + 1] = (float) ny;
			normals[i + 2] = (float) nz;
		}
		return normals;
	}
}
