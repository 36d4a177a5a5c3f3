package jp.fenmevel.java.viewer.particleViewer.model;

/**
 * What the viewer reads from every model (particles, meshes, texture boards): file, properties,
 * packed coordinates and normals, particle distance, surface levels and bounding box.
 */
public interface Model {

	public String getFilePath();

	/**
	 * [0]: item names, [1]: item values.
	 */
	public String[][] getProperties();

	/**
	 * x, y, z of each point, packed.
	 */
	public float[] getCoords();

	public byte[] getNormals();

	public float getDistance();

	public void setDistance(float distance);

	public byte[] getSurfaceLevels();

	public float getMinX();

	public float getMinY();

	public float getMinZ();

	public float getMaxX();

	public float getMaxY();

	public float getMaxZ();
}
