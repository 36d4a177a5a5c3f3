/*
 * Reads a little-endian stream of concatenated documents, each introduced by a key and followed by
 * a size-prefixed data section and a registry of name/value properties. readRegistry must run
 * first: it scans the whole stream once and records each document's start offset, identifier and
 * properties in parallel lists. readDocument then picks the first registered document whose
 * properties match a query and derives its column count and types from its format, dimension,
 * num_items and num_subdomains entries. It reopens the stream, skips to that offset and decodes
 * the data into per-block, per-column typed arrays. Those results stay in the current-document
 * fields until the next readDocument clears them, and the getters hand out the arrays directly.
 */
package jp.fenmevel.java.io.modelFileManager.reader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.util.Common;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;

public class AdvFileReader implements AcceptableFileReader {

	/**
	 * Both keys are compared as bytes from getBytes(). The binary key is 7 bytes and the ASCII key
	 * is 13 bytes.
	 */
	private static final String KEY_ADV_BINARY = "AdvDoc\0";
	private static final String KEY_ADV_ASCII = "AdvDoc/ascii\0";
	private static final String FORMAT_INT = "i4"; // 32-bit integer
	private static final String FORMAT_LONG = "i8"; // 64-bit integer
	private static final String FORMAT_FLOAT = "f4"; // 32-bit float
	private static final String FORMAT_DOUBLE = "f8"; // 64-bit float
	private static final String LABEL_FORMAT = "format";
	private static final String LABEL_DIMENSION = "dimension";
	private static final String LABEL_NUM_ITEMS = "num_items";
	private static final String LABEL_NUM_SUBDOMAINS = "num_subdomains";
	/**
	 * Internal per-column type codes that getFormat stores and readDocument switches on to pick
	 * the value width and the target buffer.
	 */
	private static final int NUMERICAL_TYPE_UNKNOWN = -1;
	private static final int NUMERICAL_TYPE_INT = 10;
	private static final int NUMERICAL_TYPE_LONG = 20;
	private static final int NUMERICAL_TYPE_FLOAT = 30;
	private static final int NUMERICAL_TYPE_DOUBLE = 40;
	private static final int DEFAULT_NUM_BLOCKS = 1;
	private static final int INVALID_INDEX = -1;
	private Logger _logger = Logger.getLogger(this.getClass().getName());
	private FileEntity _fileEntity;
	private boolean _isVerbose;
	private float _progress;
	/**
	 * Volatile, so a cancel made from another thread is seen by isCanceled.
	 */
	private volatile boolean _isCanceled;
	private long _nDocuments;
	/**
	 * Gets one byte offset per scan pass. The lists below get one entry per binary document, with
	 * property names and values kept at matching indices.
	 */
	private ArrayList<Long> _listStartOfDocument;
	private ArrayList<String> _listDocumentId;
	private ArrayList<Integer> _listNumProperties;
	private ArrayList<ArrayList<String>> _listPropertyName;
	private ArrayList<ArrayList<String>> _listPropertyValue;
	/**
	 * These current-document fields describe the document chosen by the last readDocument call,
	 * and resetState clears them.
	 */
	private int _currentNumItems;
	private int _currentNumColumns;
	private int _currentNumSubDomains;
	private int[] _currentNumericalTypes;
	/**
	 * Byte offset of the chosen document's key, counted from the start of the stream.
	 */
	private long _currentStartOdDocument;
	private int _currentNumBlocks;
	/**
	 * Item count of each block, in block order.
	 */
	private int[] _currentNumSubItems;
	/**
	 * Decoded values indexed [block][column][item]. For any column, only the buffer matching its
	 * type holds an array.
	 */
	private int[][][] _bufferInt;
	private long[][][] _bufferLong;
	private float[][][] _bufferFloat;
	private double[][][] _bufferDouble;

