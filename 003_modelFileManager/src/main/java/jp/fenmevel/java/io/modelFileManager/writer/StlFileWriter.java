/*
 * Writes a triangle mesh, given as flat arrays of vertex coordinates, per-triangle vertex indices
 * and per-triangle normals, to a file in either ASCII or binary STL. The constructor only stores
 * the arrays and the format choice; nothing is written until write() is called, which resets the
 * success flag, picks one of the two private writers and finally sets progress to 1. Afterwards
 * isSuccess() reports whether opening, writing or closing failed, and getProgress() returns the
 * fraction of triangles already handed to the stream.
 */
package jp.fenmevel.java.io.modelFileManager.writer;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.util.Common;

/**
 * STL・binary STLをライトするクラス。
 * 
 * ASCII出力では{@link Common#EOL}が改行コードとして埋め込まれる。
 */
public class StlFileWriter implements AcceptableFileWriter {
	/**
	 * Keywords of the ASCII STL grammar; LABEL_NAME follows both solid and endsolid, and
	 * LABEL_BINARY_HEADER is the only text in the 80-byte binary header.
	 */
	private static final String LABEL_SOLID = "solid";
	private static final String LABEL_FACET_NORMAL = "facet normal";
	private static final String LABEL_OUTER_LOOP = "outer loop";
	private static final String LABEL_VERTEX = "vertex";
	private static final String LABEL_END_LOOP = "endloop";
	private static final String LABEL_END_FACET = "endfacet";
	private static final String LABEL_END_SOLID = "endsolid";
	private static final String LABEL_NAME = "stl_file";
	private static final String LABEL_BINARY_HEADER = "binary_stl_file";

	/**
	 * ロガー
	 */
	private Logger _logger = Logger.getLogger(getClass().getName());

	/**
	 * 書き込みファイル
	 */
	private File _file;

	/**
	 * 頂点の一次元座標
	 */
	private float[] _coords;

	/**
	 * 三角形の頂点の頂点インデックス
	 */
	private int[] _connectivity;

	/**
	 * 三角形の法線ベクトル
	 */
	private float[] _normals;

	/**
	 * ファイル出力の成否を記録するフラグ。
	 */
	private boolean _isSuccess;

	/**
	 * 書き込み進捗率(0〜1)
	 */
	private float _progress;

	/**
	 * バイナリ出力指定
	 */
	private boolean _toSaveAsBinary;

	/**
	 * キャンセルフラグ
	 */
	private boolean _isCanceled;

	/**
	 * コンストラクタ。
	 * 
	 * @param file
	 *            書き込み対象ファイル。
	 * @param coords
	 *            頂点座標(一次元配列)
	 * @param connectivity
	 *            三角形の頂点の頂点インデックス(一次元配列)。適切な範囲以外頂点IDが与えられた場合に動作は未定義。
	 * @param normals
	 *            三角形の法線ベクトル(一次元配列)
	 * @param toSaveAsBinary
	 *            trueの場合バイナリ形式、falseの場合ASCII形式で出力する。
	 */
	public StlFileWriter(File file, float[] coords, int[] connectivity,
			float[] normals, boolean toSaveAsBinary) {

		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		// The arrays are kept by reference, so changes the caller makes to them before write()
		// show up in the output.
		_file = file;
		_coords = coords;
		_connectivity = connectivity;
		_normals = normals;
		_toSaveAsBinary = toSaveAsBinary;
		_isCanceled = false;
		_progress = 0;
	}

	/**
	 * ファイルを書き込む。{@link #isSuccess()}では成否情報を返却する。
	 */
	@Override
	public void write() {
		// writeFileBinary never sets the flag to true itself, so this reset is what makes a second
		// call after a failed one able to report success.
		_isSuccess = true;

		_logger.info("### Start writing file : " + _file.getAbsolutePath());

		if (_toSaveAsBinary)
			writeFileBinary();
		else
			writeFileAscii();

		// Set to 1 even when writing failed, so progress alone does not tell success.
		_progress = 1;

		_logger.info("### Finish writing file : " + _file.getPath());
	}

