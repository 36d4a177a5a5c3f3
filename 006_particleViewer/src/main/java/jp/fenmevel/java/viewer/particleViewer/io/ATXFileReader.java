/*
 * Reads a block-structured mesh text file in two passes over the same file. A block starts at a
 * line beginning with "#", and the line after it holds a label such as Node, Element or
 * MaterialID, followed by counts. The first pass only sums the Truss bar counts and counts the
 * Truss blocks, so the bar arrays can be sized before the second pass fills them along with node
 * coordinates, element connectivity, material IDs and base-line IDs. Progress is the running
 * character count divided by the file size, and cancel() sets a volatile flag that the read loops
 * poll. On failure the mesh arrays are cleared; on success, optional per-element arrays whose
 * length differs from the element count are dropped with a warning.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedReader;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * read() must run before any getter returns data; until then arrays are null and counts are zero.
 */
public class ATXFileReader implements AcceptableFileReader{
	/**
	 * Marks a block; the label and counts come from the next line, not from this one.
	 */
	private static final String LABEL_START_OF_BLOCK = "#";
	private static final String LABEL_ELEMENT = "Element";
	private static final String LABEL_NODE = "Node";
	private static final String LABEL_MATERIAL_ID = "MaterialID";
	private static final String LABEL_FACE_ID_FOR_BASE_LINE = "FaceIDForBaseLine";
	private static final String LABEL_NODE_ID_FOR_BASE_LINE = "NodeIDForBaseLine";

	/**
	 * Element types are matched case-sensitively with equals, while block labels use
	 * equalsIgnoreCase.
	 */
	private static final String LABEL_ELEMENT_HEXAHEDRON = "3DLinearHexahedron";
	private static final String LABEL_ELEMENT_TETRAHEDRON = "3DLinearTetrahedron";
	private static final String LABEL_ELEMENT_3DBAR = "3DBarElement";
	private static final String LABEL_ELEMENT_TRUSS = "Truss";
	
	private Logger _logger = Logger.getLogger(this.getClass().getName());

	private FileEntity _fileEntity;
	
	/**
	 * Three floats per node in x, y, z order, so node k starts at index 3*k.
	 */
	private float[] _coords;
	/**
	 * Flattened node IDs, _nNodesPerElement per element; for hexahedra, element 2 starts at index
	 * 16.
	 */
	private int[] _connectivity;
	/**
	 * One value per element, filled from the MaterialID block.
	 */
	private int[] _volumeIDOfElement;
	private int[] _faceIDForBaseLine;
	/**
	 * Row 0 holds the first node and row 1 the second node of each pair.
	 */
	private int[][] _nodeIDForBaseLine;
	
	private int _nNodes;
	private int _nElements;
	/**
	 * Set to 1 by read() and not changed elsewhere.
	 */
	private int _nVolumes;
	private int _nNodesPerElement;
	private int _nBars;
	/**
	 * Row 0 and row 1 hold the two end nodes of bar k, numbered across all Truss blocks.
	 */
	private int[][] _nodeIDForBar;
	
	private int _nBarNames;
	/**
	 * One element_set name per Truss block, in file order.
	 */
	private String[] _elementSet;
	/**
	 * For each bar, the index into _elementSet of the Truss block it came from.
	 */
	private int[] _barNameID;
	
	private boolean _isSuccess;
	private float _progress;
	/**
	 * volatile so a cancel() call made on another thread becomes visible to the read loops.
	 */
	private volatile boolean _isCanceled;
	
	public ATXFileReader(FileEntity fileEntity) {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		
		_fileEntity = fileEntity;
		_coords = null;
		_connectivity = null;
		_volumeIDOfElement = null;
		
		_isCanceled = false;
		_progress = 0;
	}
	
