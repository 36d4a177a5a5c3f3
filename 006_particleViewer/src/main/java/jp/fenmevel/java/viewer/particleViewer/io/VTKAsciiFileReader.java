/*
 * Loads particle data from a legacy VTK ASCII file holding an unstructured grid whose cells are
 * all single vertices (cell type 1), so each point is one particle. read() passes over the
 * FileEntity's input stream twice: first a BufferedReader checks the header lines, then a
 * StreamTokenizer walks the POINTS, CELLS, CELL_TYPES and POINT_DATA sections into growable lists.
 * Once every data column has one value per particle, the lists are copied into the arrays that the
 * getters return. Failures never throw out of read; they clear a success flag and append text to
 * an error buffer, so callers check isSuccess and getErrorMessages after read returns.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * One instance is bound to one FileEntity; the result arrays are filled only by a read call that
 * ends in success, and until then the getters return null.
 */
public class VTKAsciiFileReader implements AcceptableFileReader {
	//
	// Constant class variables
	//
	
	private static final String LABEL_FILE_TYPE_ASCII = "ASCII";
	/**
	 * Matched against the whole trimmed fourth line, ignoring case, so the two words must be
	 * separated by exactly one space.
	 */
	private static final String LABEL_DATASET = "DATASET UNSTRUCTURED_GRID";
	private static final String LABEL_POINTS = "POINTS";
	private static final String LABEL_INT = "int";
	private static final String LABEL_FLOAT = "float";
	private static final String LABEL_CELLS = "CELLS";
	private static final String LABEL_CELL_TYPES = "CELL_TYPES";
	/**
	 * Once this keyword is read, parsing stays in the point-data loop until end of input.
	 */
	private static final String LABEL_POINT_DATA = "POINT_DATA";
	private static final String LABEL_SCALARS = "SCALARS";
	private static final String LABEL_LOOKUP_TABLE = "LOOKUP_TABLE";
	private static final String LABEL_LOOKUP_TABLE_DEFAULT = "default";
	private static final String LABEL_VECTORS = "VECTORS";
	
	/**
	 * Every CELL_TYPES entry must equal this value, which VTK uses for a single vertex.
	 */
	private static final int CELL_TYPE_POINT = 1;
	/**
	 * Caps the per-entry cell-type messages; the total count is reported once after the loop.
	 */
	private static final int MAX_ERROR_COUNT = 10;
	/**
	 * Components per point (x, y, z); used both to count coordinate tokens and to size _coords.
	 */
	private static final int NUM_DIMENSION = 3;
	
	// Logger
	private Logger _logger = Logger.getLogger(this.getClass().getName());
	
	// Class variables
	private FileEntity _fileEntity = null;
	private StringBuffer _sbInfoMessages = null;
	/**
	 * Accumulates across read calls until clearErrorMessages is called; each message ends with
	 * Common.EOL.
	 */
	private StringBuffer _sbErrorMessages = null;
	private int _nParticles = 0;
	/**
	 * Interleaved in file order: particle i occupies indices 3*i, 3*i+1 and 3*i+2.
	 */
	private float[] _coords = null;
	/**
	 * Indexed [column][particle]; column i belongs to _labelsInt[i]. _valuesFloat follows the same
	 * layout with _labelsFloat.
	 */
	private int[][] _valuesInt = null;
	private float[][] _valuesFloat = null;
	/**
	 * All column labels, starting with CoordinateX, CoordinateY and CoordinateZ; parallel by index
	 * with _numericalTypes.
	 */
	private String[] _labels = null;
	private String[] _labelsExceptingCoordinates = null;
	private String[] _labelsInt = null;
	private String[] _labelsFloat = null;
	/**
	 * 1 for int and 2 for float, one code per entry of _labels.
	 */
	private int[] _numericalTypes = null;
	private boolean _isSuccess = false;
	private float _progress = 0f;
	/**
	 * Volatile so that a cancel call made while read runs on another thread is seen by the parse
	 * loops.
	 */
	private volatile boolean _isCanceled = false;
	