	/**
	 * 指定したファイルにSTLの形式でASCIIデータを書き込む
	 */
	private void writeFileAscii() {
		_isSuccess = true;

		BufferedWriter bw = null;
		// One buffer is reused: it is cleared before the header, before each facet and before the
		// footer.
		StringBuffer sb = new StringBuffer();
		_progress = 0;

		// 書き込み用ストリームの作成
		try {
			// FileWriter replaces any existing content and encodes with the platform default
			// charset.
			bw = new BufferedWriter(new FileWriter(_file));
		} catch (Exception e) {
			_isSuccess = false;
			_logger.info("Failed to open file : " + _file.getPath());
		}

		if (_isSuccess) {
			int linecount = 0;
			try {
				sb.setLength(0);
				sb.append(LABEL_SOLID + " " + LABEL_NAME + Common.EOL);
				linecount++;
				bw.write(sb.toString());

				// A null connectivity gives zero triangles, so the file holds only the solid and
				// endsolid lines.
				int nTriangles = 0;
				if (_connectivity != null)
					nTriangles = _connectivity.length / 3;

				// Progress is i / nTriangles before triangle i is written, e.g. 4 triangles give
				// 0, 0.25, 0.5, 0.75; the loop body never runs when nTriangles is 0, so there is
				// no division by zero.
				for (int i = 0, ix3 = 0; i < nTriangles; ++i, ix3 += 3) {
					_progress = (float) 1.0 * i / (float) nTriangles;

					// A vertex index times 3 is the offset of its x in the flat coordinate array,
					// e.g. vertex 5 reads _coords[15..17].
					int p0x3 = _connectivity[ix3 + 0] * 3;
					int p1x3 = _connectivity[ix3 + 1] * 3;
					int p2x3 = _connectivity[ix3 + 2] * 3;
					float x0 = _coords[p0x3 + 0];
					float y0 = _coords[p0x3 + 1];
					float z0 = _coords[p0x3 + 2];
					float x1 = _coords[p1x3 + 0];
					float y1 = _coords[p1x3 + 1];
					float z1 = _coords[p1x3 + 2];
					float x2 = _coords[p2x3 + 0];
					float y2 = _coords[p2x3 + 1];
					float z2 = _coords[p2x3 + 2];
					// Normals are stored per triangle, so they use the triangle offset ix3 rather
					// than a vertex offset.
					float nx = _normals[ix3 + 0];
					float ny = _normals[ix3 + 1];
					float nz = _normals[ix3 + 2];

					sb.setLength(0);
					sb.append(LABEL_FACET_NORMAL + " " + nx + " " + ny + " "
							+ nz + Common.EOL);
					linecount++;
					sb.append(LABEL_OUTER_LOOP + Common.EOL);
					linecount++;
					sb.append(LABEL_VERTEX + " " + x0 + " " + y0 + " " + z0
							+ Common.EOL);
					linecount++;
					sb.append(LABEL_VERTEX + " " + x1 + " " + y1 + " " + z1
							+ Common.EOL);
					linecount++;
					sb.append(LABEL_VERTEX + " " + x2 + " " + y2 + " " + z2
							+ Common.EOL);
					linecount++;
					sb.append(LABEL_END_LOOP + Common.EOL);
					linecount++;
					sb.append(LABEL_END_FACET + Common.EOL);
					linecount++;

					// 三角形毎に書き出す
					bw.write(sb.toString());
				}

				sb.setLength(0);
				sb.append(LABEL_END_SOLID + " " + LABEL_NAME + Common.EOL);
				linecount++;
				bw.write(sb.toString());
			} catch (Exception e) {
				_isSuccess = false;
				_logger.info("Error occured while writing STL file at "
						+ linecount + "th line.");
			}
		}

		// The stream is closed even after a failure. An error while closing is printed and
		// marks the write as failed.
		if (bw != null) {
			try {
				bw.close();
			} catch (Exception e) {
				_isSuccess = false;
				e.printStackTrace();
			}
		}
	}

