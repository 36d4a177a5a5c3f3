/*
 * Writes ints, floats, doubles and raw bytes to one file through a DataOutputStream, which puts
 * multi-byte values in big-endian order. The constructor opens the file, each write goes straight
 * to that stream, and close() must be called to release it.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes values to a binary file in big-endian order.
 *
 */
public class BinaryFileWriter {

	private File _outputFile;
	private DataOutputStream _dataOutputStream;
	
	/**
	 * One-byte scratch array reused by writeIntAsByte, so that method allocates nothing per call.
	 */
	private byte[] _bufferSingleByte;
	
	public BinaryFileWriter(File outputFile) throws IOException {
		_outputFile = outputFile;
		_dataOutputStream = new DataOutputStream(new FileOutputStream(_outputFile));
		_bufferSingleByte = new byte[1];
	}
	
	public void writeInt(int value) throws IOException {
		_dataOutputStream.writeInt(value);
	}

	public void writeIntAsByte(int value) throws IOException {
		// Only the low 8 bits survive the cast, e.g. 300 (0x12C) is written as 44 (0x2C).
		_bufferSingleByte[0] = (byte)value;
		writeByteArray(_bufferSingleByte, 0, 1);
	}

	public void writeFloat(float value) throws IOException {
		_dataOutputStream.writeFloat(value);
	}

	public void writeDouble(double value) throws IOException {
		_dataOutputStream.writeDouble(value);
	}

	public void writeByteArray(byte[] array) throws IOException {
		_dataOutputStream.write(array);
	}

	public void writeByteArray(byte[] array, int offset, int length) throws IOException {
		_dataOutputStream.write(array, offset, length);
	}
	
	public void close() throws IOException {
		_dataOutputStream.close();
	}
}
