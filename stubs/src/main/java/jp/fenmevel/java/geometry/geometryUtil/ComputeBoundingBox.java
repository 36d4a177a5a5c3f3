/*
 * Stand-in for the maker's geometry library (jp.fenmevel.java.geometry.geometryUtil), which is not in
 * this repository and can't be had: the bounding box of a node array (002 CustomTsunamiParticleGenerator).
 */
package jp.fenmevel.java.geometry.geometryUtil;

public class ComputeBoundingBox {
	/** coords: x, y, z per node. Returns {minX, minY, minZ, maxX, maxY, maxZ}. */
	public static float[] computeBoundingBox(float[] coords) {
		float[] minMax = { Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
				Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY };
		for (int i = 0; i + 2 < coords.length; i += 3) {
			for (int k = 0; k < 3; k++) {
				minMax[k] = Math.min(minMax[k], coords[i + k]);
				minMax[k + 3] = Math.max(minMax[k + 3], coords[i + k]);
			}
		}
		return minMax;
	}
}