	/**
	 * 指定したファイルにSTLの形式でバイナリデータを書き込む
	 */
	private void writeFileBinary() {
		final int lengthHeader = 80;
		final int lengthInt = 4;
		final int lengthFloat = 4;
		final int lengthUnused = 2;
		// 100 bytes holds both the 80-byte header and the 56 bytes put for one facet.
		final int lengthBuffer = 100;
		// 12 floats (normal plus three vertices) take 48 bytes, plus the 2-byte attribute field,
		// giving 50 bytes per facet.
		final int lengthBlock = 12 * lengthFloat + lengthUnused;
		final int nVertices = 3;
		final int nAxis = 3;

		DataOutputStream dos = null;
		ByteBuffer byteBuffer = ByteBuffer.allocate(lengthBuffer);

		// デフォルトはBIG_ENDIAN
		byteBuffer.order();
		// Binary STL stores integers and floats little-endian; without this the buffer would use
		// Java's big-endian default.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		int offset = 0;
		_progress = 0;

		// 書き込み用ストリームの作成
		try {
			dos = new DataOutputStream(new FileOutputStream(_file));
		} catch (Exception e) {
			_isSuccess = false;
			_logger.info("Failed to open file : " + _file.getPath());
		}

		if (_isSuccess) {
			try {
				// ヘッダ部80bytesの書き込み。(byteBufferの0埋めが必要)
				Arrays.fill(byteBuffer.array(), (byte) 0);
				byteBuffer.rewind();
				// The label is 15 ASCII bytes at the start of the buffer; the remaining 65 header
				// bytes stay zero from the fill above.
				byteBuffer.put(LABEL_BINARY_HEADER.getBytes());
				dos.write(byteBuffer.array(), 0, lengthHeader);

				int nTriangles = 0;
				if (_connectivity != null)
					nTriangles = _connectivity.length / 3;

				// 三角形数を書き込み
				byteBuffer.rewind();
				// The count goes at position 0 and only its 4 bytes are written; whatever follows
				// in the buffer is not sent.
				byteBuffer.putInt(nTriangles);
				dos.write(byteBuffer.array(), 0, lengthInt);

				for (int i = 0, ix3 = 0; i < nTriangles; ++i, ix3 += 3) {
					_progress = (float) 1.0 * i / (float) nTriangles;

					int p0x3 = _connectivity[ix3 + 0] * 3;
					int p1x3 = _connectivity[ix3 + 1] * 3;
					int p2x3 = _connectivity[ix3 + 2] * 3;
					float x0 = _coords[p0x3 + 0];
					float y0 = _coords[p0x3 + 1];
					float z0 = _coords[p0x3 + 2];
					float x1 = _coords[p1x3 + 0];
					float y1 = _coords[p1x3 + 1];
					float z1 = _coords[p1x3 + 2];
					float x2 = _coords[p2x3 + 0];
					float y2 = _coords[p2x3 + 1];
					float z2 = _coords[p2x3 + 2];
					float nx = _normals[ix3 + 0];
					float ny = _normals[ix3 + 1];
					float nz = _normals[ix3 + 2];

					// 未使用領域の書き込み
					int dummy = 0;

					// Rewinding before each facet makes every block start at byte 0 of the buffer.
					byteBuffer.rewind();
					byteBuffer.putFloat(nx).putFloat(ny).putFloat(nz);
					byteBuffer.putFloat(x0).putFloat(y0).putFloat(z0);
					byteBuffer.putFloat(x1).putFloat(y1).putFloat(z1);
					byteBuffer.putFloat(x2).putFloat(y2).putFloat(z2);
					// The two ints occupy 8 bytes, but only the first 2 of them, both zero, are
					// written as the attribute byte count because the write stops at 50.
					byteBuffer.putInt(dummy).putInt(dummy);

					dos.write(byteBuffer.array(), 0, lengthBlock);
				}
			} catch (Exception e) {
				_isSuccess = false;
				_logger.info("Error occured while writing Binary STL file");
			}
		}

		if (dos != null) {
			try {
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ファイル出力の成否を返却する。<br>
	 * {@link #write()}を実行して変更されるフラグであるため事前に{@link #write()}を実行して置く。
	 * 
	 * @return ファイル出力の成否。trueの場合成功、falseの場合失敗を表す。
	 */
	public boolean isSuccess() {
		// Before any write() call the field keeps its default value, false.
		return _isSuccess;
	}

	/**
	 * キャンセルフラグを立てる。
	 */
	@Override
	public void cancel() {
		// Only records the request.
		_isCanceled = true;
	}

	/**
	 * ファイル書き込みの進捗具合を返却する。
	 */
	@Override
	public float getProgress() {
		// Runs from 0 up toward 1 while triangles are written and becomes exactly 1 when write()
		// returns.
		return _progress;
	}

}
