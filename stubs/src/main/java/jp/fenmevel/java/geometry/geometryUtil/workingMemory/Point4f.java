/*
 * Stand-in for the maker's geometry library (jp.fenmevel.java.geometry.geometryUtil), which is not in
 * this repository and can't be had: four floats (002 uses x, y, z as a normal and w as a distance).
 */
package jp.fenmevel.java.geometry.geometryUtil.workingMemory;

public class Point4f {
	public float x;
	public float y;
	public float z;
	public float w;

	public Point4f() {
	}
}
