/*
 * Parses a binary particle file with a small header (version, comment, particle count, particle
 * distance), an item table of labels with numeric-type names, and then one record per particle.
 * Items whose labels IOUtil recognises as x, y or z go into the coordinate array. Other items are
 * split by type into int and float value tables indexed [item][particle]. A first pass over the
 * item table counts items to size the label arrays, and a second pass fills them in header order
 * before the particle records are read. Each record ends with three normal bytes and a surface
 * level byte, the layout PVBFileWriter produces.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.IOException;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class PVBFileReader implements AcceptableFileReader {
	// ファイル形式のバージョン名
	private static final String FORMAT_VERSION = "ver.1.0";

	// 次元数 (3次元から変更の場合は要検討)
	private static final int NUM_DIMENSION = 3;

	private Logger _logger;

	private FileEntity _fileEntity = null;

	private int _nParticles = 0;

	// 1点当たり3要素を格納 (3次元)
	private float[] _coords = null;

	/**
	 * _nItems counts every item including coordinates; _nItemsInt and _nItemsFloat count only
	 * non-coordinate items of type 1 and 2.
	 */
	private int _nItems = 0;
	private int _nItemsInt = 0;
	private int _nItemsFloat = 0;
	private String[] _labels = null;

	// x, y, z以外の項目を格納
	private String[] _labelsExceptingCoordinates;

	// 数値の種類 (1 = int, 2 = float)
	private int[] _numericalTypes = null;

	private String[] _labelsInt = null;
	private String[] _labelsFloat = null;
	private int[][] _valuesInt = null;
	private float[][] _valuesFloat = null;

	/** 粒子間距離 */
	private float _particleDistance = 0;

	private byte[] _normals = null;;
	private byte[] _surfaceLevels = null;;

	private String _comment = null;;

	private boolean _isSuccess = false;;

	private float _progress = 0;;
	/**
	 * volatile so cancel() from another thread stops the particle loop.
	 */
	private volatile boolean _isCanceled = false;

	public PVBFileReader(FileEntity fileEntity) {
		_logger = Logger.getLogger(this.getClass().getName());;
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_fileEntity = fileEntity;
		_isCanceled = false;
		_progress = 0f;
	}

	@Override
	public void saveCacheFile() { }

	@Override
	public void read() {
		_logger.info("read particle viewer binary file : " + _fileEntity.getPath());
		_isSuccess = false;

		BinaryFileReader bfr = null;
		byte[] buffer = new byte[4];
		_progress = 0;
		try {
			// Data comes from the FileEntity's input stream; this reader uses no cache file.
			bfr = new BinaryFileReader(_fileEntity.getInputStream());

			// バージョンを読み込み
			int nBytesVersion = bfr.readByte();
			// Each string field is a one-byte length followed by that many bytes, decoded with the
			// platform default charset.
			byte[] bytesVersion = bfr.readCertainLength(nBytesVersion);
			String version = new String(bytesVersion);

			// コメントを読み込み
			int nBytesComment = bfr.readByte();
			byte[] bytesComment = null;
			String strComment = null;
			// A length of zero means no comment bytes follow.
			if(nBytesComment > 0) {
				bytesComment = bfr.readCertainLength(nBytesComment);
			}

			// 粒子数を読み込み
			int nBytesNumParticles = bfr.readByte();
			// The one-byte tag gives the size of the value that follows; only 4 is handled, and
			// with any other tag nothing is read and _nParticles stays 0.
			if(nBytesNumParticles == 4) {
				_nParticles = bfr.readInt();
			}

			// 粒子間距離を読み込み
			int nBytesParticleDistance = bfr.readByte();
			// Same tag scheme; _particleDistance keeps 0 when the tag is not 4.
			if(nBytesParticleDistance == 4) {
				_particleDistance = bfr.readFloat();
			}

			// 項目数を読み込み
			_nItems = bfr.readInt();
			// With 1 element per item this only rejects a negative count.
			checkCount(_nItems, 1);
			_labels = new String[_nItems];
			_numericalTypes = new int[_nItems];
			_nItemsInt = 0;
			_nItemsFloat = 0;
			int nItemsExceptingCoordinates = 0;

			for(int iItem=0; iItem<_nItems; iItem++) {
				// ラベルを読み込み
				int nBytesLabel = bfr.readByte();
				byte[] bytesLabel = bfr.readCertainLength(nBytesLabel);

				// 数値の種類を読み込み
				int nBytesNumericalTypeLabel = bfr.readByte();
				byte[] bytesNumericalTypeLabel = bfr.readCertainLength(nBytesNumericalTypeLabel);

				String label = new String(bytesLabel);
				String numericalTypeLabel = new String(bytesNumericalTypeLabel);

				// 内部番号に変換
				int numericalType = IOUtil.toNumericalType(numericalTypeLabel);

				// The code below treats type 1 as int and 2 as float; an item of another type is
				// listed in _labelsExceptingCoordinates but gets no value row and takes no bytes
				// in particle records.
				_labels[iItem] = label;
				_numericalTypes[iItem] = numericalType;

				// 項目をカウント
				if(! IOUtil.isCoordinateXYZLabel(label)) { // x, y, z以外のラベル
					// For labels x, y, z, id (int), p (float) this yields _nItemsInt = 1,
					// _nItemsFloat = 1 and two non-coordinate items.
					if(numericalType == 1) _nItemsInt+=1; // Int
					else if(numericalType == 2) _nItemsFloat+=1; // Float

					nItemsExceptingCoordinates++;
				}
			}

			// 項目に合わせて配列を準備
			_labelsInt = new String[_nItemsInt];
			_labelsFloat = new String[_nItemsFloat];
			_labelsExceptingCoordinates = new String[nItemsExceptingCoordinates];

			// ラベルを収納
			_nItemsInt = 0;
			_nItemsFloat = 0;
			nItemsExceptingCoordinates = 0;
			for(int iItem=0; iItem<_nItems; iItem++) {
				String label = _labels[iItem];
				int numericalType = _numericalTypes[iItem];

				if(! IOUtil.isCoordinateXYZLabel(label)) {
					if(numericalType == 1) {
						_labelsInt[_nItemsInt] = label;
						_nItemsInt+=1;
					} else if(numericalType == 2) {
						_labelsFloat[_nItemsFloat] = label;
						_nItemsFloat+=1;
					}
					_labelsExceptingCoordinates[nItemsExceptingCoordinates] = label;
					nItemsExceptingCoordinates++;
				}
			}

			// 値を収納する配列を準備
			checkCount(_nParticles, 3);
			// _nParticles is validated only here, after the item table has been read.
			_coords = new float[_nParticles * 3]; // 1点当たり3要素を格納する (i*3 + 0, 1, 2でそれぞれx, y, z)
			_normals = new byte[_nParticles * 3]; // 1点当たり3要素を格納する (i*3 + 0, 1, 2でそれぞれx, y, z)
			_surfaceLevels = new byte[_nParticles];

			// One row per int item in _labelsInt order, one column per particle.
			_valuesInt = new int[_nItemsInt][_nParticles];
			_valuesFloat = new float[_nItemsFloat][_nParticles];

			for(int iParticle=0; iParticle<_nParticles; iParticle++) {
				// A cancel leaves the arrays partly filled, and read then reports failure.
				if(_isCanceled) break;
				_progress = 1f * iParticle / _nParticles;

				// These count int and float items met so far in the record, so the k-th int item
				// goes to row k; for x, y, z, id, p a record holds 20 bytes of values before the 4
				// trailing bytes.
				int tmpCountInt = 0;
				int tmpCountFloat = 0;
				for(int iItem=0; iItem<_nItems; iItem++) {
					String label = _labels[iItem];

					if(IOUtil.isCoordinateXLabel(label)) {
						float x = bfr.readFloat();
						_coords[iParticle * 3] = x;
					} else if(IOUtil.isCoordinateYLabel(label)) {
						float y = bfr.readFloat();
						_coords[iParticle * 3 + 1] = y;
					} else if(IOUtil.isCoordinateZLabel(label)) {
						float z = bfr.readFloat();
						_coords[iParticle * 3 + 2] = z;
					} else if(_numericalTypes[iItem] == 1) {
						int value = bfr.readInt();
						_valuesInt[tmpCountInt][iParticle] = value;
						tmpCountInt++;
					} else if(_numericalTypes[iItem] == 2) {
						float value = bfr.readFloat();
						_valuesFloat[tmpCountFloat][iParticle] = value;
						tmpCountFloat++;
					}
				}

				// 法線成分・表層粒子レベルを読み込み;
				byte nx = bfr.readByte();
				byte ny = bfr.readByte();
				byte nz = bfr.readByte();
				byte surfaceLevel = bfr.readByte();

				_normals[iParticle * 3 + 0] = nx;
				_normals[iParticle * 3 + 1] = ny;
				_normals[iParticle * 3 + 2] = nz;
				_surfaceLevels[iParticle] = surfaceLevel;
			}

			// 読み込み成功
			_isSuccess = !_isCanceled;

		} catch(Exception e) {
			// Any exception, such as a truncated file, marks failure but keeps the arrays already
			// allocated.
			_isSuccess = false;
			e.printStackTrace();
		}

		if(bfr!=null) {
			try { bfr.close(); } catch(Exception e) {e.printStackTrace();}
		}
		_logger.info("finish reading particle viewer binary file : " + _fileEntity.getPath());
	}

	public float[] getCoords() {
		return _coords;
	}

	public byte[] getNormals() {
		return _normals;
	}

	public byte[] getSurfaceLevels() {
		return _surfaceLevels;
	}

	public float getParticleDistance() {
		return _particleDistance;
	}

	private static void checkCount(int count, int elementsPerCount) throws IOException {
		if(count < 0 || count > Integer.MAX_VALUE / elementsPerCount) {
			throw new IOException("Invalid count : " + count);
		}
	}

	/**
	 * Only non-coordinate labels; getLabelsRaw returns every item, including x, y and z, in file
	 * order.
	 */
	public String[] getLabels() {
		return _labelsExceptingCoordinates;
	}

	public String[] getLabelsRaw() {
		return _labels;
	}

	public String[] getLabelsInt() {
		return _labelsInt;
	}

	public String[] getLabelsFloat() {
		return _labelsFloat;
	}

	public int[][] getValuesInt() {
		return _valuesInt;
	}

	public float[][] getValuesFloat() {
		return _valuesFloat;
	}

	/**
	 * Entry i is the type of getLabelsRaw()[i].
	 */
	public int[] getNumericalTypes() {
		return _numericalTypes;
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
