/*
 * Reads a list file that names one mesh file and several variable files, and turns those names
 * into absolute paths inside the list file's directory. The first line is the mesh file name;
 * after any blank lines comes the number of variable files, then one line per file holding its
 * name and an optional default label. The read fails if the mesh name is empty, there are no
 * variable files, any variable name is empty, the lines cannot be parsed, or the list file's
 * parent is not a directory.
 */
package jp.fenmevel.java.viewer.particleViewer.io;

import java.io.BufferedReader;
import java.io.File;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class AdventureAnalysisResultListReader {
	private Logger _logger = Logger.getLogger(this.getClass().getName());

	private FileEntity _fileEntity;
	
	private String _filePathOfMSH;
	/**
	 * Parallel to _defaultLabels: entry i of each belongs to the same variable file.
	 */
	private String[] _filePathsOfVariable;
	private String[] _defaultLabels;

	private boolean _isSuccess;
	private float _progress;
	private boolean _isCanceled;
	
	public AdventureAnalysisResultListReader(FileEntity fileEntity) {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		
		_fileEntity = fileEntity;
		
		_isCanceled = false;
		_progress = 0;
	}
	
	/**
	 * Call before the getters; the paths and labels stay null unless validation and path
	 * resolution both succeed.
	 */
	public void read() {
		_isSuccess = true;
		_logger.info("### Start reading ADVENTURE analysis result list file : " + _fileEntity.getPath());
		
		BufferedReader br = null;

		String line = null;
		String[] lineSplit = null;

		String fileNameOfMSH = null;
		String[] fileNamesOfVariable = null;
		String[] defaultLabels = null;

		_progress = 0;

		{
			boolean isNIOMode = false;
			
			
			try {
				br = IOUtil.getBufferedReader(_fileEntity, isNIOMode);
			}catch(Exception e) {
				_isSuccess = false;
				_logger.info("Failed to open file : " + _fileEntity.getPath());
			}
			
			if (_isSuccess) {
				int linecount = 0;
				
				try {
					line = br.readLine();
					linecount++;
					// Trimmed, so surrounding whitespace does not become part of the mesh name.
					fileNameOfMSH = line.trim();

					// skip blank lines up to the number of variable files
					while(true) {
						line = br.readLine();
						linecount++;
						
						if(line.trim().length()!=0){
							break;
						}
					}

					// The first non-blank line after the mesh name must be an integer count, or
					// parsing throws and the read fails.
					int nVariableFiles = Integer.parseInt(line.trim());
					
					fileNamesOfVariable = new String[nVariableFiles];
					defaultLabels = new String[nVariableFiles];
					
					for(int i=0; i<nVariableFiles; i++){
						line = br.readLine();
						linecount++;

						// The line is not trimmed, so leading whitespace gives an empty first
						// token; e.g. "  stress.dat" stores an empty name, which fails the check
						// below.
						lineSplit = line.split("[\\s]+");

						fileNamesOfVariable[i] = lineSplit[0].trim();

						defaultLabels[i] = null;
						if(lineSplit.length>=2){
							// The label is the second token only; later tokens are ignored, and
							// the label stays null when absent.
							defaultLabels[i] = lineSplit[1];
						}
					}
					
					if(fileNameOfMSH.length() == 0) {
						_isSuccess = false;
					}

					if(fileNamesOfVariable.length == 0) {
						_isSuccess = false;
					}else{
						for(int i=0; i<fileNamesOfVariable.length; i++){
							if(fileNamesOfVariable[i].length()==0) {
								_isSuccess = false;
							}
						}
					}
					
				}catch(Exception e) {
					// Also reached when a count is not an integer or the file ends before the
					// expected lines.
					_isSuccess = false;
					_logger.info("Error occured in reading ADVENTURE analysis result list file at "+linecount+"th line.");
				}
			}
			

			if (br != null) {
				try {
					br.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			if( _isSuccess == true ) {
			
				String tmpPath = _fileEntity.getPath();
				File tmpFile = new File(tmpPath);
				
				// Relative names are resolved against this directory; e.g. "mesh.msh" in a list
				// stored in /data/run becomes /data/run/mesh.msh.
				File dir = tmpFile.getParentFile();
				
				if( dir.exists() && dir.isDirectory() ) {
					
					File tmpFileMSH = new File(dir, fileNameOfMSH);
					_filePathOfMSH = tmpFileMSH.getAbsolutePath();
					
					_defaultLabels = defaultLabels;
					
					_filePathsOfVariable = new String[fileNamesOfVariable.length];
					
					for(int i=0; i<fileNamesOfVariable.length; i++){
						
						File tmpVariableFile = new File(dir, fileNamesOfVariable[i]);
						_filePathsOfVariable[i] = tmpVariableFile.getAbsolutePath();
					}
					
				}else {
					_isSuccess = false;
					_logger.info(dir.getAbsolutePath() + " is not a directory.");
				}
			}
		}
	}

	public String getFilePathOfMSH(){
		return _filePathOfMSH;
	}
	
	public String[] getFilePathsOfVariable(){
		return _filePathsOfVariable;
	}

	public String[] getDefaultLabels(){
		return _defaultLabels;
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
