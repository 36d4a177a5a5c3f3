/*
 * Fixes the group edge at GROUP_SIZE buckets per axis, with its square and cube, and lazily builds
 * static tables of in-group offsets for the y and z positions. BucketArray3D uses GROUP_SIZE to
 * count groups and to map bucket indices to a group and an in-group position.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory;

public class BucketGroup {

	/**
	 * group size (x,y,z)
	 */
	public static final int GROUP_SIZE = 10;

	/**
	 * groupSize * groupSize
	 */
	public static final int GROUP_SIZE_SQUARE = GROUP_SIZE * GROUP_SIZE;

	/**
	 * groupSize * groupSize * groupSize
	 */
	public static final int GROUP_SIZE_CUBE = GROUP_SIZE * GROUP_SIZE
			* GROUP_SIZE;

	/// y軸のGroup内インデックスに対する、Group内配列のオフセット
	protected static int[] _mapIndexY = null;
	/// z軸のGroup内インデックスに対する、Group内配列のオフセット
	protected static int[] _mapIndexZ = null;

	/**
	 * 使用前に初期化が必要。
	 */
	protected void initMap() {
		// The tables are static, so the first initMap call from any instance fills them and later
		// calls skip the work. E.g. in-group index 3 maps to a y offset of 30 and a z offset of
		// 300.
		if ((_mapIndexY == null) || (_mapIndexZ == null)) {
			_mapIndexY = new int[GROUP_SIZE];
			_mapIndexZ = new int[GROUP_SIZE];

			for (int i = 0; i < GROUP_SIZE; i++) {
				/*
				 * 初期化、格子数
				 */
				_mapIndexY[i] = GROUP_SIZE * i;
				_mapIndexZ[i] = GROUP_SIZE_SQUARE * i;
			}
		}
	}

}
