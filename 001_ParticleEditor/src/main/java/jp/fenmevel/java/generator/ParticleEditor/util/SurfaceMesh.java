package jp.fenmevel.java.generator.ParticleEditor.util;

public class SurfaceMesh {
	
	private float[] _coords;
	private int[] _connectivity;
	private float[] _normals;
	private int[] _mapTriangleIDToVolumeID;
	
	/**
	 * The arrays are kept by reference, not copied, so later changes by the caller show through
	 * the getters.
	 */
	public SurfaceMesh( final float[] coords, final int[] connectivity, final float[] normals ){
		
		_coords = coords;
		_connectivity = connectivity;
		_normals = normals;
	}
	
	/**
	 * Set map table : surface mesh triangle ID ==> volume mesh surface ID
	 * 
	 * @param map map table
	 */
	public void setMapTriangleIDToVolumeID( final int map[] ) {
		_mapTriangleIDToVolumeID = map;
	}
	
	public float[] getCoords(){
		return _coords;
	}
	
	public int[] getConnetctivity(){
		return _connectivity;
	}
	
	public float[] getNormals(){
		return _normals;
	}
	
	/**
	 * Get map table : surface mesh triangle ID ==> volume mesh surface ID
	 * 
	 * @return map table
	 */
	public int[] getMapTriangleIDToVolumeID() { 
	    // Null until setMapTriangleIDToVolumeID has been called.
	    return _mapTriangleIDToVolumeID;
	}
}
