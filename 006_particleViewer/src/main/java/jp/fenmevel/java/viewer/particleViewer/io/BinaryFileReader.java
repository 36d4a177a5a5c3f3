package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * バイナリファイル FileReader.
 *
 */
public class BinaryFileReader {
  /**
   * DataInputStream.
   */
  private DataInputStream _dataInputStream;

  /**
   * bytes配列.
   */
  private byte[] _bytes;

  /**
   * ByteBuffer.
   */
  private ByteBuffer _byteBuffer;

  /**
   * コンストラクタ.
   * 
   * @param inputFile ファイル
   * @throws IOException IOException
   */
  public BinaryFileReader(File inputFile) throws IOException {
    _dataInputStream = new DataInputStream(
        new BufferedInputStream(new FileInputStream(inputFile)));
    init();
  }

  /**
   * コンストラクタ.
   * 
   * @param inputStream InputStream
   * @throws IOException IOException
   */
  public BinaryFileReader(InputStream inputStream) throws IOException {
    // The given stream is wrapped as is, with no extra buffering.
    _dataInputStream = new DataInputStream(inputStream);
    init();
  }

  /**
   * コンストラクタ.
   * 
   * @param bytes bytes
   * @throws IOException IOException
   */
  public BinaryFileReader(byte[] bytes) throws IOException {
    _dataInputStream = new DataInputStream(
        new BufferedInputStream(new ByteArrayInputStream(bytes)));
    init();
  }

  /**
   * 初期化処理.
   */
  private void init() {
    // Eight bytes fit the widest value read, a long or a double. The buffer wraps this array, so
    // bytes read into it are seen by the absolute get calls at index 0, and the buffer position
    // never moves. A new ByteBuffer is big-endian until setByteOrder() changes it.
    _bytes = new byte[8];
    _byteBuffer = ByteBuffer.wrap(_bytes);
  }

  /**
   * バイトオーダ指定.
   * 
   * @param order バイトオーダ
   */
  public void setByteOrder(ByteOrder order) {
    // Affects only readInt, readLong, readFloat and readDouble. readByte and readCertainLength
    // return raw bytes.
    _byteBuffer.order(order);
  }

  /**
   * バイト長指定で読み飛ばし.
   * 
   * @param length バイト長
   * @return 実際に読み飛ばしたバイト数
   * @throws IOException IOException
   */
  public int skipBytes(int length) throws IOException {
    // Near end of stream fewer bytes than requested may be skipped. The return value gives the
    // actual count.
    return _dataInputStream.skipBytes(length);
  }

  /**
   * 所定のバイト長分のデータを読み込む.
   * 
   * @param length バイト長
   * @return 所定のバイト長のバイト配列
   * @throws IOException IOException
   */
  public byte[] readCertainLength(int length) throws IOException {
    byte[] bs = new byte[length];
    _dataInputStream.readFully(bs, 0, length);
    return bs;
  }

  /**
   * 1Byte Value取得.
   * 
   * @return 1Byte Value
   * @throws IOException IOException
   */
  public byte readByte() throws IOException {
    return _dataInputStream.readByte();
  }

  /**
   * Int Value取得.
   * 
   * @return Int Value
   * @throws IOException IOException
   */
  public int readInt() throws IOException {
    _dataInputStream.readFully(_bytes, 0, 4);
    int value = _byteBuffer.getInt(0);
    return value;
  }

  /**
   * Long Value取得.
   * 
   * @return Long Value
   * @throws IOException IOException
   */
  public long readLong() throws IOException {
    _dataInputStream.readFully(_bytes, 0, 8);
    long value = _byteBuffer.getLong(0);
    return value;
  }

  /**
   * Float Value取得.
   * 
   * @return Float Value
   * @throws IOException IOException
   */
  public float readFloat() throws IOException {
    _dataInputStream.readFully(_bytes, 0, 4);
    float value = _byteBuffer.getFloat(0);
    return value;
  }

  /**
   * Double Value取得.
   * 
   * @return Double Value
   * @throws IOException IOException
   */
  public double readDouble() throws IOException {
    _dataInputStream.readFully(_bytes, 0, 8);
    double value = _byteBuffer.getDouble(0);
    return value;
  }

  /**
   * ファイルを閉じる.
   * 
   * @throws IOException IOException
   */
  public void close() throws IOException {
    // This also closes the stream passed to the InputStream constructor.
    _dataInputStream.close();
  }
}