	/**
	 * Command-line demo: scans the file named by the first argument and reads, in HDDM mode, the
	 * document registered as an i4 generic attribute labelled ElementIndex_SubdomainToGlobal. It
	 * then logs the block count and the total item count.
	 */
	public static void main(final String[] args) {

		if (args != null && args.length > 0) {
			final String filePath = args[0];
			final AdvFileReader reader = new AdvFileReader(new FileEntity(new File(filePath), null), true);
			reader.readRegistry();

			final Properties propertiesElement = new Properties();
			propertiesElement.setProperty("content_type", "HDDM_FEGenericAttribute");
			propertiesElement.setProperty(LABEL_FORMAT, FORMAT_INT);
			propertiesElement.setProperty("label", "ElementIndex_SubdomainToGlobal");
			final boolean isRead = reader.readDocument(propertiesElement, true);
			final Logger logger = Logger.getLogger(AdvFileReader.class.getName());
			if (!isRead) {
				logger.warning("Failed to read document.");
				return;
			}

			final int[][][] buffer = reader.getValuesInt();
			logger.info("####  " + buffer.length);

			int count = 0;
			for (int i = 0; i < buffer.length; i++) {
				// Column 0 is an int column because the requested format is i4, so buffer[i][0] is
				// that block's item array.
				count += buffer[i][0].length;
			}
			logger.info("#########  " + count);
		} else {
			System.out.println("No file to read.");
		}
	}

	/**
	 * The logger level comes from Common.GLOBAL_LOG_LEVEL. The registry lists stay null until
	 * readRegistry runs.
	 */
	public AdvFileReader(final FileEntity fileEntity, final boolean isVerbose) {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		_fileEntity = fileEntity;
		_isVerbose = isVerbose;
		_isCanceled = false;
		_progress = 0;
		resetState();
	}

	/**
	 * Zeroes the counts and drops the buffer references of the current document. The registry
	 * lists are kept.
	 */
	private void resetState() {
		_currentNumItems = 0;
		_currentNumColumns = 0;
		_currentNumSubDomains = 0;
		_currentNumericalTypes = null;
		_currentStartOdDocument = 0;
		_currentNumBlocks = 0;
		_currentNumSubItems = null;
		_bufferInt = null;
		_bufferLong = null;
		_bufferFloat = null;
		_bufferDouble = null;
	}

