/*
 * Writes particle data in the binary layout that PVBFileReader parses: version and optional
 * comment strings, tagged particle count and particle distance, and an item table of labels and
 * numeric-type names. For each particle it then writes the item values in label order, followed by
 * three normal bytes and a surface level byte. The constructor only stores references to the
 * caller's arrays and takes item counts from the label arrays. setComment may be called before
 * write(), which does all the output and records success.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.File;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.writer.AcceptableFileWriter;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class PVBFileWriter implements AcceptableFileWriter {
	// ファイル形式のバージョン名
	private static final String FORMAT_VERSION = "ver.1.0";

	// 次元数 (3次元から変更の場合は要検討)
	private static final int NUM_DIMENSION = 3;

	private Logger _logger;

	private File _file = null;

	private int _nParticles = 0;

	// 1点当たり3要素を格納 (3次元)
	private float[] _coords = null;

	private int _nItems = 0;
	private int _nItemsInt = 0;
	private int _nItemsFloat = 0;
	private String[] _labels = null;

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
	private boolean _isCanceled = false;

	/**
	 * labels must be non-null since its length is read, while null labelsInt or labelsFloat count
	 * as zero items. valuesInt[k] must hold the k-th non-coordinate int item of labels for at
	 * least nParticles particles, likewise valuesFloat. coords and normals need 3 * nParticles
	 * entries and surfaceLevels nParticles.
	 */
	public PVBFileWriter(File file, int nParticles, float[] coords,
			String[] labels, int[] numericalTypes, String[] labelsInt, int[][] valuesInt, String[] labelsFloat, float[][] valuesFloat, float particleDistance,
			byte[] normals, byte[] surfaceLevels) {
		_logger = Logger.getLogger(this.getClass().getName());;
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_file = file;
		_nParticles = nParticles;
		_coords = coords;
		_labels = labels;
		_numericalTypes = numericalTypes;
		_labelsInt = labelsInt;
		_valuesInt = valuesInt;
		_labelsFloat = labelsFloat;
		_valuesFloat = valuesFloat;
		_particleDistance = particleDistance;
		_normals = normals;
		_surfaceLevels = surfaceLevels;
		_nItems = _labels.length;
		if(_labelsInt != null) _nItemsInt = _labelsInt.length;
		else _nItemsInt = 0;
		if(_labelsFloat != null) _nItemsFloat = _labelsFloat.length;
		else _nItemsFloat = 0;

		_isCanceled = false;
		_progress = 0f;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

	public void write() {
		_logger.info("save particle viewer binary file : " + _file.getAbsolutePath());
		_isSuccess = false;

		BinaryFileWriter bfw = null;
		byte[] buffer = new byte[4];
		_progress = 0;
		try {
			// バイナリファイルの書込ストリームを取得
			bfw = new BinaryFileWriter(_file);

			// バージョンを保存
			byte[] bytesVersion = FORMAT_VERSION.getBytes();
			// Strings use the platform default charset, the same one the reader decodes with; each
			// length goes through writeIntAsByte to match the single readByte the reader uses for
			// it.
			int nBytesVersion = bytesVersion.length;
			bfw.writeIntAsByte(nBytesVersion);
			bfw.writeByteArray(bytesVersion, 0, nBytesVersion);

			// コメントを保存
			if(_comment != null) {
				byte[] bytesComment = null;
				int nBytesComment = 0;
				bytesComment = _comment.getBytes();
				nBytesComment = bytesComment.length;
				bfw.writeIntAsByte(nBytesComment);
				bfw.writeByteArray(bytesComment, 0, nBytesComment);
			} else {
				// A zero length tells the reader that no comment bytes follow.
				bfw.writeIntAsByte(0);
			}

			// 粒子数を保存
			bfw.writeIntAsByte(4);
			// The preceding tag 4 is what PVBFileReader needs before it reads the int count; the
			// distance below uses the same tag.
			bfw.writeInt(_nParticles);

			// 粒子間距離
			bfw.writeIntAsByte(4);
			bfw.writeFloat(_particleDistance);

			// 全項目数を保存
			int nItems = _labels.length;
			// The item count is a full int, unlike the one-byte string lengths.
			bfw.writeInt(nItems);

			for(int iItem=0; iItem<nItems; iItem++) {
				String label = _labels[iItem];
				int numericalType = _numericalTypes[iItem];

				// ラベルを保存
				String numericalTypeLabel = IOUtil.toNumericalTypeLabel(numericalType);

				byte[] bytesLabel = label.getBytes();
				byte[] bytesNumericalTypeLabel = numericalTypeLabel.getBytes();

				int nBytesLabel = bytesLabel.length;
				int nBytesNumericalTypeLabel = bytesNumericalTypeLabel.length;

				bfw.writeIntAsByte(nBytesLabel);
				bfw.writeByteArray(bytesLabel, 0, nBytesLabel);
				bfw.writeIntAsByte(nBytesNumericalTypeLabel);
				bfw.writeByteArray(bytesNumericalTypeLabel, 0, nBytesNumericalTypeLabel);
			}

			// 情報を保存 (x, y, z, そしてそれ以外の情報)
			for(int iParticle=0; iParticle<_nParticles; iParticle++) {
				// Fraction in [0, 1) of particles written so far.
				_progress = 1f * iParticle / _nParticles;

				// As in the reader, the k-th non-coordinate int item in _labels takes its values
				// from row k of _valuesInt, and likewise for floats.
				int tmpCountInt = 0;
				int tmpCountFloat = 0;
				for(int iItem=0; iItem<nItems; iItem++) {
					String label = _labels[iItem];

					if(IOUtil.isCoordinateXLabel(label)) {
						float x = _coords[iParticle * 3];
						bfw.writeFloat(x);
					} else if(IOUtil.isCoordinateYLabel(label)) {
						float y = _coords[iParticle * 3 + 1];
						bfw.writeFloat(y);
					} else if(IOUtil.isCoordinateZLabel(label)) {
						float z = _coords[iParticle * 3 + 2];
						bfw.writeFloat(z);
					} else if(_numericalTypes[iItem] == 1) {
						int value = _valuesInt[tmpCountInt][iParticle];
						bfw.writeInt(value);
						tmpCountInt++;
					} else if(_numericalTypes[iItem] == 2) {
						float value = _valuesFloat[tmpCountFloat][iParticle];
						bfw.writeFloat(value);
						tmpCountFloat++;
					}
				}
				// 法線成分・表層粒子レベルを保存
				byte nx = _normals[iParticle * 3 + 0];
				byte ny = _normals[iParticle * 3 + 1];
				byte nz = _normals[iParticle * 3 + 2];
				byte surfaceLevel = _surfaceLevels[iParticle];

				// The four trailing bytes are gathered in a reused 4-byte buffer and written in
				// one call.
				buffer[0] = nx;
				buffer[1] = ny;
				buffer[2] = nz;
				buffer[3] = surfaceLevel;
				bfw.writeByteArray(buffer, 0, 4);
			}

			// 保存成功
			_isSuccess = true;

		} catch(Exception e) {
			// On any exception the flag stays false, and whatever was written before the failure
			// remains in the file.
			_isSuccess = false;
			e.printStackTrace();
		}

		if(bfw!=null) {
			try { bfw.close(); } catch(Exception e) {e.printStackTrace();}
		}
		_logger.info("finish saving particle viewer binary file : " + _file.getAbsolutePath());
	}

	public boolean isSuccess() {
		return _isSuccess;
	}

	public void cancel() {
		_isCanceled = true;
	}

	public float getProgress() {
		return _progress;
	}
}