	//
	// Constructors
	//

	public VTKAsciiFileReader(FileEntity fileEntity) {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		_fileEntity = fileEntity;
		_sbInfoMessages = new StringBuffer();
		_sbErrorMessages = new StringBuffer();
		_isCanceled = false;
		_progress = 0f;
	}

	//
	// Implemented methods
	//
	
	@Override
	public void read() {
		// Starts out true; every later failure only clears it, and each remaining stage checks it
		// before running.
		_isSuccess = true;
		
		_logger.info("### Start reading file : " + _fileEntity.getPath());
		
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		StreamTokenizer tokenizer = null;
		String line = null;
		String[] lineSplit = null;
		int tokenType = 0;
		String token = null;
		
		int nParticles = 0;
		ArrayList<Float> listCoords = new ArrayList<Float>();
		
		// Numerical types: 1 = int, 2 = float
		ArrayList<String> listLabels = new ArrayList<String>();
		ArrayList<Integer> listNumericalTypes = new ArrayList<Integer>();
		// Coordinates take the first three labels and are always float; data columns are appended
		// after them, so listLabels and listNumericalTypes stay aligned by index.
		listLabels.add("CoordinateX");
		listLabels.add("CoordinateY");
		listLabels.add("CoordinateZ");
		listNumericalTypes.add(2);
		listNumericalTypes.add(2);
		listNumericalTypes.add(2);

		ArrayList<String> listLabelsExceptingCoordinates = new ArrayList<String>();
		ArrayList<String> listIntLabels = new ArrayList<String>();
		ArrayList<String> listFloatLabels = new ArrayList<String>();
		// Each inner list is one column, matched to listIntLabels by index; listFloatValues pairs
		// with listFloatLabels the same way.
		ArrayList<ArrayList<Integer>> listIntValues = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Float>> listFloatValues = new ArrayList<ArrayList<Float>>();
		
		_progress = 0f;
		
		// Open stream
		try {
			is = _fileEntity.getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
		} catch (Exception e) {
			_isSuccess = false;
			_sbErrorMessages.append("Failed to open file : " + _fileEntity.getPath()).append(Common.EOL);
		}
		
		int linecount = 0;
		if (_isSuccess) {
			try {
				// vtk DataFile version header
				br.readLine();
				linecount++;
	
				// title of the dataset
				br.readLine();
				linecount++;
				
				// ASCII
				line = br.readLine();
				linecount++;
				// A file with fewer than three lines makes readLine return null and trim throw,
				// which the catch below records as an error.
				if (!line.trim().equalsIgnoreCase(VTKAsciiFileReader.LABEL_FILE_TYPE_ASCII)) {
					_isSuccess = false;
					_sbErrorMessages.append("\"" + VTKAsciiFileReader.LABEL_FILE_TYPE_ASCII + "\" not found at "
							+ linecount + "th line. line=" + line).append(Common.EOL);
				}

				// Dataset
				line = br.readLine();
				linecount++;
				// Any other DATASET line stops the parse, because the tokenizing pass below runs
				// only while the flag is set.
				if (!line.trim().equalsIgnoreCase(VTKAsciiFileReader.LABEL_DATASET)) {
					_isSuccess = false;
					_sbErrorMessages.append("Unsupported dataset at " + linecount + "th line. line=" + line)
							.append(Common.EOL);
				}
			} catch (Exception e) {
				_isSuccess = false;
				_sbErrorMessages.append("Error occured in reading file at " + linecount + "th line. line=" + line)
						.append(Common.EOL);
			}
		}

		// Finalize
		if (br != null) {
			try {
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isr != null) {
			try {
				isr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Open stream
		try {
			is = _fileEntity.getInputStream();
			// The second pass reopens the stream and tokenizes from the very start. Tokens on the
			// four header lines are skipped in the section loop.
			isr = new InputStreamReader(is);
			// resetSyntax turns off number parsing, so numbers arrive as TT_WORD tokens in sval
			// and are parsed with Integer.parseInt or Float.parseFloat; since every byte except
			// space, tab, CR and LF is a word character, signs, decimal points and exponents stay
			// inside one token.
			tokenizer = new StreamTokenizer(isr);
			tokenizer.resetSyntax();
			tokenizer.wordChars(0, 255);
			tokenizer.whitespaceChars(' ', ' ');
			tokenizer.whitespaceChars('\t', '\t');
			tokenizer.whitespaceChars('\n', '\n');
			tokenizer.whitespaceChars('\r', '\r');
			tokenizer.quoteChar('\'');
			tokenizer.quoteChar('"');
			// Line ends are plain whitespace, so a section's values may be spread over any number
			// of lines; lineno still counts lines for error messages.
			tokenizer.eolIsSignificant(false);
			tokenizer.slashStarComments(true);
			tokenizer.slashSlashComments(true);
		} catch (Exception e) {
			// The stream is reopened even when the first pass failed; the flag only keeps the
			// parse below from starting.
			_isSuccess = false;
			_sbErrorMessages.append("Failed to open file : " + _fileEntity.getPath()).append(Common.EOL);
		}
		
		// Parse
		if (_isSuccess) {
			try {
				// Sections
				while (true) {
					// Cancel is checked once per section-level token, not inside the value loops,
					// so a long POINTS block is read to its end before it takes effect.
					if (_isCanceled) {
						_isSuccess = false;
						break;
					}
					tokenType = tokenizer.nextToken();
					linecount = tokenizer.lineno();
					if (tokenType == StreamTokenizer.TT_EOF) {
						break;
					} else if (tokenType != StreamTokenizer.TT_WORD || linecount <= 4) {
						// Header tokens, quoted strings and other non-word tokens between sections
						// are ignored.
						continue;
					}
					
					token = tokenizer.sval;
					if (token.equalsIgnoreCase(VTKAsciiFileReader.LABEL_POINTS)) {
						// Coordinates of vertices
	
						// nParticles
						tokenType = tokenizer.nextToken();
						linecount = tokenizer.lineno();
						token = tokenizer.sval;
						// A non-numeric count throws and is caught by the handler at the end of
						// the parse; a count of zero or less records an error, and the loop below
						// then reads no coordinates.
						nParticles = Integer.parseInt(token);
						if (nParticles <= 0) {
							_isSuccess = false;
							_sbErrorMessages
									.append("Invalid number of particles at " + linecount + "th line. nParticles=" + nParticles)
									.append(Common.EOL);
						}
						
						// Data type
						tokenType = tokenizer.nextToken();
						linecount = tokenizer.lineno();
						token = tokenizer.sval;
						// Only float is accepted; on a mismatch the flag is cleared, but the
						// coordinate tokens are still consumed below.
						if (!token.equalsIgnoreCase(VTKAsciiFileReader.LABEL_FLOAT)) {
							_isSuccess = false;
							_sbErrorMessages.append("Unsupported type at " + linecount + "th line.").append(Common.EOL);							
						}
						
						// Coordinates
						for (int i = 0; i < nParticles * NUM_DIMENSION; i++) {
							tokenType = tokenizer.nextToken();
							linecount = tokenizer.lineno();
							token = tokenizer.sval;
							
							float coord = Float.parseFloat(token);
							listCoords.add(coord);
						}
					} else if (token.equalsIgnoreCase(VTKAsciiFileReader.LABEL_CELLS)) {
						// Cells
	
						tokenType = tokenizer.nextToken();
						linecount = tokenizer.lineno();
						token = tokenizer.sval;
						int nEntities = Integer.parseInt(token);
	
						tokenType = tokenizer.nextToken();
						linecount = tokenizer.lineno();
						token = tokenizer.sval;
						int nNodesTotal = Integer.parseInt(token);
	
						// Connectivity is read only to move the tokenizer past it: each cell is a
						// node count followed by that many indices, so the section consumes one
						// token per cell plus the sum of the counts.
						for (int i = 0; i < nEntities; i++) {
							tokenType = tokenizer.nextToken();
							linecount = tokenizer.lineno();
							token = tokenizer.sval;
							int nNodesInElement = Integer.parseInt(token);
	
							for (int j = 0; j < nNodesInElement; j++) {
								tokenType = tokenizer.nextToken();
								linecount = tokenizer.lineno();
								token = tokenizer.sval;
								int nodeIndex = Integer.parseInt(token);
							}
						}
					} else if (token.equalsIgnoreCase(VTKAsciiFileReader.LABEL_CELL_TYPES)) {
						// Cell types
	
						tokenType = tokenizer.nextToken();
						linecount = tokenizer.lineno();
						token = tokenizer.sval;
						int nEntities = Integer.parseInt(token);
						
						int countError = 0;
						for (int i = 0; i < nEntities; i++) {
							tokenType = tokenizer.nextToken();
							linecount = tokenizer.lineno();
							token = tokenizer.sval;
							int cellType = Integer.parseInt(token);
							
							// Any other cell type is reported, but reading goes on so the
							// remaining entries are consumed.
							if (cellType != VTKAsciiFileReader.CELL_TYPE_POINT) {
								countError++;
								_isSuccess = false;
								if (countError <= VTKAsciiFileReader.MAX_ERROR_COUNT) {
									_sbErrorMessages.append("Unsupported cell type at " + linecount + "th line. cell type="
											+ cellType).append(Common.EOL);
								}
							}
						}
						// Example: 25 bad entries give ten per-line messages plus a "25 errors"
						// summary; exactly ten bad entries also get the summary.
						if (countError >= VTKAsciiFileReader.MAX_ERROR_COUNT) {
							_sbErrorMessages.append(countError + " errors of unsupported cell type.").append(Common.EOL);
						}
					} else if (token.equalsIgnoreCase(VTKAsciiFileReader.LABEL_POINT_DATA)) {
						tokenType = tokenizer.nextToken();
						linecount = tokenizer.lineno();
						token = tokenizer.sval;
						// This count sets how many values each SCALARS and VECTORS block reads; it
						// is compared with the POINTS count only after parsing.
						int nEntities = Integer.parseInt(token);

						// Exits only at end of input or on cancel, so all later tokens are handled
						// here and words other than SCALARS and VECTORS are skipped; the outer
						// loop then gets TT_EOF again and stops.
						while (true) {
							if (_isCanceled) {
								_isSuccess = false;
								break;
							}
							tokenType = tokenizer.nextToken();
							linecount = tokenizer.lineno();
							if (tokenType == StreamTokenizer.TT_EOF) {
								break;
							}
							token = tokenizer.sval;
							
							if (token.equalsIgnoreCase(VTKAsciiFileReader.LABEL_SCALARS)) {
								// Scalar values
								
								// Label of scalar value
								tokenType = tokenizer.nextToken();
								linecount = tokenizer.lineno();
								token = tokenizer.sval;
								String valueName = token;
								
								// Data type
								tokenType = tokenizer.nextToken();
								linecount = tokenizer.lineno();
								token = tokenizer.sval;
								String strValueType = token;
								// -1 marks an unsupported type: the values are still consumed but
								// not stored, and the flag is already cleared, so no result is
								// built.
								int numericalType = -1;
								ArrayList<Integer> listInteger = null;
								ArrayList<Float> listFloat = null;
								if (strValueType.equalsIgnoreCase(VTKAsciiFileReader.LABEL_INT)) {
									numericalType = 1;
									listInteger = new ArrayList<Integer>();
								} else if (strValueType.equalsIgnoreCase(VTKAsciiFileReader.LABEL_FLOAT)) {
									numericalType = 2;
									listFloat = new ArrayList<Float>();
								} else {
									_isSuccess = false;
									_sbErrorMessages
											.append("Unsupported numerical type at " + linecount + "th line. numerical type="
													+ strValueType)
											.append(Common.EOL);							
								}
								
								// The token after the data type is taken without a check, as the
								// component count of the SCALARS header; LOOKUP_TABLE must come
								// right after it.
								tokenType = tokenizer.nextToken();
								linecount = tokenizer.lineno();
								token = tokenizer.sval;
								
								// Lookup table
								tokenType = tokenizer.nextToken();
								linecount = tokenizer.lineno();
								token = tokenizer.sval;
								if (!token.equalsIgnoreCase(VTKAsciiFileReader.LABEL_LOOKUP_TABLE)) {
									_isSuccess = false;
									_sbErrorMessages.append("Missing LOOKUP_TABLE at " + linecount + "th line.")
											.append(Common.EOL);							
								}
								
								// Lookup table name
								tokenType = tokenizer.nextToken();
								linecount = tokenizer.lineno();
								token = tokenizer.sval;
								// Only the name "default" is accepted; no lookup-table entries are
								// read.
								if (!token.equalsIgnoreCase(VTKAsciiFileReader.LABEL_LOOKUP_TABLE_DEFAULT)) {
									_isSuccess = false;
									_sbErrorMessages.append("Unsupported lookup-table at " + linecount
											+ "th line. lookup table=" + token).append(Common.EOL);							
								}
								
								// Data
								for (int i = 0; i < nEntities; i++) {
									tokenType = tokenizer.nextToken();
									linecount = tokenizer.lineno();
									token = tokenizer.sval;
									
									if (numericalType == 1) {
										int value = Integer.parseInt(token);
										listInteger.add(value);
									} else if (numericalType == 2) {
										float value = Float.parseFloat(token);
										listFloat.add(value);
									}
								}
								
								// The label goes into both label lists whatever its type, while
								// the values and the type code go into the matching int or float
								// lists.
								listLabels.add(valueName);
								listLabelsExceptingCoordinates.add(valueName);
								if (numericalType == 1) {
									listNumericalTypes.add(1);
									listIntLabels.add(valueName);
									listIntValues.add(listInteger);
								} else if (numericalType == 2) {
									listNumericalTypes.add(2);
									listFloatLabels.add(valueName);
									listFloatValues.add(listFloat);
								}
							} else if (token.equalsIgnoreCase(VTKAsciiFileReader.LABEL_VECTORS)) {
								
								// Label of vector value
								tokenType = tokenizer.nextToken();
								linecount = tokenizer.lineno();
								token = tokenizer.sval;
								String valueName = token;
								
								// Data type
								tokenType = tokenizer.nextToken();
								linecount = tokenizer.lineno();
								token = tokenizer.sval;
								// VECTORS has no LOOKUP_TABLE line, so the data follows the type
								// token directly.
								String strValueType = token;
								int numericalType = -1;
								ArrayList<Integer> listInteger = null;
								ArrayList<Integer> listIntegerX = null;
								ArrayList<Integer> listIntegerY = null;
								ArrayList<Integer> listIntegerZ = null;
								ArrayList<Float> listFloat = null;
								ArrayList<Float> listFloatX = null;
								ArrayList<Float> listFloatY = null;
								ArrayList<Float> listFloatZ = null;
								if (strValueType.equalsIgnoreCase(VTKAsciiFileReader.LABEL_INT)) {
									numericalType = 1;
									listInteger = new ArrayList<Integer>();
									listIntegerX = new ArrayList<Integer>();
									listIntegerY = new ArrayList<Integer>();
									listIntegerZ = new ArrayList<Integer>();
								} else if (strValueType.equalsIgnoreCase(VTKAsciiFileReader.LABEL_FLOAT)) {
									numericalType = 2;
									listFloat = new ArrayList<Float>();
									listFloatX = new ArrayList<Float>();
									listFloatY = new ArrayList<Float>();
									listFloatZ = new ArrayList<Float>();
								} else {
									_isSuccess = false;
									_sbErrorMessages
											.append("Unsupported numerical type at " + linecount + "th line. numerical type="
													+ strValueType)
											.append(Common.EOL);							
								}
								
								// Data
								for (int i = 0; i < nEntities; i++) {
									// Each point's vector is three consecutive tokens, kept as
									// strings and parsed once the type is known.
									tokenType = tokenizer.nextToken();
									linecount = tokenizer.lineno();
									token = tokenizer.sval;
									String strX = token;
									
									tokenType = tokenizer.nextToken();
									linecount = tokenizer.lineno();
									token = tokenizer.sval;
									String strY = token;
									
									tokenType = tokenizer.nextToken();
									linecount = tokenizer.lineno();
									token = tokenizer.sval;
									String strZ = token;
									
									if (numericalType == 1) {
										int valueX = Integer.parseInt(strX);
										int valueY = Integer.parseInt(strY);
										int valueZ = Integer.parseInt(strZ);
										// The magnitude is computed in int arithmetic and
										// truncated: (3, 4, 0) gives 5, while (1, 1, 0) gives
										// sqrt(2), cast to 1.
										int valueAbs = (int)Math.sqrt(valueX * valueX + valueY * valueY + valueZ * valueZ);
										listInteger.add(valueAbs);
										listIntegerX.add(valueX);
										listIntegerY.add(valueY);
										listIntegerZ.add(valueZ);										
									} else if (numericalType == 2) {
										float valueX = Float.parseFloat(strX);
										float valueY = Float.parseFloat(strY);
										float valueZ = Float.parseFloat(strZ);
										// Example: (1, 2, 2) gives a magnitude of 3.0.
										float valueAbs = (float)Math.sqrt(valueX * valueX + valueY * valueY + valueZ * valueZ);
										listFloat.add(valueAbs);
										listFloatX.add(valueX);
										listFloatY.add(valueY);
										listFloatZ.add(valueZ);										
									}
								}
								
								// Magnitude followed by X, Y and Z components
								String valueNameX = valueName + "X";
								// For a vector named v, the four columns are v, vX, vY and vZ,
								// added in the same order to every list so the indices stay
								// parallel.
								String valueNameY = valueName + "Y";
								String valueNameZ = valueName + "Z";								
								listLabels.add(valueName);
								listLabels.add(valueNameX);
								listLabels.add(valueNameY);
								listLabels.add(valueNameZ);
								listLabelsExceptingCoordinates.add(valueName);
								listLabelsExceptingCoordinates.add(valueNameX);
								listLabelsExceptingCoordinates.add(valueNameY);
								listLabelsExceptingCoordinates.add(valueNameZ);
								if (numericalType == 1) {
									listNumericalTypes.add(1);
									listNumericalTypes.add(1);
									listNumericalTypes.add(1);
									listNumericalTypes.add(1);
									listIntLabels.add(valueName);
									listIntLabels.add(valueNameX);
									listIntLabels.add(valueNameY);
									listIntLabels.add(valueNameZ);
									listIntValues.add(listInteger);
									listIntValues.add(listIntegerX);
									listIntValues.add(listIntegerY);
									listIntValues.add(listIntegerZ);
								} else if (numericalType == 2) {
									listNumericalTypes.add(2);
									listNumericalTypes.add(2);
									listNumericalTypes.add(2);
									listNumericalTypes.add(2);
									listFloatLabels.add(valueName);
									listFloatLabels.add(valueNameX);
									listFloatLabels.add(valueNameY);
									listFloatLabels.add(valueNameZ);
									listFloatValues.add(listFloat);
									listFloatValues.add(listFloatX);
									listFloatValues.add(listFloatY);
									listFloatValues.add(listFloatZ);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Reached by a non-numeric value or by a file that ends inside a section, where
				// the token is null and parsing or comparing it throws; linecount holds the line
				// of the last token read.
				_isSuccess = false;
				_sbErrorMessages.append(
						"Error occured in reading file at " + linecount + "th line.")
						.append(Common.EOL);
				e.printStackTrace();
			}
		}
		
		// Finalize
		if (isr != null) {
			try {
				isr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// ### Check for array lengths
		if (_isSuccess) {
			// Example: POINTS 100 with POINT_DATA 99 leaves every data column one short, so each
			// int and float label is reported.
			for (int i = 0; i < listIntLabels.size(); i++) {
				if (listIntValues.get(i).size() != nParticles) {
					_isSuccess = false;
					_sbErrorMessages.append("Mismatch array length : label=" + listIntLabels.get(i)).append(Common.EOL);
				}
			}

			for (int i = 0; i < listFloatLabels.size(); i++) {
				if (listFloatValues.get(i).size() != nParticles) {
					_isSuccess = false;
					_sbErrorMessages.append("Mismatch array length : label=" + listFloatLabels.get(i)).append(Common.EOL);
				}
			}
		}
		
		// ### Finalize parsing
		if (_isSuccess) {

			// Coordinates
			_nParticles = nParticles;
			// Copying in list order keeps the interleaving; the POINTS loop appended nParticles*3
			// values.
			_coords = new float[_nParticles * NUM_DIMENSION];
			for (int i = 0; i < _nParticles * NUM_DIMENSION; i++) {
				_coords[i] = listCoords.get(i);
			}
			
			int nItems = listLabels.size();
			int nItemsExceptingCoordinates = listLabelsExceptingCoordinates.size();
			int nItemsInt = listIntLabels.size();
			int nItemsFloat = listFloatLabels.size();
			
			// Labels (include Coordinate)
			_labels = new String[nItems];
			_numericalTypes = new int[nItems];
			for (int i = 0; i < nItems; i++) {
				_labels[i] = listLabels.get(i);
				_numericalTypes[i] = listNumericalTypes.get(i);
			}
			
			// Labels (exclude Coordinate)
			_labelsExceptingCoordinates = new String[nItemsExceptingCoordinates];
			for (int i = 0; i < nItemsExceptingCoordinates; i++) {
				_labelsExceptingCoordinates[i] = listLabelsExceptingCoordinates.get(i);
			}
			
			// Labels (Int)
			_labelsInt =  new String[nItemsInt];
			// Arrays are laid out [column][particle]; with no int columns the outer length is zero
			// rather than null.
			_valuesInt = new int[nItemsInt][_nParticles];
			for (int i = 0; i < nItemsInt; i++) {
				_labelsInt[i] = listIntLabels.get(i);
				for (int iP = 0; iP < _nParticles; iP++) {
					_valuesInt[i][iP] = listIntValues.get(i).get(iP);
				}
			}

			// Labels (Float)
			_labelsFloat =  new String[nItemsFloat];
			_valuesFloat = new float[nItemsFloat][_nParticles];
			for (int i = 0; i < nItemsFloat; i++) {
				_labelsFloat[i] = listFloatLabels.get(i);
				for (int iP = 0; iP < _nParticles; iP++) {
					_valuesFloat[i][iP] = listFloatValues.get(i).get(iP);
				}
			}
		}
	}
	
	@Override
	public void saveCacheFile() {
	}
	
	public float[] getCoords() {
		return _coords;
	}
	
	/**
	 * Returns only the data-column labels; getLabelsRaw also includes the three coordinate labels
	 * at the front.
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
	
	public int[] getNumericalTypes() {
		return _numericalTypes;
	}
	
	public void clearErrorMessages() {
		_sbErrorMessages.setLength(0);
	}
	
	/**
	 * Returns null rather than an empty string when nothing has been recorded.
	 */
	public String getErrorMessages() {
		if (_sbErrorMessages.length() == 0) {
			return null;
		} else {
			return _sbErrorMessages.toString();
		}
	}
	
	public boolean isSuccess() {
		return _isSuccess;
	}
	
	@Override
	public void cancel() {
		// Only sets the flag; read sees it at the next section-level or point-data token, clears
		// the success flag and stops without filling the results.
		_isCanceled = true;
	}
	
	@Override
	public float getProgress() {
		return _progress;
	}

}
