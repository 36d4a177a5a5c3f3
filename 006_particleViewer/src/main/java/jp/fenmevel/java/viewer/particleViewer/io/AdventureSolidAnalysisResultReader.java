/*
 * Reads a result table that starts with header lines, up to the first empty line, and then holds
 * num_items rows of whitespace-separated values. The header supplies the variable name from
 * "label=" and the row count from "num_items="; other header lines are ignored. The first token of
 * each row is skipped and the rest are stored column by column, with the column count taken from
 * the first row. Progress is the row index over the row count, and the cancel flag is checked
 * before each row.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedReader;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.reader.AcceptableFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class AdventureSolidAnalysisResultReader implements AcceptableFileReader{
	/**
	 * Keys match only at the very start of a line, and the value is everything after the "=".
	 */
	private static final String KEY_LABEL = "label=";
	private static final String KEY_NUM_ITEMS = "num_items=";

	private Logger _logger = Logger.getLogger(this.getClass().getName());

	private FileEntity _fileEntity;
	
	private String _variableName;
	private int _nEntities;
	private int _nColumns;
	/**
	 * Indexed [column][row], e.g. row 5's second value is at [1][5].
	 */
	private float[][] _valuesFloat;	

	private boolean _isSuccess;
	private float _progress;
	private volatile boolean _isCanceled;
	
	public AdventureSolidAnalysisResultReader(FileEntity fileEntity) {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		
		_fileEntity = fileEntity;
		
		_isCanceled = false;
		_progress = 0;
	}
	
	@Override
	public void read() {
		_isSuccess = true;
		_logger.info("### Start reading file : " + _fileEntity.getPath());
		
		BufferedReader br = null;

		String line = null;
		String[] lineSplit = null;
		
		// Reset so a repeated read() does not keep the previous header values.
		_variableName = null;
		_nEntities = 0;

		_progress = 0;

		{
			boolean isNIOMode = false;
			
			try {
				br = IOUtil.getBufferedReader(_fileEntity, isNIOMode);
			}catch(Exception e) {
				_isSuccess = false;
				_logger.info("Failed to open file : " + _fileEntity.getPath());
			}
		
			if(_isSuccess){
				int linecount = 0;
				try {
					
					// header lines end at the first empty line
					while(true) {
						line = br.readLine();
						linecount++;
						
						// End of file also ends the header, leaving the count at whatever was read
						// so far.
						if(line == null || line.length() == 0){
							break;
						}
						
						if( line.startsWith(KEY_LABEL) ) {
							String strLabel = line.substring(KEY_LABEL.length());
							_variableName = strLabel;
						} else if(line.startsWith(KEY_NUM_ITEMS) ) {
							String strNumItems = line.substring(KEY_NUM_ITEMS.length());
							// Takes the last num_items line if several appear; a non-integer value
							// throws and fails the read.
							_nEntities = Integer.parseInt(strNumItems);
						}
					}

					_nColumns = 0;
					
					for( int i=0; i<_nEntities; i++ ) {
						if(_isCanceled) {
							_isSuccess = false;
							_logger.info("Process canceld.");
							break;
						}
						
						// E.g. row 50 of 200 gives 0.25.
						_progress = 1f * (float)(i) / (float)_nEntities;
						
						line = br.readLine();
						linecount++;

						// Not trimmed, so a row "1 0.5 0.7" yields two columns, while leading
						// whitespace adds an empty first token that is the one skipped.
						lineSplit = line.split("[\\s]+");
						
						// first column is skipped; the rest are values
						if( i == 0 ) {
							// The first row fixes the column count; later rows with more tokens
							// lose the extras, and rows with fewer throw.
							_nColumns = lineSplit.length - 1;
							_valuesFloat = new float[_nColumns][_nEntities];
						}
						
						for(int j=0; j<_nColumns; j++){
							_valuesFloat[j][i] = Float.parseFloat(lineSplit[j+1].trim());
						}
						
					}
					
					// Zero rows or rows with no value columns count as failure even without an
					// exception.
					if(_nEntities <= 0 || _nColumns<=0){
						_isSuccess = false;
					}
					
				}catch(Exception e) {
					_isSuccess = false;
					_logger.info("Error occured in reading file at "+linecount+"th line.");
				}
			}

			if (br != null) {
				try {
					br.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void saveCacheFile() {
	}
	
	public String getVariableName(){
		return _variableName;
	}

	public int getNumEntities(){
		return _nEntities;
	}

	public int getNumColumns(){
		return _nColumns;
	}
	
	public float[][] getValuesFloat(){
		return _valuesFloat;
	}
	
	public boolean isSuccess() {
		return _isSuccess;
	}

	/**
	 * Sets the flag polled before each row; rows already read stay in _valuesFloat.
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
