/*
 * Stand-in for the maker's mesh-data library (jp.fenmevel.java.filter.MeshDataProcessor), which is not in
 * this repository and can't be had: its build number (006 AboutDialog).
 */
package jp.fenmevel.java.filter.MeshDataProcessor;

public class MeshDataProcessorMain {
	public static String getBuildNumber() {
		return "stand-in";
	}
}
