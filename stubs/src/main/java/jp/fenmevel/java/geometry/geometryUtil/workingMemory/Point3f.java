/*
 * Stand-in for the maker's geometry library (jp.fenmevel.java.geometry.geometryUtil), which is not in
 * this repository and can't be had: a point of three floats, with the members its callers use.
 */
package jp.fenmevel.java.geometry.geometryUtil.workingMemory;

public class Point3f {
	public float x;
	public float y;
	public float z;

	public Point3f() {
	}

	public Point3f(float x, float y, float z) {
		init(x, y, z);
	}

	public void init(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
