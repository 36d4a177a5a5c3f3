/*
 * Loads particle coordinates for the viewer from one of two sources: the binary cache file whose
 * path comes from the FileEntity, or, if that fails, a plain-text particle list. It can also write
 * the binary cache back. The constructor checks once whether the cache exists. read() tries the
 * cache first and falls back to the text file, storing results in array fields that the getters
 * expose. A text read fills only coordinates and particle distance, while a cache read also fills
 * normals and surface levels. saveCacheFile() uses all three arrays and overwrites the same
 * success flag that read() sets.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class PARFileReader implements AcceptableFileReader {
	final private Logger _logger =  Logger.getLogger(this.getClass().getName());;

	private FileEntity _fileEntity;

	// 1点当たり3要素を格納する (i*3 + 0, 1, 2でそれぞれx, y, z)
	private float[] _coords;

	/**
	 * Three signed bytes per particle, laid out like _coords; filled by a cache read or by
	 * setNormals.
	 */
	private byte[] _normals;
	/**
	 * One byte per particle; its length is the particle count that saveCacheFile writes.
	 */
	private byte[] _surfaceLevels;

	private float _particleDistance;

	/**
	 * Set only in the constructor, so a cache written later by saveCacheFile is not seen by read()
	 * on this instance.
	 */
	private File _cacheFile;
	private boolean _existCacheFile;
	/**
	 * Holds the result of whichever of read() or saveCacheFile() ran last.
	 */
	private boolean _isSuccess;

	/**
	 * Fraction in [0, 1) of particles handled by the current pass; reset to 0 at the start of each
	 * read pass and of saving.
	 */
	private float _progress;
	/**
	 * volatile so a cancel() from another thread is seen by the particle loops; nothing clears it
	 * after construction.
	 */
	private volatile boolean _isCanceled;

	/**
	 * コンストラクタ
	 *
	 * @param fileEntity
	 */
	public PARFileReader(FileEntity fileEntity) {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		_fileEntity = fileEntity;
		_cacheFile = _fileEntity.getCacheFile();

		_coords = null;
		_normals = null;
		_surfaceLevels = null;
		_particleDistance = -1;

		_isCanceled = false;
		_progress = 0f;

		checkCacheFile();
	}

	/**
	 * キャッシュファイルがあるかどうかを調べる
	 */
	private void checkCacheFile() {
		File cacheDir = _cacheFile.getParentFile();
		// Creating the directory here puts it in place before saveCacheFile writes the cache into
		// it.
		if(!cacheDir.exists()) cacheDir.mkdirs();

		boolean flgExists = _cacheFile.exists();
		if(flgExists) {
			_logger.info("Cache file found : " +_cacheFile.getAbsolutePath());
		} else {
			_logger.info("Cache file not found : " +_cacheFile.getAbsolutePath());
		}

		_existCacheFile = flgExists;
	}

	/**
	 * ファイル読み込みを開始
	 */
	@Override
	public void read() {
		_isSuccess = false;

		// The cache is tried only if it existed at construction; a corrupt or short cache leaves
		// _isSuccess false so the text read below runs instead.
		if(_existCacheFile && !_isSuccess) {
			_isSuccess = readCache(false);
		}

		if(!_isSuccess) {
			// On this path _normals and _surfaceLevels stay null unless given through the setters,
			// which saveCacheFile then needs.
			_isSuccess = readRegular(false);
		}
	}

	/**
	 * 通常のファイル読み込み (キャッシュファイルが無い場合に使用)
	 */
	private boolean readRegular(boolean isNIOMode) {
		// 返引するisSuccessを最初true, falseにする
		boolean isSuccess = true;

		_logger.info("### Start reading file  : " +_fileEntity.getPath());

		BufferedReader br = null;
		String line = null;
		String[] lineSplit = null;
		_progress = 0;
		try {
			br = IOUtil.getBufferedReader(_fileEntity, isNIOMode);
		} catch (Exception e) {
			isSuccess = false; // エラーが発生
			_logger.info("Failed to open file : " + _fileEntity.getPath());
		}

		if(isSuccess) {
			// 1行ずつ読込
			int linecount = 0;
			try {
				// The first line must hold only the particle count, e.g. "1000"; an empty file
				// gives a null line, and the resulting exception is caught below as a failure.
				line = br.readLine();
				linecount++;

				// 粒子数を読み込み
				int nParticles = Integer.parseInt(line.trim());
				// With 3 elements per particle this rejects negatives and anything above
				// 715,827,882 (Integer.MAX_VALUE / 3), so nParticles * 3 stays within int.
				checkCount(nParticles, 3);
				_coords = new float[nParticles * 3]; // 1点当たり3要素を格納する (i*3 + 0, 1, 2でそれぞれx, y, z)
				_logger.info("Number of particles : " + nParticles);

				// 粒子数分だけx, y, zを読み込み
				int ix3 = 0;
				// Starts at infinity and is replaced by IOUtil.computeParticleDistance only after
				// the loop finishes without an exception.
				_particleDistance = Float.POSITIVE_INFINITY;
				for(int i = 0; i < nParticles && !_isCanceled; i++) {
					_progress = 1f * i / nParticles;
					line = br.readLine();
					linecount++;

					// x, y, zの部分を取得し, floatにキャストする
					lineSplit = line.trim().split("[\\s]+");
					// Each trimmed line is split on runs of whitespace, e.g. "1.0  2.5\t-3" gives
					// three tokens; tokens past the third are ignored, while fewer than three, a
					// non-number or a missing line throws and ends the read as a failure.
					float x = Float.parseFloat(lineSplit[0]);
					float y = Float.parseFloat(lineSplit[1]);
					float z = Float.parseFloat(lineSplit[2]);

					// 座標値を配列に追加
					_coords[ix3] = x;
					_coords[ix3 + 1] = y;
					_coords[ix3 + 2] = z;
					ix3+=3;
				}
			} catch(Exception e) {
				isSuccess = false;
				_logger.info("Error occured in reading PAR file at " + linecount + "th line.");
			}
		}

		if(br!=null) {
			try { br.close(); } catch(Exception e) {e.printStackTrace();}
		}

		// 開放処理
		if(!isSuccess) {
			// On failure only coordinates are dropped; normals and surface levels are left as they
			// were.
			_coords = null;
		} else {
			_particleDistance = IOUtil.computeParticleDistance(_coords);;
		}

		return isSuccess;
	}

	/**
	 * キャッシュファイル読み込み (キャッシュファイルが存在する場合に使用)
	 */
	private boolean readCache(boolean isNIOMode) {
		// 返引するisSuccessを最初true, falseにする
		boolean isSuccess = true;

		BinaryFileReader bfr = null;
		_progress = 0;
		try {
			bfr = IOUtil.getBinaryFileReader(_cacheFile, isNIOMode);
		} catch (Exception e) {
			isSuccess = false; // エラーが発生
			_logger.info("Failed to open cache file : " + _cacheFile.getAbsolutePath());
		}

		if(isSuccess) {
			try {
				// 粒子数を読み込み
				int nParticles = bfr.readInt();
				// The 8-byte header is an int particle count followed by a float particle
				// distance.
				_particleDistance = bfr.readFloat();

				_logger.info("Number of particles : " + nParticles);

				checkCount(nParticles, 3);
				// ヘッダ (int + float) の後に 1点当たり float 3つと byte 4つ
				if(_cacheFile.length() - 8L < (long) nParticles * 16L) {
					// For 1000 particles the file must hold at least 8 + 16,000 = 16,008 bytes;
					// the long cast keeps nParticles * 16 from overflowing int.
					throw new IOException("Cache file is shorter than expected : " + nParticles);
				}

				_coords = new float[nParticles * 3]; // 1点当たり3要素を格納する (i*3 + 0, 1, 2でそれぞれx, y, z)
				_normals = new byte[nParticles * 3]; // 1点当たり3要素を格納する (i*3 + 0, 1, 2でそれぞれx, y, z)
				// Indexed by particle number i, not by ix3.
				_surfaceLevels = new byte[nParticles];

				// 粒子数分だけx, y, zを読み込み
				int ix3 = 0;
				for(int i = 0; i < nParticles && !_isCanceled; i++) {
					_progress = 1f * i / nParticles;

					// x, y, zの部分を取得
					float coordx = bfr.readFloat();
					float coordy = bfr.readFloat();
					float coordz = bfr.readFloat();
					// Per record the order is fixed: x, y, z floats, then normal x, y, z bytes,
					// then the surface level byte, the same order saveCacheFile writes.
					byte normalx = bfr.readByte();
					byte normaly = bfr.readByte();
					byte normalz = bfr.readByte();
					byte surfaceLevel = bfr.readByte();

					// 座標値を配列に追加
					_coords[ix3] = coordx;
					_coords[ix3 + 1] = coordy;
					_coords[ix3 + 2] = coordz;

					// 法線を配列に追加
					_normals[ix3] = normalx;
					_normals[ix3 + 1] = normaly;
					_normals[ix3 + 2] = normalz;

					// 表面レベルを配列に追加
					_surfaceLevels[i] = surfaceLevel;
					ix3+=3;
				}
			} catch(Exception e) {
				isSuccess = false;
				// isNIOMode only picks the log message here; the read path itself was chosen by
				// IOUtil.getBinaryFileReader.
				if(isNIOMode) _logger.info("Error occured in reading PAR cache file using NIO.");
				else _logger.info("Error occured in reading PAR cache file not using NIO.");
			}
		}

		if(bfr!=null) {
			try { bfr.close(); } catch(Exception e) {e.printStackTrace();}
		}

		// 開放処理
		if(!isSuccess) {
			// After an exception all three getters return null rather than partial data.
			_coords = null;
			_normals = null;
			_surfaceLevels = null;
		}

		return isSuccess;
	}

	@Override
	public void saveCacheFile() {
		_logger.info("save cache file : " + _cacheFile.getAbsolutePath());
		// After this runs, isSuccess() reports the save, not the earlier read.
		_isSuccess = false;

		BinaryFileWriter bfw = null;
		_progress = 0;
		try {
			// 粒子数を保存
			bfw = new BinaryFileWriter(_cacheFile);
			// _coords and _normals must each hold at least 3 * nParticles entries for this count.
			int nParticles = _surfaceLevels.length;
			_logger.info("Number of particles of cache file : " + nParticles);
			bfw.writeInt(nParticles);

			// 1点間距離を保存
			_logger.info("Particle distance to save : " + _particleDistance);
			bfw.writeFloat(_particleDistance);

			// Each particle adds exactly 16 bytes and 16,000,000 is a multiple of 16, so the
			// buffer fills exactly to its end after 1,000,000 particles and is flushed there.
			final int ArrayLength = 16000000;
			byte[] bytes = new byte[ArrayLength];
			int currentLength = 0;

			// 粒子数分だけx, y, z, 法線, 表面レベルを書込
			int ix3 = 0;
			for(int i = 0; i < nParticles; i++) {

				_progress = 1f * i / nParticles;

				int tmpLengthFloat = 4;
				int tmpLengthByte = 1;

				// float配列をbyte配列に収納
				IOUtil.addToByteArray(bytes, _coords[ix3], currentLength);
				currentLength += tmpLengthFloat;
				IOUtil.addToByteArray(bytes, _coords[ix3  +1], currentLength);
				currentLength += tmpLengthFloat;
				IOUtil.addToByteArray(bytes, _coords[ix3  + 2], currentLength);
				currentLength += tmpLengthFloat;

				// byte配列をbyte配列に収納
				IOUtil.addToByteArray(bytes, _normals[ix3], currentLength);
				currentLength += tmpLengthByte;
				IOUtil.addToByteArray(bytes, _normals[ix3  +1], currentLength);
				currentLength += tmpLengthByte;
				IOUtil.addToByteArray(bytes, _normals[ix3  + 2], currentLength);
				currentLength += tmpLengthByte;
				IOUtil.addToByteArray(bytes, _surfaceLevels[i], currentLength);
				currentLength += tmpLengthByte;

				// byte配列の長さが閾値を超えた場合に一斉書込
				if(currentLength >= ArrayLength || i >= nParticles -1) {
					// The last-particle test flushes the tail; e.g. 1,500,000 particles give a
					// 16,000,000-byte block and then an 8,000,000-byte block. With zero particles
					// only the 8-byte header is written.
					bfw.writeByteArray(bytes, 0, currentLength);
					currentLength = 0;
				}

				ix3+=3;
			}

			// 書込完了
			_isSuccess = true;

		} catch (Exception e) {
			_isSuccess = false;
			e.printStackTrace();
		}

		if(bfw!=null) {
			try { bfw.close(); } catch(Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * Throws IOException for a negative count or one whose product with elementsPerCount would
	 * pass Integer.MAX_VALUE, so callers' catch blocks count it as a failed read.
	 */
	private static void checkCount(int count, int elementsPerCount) throws IOException {
		if(count < 0 || count > Integer.MAX_VALUE / elementsPerCount) {
			throw new IOException("Invalid count : " + count);
		}
	}

	/**
	 * Returns the stored array itself, so caller changes affect this reader; null before any read
	 * and after a read that threw.
	 */
	public float[] getCoords() {
		return _coords;
	}

	public byte[] getNormals() {
		return _normals;
	}

	public byte[] getSurfaceLevels() {
		return _surfaceLevels;
	}

	/**
	 * -1 before any read.
	 */
	public float getParticleDistance() {
		return _particleDistance;
	}

	public void setNormals(byte[] normals) {
		this._normals = normals;
	}

	public void setSurfaceLevels(byte[] surfaceLevels) {
		this._surfaceLevels = surfaceLevels;
	}

	public void setParticleDistance(float particleDistance) {
		this._particleDistance = particleDistance;
	}

	public boolean exitstCacheFile() {
		return _existCacheFile;
	}

	public boolean isSuccess() {
		return _isSuccess;
	}

	@Override
	public void cancel() {
		_isCanceled = true;
	}

	@Override
	public float getProgress() {
		return _progress;
	}
}