	/**
	 * Scans the stream from its start and rebuilds the registry. Returns false if the file cannot
	 * be opened, an unrecognised key is met or a read throws. Each binary document's data section
	 * is skipped, so only sizes, the identifier and the properties are parsed.
	 */
	public boolean readRegistry() {

		boolean isSuccess = true;
		_logger.info("### Start reading registry from file : " + _fileEntity.getPath());

		DataInputStream dis = null;

		// The registry is rebuilt from scratch on each call, so a repeated scan does not append
		// duplicate entries.
		_nDocuments = 0;
		_listStartOfDocument = new ArrayList<>();
		_listDocumentId = new ArrayList<>();
		_listNumProperties = new ArrayList<>();
		_listPropertyName = new ArrayList<>();
		_listPropertyValue = new ArrayList<>();

		final byte[] bytesKeyBinary = KEY_ADV_BINARY.getBytes();
		final byte[] bytesKeyAscii = KEY_ADV_ASCII.getBytes();
		final int lengthKeyBinary = bytesKeyBinary.length;
		final int lengthKeyAscii = bytesKeyAscii.length;
		// lengthMin is 7, the binary key's length, because the ASCII key is 13 bytes.
		final int lengthMin = lengthKeyBinary < lengthKeyAscii ? lengthKeyBinary : lengthKeyAscii;
		// This 50-byte scratch array is reused for every fixed-size field. The little-endian
		// ByteBuffer view decodes values in place at index 0.
		final byte[] bufferArray = new byte[50];
		final ByteBuffer buffer = ByteBuffer.wrap(bufferArray);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		long countBytes = 0;

		try {
			dis = new DataInputStream(_fileEntity.getInputStream());
		} catch (final Exception e) {
			isSuccess = false;
			_logger.info("Failed to open file : " + _fileEntity.getPath());
		}

		if (isSuccess) {

			try {

				isSuccess = true;

				while (true) {

					// An offset is recorded before every key read. ASCII documents and the final
					// end-of-stream pass therefore add entries too.
					_listStartOfDocument.add(Long.valueOf(countBytes));

					// A read shorter than lengthMin is taken as the end of the stream and ends the
					// loop with isSuccess still true.
					int readLength = dis.read(bufferArray, 0, lengthMin);
					countBytes += lengthMin;

					// finish reading registry
					if (readLength < lengthMin) {
						break;
					}
					// The two keys share their first six bytes and differ at the seventh ('\0'
					// versus '/'), so comparing 7 bytes tells them apart.
					final boolean flgBinary = Common.compareByteArray(bufferArray, bytesKeyBinary, 0, lengthMin);
					final boolean flgAscii = Common.compareByteArray(bufferArray, bytesKeyAscii, 0, lengthMin);

					if (flgBinary) {
						// This counts only binary documents, whose properties are registered below.
						_nDocuments++;

						final StringBuffer sb = new StringBuffer();

						readLength = dis.read(bufferArray, 0, 8);
						countBytes += 8;
						// The first 8 bytes after the key hold the length of the data section.
						final long sizeData = buffer.getLong(0);
						sb.append("# data size         = " + sizeData).append(Common.EOL);
						// The data section is not parsed here. Only its length is added to
						// countBytes, which keeps the running offset for the next document's
						// start.
						dis.skip(sizeData);
						countBytes += sizeData;

						readLength = dis.read(bufferArray, 0, 8);
						countBytes += 8;
						// The registry size is logged but not used to skip. The registry is walked
						// field by field instead.
						final long sizeRegistry = buffer.getLong(0);
						sb.append("  registry size     = " + sizeRegistry).append(Common.EOL);

						readLength = dis.read(bufferArray, 0, 4);
						countBytes += 4;
						final int sizeDocumentID = buffer.getInt(0);
						sb.append("  document id size  = " + sizeDocumentID).append(Common.EOL);
						// readBytes throws on a negative length or an early end of stream, which
						// sends the scan to the catch block.
						final byte[] byteDocumentID = readBytes(dis, sizeDocumentID);
						countBytes += sizeDocumentID;
						// new String(byte[]) decodes with the platform default charset, as do the
						// property names and values below.
						_listDocumentId.add(new String(byteDocumentID));
						sb.append("  document id       = " + new String(byteDocumentID)).append(Common.EOL);

						readLength = dis.read(bufferArray, 0, 4);
						countBytes += 4;
						final int sizeProperty = buffer.getInt(0);
						sb.append("  property size     = " + sizeProperty).append(Common.EOL);
						_listNumProperties.add(Integer.valueOf(sizeProperty));
						final ArrayList<String> propertyNames = new ArrayList<>();
						final ArrayList<String> propertyValues = new ArrayList<>();

						// Each property is a 4-byte name length, the name, a 4-byte value length
						// and then the value.
						for (int iProperty = 0; iProperty < sizeProperty; iProperty++) {

							readLength = dis.read(bufferArray, 0, 4);
							countBytes += 4;
							final int sizePropertyName = buffer.getInt(0);
							final byte[] bytePropertyName = readBytes(dis, sizePropertyName);
							countBytes += sizePropertyName;
							propertyNames.add(new String(bytePropertyName));

							readLength = dis.read(bufferArray, 0, 4);
							countBytes += 4;
							final int sizePropertyValue = buffer.getInt(0);
							final byte[] bytePropertyValue = readBytes(dis, sizePropertyValue);
							countBytes += sizePropertyValue;
							propertyValues.add(new String(bytePropertyValue));

							sb.append("    property");
							sb.append(" : index=" + iProperty);
							sb.append(" : name=" + new String(bytePropertyName));
							sb.append(" : value=" + new String(bytePropertyValue));
							sb.append(Common.EOL);
						}

						_listPropertyName.add(propertyNames);
						_listPropertyValue.add(propertyValues);

						if (_isVerbose) {
							_logger.info(sb.toString());
						}

					} else if (flgAscii) {
						// An ASCII key is longer than lengthMin, so its remaining 6 bytes (13
						// minus 7) are read and counted before the next key. No registry entry is
						// recorded for this document.
						readLength = dis.read(bufferArray, lengthMin + 1, lengthKeyAscii - lengthMin);
						countBytes += (lengthKeyAscii - lengthMin);
					} else {
						// Bytes that match neither key stop the scan with failure, and the
						// documents registered before them stay in the lists.
						isSuccess = false;
						break;
					}
				}
			} catch (final Exception e) {
				isSuccess = false;
				_logger.info("Error occured while reading Adv file at " + countBytes + " byte.");
				e.printStackTrace();
			}
		}

		// The stream and the file entity are closed whether or not the scan succeeded. Close
		// failures are only printed or ignored.
		if (dis != null) {
			try {

				dis.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		try {
			_fileEntity.close();
		} catch (final Exception e) {
		}

		_logger.info("### Finish reading registry from file : " + _fileEntity.getPath());
		return isSuccess;
	}

	/**
	 * Decodes the first registered document that matches properties. Returns true only if the
	 * format lookup, opening the stream and decoding all succeed. In HDDM mode the data is split
	 * into num_subdomains blocks, each with its own item count; otherwise one block of num_items
	 * items is read.
	 */
	public boolean readDocument(final Properties properties, final boolean isHddmMode) {

		boolean isSuccess = true;

		// Clears the previous document's counts and buffers first, so an earlier document's arrays
		// are not left behind.
		resetState();

		final boolean isSuccess_format = getFormat(properties, isHddmMode);
		if (!isSuccess_format) {
			isSuccess = false;
			_logger.warning("Failed to get format of document");

		} else {
			// For example, HDDM mode with num_subdomains=4 gives 4 blocks, while non-HDDM mode
			// always gives 1 block. HDDM mode without a parsed num_subdomains gives 0 blocks.
			_currentNumBlocks = DEFAULT_NUM_BLOCKS;
			if (isHddmMode) {
				_currentNumBlocks = _currentNumSubDomains;
			}
			_currentNumSubItems = new int[_currentNumBlocks];

			// All four typed buffers get the same [block][column] shape. For each column, only the
			// buffer matching its type is filled.
			_bufferInt = new int[_currentNumBlocks][_currentNumColumns][];
			_bufferLong = new long[_currentNumBlocks][_currentNumColumns][];
			_bufferFloat = new float[_currentNumBlocks][_currentNumColumns][];
			_bufferDouble = new double[_currentNumBlocks][_currentNumColumns][];

			DataInputStream dis = null;

			final byte[] bytesKeyBinary = KEY_ADV_BINARY.getBytes();
			final byte[] bytesKeyAscii = KEY_ADV_ASCII.getBytes();
			final int lengthKeyBinary = bytesKeyBinary.length;
			final int lengthKeyAscii = bytesKeyAscii.length;
			final int lengthMin = lengthKeyBinary < lengthKeyAscii ? lengthKeyBinary : lengthKeyAscii;
			final byte[] bufferArray = new byte[50];
			final ByteBuffer buffer = ByteBuffer.wrap(bufferArray);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			long countBytes = 0;

			try {
				dis = new DataInputStream(_fileEntity.getInputStream());
			} catch (final Exception e) {
				isSuccess = false;
				_logger.info("Failed to open file : " + _fileEntity.getPath());
			}

			if (isSuccess) {

				try {

					isSuccess = true;
					// Jumps to the stored start offset of the chosen document and checks its key
					// again before decoding.
					dis.skip(_currentStartOdDocument);
					countBytes += _currentStartOdDocument;
					int readLength = dis.read(bufferArray, 0, lengthMin);
					countBytes += lengthMin;

					if (readLength < lengthMin) {
						isSuccess = false;
					} else {

						final boolean flgBinary = Common.compareByteArray(bufferArray, bytesKeyBinary, 0, lengthMin);
						final boolean flgAscii = Common.compareByteArray(bufferArray, bytesKeyAscii, 0, lengthMin);

						if (flgBinary) {

							final StringBuffer sb = new StringBuffer();

							readLength = dis.read(bufferArray, 0, 8);
							countBytes += 8;
							final long sizeData = buffer.getLong(0);
							sb.append("# data size         = " + sizeData).append(Common.EOL);

							// bytesPerItem is the width of one row across all columns. For
							// example, format i4f8 gives 4 + 8 = 12 bytes.
							long bytesPerItem = 0;
							for (int iColumn = 0; iColumn < _currentNumColumns; iColumn++) {
								if (_currentNumericalTypes[iColumn] == NUMERICAL_TYPE_INT
										|| _currentNumericalTypes[iColumn] == NUMERICAL_TYPE_FLOAT) {
									bytesPerItem += 4;
								} else if (_currentNumericalTypes[iColumn] == NUMERICAL_TYPE_LONG
										|| _currentNumericalTypes[iColumn] == NUMERICAL_TYPE_DOUBLE) {
									bytesPerItem += 8;
								}
							}

							for (int iBlock = 0; iBlock < _currentNumBlocks; iBlock++) {

								int tmpNumItems = _currentNumItems;

								// In HDDM mode each block begins with its own 4-byte item count,
								// which is read before that block's values.
								if (isHddmMode) {
									readLength = dis.read(bufferArray, 0, 4);
									countBytes += 4;
									tmpNumItems = buffer.getInt(0);
								}
								// Rejects a negative count or a count whose rows cannot fit in the
								// data section. The product is computed as a long, so large counts
								// do not overflow. With 12-byte rows and sizeData 120, 10 items
								// pass, while 11 items (132 bytes) throw.
								if (tmpNumItems < 0 || tmpNumItems * bytesPerItem > sizeData) {
									throw new IOException("Invalid number of items : " + tmpNumItems);
								}
								_currentNumSubItems[iBlock] = tmpNumItems;

								// New arrays are allocated for each block and column, so blocks
								// can hold different item counts.
								for (int iColumn = 0; iColumn < _currentNumColumns; iColumn++) {
									_bufferInt[iBlock][iColumn] = null;
									_bufferLong[iBlock][iColumn] = null;
									_bufferFloat[iBlock][iColumn] = null;
									_bufferDouble[iBlock][iColumn] = null;

									if (_currentNumericalTypes[iColumn] != NUMERICAL_TYPE_UNKNOWN) {

										if (_currentNumericalTypes[iColumn] == NUMERICAL_TYPE_INT) {
											_bufferInt[iBlock][iColumn] = new int[tmpNumItems];
										} else if (_currentNumericalTypes[iColumn] == NUMERICAL_TYPE_LONG) {
											_bufferLong[iBlock][iColumn] = new long[tmpNumItems];
										} else if (_currentNumericalTypes[iColumn] == NUMERICAL_TYPE_FLOAT) {
											_bufferFloat[iBlock][iColumn] = new float[tmpNumItems];
										} else if (_currentNumericalTypes[iColumn] == NUMERICAL_TYPE_DOUBLE) {
											_bufferDouble[iBlock][iColumn] = new double[tmpNumItems];
										}
									}
								}

								// Values are stored row by row: all columns of one item come
								// before the next item, and each value goes to
								// [block][column][item].
								for (int iItem = 0; iItem < tmpNumItems; iItem++) {
									for (int iColumn = 0; iColumn < _currentNumColumns; iColumn++) {

										if (_currentNumericalTypes[iColumn] != NUMERICAL_TYPE_UNKNOWN) {

											if (_currentNumericalTypes[iColumn] == NUMERICAL_TYPE_INT) {
												// readFully waits for all the bytes or throws
												// EOFException, which the catch block turns into a
												// failed read.
												dis.readFully(bufferArray, 0, 4);
												countBytes += 4;
												_bufferInt[iBlock][iColumn][iItem] = buffer.getInt(0);
											} else if (_currentNumericalTypes[iColumn] == NUMERICAL_TYPE_LONG) {
												dis.readFully(bufferArray, 0, 8);
												countBytes += 8;
												_bufferLong[iBlock][iColumn][iItem] = buffer.getLong(0);
											} else if (_currentNumericalTypes[iColumn] == NUMERICAL_TYPE_FLOAT) {
												dis.readFully(bufferArray, 0, 4);
												countBytes += 4;
												_bufferFloat[iBlock][iColumn][iItem] = buffer.getFloat(0);
											} else if (_currentNumericalTypes[iColumn] == NUMERICAL_TYPE_DOUBLE) {
												dis.readFully(bufferArray, 0, 8);
												countBytes += 8;
												_bufferDouble[iBlock][iColumn][iItem] = buffer.getDouble(0);
											}
										}
									}
								}
							}

						} else if (flgAscii) {
							// An ASCII document only has its remaining key bytes read. No values
							// are decoded, and isSuccess stays true.
							readLength = dis.read(bufferArray, lengthMin + 1, lengthKeyAscii - lengthMin);
							countBytes += (lengthKeyAscii - lengthMin);
						} else {
							// Bytes at the stored offset that match neither key make the call
							// fail.
							isSuccess = false;
						}
					}
				} catch (final Exception e) {
					isSuccess = false;
					_logger.info("Error occured while reading Adv file at " + countBytes + " byte.");
					e.printStackTrace();
				}
			}

			if (dis != null) {
				try {

					dis.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			try {
				_fileEntity.close();
			} catch (final Exception e) {
			}

		}

		return isSuccess;
	}

	/**
	 * Finds the target document, records its start offset and fills the column count, column
	 * types, item count and subdomain count from its registry. Returns true when a valid format or
	 * dimension entry was parsed and, in HDDM mode, num_items or num_subdomains was also parsed.
	 */
	private boolean getFormat(final Properties properties, final boolean isHddmMode) {

		boolean isSuccess = false;

		int documentIndex = -1;
		ArrayList<String> listName = null;
		ArrayList<String> listValue = null;

		if (properties == null) {
			_logger.info("properties is null.");
		} else {
			// A result of -1 means no match: the start offset keeps its reset value of 0 and the
			// method returns false.
			documentIndex = getDocumentIndex(properties);
		}

		if (documentIndex != -1) {
			listName = _listPropertyName.get(documentIndex);
			listValue = _listPropertyValue.get(documentIndex);
			_currentStartOdDocument = _listStartOfDocument.get(documentIndex).longValue();
		}

		if (listName != null && listValue != null) {

			boolean isSuccess_format = false;
			boolean isSuccess_nItems = false;
			boolean isSuccess_nSubDomains = false;
			final StringBuffer sbError = new StringBuffer();

			for (int i = 0; i < listName.size(); i++) {

				final String name = listName.get(i);
				final String value = listValue.get(i);

				if (name != null && value != null && value.length() > 0) {
					// A format value is a run of two-character codes, one per column: i4 int, i8
					// long, f4 float, f8 double. For example, i4f4f8 gives three columns. An
					// odd-length value skips this branch and is ignored without any error message.
					if (name.equals(LABEL_FORMAT) && value.length() % 2 == 0) {
						_currentNumColumns = value.length() / 2;
						_currentNumericalTypes = new int[_currentNumColumns];
						isSuccess_format = true;

						for (int j = 0; j < value.length(); j += 2) {
							final String tmpFormat = value.substring(j, j + 2);
							int tmpNumericalType = NUMERICAL_TYPE_UNKNOWN;

							if (tmpFormat.equals(FORMAT_INT)) {
								tmpNumericalType = NUMERICAL_TYPE_INT;
							} else if (tmpFormat.equals(FORMAT_LONG)) {
								tmpNumericalType = NUMERICAL_TYPE_LONG;
							} else if (tmpFormat.equals(FORMAT_FLOAT)) {
								tmpNumericalType = NUMERICAL_TYPE_FLOAT;
							} else if (tmpFormat.equals(FORMAT_DOUBLE)) {
								tmpNumericalType = NUMERICAL_TYPE_DOUBLE;
							}

							// One unknown code rejects the whole format. The types already stored
							// remain, but isSuccess_format becomes false.
							if (tmpNumericalType == NUMERICAL_TYPE_UNKNOWN) {
								isSuccess_format = false;
								break;
							}

							_currentNumericalTypes[j / 2] = tmpNumericalType;
						}

						if (!isSuccess_format) {
							if (sbError.length() > 0) {
								sbError.append(Common.EOL);
							}
							sbError.append("Invalid format : ").append(value);
						}
					} else if (name.equals(LABEL_DIMENSION)) {
						// dimension gives a column count, and every column is read as a 64-bit
						// double. A negative or non-numeric value is ignored silently. When both
						// format and a valid dimension appear, the later one in the registry sets
						// the columns.
						try {
							final int numColumns = Integer.parseInt(value);
							if (numColumns < 0) {
								throw new NumberFormatException(value);
							}
							_currentNumColumns = numColumns;
							_currentNumericalTypes = new int[_currentNumColumns];

							for (int j = 0; j < _currentNumColumns; j++) {
								_currentNumericalTypes[j] = NUMERICAL_TYPE_DOUBLE;
							}

							isSuccess_format = true;

						} catch (final Exception e) {
						}

					} else if (name.equals(LABEL_NUM_ITEMS)) {
						try {
							// Any integer is accepted here, including a negative one. Outside HDDM
							// mode, readDocument's per-block check later rejects a negative count.
							_currentNumItems = Integer.parseInt(value);
							isSuccess_nItems = true;
						} catch (final Exception e) {
						}

						if (!isSuccess_nItems) {
							if (sbError.length() > 0) {
								sbError.append(Common.EOL);
							}
							sbError.append("Invalid num_items : ").append(value);
						}
					} else if (name.equals(LABEL_NUM_SUBDOMAINS) && isHddmMode) {
						// This entry is parsed only in HDDM mode, where it sets the block count;
						// outside HDDM mode it is ignored.
						try {
							final int numSubDomains = Integer.parseInt(value);
							if (numSubDomains < 0) {
								throw new NumberFormatException(value);
							}
							_currentNumSubDomains = numSubDomains;
							isSuccess_nSubDomains = true;
						} catch (final Exception e) {
						}

						if (!isSuccess_nSubDomains) {
							if (sbError.length() > 0) {
								sbError.append(Common.EOL);
							}
							sbError.append("Invalid num_subdomains : ").append(value);
						}
					}
				}
			}

			// Outside HDDM mode num_items is optional and defaults to 0 items. HDDM mode with
			// num_items but no num_subdomains still succeeds, leaving zero blocks to read.
			if (isSuccess_format && (isSuccess_nItems || !isHddmMode || isSuccess_nSubDomains)) {
				isSuccess = true;
			} else {
				isSuccess = false;
				if (sbError.length() > 0) {
					_logger.warning(sbError.toString());
				}
			}

		}

		return isSuccess;
	}

	/**
	 * Reads exactly size bytes in chunks of at most 8192, and throws on a negative size or an
	 * early end of stream. A size of 0 gives an empty array. The buffer starts at no more than
	 * 8192 bytes, so a huge declared size does not allocate up front; for example, 20000 bytes
	 * come in reads of up to 8192, 8192 and 3616.
	 */
	private static byte[] readBytes(final DataInputStream dis, final int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid size : " + size);
		}
		final byte[] chunk = new byte[8192];
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(size, chunk.length));
		int remaining = size;
		while (remaining > 0) {
			final int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * Returns the index of the first binary document whose registry holds every key in properties
	 * with an equal value, or -1. An empty Properties matches document 0 if one exists. Before
	 * readRegistry runs, _nDocuments is 0, so the result is -1.
	 */
	private int getDocumentIndex(final Properties properties) {
		int documentIndex = -1;

		if (properties != null) {

			for (int i = 0; i < _nDocuments; i++) {

				final ArrayList<String> listName = _listPropertyName.get(i);
				final ArrayList<String> listValue = _listPropertyValue.get(i);

				boolean flgMatch = true;

				for (final String key : properties.stringPropertyNames()) {
					if (!listName.contains(key)) {
						flgMatch = false;
						break;
					}

					final String value1 = properties.getProperty(key);
					// indexOf finds the first property with this name, so only the first of any
					// duplicate names is compared.
					final int tmpIndex = listName.indexOf(key);
					final String value2 = listValue.get(tmpIndex);

					if (value1 == null || value2 == null || !value1.equals(value2)) {
						flgMatch = false;
						break;
					}
				}

				if (flgMatch) {
					documentIndex = i;
					break;
				}
			}
		}

		return documentIndex;
	}

	@Override
	public void saveCacheFile() {

	}

	@Override
	public void read() {

	}

	@Override
	public void cancel() {
		_isCanceled = true;
	}

	public boolean isCanceled() {
		return _isCanceled;
	}

	@Override
	public float getProgress() {
		return _progress;
	}

	public long getNumDocuments() {
		return _nDocuments;
	}

	public int getCurrentNumItems() {
		return _currentNumItems;
	}

	public int getCurrentNumColumns() {
		return _currentNumColumns;
	}

	public int getCurrentNumSubDomains() {
		return _currentNumSubDomains;
	}

	/**
	 * Holds one NUMERICAL_TYPE_* code per column and is returned without copying.
	 */
	public int[] getCurrentNumericalTypes() {
		return _currentNumericalTypes;
	}

	public long getCurrentStartOdDocument() {
		return _currentStartOdDocument;
	}

	public int getCurrentNumBlocks() {
		return _currentNumBlocks;
	}

	/**
	 * Has one entry per block; its length equals getCurrentNumBlocks().
	 */
	public int[] getCurrentNumSubItems() {
		return _currentNumSubItems;
	}

	/**
	 * Returns the reader's own array without copying. Entries for columns of other types are null,
	 * and the next readDocument replaces the field rather than changing this array.
	 */
	public int[][][] getValuesInt() {
		return _bufferInt;
	}

	public long[][][] getValuesLong() {
		return _bufferLong;
	}

	public float[][][] getValuesFloat() {
		return _bufferFloat;
	}

	public double[][][] getValuesDouble() {
		return _bufferDouble;
	}
}