	/**
	 * Both passes open the file afresh; a failure in the first pass leaves _isSuccess false, so
	 * the second pass opens the file but skips its loop.
	 */
	@Override
	public void read() {
		_isSuccess = true;
		_logger.info("### Start reading file : " + _fileEntity.getPath());
		
		BufferedReader br = null;

		_progress = 0;

		_nVolumes = 1;

		_nBarNames = 0;
		_nBars = 0;
		
		long fileSize = _fileEntity.getSize();
		long charcount = 0;

		int linecount = 0;
		String line = null;
		String[] lineSplit = null;
		// first pass: count truss bars and their names
		{
			boolean isNIOMode = false;
			
			try {
				br = IOUtil.getBufferedReader(_fileEntity, isNIOMode);
			}catch(Exception e) {
				_isSuccess = false;
				_logger.info("Failed to open file : " + _fileEntity.getPath());
			}
			
			try {
				
				if (_isSuccess) {
					while((line = br.readLine()) != null) {
						if (_isCanceled) {
							_isSuccess = false;
							break;
						}
	
						linecount++;
	
						charcount += line.length();
						// Line terminators are not counted, so progress is a fraction of the file
						// size that rises as lines are consumed.
						_progress = (float)charcount / (float)fileSize;
	
						if(line.startsWith(LABEL_START_OF_BLOCK)) {
							line = br.readLine();
							linecount++;
	
							charcount += line.length();
							_progress = (float)charcount / (float)fileSize;
	
							lineSplit = line.trim().split("[\\s]+");
							if(lineSplit == null || lineSplit.length == 0) {
								continue;
							}
	
							String label = lineSplit[0];

							if (label != null) {
								// Only Truss element blocks are counted here; e.g. a label line
								// "Element Truss 12" adds 12 bars and one name.
								if (label.equalsIgnoreCase(LABEL_ELEMENT) && lineSplit.length >= 3) {
									String strElementType = lineSplit[1];
	
									if (strElementType.equals(LABEL_ELEMENT_TRUSS)) {
										int nBars = Integer.parseInt(lineSplit[2].trim());
										// A negative count adds nothing, so the array sizes below
										// are never negative.
										_nBars += Math.max(nBars, 0);
										_nBarNames ++;
									}
								}
								
							}
							
						}
					}
				}
			}catch(Exception e) {
				_isSuccess = false;
				_logger.info("Error occured in reading ATX file at "+linecount+"th line.");
				e.printStackTrace();			
			}
			
			if (br != null) {
				try {
					br.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Sized from the first pass so the second pass can fill them with the running indexes iBar
		// and iName.
		_nodeIDForBar = new int[2][_nBars];
		_elementSet = new String[_nBarNames];
		_barNameID = new int[_nBars];

		int iName = 0;
		int iBar = 0;
		// Resets the counters so the progress and error line numbers restart for the second pass.
		charcount = 0;
		linecount = 0;
		// second pass: read all blocks
		{
			boolean isNIOMode = false;
			
			try {
				br = IOUtil.getBufferedReader(_fileEntity, isNIOMode);
			}catch(Exception e) {
				_isSuccess = false;
				_logger.info("Failed to open file : " + _fileEntity.getPath());
			}
			
			
			try {
				if (_isSuccess) {
					while((line = br.readLine()) != null) {
						if (_isCanceled) {
							_isSuccess = false;
							break;
						}
	
						linecount++;
	
						charcount += line.length();
						_progress = (float)charcount / (float)fileSize;
	
						if(line.startsWith(LABEL_START_OF_BLOCK)) {
							line = br.readLine();
							linecount++;
	
							charcount += line.length();
							_progress = (float)charcount / (float)fileSize;
	
							lineSplit = line.trim().split("[\\s]+");
							if(lineSplit == null || lineSplit.length == 0) {
								continue;
							}
	
							String label = lineSplit[0];

							if(label != null){
	
								if(	label.equalsIgnoreCase(LABEL_ELEMENT)){
									// An Element label line needs the label, the type and the
									// count; with fewer tokens the read fails.
									if (lineSplit.length < 3) {
										_isSuccess = false;
										break;
									}
									String strElementType = lineSplit[1];
	
									if (strElementType.equals(LABEL_ELEMENT_TETRAHEDRON)
											|| strElementType.equals(LABEL_ELEMENT_HEXAHEDRON)) {
										_nElements = Integer.parseInt(lineSplit[2].trim());
										
										if (strElementType.equals(LABEL_ELEMENT_TETRAHEDRON)) {
											_nNodesPerElement = 4;
	
										}else if (strElementType.equals(LABEL_ELEMENT_HEXAHEDRON)) {
											_nNodesPerElement = 8;
										}else {
											_logger.info("Unsupported element type : element type="+strElementType);
											_isSuccess = false;
											break;
										}
										
										// Skips this block's header lines up to and including the
										// first empty line; the element rows follow it.
										while(true) {
											line = br.readLine();
											linecount++;
											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;

											if(line.length()==0) {
												break;
											}
										}
										
										// A count of zero or less ends the second pass as a
										// failure.
										if(_isSuccess && _nElements <= 0) {
											_isSuccess = false;
											_logger.info("Number of elements must be positive integer. nElements=" + _nElements);
											break;
										}
	
										// E.g. 10 hexahedra need 80 ints.
										_connectivity = new int[_nElements*_nNodesPerElement];
	
										int offset = 0;
										for (int i=0; i<_nElements; i++) {
											line = br.readLine();
											linecount++;

											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;
	
											lineSplit = line.trim().split("[\\s]+");
											//connectivity begins from 0
											//ATX file begins from 0
											for( int j =0; j<_nNodesPerElement; j++ ) {
												// Only the first _nNodesPerElement tokens are used;
												// extra tokens on the row are ignored.
												_connectivity[offset + j] = Integer.parseInt(lineSplit[j].trim());
											}
											offset += _nNodesPerElement;
										}
	
									}else if (strElementType.equals(LABEL_ELEMENT_TRUSS)) {
										int nBars = Integer.parseInt(lineSplit[2].trim());
	
										// stays false until an element_set line is found
										_isSuccess = false;
										// Header lines are key=value pairs read until the first
										// empty line, after which the bar rows follow.
										while (true) {

											line = br.readLine();
											linecount++;

											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;
											
											if (line.length() == 0) {
	
												// If element_set was found and the count is
												// negative, the block fails. Otherwise nBars rows of
												// two node IDs are read, and none when the count is
												// negative. Without any element_set line _isSuccess
												// stays false, so the outer loop stops right after
												// this block.
												if (_isSuccess && nBars < 0) {
													_isSuccess = false;
													_logger.info("Number of bars must be positive integer. nBars=" + nBars);
												} else {
													for (int i = 0; i < nBars; i++) {
														line = br.readLine();
														linecount++;
														charcount += line.length();
														_progress = (float)charcount / (float)fileSize;
		
														lineSplit = line.trim().split("[\\s]+");
		
														_nodeIDForBar[0][iBar] = Integer.parseInt(lineSplit[0].trim());
														_nodeIDForBar[1][iBar] = Integer.parseInt(lineSplit[1].trim());
		
														// Tags the bar with the position of its block,
														// matching the _elementSet entry filled above.
														_barNameID[iBar] = iName;
														iBar++;
													}
												}
												// Advances once per Truss block, so it ends equal to
												// the _nBarNames counted in the first pass.
												iName++;
												break;
											}
	
											// The key must touch "=": "element_set=Beam1" yields
											// "Beam1", but "element_set =Beam1" gives the key
											// "element_set " and is ignored.
											lineSplit = line.trim().split("=");
	
											if (lineSplit[0].equals("element_set") && lineSplit.length >= 2) {
												_elementSet[iName] = lineSplit[1].trim();
												_isSuccess = true;
											}
	
										}
									}else {
										// Any element type other than tetrahedron, hexahedron or
										// Truss fails the read.
										_isSuccess = false;
										break;
									}
									
								}else if( label.equalsIgnoreCase(LABEL_NODE) ) {
									if( lineSplit != null && lineSplit.length >= 2 ) {

										// A count of zero or less fails the read before any
										// coordinates are stored.
										_nNodes = Integer.parseInt(lineSplit[1].trim());
										if(_nNodes <= 0) {
											_isSuccess = false;
											_logger.info("Number of nodes must be positive integer. nNodes=" + _nNodes);
											break;
										}
										
										while(true) {

											line = br.readLine();
											linecount++;
											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;
											
											if(line.length()==0) {
												break;
											}
										}
										
										
										// E.g. 100 nodes need 300 floats.
										_coords = new float[_nNodes*3];
										
										int ix3 = 0;
										for (int i=0; i<_nNodes; i++) {
											line = br.readLine();
											linecount++;
											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;

											lineSplit = line.trim().split("[\\s]+");
											// The first three tokens of the row are x, y and z;
											// further tokens are ignored.
											_coords[ix3] = Float.parseFloat(lineSplit[0].trim());
											_coords[ix3+1] = Float.parseFloat(lineSplit[1].trim());
											_coords[ix3+2] = Float.parseFloat(lineSplit[2].trim());
	
											ix3 += 3;
										}
										
									}
									
								}else if( label.equalsIgnoreCase(LABEL_MATERIAL_ID) ) {
									
									if( lineSplit != null && lineSplit.length >= 2 && _isSuccess) {

										while(true) {
											
											line = br.readLine();
											linecount++;

											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;
	
											if(line.length()==0) {
												break;
											}
										}

										// The count comes from the label line, and each data line
										// after the header holds exactly one integer.
										int tmpNumElements = Integer.parseInt(lineSplit[1].trim());
										_volumeIDOfElement = new int[tmpNumElements];
										
										for (int i=0; i<tmpNumElements; i++) {
											line = br.readLine();
											linecount++;

											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;

											//volume IDs should begin from 0
											_volumeIDOfElement[i] = Integer.parseInt(line.trim());
										}
									}

								}else if( label.equalsIgnoreCase(LABEL_FACE_ID_FOR_BASE_LINE) ) {
									
									if( lineSplit != null && lineSplit.length >= 2 && _isSuccess) {

										while(true) {
											
											line = br.readLine();
											linecount++;

											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;
	
											if(line.length()==0) {
												break;
											}
										}
										
										// Same layout as MaterialID: a count on the label line and
										// one integer per data line.
										int tmpNumElements = Integer.parseInt(lineSplit[1].trim());
										_faceIDForBaseLine = new int[tmpNumElements];
										
										for (int i=0; i<tmpNumElements; i++) {
											line = br.readLine();
											linecount++;

											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;

											_faceIDForBaseLine[i] = Integer.parseInt(line.trim());
										}
									}

									
								}else if( label.equalsIgnoreCase(LABEL_NODE_ID_FOR_BASE_LINE) ) {
									
									if( lineSplit != null && lineSplit.length >= 2 && _isSuccess) {

										while(true) {
											
											line = br.readLine();
											linecount++;

											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;
	
											if(line.length()==0) {
												break;
											}
										}
										
										// Each data line holds two node IDs, split into rows 0 and
										// 1.
										int tmpNumElements = Integer.parseInt(lineSplit[1].trim());
										_nodeIDForBaseLine = new int[2][tmpNumElements];
										
										for (int i=0; i<tmpNumElements; i++) {
											line = br.readLine();
											linecount++;

											charcount += line.length();
											_progress = (float)charcount / (float)fileSize;

											lineSplit = line.trim().split("[\\s]+");

											_nodeIDForBaseLine[0][i] = Integer.parseInt(lineSplit[0].trim());
											_nodeIDForBaseLine[1][i] = Integer.parseInt(lineSplit[1].trim());
										}
									}
								}
							}

							// Any failure inside a block ends the second pass at once.
							if (!_isSuccess) {
								break;
							}
						}
					}
				}
			}catch(Exception e) {
				_isSuccess = false;
				_logger.info("Error occured in reading ATX file at "+linecount+"th line.");
				e.printStackTrace();			
			}
	
			if (br != null) {
				try {
					br.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Only the mesh and base-line arrays are cleared; the bar arrays and the counts keep what
		// was filled.
		if( _isSuccess == false ) {

			_coords = null;
			_connectivity = null;
			_volumeIDOfElement = null;
			_faceIDForBaseLine = null;
			_nodeIDForBaseLine = null;
		}
		
		if( _isSuccess == true ) {
			
			StringBuffer sbError = new StringBuffer();
			
			// A mismatch nulls only the affected array and logs a warning, and the read still
			// counts as a success; e.g. 50 elements with 40 MaterialID values gives a null
			// _volumeIDOfElement.
			if( _volumeIDOfElement != null && _nElements != _volumeIDOfElement.length ) {
				_volumeIDOfElement = null;
				
				if( sbError.length() > 0 ) sbError.append(Common.EOL);
				sbError.append("Length of MaterialID and MaterialID are different.");	
			}
			
			if( _faceIDForBaseLine != null && _nElements != _faceIDForBaseLine.length ) {
				_faceIDForBaseLine = null;
				
				if( sbError.length() > 0 ) sbError.append(Common.EOL);
				sbError.append("Length of MaterialID and FaceIDForBaseLine are different.");	
			}
			
			// Only row 0 is measured, since both rows were created with the same length.
			if( _nodeIDForBaseLine != null && _nElements != _nodeIDForBaseLine[0].length ) {
				_nodeIDForBaseLine = null;
				
				if( sbError.length() > 0 ) sbError.append(Common.EOL);
				sbError.append("Length of MaterialID and NodeIDForBaseLine are different.");	
			}
			
			if( sbError.length() > 0 ) {
				_logger.warning("Warning : " + _fileEntity.getPath() + Common.EOL + sbError.toString());
			}
		}

		_logger.info("### Finish reading file : " + _fileEntity.getPath());
	}

	/**
	 * Does nothing; this reader writes no cache.
	 */
	@Override
	public void saveCacheFile() {
	}

	/**
	 * The getters return the reader's own arrays, so callers share them with it.
	 */
	public float[] getCoords() {
		return _coords;
	}

	public int[] getConnectivity() {
		return _connectivity;
	}

	public int[] getVolumeIDOfElement() {
		return _volumeIDOfElement;
	}

	public int[] getFaceIDForBaseLine() {
		return _faceIDForBaseLine;
	}

	public int[][] getNodeIDForBaseLine() {
		return _nodeIDForBaseLine;
	}

	public int getNumNodes() {
		return _nNodes;
	}

	public int getNumElements() {
		return _nElements;
	}

	public int getNumVolumes() {
		return _nVolumes;
	}

	public int getNumNodesPerElement() {
		return _nNodesPerElement;
	}

	public int getNumBars() {
		return _nBars;
	}

	public int[][] getNodeIDForBar() {
		return _nodeIDForBar;
	}

	public int getNumBarNames() {
		return _nBarNames;
	}

	public String[] getElementSet() {
		return _elementSet;
	}

	public int[] getBarNameID() {
		return _barNameID;
	}

	/**
	 * Meaningful only after read() returns.
	 */
	public boolean isSuccess() {
		return _isSuccess;
	}

	/**
	 * read() checks the flag once per line of the outer loop, so a block already being read
	 * finishes before the read stops.
	 */
	@Override
	public void cancel() {
		_isCanceled = true;
	}

	@Override
	public float getProgress() {
		return _progress;
	}
}
