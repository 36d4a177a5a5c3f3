/*
 * Stand-in for the maker's geometry library (jp.fenmevel.java.geometry.geometryUtil), which is not in
 * this repository and can't be had: its build number (006 AboutDialog), here marking the stand-in.
 */
package jp.fenmevel.java.geometry.geometryUtil;

public class GeometryUtil {
	public static String getBuildNumber() {
		return "stand-in";
	}
}
