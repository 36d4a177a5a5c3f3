/*
 * Loads particle results into interleaved x/y/z coordinates and per-column int and float arrays.
 * The source is either a binary cache file or a text file whose column layout (labels, types,
 * field widths) comes from a properties file. loadProperties must run first, because both readers
 * size and fill their arrays from the column counts and flags it sets. read() tries the cache only
 * when the constructor found one, and falls back to parsing the text. saveCacheFile writes the
 * same record layout readCache expects, so normals and surface levels must already be set. cancel
 * and getProgress let another thread stop a read and watch it.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import static jp.fenmevel.java.viewer.particleViewer.util.Common.EOL;
import static jp.fenmevel.java.viewer.particleViewer.util.Common.GLOBAL_LOG_LEVEL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;

public class ResultFileReader implements AcceptableFileReader {

	/**
	 * Progress is split so that counting lines covers 0 to 0.3 and parsing covers 0.3 to 1.0.
	 */
	private static final float PROGRESS_RATIO_READ_NUM_LINES = 0.3f;
	private static final float PROGRESS_RATIO_READ_REGULAR   = 0.7f;

	/**
	 * Field widths in characters for fixed-width lines; they stay in force when the properties
	 * omit or mangle lengthInt or lengthFloat.
	 */
	private static final int DEFAULT_LENGTH_INT   = 3;
	private static final int DEFAULT_LENGTH_FLOAT = 13;

	// numerical type codes of a column
	private static final int INT   = 1;
	private static final int FLOAT = 2;

	/**
	 * Taken from the FileEntity; its directory is created by checkCacheFile so saveCacheFile can
	 * open it.
	 */
	private File _cacheFile;
	private Logger _logger;
	private ResourceManager _rm;

	/**
	 * Info text is reset before each log message, while error text accumulates across calls until
	 * clearErrorMessages.
	 */
	private StringBuffer _sbInfoMessages;
	private StringBuffer _sbErrorMessages;

	private int _lengthInt;
	private int _lengthFloat;

	private FileEntity _fileEntity;

	private int   _nParticles;
	/**
	 * Three floats per particle in x, y, z order, so particle i starts at index 3*i.
	 */
	private float[] _coords;
	/**
	 * Three bytes per particle; only readCache or setNormals fill it, so it stays null after a
	 * text read.
	 */
	private byte[] _normals;
	private byte[] _surfaceLevels;
	/**
	 * -1 until a reader sets it; a text read sets it from the coordinates, a cache read from the
	 * cache header.
	 */
	private float _particleDistance;

	/**
	 * _nItems counts every column, coordinates included, while the int and float counts exclude
	 * coordinate columns.
	 */
	private int        _nItems;
	private int        _nItemsInt;
	private int        _nItemsFloat;
	
	/**
	 * Indexed [k-th non-coordinate column of that type][particle], with k following the column
	 * order of the properties.
	 */
	private int[][]    _valuesInt;
	private float[][]  _valuesFloat;

	private String[] _labels;
	private boolean[] _labelsIsCoordinateX;
	private boolean[] _labelsIsCoordinateY;
	private boolean[] _labelsIsCoordinateZ;
	private String[] _labelsExceptingCoordinates;
	private String[] _labelsInt;
	private String[] _labelsFloat;
	private int[]  _numericalTypes; //1: int, 2: float

	private boolean _doReadLines;
	private boolean _doLoadProperties;
	private boolean _existCacheFile;
	private boolean _isSuccess;
	
	private float _progress;
	/**
	 * Volatile so a cancel from another thread is seen by the read loops.
	 */
	private volatile boolean _isCanceled;

	/**
	 * Only records the entity and probes the cache; the column layout stays unknown until
	 * loadProperties.
	 */
	public ResultFileReader(FileEntity fileEntity){

		_lengthInt        = DEFAULT_LENGTH_INT;
		_lengthFloat      = DEFAULT_LENGTH_FLOAT;

		_logger = Logger.getLogger(this.getClass().getName());
		_logger.setLevel(GLOBAL_LOG_LEVEL);

		_rm                  = ResourceManager.getInstance();
		_sbInfoMessages      = new StringBuffer();
		_sbErrorMessages     = new StringBuffer();
		_fileEntity          = fileEntity;
		_cacheFile           = _fileEntity.getCacheFile();
		_coords              = null;
		_normals             = null;
		_surfaceLevels       = null;
		_particleDistance    = -1f;
		_existCacheFile      = false;
		_isCanceled          = false;
		_progress            = 0f;
		_doReadLines         = true;
		_doLoadProperties    = true;

		// Fixed once here; a cache written later by saveCacheFile does not make read() on this
		// instance use it.
		checkCacheFile();
	}
	
	private void checkCacheFile(){
		
		File cacheDir = _cacheFile.getParentFile();
		if(cacheDir.exists() == false){
			cacheDir.mkdirs();
		}
		
        boolean flgExists = _cacheFile.exists();

        if(flgExists == true){
            _logger.info("Cache file found : " + _cacheFile.getAbsolutePath());
        }
        else{
            _logger.info("Cache file not found : " + _cacheFile.getAbsolutePath());
        }
        
        _existCacheFile = flgExists;		
	}

	/**
	 * Falls back to the text parse when the cache is absent or any cache read step fails; both
	 * calls pass false for NIO mode.
	 */
	@Override
	public void read(){
		_isSuccess = false;

		if(_existCacheFile == true && _isSuccess == false){
			_isSuccess = readCache(false);
		}

		if(_isSuccess == false){
			_isSuccess = readRegular(false);
		}
	}

	private boolean readRegular(boolean isNIOMode){

		boolean isSuccess = true;
		_logger.info("Start readRegular");

		// Sets _nParticles from the line count, so every line, including a blank one, is parsed as
		// one particle.
		if(readNumLines(isNIOMode) == false){
			isSuccess = false;
			return isSuccess;
		}

		BufferedReader br = null;
		_progress = PROGRESS_RATIO_READ_NUM_LINES;
		// For example 1000 lines give 3000 coordinate floats.
		int lengthOfCoords = _nParticles * 3;

		_sbInfoMessages.setLength(0);
		_sbInfoMessages.append("Number of particles    : " + _nParticles                   + EOL);
		_sbInfoMessages.append("length of _coords      : " + lengthOfCoords                + EOL);
		_sbInfoMessages.append("length of _valuesInt   : " + _nItemsInt + " * " + _nParticles + EOL);
		_sbInfoMessages.append("length of _valuesFloat : " + _nItemsFloat + " * " + _nParticles);
		_logger.info(_sbInfoMessages.toString());

		// Column counts come from loadProperties, so the arrays only fit if it succeeded for this
		// file.
		_coords              = new float[lengthOfCoords];
		_valuesInt        = new int[_nItemsInt][_nParticles];
		_valuesFloat      = new float[_nItemsFloat][_nParticles];
		
		int countInt    = 0;
		int countFloat  = 0;
		int ix3       = 0;
		String line    = "";
		String substr  = "";
		int lineNumber = 0;
		int countParticle;
		try {
			// Reopened so parsing starts again at the first line after readNumLines consumed the
			// stream.
			br = IOUtil.getBufferedReader(_fileEntity, isNIOMode);
		} catch (Exception e) {
			isSuccess = false;
			_logger.info("Failed to open file : " + _fileEntity.getPath());
		}

		if(isSuccess == true){
			try {
				int offset;

				boolean isCommaSeparated = false;
				String comma = ",";
				boolean flgNumberFormatErrorOccured = false;

				// Stays infinite if parsing fails; on success it is replaced with the value
				// computed from the coordinates.
				_particleDistance = Float.POSITIVE_INFINITY;

				for (countParticle = 0; countParticle < _nParticles; countParticle++) {
					if (_isCanceled == true) {
						isSuccess = false;
						break;
					}
					// For 1000 particles, at particle 500 progress is 0.3 + 0.7 * 500 / 1000 =
					// 0.65.
					_progress = PROGRESS_RATIO_READ_NUM_LINES;
					_progress += PROGRESS_RATIO_READ_REGULAR * countParticle / _nParticles;

					// A null line here (file shorter than counted) throws on use and is caught
					// below as a failed read.
					line = br.readLine();
					lineNumber++;

					// The delimiter is decided from the first line alone and then applied to every
					// line.
					if (countParticle == 0) {
						if (line.indexOf(comma) >= 0) {
							isCommaSeparated = true;
						}
					}

					offset = 0;
					countInt      = 0;
					countFloat    = 0;

					boolean tmpFlgError   = false;
					boolean tmpFlgWarning = false;
					for (int j = 0; j < _nItems; j++) {
						int valueInt   = 0;
						float valueFloat = 0;
						boolean flgParseInt   = true;
						boolean flgParseFloat = true;
						substr = "";
						// Once offset passes the end of the line, the remaining columns are
						// treated as blank.
						if (offset < line.length()) {
							if (isCommaSeparated) {
								// In comma mode a field runs to the next comma or the line end,
								// whatever its numerical type.
								int commaIndex = line.indexOf(comma, offset);
								if (commaIndex < 0) {
									substr = line.substring(offset,
											line.length()).trim();
									offset = line.length();
								} else {
									substr = line.substring(offset, commaIndex)
											.trim();
									offset = commaIndex + 1;
								}
							} else if (_numericalTypes[j] == INT) {
								// Fixed-width mode: with widths 3 and 13, an int column then a
								// float column occupy characters 0 to 3 and 3 to 16, cut short at
								// the line end.
								int tmpEnd = offset + _lengthInt;
								if (tmpEnd > line.length()) {
									tmpEnd = line.length();
								}
								substr = line.substring(offset, tmpEnd).trim();
								offset = tmpEnd;
							} else if (_numericalTypes[j] == FLOAT) {
								int tmpEnd = offset + _lengthFloat;
								if (tmpEnd > line.length()) {
									tmpEnd = line.length();
								}
								substr = line.substring(offset, tmpEnd).trim();
								offset = tmpEnd;
							}
							// A blank field is only a warning: the value stays 0 and parsing
							// continues.
							if (substr.equalsIgnoreCase("")) {
								// Messages are appended only until the first line with any problem
								// has finished, which keeps the error text short.
								if (flgNumberFormatErrorOccured == false) {
									_sbErrorMessages
										.append(j)
										.append("th item is blank. label=")
										.append(_labels[j]);
									_sbErrorMessages.append(" : at " + lineNumber + "th line").append(EOL);
								}
								tmpFlgWarning = true;
							} 
							else {
								// A parse failure marks the line as an error, which ends the whole
								// read after this line.
								if (_numericalTypes[j] == INT) {
									try {
										valueInt = Integer.parseInt(substr);
									} catch (Exception e) {
										flgParseInt = false;
										if (flgNumberFormatErrorOccured == false) {
											_sbErrorMessages
												.append("Errorin parsing ")
												.append(j).append("th item.");
											_sbErrorMessages.append(" : at " + lineNumber + "th line").append(EOL);
										}
										tmpFlgError = true;
									}
								} 
								else if (_numericalTypes[j] == FLOAT) {
									try {
										valueFloat = Float.parseFloat(substr);
									} catch (Exception e) {
										flgParseFloat = false;
										if (flgNumberFormatErrorOccured == false) {
											_sbErrorMessages
												.append("Errorin parsing ")
												.append(j).append("th item.");
											_sbErrorMessages.append(" : at " + lineNumber + "th line").append(EOL);
										}
										tmpFlgError = true;
									}
								}
							}
						} 
						else {
							if (flgNumberFormatErrorOccured == false) {
								_sbErrorMessages.append(j)
													.append("th item is blank. label=").append(_labels[j]);
								_sbErrorMessages.append(" : at " + lineNumber + "th line").append(EOL);
							}
							tmpFlgWarning = true;
						}

						// Coordinate columns go to _coords and take no slot in the int or float
						// arrays; other columns fill those arrays in column order.
						if (flgParseInt && flgParseFloat) {
							if (_labelsIsCoordinateX[j]) {
								_coords[ix3 ] = valueFloat;
							} else if (_labelsIsCoordinateY[j]) {
								_coords[ix3 + 1] = valueFloat;
							} else if (_labelsIsCoordinateZ[j]) {
								_coords[ix3 + 2] = valueFloat;
							} else {
								if (_numericalTypes[j] == INT) {
									_valuesInt[countInt][countParticle] = valueInt;
									countInt++;
								} else if (_numericalTypes[j] == FLOAT) {
									_valuesFloat[countFloat][countParticle] = valueFloat;
									countFloat++;
								}
							}
						} else {
							tmpFlgError = true;
						}
					}
					// After one problem line, later lines append no messages.
					if (tmpFlgError || tmpFlgWarning) {
						flgNumberFormatErrorOccured = true;
					}
					// Errors stop the parse and fail it, while blank-field warnings let it
					// continue.
					if (tmpFlgError) {
						isSuccess = false;
						break;
					}

					// ix3 always equals 3 * countParticle at the start of each line.
					ix3+=3;
				}
			} 
			catch (Exception e) {
				isSuccess = false;
				_logger.info("Error occured in reading Result file.   use NIO : " + isNIOMode);
				e.printStackTrace();
			}
		}

		if (br != null) {
			try {
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Partial arrays are dropped so the getters return null after a failed parse.
		if(isSuccess == false){
			_coords       = null;
			_valuesInt = null;
			_valuesFloat = null;
		}
		else {
			_particleDistance = IOUtil.computeParticleDistance(_coords);
		}

		return isSuccess;
	}

	/**
	 * Cache layout: int particle count, float distance, int column count plus 4, int bytes per
	 * record, then per particle 4 bytes per column in column order, padding up to that size, 3
	 * normal bytes and 1 surface-level byte.
	 */
	private boolean readCache(boolean isNIOMode){

		boolean isSuccess = true;
		_logger.info("Start readCache");
		BinaryFileReader bfr = null;

		_progress = 0f;

		try {
			bfr = IOUtil.getBinaryFileReader(_cacheFile , isNIOMode);
		} catch (Exception e) {
			isSuccess = false;
			_logger.info("Failed to open cache file : "+ _cacheFile.getAbsolutePath());
		}

		if(isSuccess == true){
			try {
				int nBytes  = 0;

				_nParticles             = bfr.readInt();
				_particleDistance       = bfr.readFloat();
				// saveCacheFile stores _nItems + 4, so subtracting 4 gives the column count, e.g.
				// 9 stored means 5 columns.
				int nItemsOfCache  = bfr.readInt() - 4;
				nBytes             = bfr.readInt();

				_coords              = new float[_nParticles * 3];
				_normals             = new byte[_nParticles * 3];
				_surfaceLevels       = new byte[_nParticles];

				// Sized from the counts in loadProperties, not from the cache header, so the
				// properties must describe the cached columns.
				_valuesInt        = new int[_nItemsInt][_nParticles];
				_valuesFloat      = new float[_nItemsFloat][_nParticles];

				_sbInfoMessages.setLength(0);
				_sbInfoMessages.append("Number of particles      : " + _nParticles                   + EOL);
				_sbInfoMessages.append("length of _coords        : " + _coords.length                + EOL);
				_sbInfoMessages.append("length of _valuesInt     : " + _nItemsInt + " * " + _nParticles + EOL);
				_sbInfoMessages.append("length of _valuesFloat   : " + _nItemsFloat + " * " + _nParticles + EOL);
				_sbInfoMessages.append("Number of items par line : " + (nItemsOfCache + 4)           + EOL);
				_sbInfoMessages.append("Size of column par line  : " + nBytes + "bytes" + EOL);
				_sbInfoMessages.append("Particle distance to save         : " + _particleDistance);
				_logger.info(_sbInfoMessages.toString());
				boolean flgNumberFormatErrorOccured = false;
				// There is no line counting here, so progress runs from 0 to 1 over the particles.
				for (int i = 0, ix3 = 0; i < _nParticles && _isCanceled != true; i++, ix3 += 3) {
					_progress = 1.0f * i / _nParticles;
					int valuesIntIndex    = 0;
					int valuesFloatIndex  = 0;
					int bytesCount        = 0; 
					boolean tmpFlgError   = false;
					boolean tmpFlgWarning = false;
					for (int itemIndex = 0; itemIndex < _nItems; itemIndex++) {
						int valueInt   = 0;
						float valueFloat = 0;

						// Columns beyond those the cache holds read nothing, keep 0 and raise a
						// warning.
						if(itemIndex < nItemsOfCache){
							if (_numericalTypes[itemIndex] == INT) {
								valueInt = bfr.readInt();
							} else if (_numericalTypes[itemIndex] == FLOAT) {
								valueFloat  = bfr.readFloat();
							}
						}
						else{
							if (flgNumberFormatErrorOccured == false) {
								_sbErrorMessages
									.append("Item index ").append(itemIndex)
									.append(" : number of items par line ")
									.append(nItemsOfCache)
									.append(EOL);
							}
							tmpFlgWarning = true;
						}

						// bytesCount tallies 4 bytes per column so the rest of a wider cached
						// record can be skipped below.
						if(_labelsIsCoordinateX[itemIndex] == true){
							_coords[ix3] = valueFloat;
							bytesCount += 4;
						} else if (_labelsIsCoordinateY[itemIndex] == true) {
							_coords[ix3 + 1] = valueFloat;
							bytesCount += 4;
						} else if (_labelsIsCoordinateZ[itemIndex] == true) {
							_coords[ix3 + 2] = valueFloat;
							bytesCount += 4;
						} else {
							if(_numericalTypes[itemIndex] == INT){
								_valuesInt[valuesIntIndex][i] = valueInt;
								valuesIntIndex++;
								bytesCount += 4;
							}
							else if(_numericalTypes[itemIndex] == FLOAT){
								_valuesFloat[valuesFloatIndex][i] = valueFloat;
								valuesFloatIndex++;
								bytesCount += 4;
							}
						}
					}
					if (tmpFlgError || tmpFlgWarning) {
						flgNumberFormatErrorOccured = true;
					}
					if (tmpFlgError) {
						isSuccess = false;
						break;
					}

					// For example, a record of 24 bytes read as 5 columns (20 bytes) skips 4 bytes
					// before the normals.
					if(nBytes > bytesCount){
						bfr.skipBytes(nBytes - bytesCount);
					}

					_normals[ix3    ] = bfr.readByte();
					_normals[ix3 + 1] = bfr.readByte();
					_normals[ix3 + 2] = bfr.readByte();

					_surfaceLevels[i] = bfr.readByte();
				}
				_logger.info("Finish reading from cache.");

			} 
			catch (Exception e) {
				isSuccess = false;
				if(isNIOMode == true){
					_logger.info("Error occured in reading Result cache file using NIO.");
				}
				else{
					_logger.info("Error occured in reading Result cache file not using NIO.");
				}
				e.printStackTrace();
			}
		}

		if (bfr != null) {
			try {
				bfr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Every array is cleared on failure so read() can fall back to the text file from a clean
		// state.
		if (isSuccess == false) {
			_coords                 = null;
			_normals                = null;
			_surfaceLevels          = null;
			                         
			_valuesInt           = null;
			_valuesFloat         = null;
		}

		return isSuccess;
	}

	@Override
	public void saveCacheFile(){
		_isSuccess = false;
		_logger.info("Start saveCacheFile");
		BinaryFileWriter bfw = null;
		_progress = 0f;
		try {
			bfw = new BinaryFileWriter(_cacheFile);

			int nBytes = 0;
			// Every column costs 4 bytes whatever its type, e.g. 5 columns give 20 bytes per
			// record before the trailing 4.
			for (int itemIndex = 0; itemIndex < _nItems; itemIndex++) {
				if(IOUtil.isCoordinateXYZLabel(_labels[itemIndex]) == true){
					nBytes += 4;
				}
				else if(_numericalTypes[itemIndex] == INT){
					nBytes += 4;
				}
				else if(_numericalTypes[itemIndex] == FLOAT){
					nBytes += 4;
				}
			}

			bfw.writeInt(_nParticles);
			bfw.writeFloat(_particleDistance);
			// Stored with 4 added; readCache subtracts the same 4.
			bfw.writeInt(_nItems + 4);
			bfw.writeInt(nBytes);

			_sbInfoMessages.setLength(0);
			_sbInfoMessages.append("Number of particles of cache file : " + _nParticles             + EOL);
			_sbInfoMessages.append("Number of items of cache file     : " + (_nItems + 4) + EOL);
			_sbInfoMessages.append("Size of column                    : " + nBytes + "bytes" + EOL);
			_sbInfoMessages.append("Particle distance to save         : " + _particleDistance);
			_logger.info(_sbInfoMessages.toString());

			int STORE_NUM = 1000000;
			// buffer holds the records of STORE_NUM particles before being flushed
			int arrayLength = (4 * (_valuesFloat.length + 3) + 4 * _valuesInt.length + 4) * STORE_NUM;
			byte[] bytes  = new byte[arrayLength];
			int currentLength   = 0;
			// Values are written in the property column order so readCache can restore them with
			// the same column walk.
			for(int i = 0, ix3 = 0; i < _nParticles; i++, ix3 += 3){
				_progress = 1.0f * i / _nParticles;
				int valuesIntIndex    = 0;
				int valuesFloatIndex  = 0; 
				for (int itemIndex = 0; itemIndex < _nItems; itemIndex++) {
					if(_labelsIsCoordinateX[itemIndex]){
						IOUtil.addToByteArray(bytes, _coords[ix3], currentLength);
						currentLength += 4;
					}
					else if (_labelsIsCoordinateY[itemIndex]) {
						IOUtil.addToByteArray(bytes, _coords[ix3 + 1], currentLength);
						currentLength += 4;
					}
					else if (_labelsIsCoordinateZ[itemIndex]) {
						IOUtil.addToByteArray(bytes, _coords[ix3 + 2], currentLength);
						currentLength += 4;
					}
					else{
						if(_numericalTypes[itemIndex] == INT ){
							IOUtil.addToByteArray(bytes, _valuesInt[valuesIntIndex][i], currentLength);
							valuesIntIndex++;
							currentLength += 4;
						}
						else if(_numericalTypes[itemIndex] == FLOAT ){
							IOUtil.addToByteArray(bytes, _valuesFloat[valuesFloatIndex][i], currentLength);
							valuesFloatIndex++;
							currentLength += 4;
						}
					}
				}
				
				// One byte each for the three normal components and the surface level closes every
				// record.
				IOUtil.addToByteArray(bytes, _normals      [ix3    ], currentLength);
				currentLength++;
				IOUtil.addToByteArray(bytes, _normals      [ix3 + 1], currentLength);
				currentLength++;
				IOUtil.addToByteArray(bytes, _normals      [ix3 + 2], currentLength);
				currentLength++;
				IOUtil.addToByteArray(bytes, _surfaceLevels[i       ], currentLength);
				currentLength++;
				// The buffer is flushed when full or after the last particle, so no record is lost
				// at the end.
				if(currentLength >= arrayLength || i >= _nParticles - 1){
					bfw.writeByteArray(bytes, 0, currentLength);
					currentLength = 0;
				}
			}
			
			// Set only after every record has been written; a failed close afterwards does not
			// change it.
			_isSuccess = true;
		} catch (Exception e) {
			_isSuccess = false;
			e.printStackTrace();
		}

		if(bfw != null){
			try {
				bfw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads nColumns, lengthInt, lengthFloat, and columnLabel.i and columnNumericalType.i for each
	 * column i from 0 to nColumns-1.
	 */
	public boolean loadProperties(File file){

		boolean isSuccess = true;

		Properties properties = new Properties();
		FileInputStream fis = null;
		_logger.info("Load properties file : " + file.getAbsolutePath());

		try {
			fis = new FileInputStream(file);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			isSuccess = false;
		}

		if (fis != null) {

			try {
				properties.load(fis);
			} 
			catch (IOException e) {
				e.printStackTrace();
				isSuccess = false;
			}

			try {
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		String keyNumItems       = "nColumns";
		String keyLabel          = "columnLabel.";
		String keyNumericalType  = "columnNumericalType.";
		String keyLengthInt      = "lengthInt";
		String keyLengthFloat    = "lengthFloat";

		try {
			// A missing file leaves the properties empty, so this parse fails and the method
			// returns false early.
			_nItems = Integer.parseInt( properties.getProperty(keyNumItems) );
		} catch (Exception e) {
			_sbErrorMessages.append("Error in parsing : ").append(keyNumItems).append(EOL);
			isSuccess = false;
			return isSuccess;
		}
		_logger.info("Number of items of particle line : " + _nItems);

		try {
			// parseInt throws NumberFormatException on a missing key too, so the previous width is
			// kept and only a message is added.
			_lengthInt = Integer.parseInt( properties.getProperty(keyLengthInt) );
		} catch (NumberFormatException e) {
			_sbErrorMessages.append("Error in parsing : ").append(keyLengthInt).append(EOL);
		}
		try {
			_lengthFloat = Integer.parseInt( properties.getProperty(keyLengthFloat) );
		} catch (NumberFormatException e) {
			_sbErrorMessages.append("Error in parsing : ").append(keyLengthFloat).append(EOL);
		}

		_labels                  = new String[_nItems];
		_labelsIsCoordinateX     = new boolean[_nItems];
		_labelsIsCoordinateY     = new boolean[_nItems];
		_labelsIsCoordinateZ     = new boolean[_nItems];
		_numericalTypes       = new int[_nItems];

		_nItemsInt = 0;
		_nItemsFloat = 0;
		int nItemsExceptingCoordinates = 0;
		// The loop checks every column, so all label and type problems are collected before
		// returning.
		for(int i = 0; i < _nItems; i++){
			String valueLabel   = properties.getProperty(keyLabel + i);
			String valueNumType = properties.getProperty(keyNumericalType + i);
			if(valueLabel != null){
				_labels[i] = valueLabel;
				
				_labelsIsCoordinateX[i] = IOUtil.isCoordinateXLabel(valueLabel);
				_labelsIsCoordinateY[i] = IOUtil.isCoordinateYLabel(valueLabel);
				_labelsIsCoordinateZ[i] = IOUtil.isCoordinateZLabel(valueLabel);

				if("int".equalsIgnoreCase(valueNumType)){
					_numericalTypes[i] = INT;
				}
				else if("float".equalsIgnoreCase(valueNumType)){
					_numericalTypes[i] = FLOAT;
				}
				else{
					_sbErrorMessages.append("Numerical type ").append(valueNumType).append(" is not supported.").append(EOL);
					isSuccess = false;
				}

				// Coordinate columns are left out of the int and float counts that size the value
				// arrays.
				if(IOUtil.isCoordinateXYZLabel(valueLabel) != true){
					nItemsExceptingCoordinates++;
					if(_numericalTypes[i] == INT){
						_nItemsInt++;
					}
					else if(_numericalTypes[i] == FLOAT){
						_nItemsFloat++;
					}
				}
			}
			else{
				_sbErrorMessages.append("Label of value not found.").append(EOL);
				isSuccess = false;
			}
		}
		// On failure the derived label arrays are not rebuilt.
		if(isSuccess == false){
			return isSuccess;
		}

		_labelsExceptingCoordinates                = new String[nItemsExceptingCoordinates];
		_labelsInt                    = new String[_nItemsInt];
		_labelsFloat                  = new String[_nItemsFloat];

		_sbInfoMessages.setLength(0);
		_sbInfoMessages.append("Number of int-type items   : " + _nItemsInt                 ).append(EOL);
		_sbInfoMessages.append("Number of float-type items : " + _nItemsFloat                 ).append(EOL);
		_sbInfoMessages.append("Labels and numerical types : ");
		for(int i = 0; i < _nItems; i++){
			_sbInfoMessages.append(_labels[i]).append(":");
			if(_numericalTypes[i] == INT   ){
				_sbInfoMessages.append("int");
			}
			else if(_numericalTypes[i] == FLOAT ){
				_sbInfoMessages.append("float");
			}
			if(i < _nItems - 1){
				_sbInfoMessages.append(", ");
			}
		}
		_logger.info(_sbInfoMessages.toString());

		nItemsExceptingCoordinates = 0;
		int countInt       = 0;
		int countFloat     = 0;

		// Built in the same column order as the value arrays, so _labelsInt[k] names _valuesInt[k]
		// and _labelsFloat[k] names _valuesFloat[k].
		for(int i = 0; i < _nItems; i++){
			if(IOUtil.isCoordinateXYZLabel(_labels[i]) != true){
				
				_labelsExceptingCoordinates[nItemsExceptingCoordinates] = _labels[i];
				nItemsExceptingCoordinates++;
				
				if(_numericalTypes[i] == INT){
					_labelsInt[countInt] = _labels[i];
					countInt++;
				}
				else if(_numericalTypes[i] == FLOAT){
					_labelsFloat[countFloat] = _labels[i];
					countFloat++;
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Counts lines into _nParticles; progress compares characters read with the file size, so line
	 * terminators keep it below 0.3.
	 */
	private boolean readNumLines(boolean isNIOMode){

		boolean isSuccess = true;
		BufferedReader br = null;
		String line       = null;
		int lineCount     = 0;

		long lengthFile = _fileEntity.getSize();
		long lengthRead = 0;
		_logger.info("Reading number of lines of the file : file size " + lengthFile + "bytes");
		try {
			br = IOUtil.getBufferedReader(_fileEntity, isNIOMode);
		} catch (Exception e) {
			isSuccess = false;
			_logger.info("Failed to open file : " + _fileEntity.getPath());
		}

		if(isSuccess == true){
			try {
				lineCount = 0;


				while (true) {
					line = br.readLine();
					// Checked after each readLine, so a cancel fails the count even at the end of
					// the file.
					if (_isCanceled) {
						isSuccess = false;
						break;
					}
					if (line == null) {
						break;
					}
					lineCount++;
					lengthRead += line.length();
					_progress = PROGRESS_RATIO_READ_NUM_LINES * lengthRead / lengthFile;
				}
				_nParticles = lineCount;

			} 
			catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}

		if (br != null) {
			try {
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// On failure this logs the count left from an earlier call.
		_logger.info("Number of lines of the file : " + _nParticles);

		return isSuccess;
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

    /**
     * Non-coordinate labels in column order, with int and float columns mixed.
     */
    public String[] getLabels(){ 
		return _labelsExceptingCoordinates;
	}

    public String[] getLabelsRaw(){ 
		return _labels;
	}

    public String[] getLabelsInt(){ 
		return _labelsInt;
	}
	
    public String[] getLabelsFloat(){ 
		return _labelsFloat;
	}

	public int[][] getValuesInt() {
		return _valuesInt;
	}

	public float[][] getValuesFloat() {
	    return  _valuesFloat;
	}

	public int[] getNumericalTypes(){
		return _numericalTypes;
	}
	/**
	 * After a text read these setters supply the normals and surface levels that saveCacheFile
	 * writes.
	 */
	public void setNormals(byte[] normals) {
		_normals = normals;
	}

	public void setSurfaceLevels(byte[] surfaceLevels) {
		_surfaceLevels = surfaceLevels;
	}

	public void setParticleDistance(float particleDistance) {
		_particleDistance = particleDistance;
	}

    /**
     * Reports what the constructor found, not the current state of the file.
     */
    public boolean exitstCacheFile(){
		return _existCacheFile;
	}

	public boolean isSuccess(){
		return _isSuccess;
	}

	/**
	 * Only sets the flag; a running read notices it at its next particle or line.
	 */
	@Override
	public void cancel() {
		_isCanceled = true;
	}
	
	@Override
	public float getProgress() {
		return _progress;
	}
	
	public void clearErrorMessages(){
		_sbErrorMessages.setLength(0);
	}

	/**
	 * Returns null rather than an empty string when no error was recorded.
	 */
	public String getErrorMessages(){
		if (_sbErrorMessages.length() == 0) {
			return null;
		} else {
			return _sbErrorMessages.toString();
		}
	}
}
