/*
 * Stand-in for the maker's particle surface library (jp.fenmevel.filter.particleSurfaceExtractor), which is
 * not in this repository and can't be had: it estimates the particle distance, finds the particles on the
 * outside of a particle cloud, their outward normals and the layers beneath them, with the members the
 * viewer calls.
 *
 * Surface levels: 0 = surface particle, k = k neighbour steps below the surface (k < nLayers), nLayers for
 * every deeper particle. Normals: 3 signed bytes per particle, the outward unit normal scaled to +-127,
 * 0 for particles not on the surface.
 */
package jp.fenmevel.filter.particleSurfaceExtractor;

import java.util.Arrays;

import jp.fenmevel.java.geometry.geometryUtil.ComputeBoundingBox;

public class ParticleSurfaceExtractor {
	/** Neighbourhood radius of the surface test, in particle distances. */
	private static final float RADIUS_RATIO = 1.9f;
	/** Neighbour radius of one step into the next layer, in particle distances. */
	private static final float HOP_RATIO = 1.5f;
	/** A particle whose neighbours' centroid lies farther than this (in particle distances) is on the surface. */
	private static final float OFFSET_RATIO = 0.25f;
	/** Cosine of the half-angle (45 degrees) of the direction cones that must each hold a neighbour inside. */
	private static final float COS_CONE = 0.7071f;
	/** Samples used to estimate the particle distance. */
	private static final int N_SAMPLES = 20000;
	/** Cells per axis the packed cell key can hold. */
	private static final int MAX_CELLS_PER_AXIS = (1 << 21) - 1;
	/** The 26 directions to the neighbours of a cubic lattice, unit length. */
	private static final float[] DIRECTIONS = new float[26 * 3];
	static {
		int k = 0;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dz = -1; dz <= 1; dz++) {
					if (dx == 0 && dy == 0 && dz == 0) continue;
					float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
					DIRECTIONS[k++] = dx / len;
					DIRECTIONS[k++] = dy / len;
					DIRECTIONS[k++] = dz / len;
				}
			}
		}
	}

	private final float[][] _coordsParts;
	/** Results per part; entries given to the constructor are filled in place. */
	private final byte[][] _levelsParts;
	private final byte[][] _normalsParts;
	private float _distance;
	private volatile float _progress;

	// all parts together
	private float[] _xyz;
	private int _nParticles;
	private float _minX, _minY, _minZ, _range;

	// uniform grid: cell key -> cell id by open addressing, particles sorted by cell
	private float _cell;
	private long[] _keys;
	private int[] _ids;
	private int _mask;
	private int _nCells;
	private int[] _cellStart;
	private int[] _cellParticles;
	private int[] _neighbors = new int[64];

	/** typeOfSurfaceLevels and typeOfNormals (the viewer passes 20 and 2) are not used: the results are always bytes. */
	public ParticleSurfaceExtractor(float[] coords, int typeOfSurfaceLevels, int typeOfNormals) {
		this(new float[][] { coords }, new byte[1][], new byte[1][]);
	}

	public ParticleSurfaceExtractor(float[][] coordsMultiParts, int typeOfSurfaceLevels, int typeOfNormals) {
		this(coordsMultiParts, new byte[coordsMultiParts.length][], new byte[coordsMultiParts.length][]);
	}

	/** The results are written into surfaceLevels and normals. */
	public ParticleSurfaceExtractor(float[] coords, byte[] surfaceLevels, byte[] normals) {
		this(new float[][] { coords }, new byte[][] { surfaceLevels }, new byte[][] { normals });
	}

	/** The results are written into the arrays of each part. */
	public ParticleSurfaceExtractor(float[][] coordsMultiParts, byte[][] surfaceLevelsMultiParts, byte[][] normalsMultiParts) {
		_coordsParts = coordsMultiParts;
		_levelsParts = surfaceLevelsMultiParts;
		_normalsParts = normalsMultiParts;
	}

	public static String getBuildNumber() {
		return "stand-in";
	}

	/** Extracts the surface, estimating the particle distance from the coordinates. */
	public void extractSurface(int nLayers) {
		_progress = 0f;
		gatherCoords();
		_distance = estimateDistance();
		extract(nLayers);
	}

	/** Extracts the surface with the given particle distance. */
	public void extractSurface(int nLayers, float distance) {
		_progress = 0f;
		gatherCoords();
		_distance = distance > 0f ? distance : estimateDistance();
		extract(nLayers);
	}

	public float getDistance() {
		return _distance;
	}

	public float getProgress() {
		return _progress;
	}

	public byte[] getSurfaceLevelsByte() {
		return _levelsParts[0];
	}

	public byte[] getNormalsByte() {
		return _normalsParts[0];
	}

	public byte[][] getSurfaceLevelsByteMultiParts() {
		return _levelsParts;
	}

	public byte[][] getNormalsByteMultiParts() {
		return _normalsParts;
	}

	/** Concatenates the parts and computes their bounding box. */
	private void gatherCoords() {
		int n = 0;
		for (float[] part : _coordsParts) {
			if (part != null) n += part.length / 3;
		}
		_xyz = new float[n * 3];
		int offset = 0;
		for (float[] part : _coordsParts) {
			if (part == null) continue;
			System.arraycopy(part, 0, _xyz, offset, part.length / 3 * 3);
			offset += part.length / 3 * 3;
		}
		_nParticles = n;
		float[] box = ComputeBoundingBox.computeBoundingBox(_xyz);
		_minX = box[0];
		_minY = box[1];
		_minZ = box[2];
		_range = n > 0 ? Math.max(box[3] - _minX, Math.max(box[4] - _minY, box[5] - _minZ)) : 0f;
	}

	/** Median distance to the nearest other particle, over a sample of the particles. */
	private float estimateDistance() {
		int n = _nParticles;
		if (n < 2 || !(_range > 0f)) return _range > 0f ? _range : 1f;
		// shrink the cells until they hold a few particles each
		float h = _range / (float) Math.cbrt(n);
		for (int it = 0; it < 6; it++) {
			buildGrid(h);
			float occupancy = (float) n / _nCells;
			if (occupancy <= 8f) break;
			h = _cell / (float) Math.cbrt(occupancy / 2f);
		}
		h = _cell;
		float eps2 = _range * 1e-6f * (_range * 1e-6f);
		int step = Math.max(1, n / N_SAMPLES);
		float[] found = new float[n / step + 1];
		int nFound = 0;
		for (int i = 0; i < n; i += step) {
			float x = _xyz[i * 3], y = _xyz[i * 3 + 1], z = _xyz[i * 3 + 2];
			int ix = cellIndex(x, _minX), iy = cellIndex(y, _minY), iz = cellIndex(z, _minZ);
			float best = Float.POSITIVE_INFINITY;
			for (int r = 0; r <= 3; r++) {
				for (int dx = -r; dx <= r; dx++) {
					for (int dy = -r; dy <= r; dy++) {
						for (int dz = -r; dz <= r; dz++) {
							if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != r) continue;
							int c = cellId(ix + dx, iy + dy, iz + dz);
							if (c < 0) continue;
							for (int m = _cellStart[c]; m < _cellStart[c + 1]; m++) {
								int j = _cellParticles[m];
								float ex = _xyz[j * 3] - x, ey = _xyz[j * 3 + 1] - y, ez = _xyz[j * 3 + 2] - z;
								float d2 = ex * ex + ey * ey + ez * ez;
								if (j != i && d2 > eps2 && d2 < best) best = d2;
							}
						}
					}
				}
				// particles in cells farther out are at least r cells away
				if (best <= (r * h) * (r * h)) break;
			}
			if (best < Float.POSITIVE_INFINITY) found[nFound++] = (float) Math.sqrt(best);
			_progress = 0.2f * i / n;
		}
		if (nFound == 0) return _range;
		Arrays.sort(found, 0, nFound);
		return found[nFound / 2];
	}

	/** Finds the surface particles, their normals and the layers beneath, then hands the results out per part. */
	private void extract(int nLayers) {
		int n = _nParticles;
		float d = _distance;
		byte[] levels = new byte[n];
		byte[] normals = new byte[n * 3];
		Arrays.fill(levels, (byte) nLayers);
		int[] frontier = new int[n];
		int nFrontier = 0;
		buildGrid(RADIUS_RATIO * d);
		float radius2 = RADIUS_RATIO * d * RADIUS_RATIO * d;
		for (int i = 0; i < n; i++) {
			int count = gatherNeighbors(i, radius2);
			float x = _xyz[i * 3], y = _xyz[i * 3 + 1], z = _xyz[i * 3 + 2];
			// offset of the particle from the centroid of its neighbours
			float ox = 0f, oy = 0f, oz = 0f;
			for (int m = 0; m < count; m++) {
				int j = _neighbors[m];
				ox += x - _xyz[j * 3];
				oy += y - _xyz[j * 3 + 1];
				oz += z - _xyz[j * 3 + 2];
			}
			if (count > 0) {
				ox /= count;
				oy /= count;
				oz /= count;
			}
			float len = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
			boolean onSurface = count == 0;
			float nx = 0f, ny = 0f, nz = 0f;
			if (count > 0 && len > OFFSET_RATIO * d) {
				onSurface = true;
				nx = ox / len;
				ny = oy / len;
				nz = oz / len;
			}
			else if (count > 0) {
				// a neighbourhood with an empty direction (e.g. a sheet one particle thick) is on the surface too
				int covered = 0;
				for (int m = 0; m < count && covered != (1 << 26) - 1; m++) {
					int j = _neighbors[m];
					float vx = _xyz[j * 3] - x, vy = _xyz[j * 3 + 1] - y, vz = _xyz[j * 3 + 2] - z;
					float cosLen = COS_CONE * (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
					for (int k = 0; k < 26; k++) {
						if (vx * DIRECTIONS[k * 3] + vy * DIRECTIONS[k * 3 + 1] + vz * DIRECTIONS[k * 3 + 2] > cosLen) {
							covered |= 1 << k;
						}
					}
				}
				float bestDot = Float.NEGATIVE_INFINITY;
				for (int k = 0; k < 26; k++) {
					if ((covered & (1 << k)) != 0) continue;
					float dot = ox * DIRECTIONS[k * 3] + oy * DIRECTIONS[k * 3 + 1] + oz * DIRECTIONS[k * 3 + 2];
					if (dot > bestDot) {
						bestDot = dot;
						onSurface = true;
						nx = DIRECTIONS[k * 3];
						ny = DIRECTIONS[k * 3 + 1];
						nz = DIRECTIONS[k * 3 + 2];
					}
				}
			}
			if (onSurface) {
				levels[i] = 0;
				normals[i * 3] = (byte) Math.round(nx * 127f);
				normals[i * 3 + 1] = (byte) Math.round(ny * 127f);
				normals[i * 3 + 2] = (byte) Math.round(nz * 127f);
				frontier[nFrontier++] = i;
			}
			if ((i & 4095) == 0) _progress = 0.2f + 0.7f * i / n;
		}
		// layers beneath: breadth-first from the surface, one short neighbour step per layer
		float hop2 = HOP_RATIO * d * HOP_RATIO * d;
		int[] next = new int[n];
		for (int k = 1; k < nLayers; k++) {
			int nNext = 0;
			for (int f = 0; f < nFrontier; f++) {
				int count = gatherNeighbors(frontier[f], hop2);
				for (int m = 0; m < count; m++) {
					int j = _neighbors[m];
					if (levels[j] > k) {
						levels[j] = (byte) k;
						next[nNext++] = j;
					}
				}
			}
			int[] tmp = frontier;
			frontier = next;
			next = tmp;
			nFrontier = nNext;
			_progress = 0.9f + 0.1f * k / nLayers;
		}
		// split per part, into the given arrays where there are any
		int offset = 0;
		for (int p = 0; p < _coordsParts.length; p++) {
			int np = _coordsParts[p] == null ? 0 : _coordsParts[p].length / 3;
			if (_levelsParts[p] == null || _levelsParts[p].length < np) _levelsParts[p] = new byte[np];
			if (_normalsParts[p] == null || _normalsParts[p].length < np * 3) _normalsParts[p] = new byte[np * 3];
			System.arraycopy(levels, offset, _levelsParts[p], 0, np);
			System.arraycopy(normals, offset * 3, _normalsParts[p], 0, np * 3);
			offset += np;
		}
		_keys = null;
		_ids = null;
		_cellStart = null;
		_cellParticles = null;
		_xyz = null;
		_progress = 1f;
	}

	/** Collects into _neighbors the other particles within sqrt(r2) of particle i (r2 at most the cell size squared). */
	private int gatherNeighbors(int i, float r2) {
		float x = _xyz[i * 3], y = _xyz[i * 3 + 1], z = _xyz[i * 3 + 2];
		int ix = cellIndex(x, _minX), iy = cellIndex(y, _minY), iz = cellIndex(z, _minZ);
		int count = 0;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dz = -1; dz <= 1; dz++) {
					int c = cellId(ix + dx, iy + dy, iz + dz);
					if (c < 0) continue;
					for (int m = _cellStart[c]; m < _cellStart[c + 1]; m++) {
						int j = _cellParticles[m];
						float ex = _xyz[j * 3] - x, ey = _xyz[j * 3 + 1] - y, ez = _xyz[j * 3 + 2] - z;
						if (j == i || ex * ex + ey * ey + ez * ez > r2) continue;
						if (count == _neighbors.length) _neighbors = Arrays.copyOf(_neighbors, count * 2);
						_neighbors[count++] = j;
					}
				}
			}
		}
		return count;
	}

	/** Sorts the particles into cubic cells of size cell. */
	private void buildGrid(float cell) {
		if (cell < _range / (MAX_CELLS_PER_AXIS - 1)) cell = _range / (MAX_CELLS_PER_AXIS - 1);
		if (!(cell > 0f)) cell = 1f;
		_cell = cell;
		int n = _nParticles;
		int capacity = Integer.highestOneBit(Math.max(n, 1)) * 4;
		_keys = new long[capacity];
		Arrays.fill(_keys, -1L);
		_ids = new int[capacity];
		_mask = capacity - 1;
		_nCells = 0;
		int[] cellOf = new int[n];
		int[] counts = new int[n + 1];
		for (int i = 0; i < n; i++) {
			long key = key(cellIndex(_xyz[i * 3], _minX), cellIndex(_xyz[i * 3 + 1], _minY), cellIndex(_xyz[i * 3 + 2], _minZ));
			int slot = slot(key);
			if (_keys[slot] < 0) {
				_keys[slot] = key;
				_ids[slot] = _nCells++;
			}
			cellOf[i] = _ids[slot];
			counts[cellOf[i]]++;
		}
		_cellStart = new int[_nCells + 1];
		for (int c = 0; c < _nCells; c++) {
			_cellStart[c + 1] = _cellStart[c] + counts[c];
		}
		_cellParticles = new int[n];
		int[] fill = Arrays.copyOf(_cellStart, _nCells);
		for (int i = 0; i < n; i++) {
			_cellParticles[fill[cellOf[i]]++] = i;
		}
	}

	private int cellIndex(float value, float min) {
		return Math.min((int) ((value - min) / _cell), MAX_CELLS_PER_AXIS);
	}

	private static long key(int ix, int iy, int iz) {
		return ((long) ix << 42) | ((long) iy << 21) | iz;
	}

	/** Slot of the key in the table: the one holding it, or the empty one where it would go. */
	private int slot(long key) {
		int slot = (int) ((key * 0x9E3779B97F4A7C15L) >>> 32) & _mask;
		while (_keys[slot] >= 0 && _keys[slot] != key) {
			slot = (slot + 1) & _mask;
		}
		return slot;
	}

	/** Cell id of the cell at the given indices, or -1 when no particle lies in it. */
	private int cellId(int ix, int iy, int iz) {
		if (ix < 0 || iy < 0 || iz < 0 || ix > MAX_CELLS_PER_AXIS || iy > MAX_CELLS_PER_AXIS || iz > MAX_CELLS_PER_AXIS) return -1;
		int slot = slot(key(ix, iy, iz));
		return _keys[slot] < 0 ? -1 : _ids[slot];
	}
}
