/*
 * Stores an int state for a group of buckets as one shared value until a per-bucket write splits
 * it into a 1000-entry array, after which reads and writes go through that array; nothing here
 * merges it back.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory;

import java.util.Arrays;

// BucketGroupでマップ内の状態を表す値をIntの値

public class IntBucketGroup extends BucketGroup {

	private static final int DEFAULT_STATE = 0;

	/** Bucketsがなければ全体の状態を表す */
	private int _state;

	/** 1000 Buckets / 分割されていなければnull */
	private int[] _buckets;


	public IntBucketGroup() {
		initMap();

		_state = DEFAULT_STATE;
		_buckets = null;

	}

	public boolean isDivided() {
		return _buckets != null;
	}

	public int getBucketState(int indexX, int indexY, int indexZ) {
		if (_buckets == null) {
			return _state;
		}
		// Flattens the three indices by adding indexX to the offsets that the inherited _mapIndexY
		// and _mapIndexZ tables give for indexY and indexZ.
		int serialIndex = indexX + _mapIndexY[indexY] + _mapIndexZ[indexZ];
		return _buckets[serialIndex];
	}

	public void setBucketState_DivideIfNeeded(int indexX, int indexY, int indexZ, int state) {
		if (_buckets == null) {
			// Splitting copies the shared state into all 1000 buckets first, so shared state 3
			// then writing 7 leaves 999 buckets at 3.
			_buckets = new int[1000];
			Arrays.fill(_buckets, _state);
			_state = DEFAULT_STATE;
		}
		int serialIndex = indexX + _mapIndexY[indexY] + _mapIndexZ[indexZ];
		_buckets[serialIndex] = state;
	}

	public void setBucketState_FillIfNotDivided(int indexX, int indexY, int indexZ, int state) {
		if (_buckets == null) {
			// While undivided the indices are ignored and the whole group takes the state.
			_state = state;
		} else {
			int serialIndex = indexX + _mapIndexY[indexY] + _mapIndexZ[indexZ];
			_buckets[serialIndex] = state;
		}
	}

	public void replaceStateIfOnly(int stateFrom, int stateTo) {
		if (_buckets == null) {
			if (_state == stateFrom) {
				_state = stateTo;
			}
		} else {
			for (int i = 0; i < 1000; i++) {
				if (_buckets[i] == stateFrom) {
					_buckets[i] = stateTo;
				}
			}
		}
	}

	/**
	 * Sets every state other than stateFrom to stateTo, so buckets 0,2,5 with stateFrom 0 and
	 * stateTo 9 become 0,9,9.
	 */
	public void replaceStateIfNot(int stateFrom, int stateTo) {
		if (_buckets == null) {
			if (_state != stateFrom) {
				_state = stateTo;
			}
		} else {
			for (int i = 0; i < 1000; i++) {
				if (_buckets[i] != stateFrom) {
					_buckets[i] = stateTo;
				}
			}
		}
	}

}
