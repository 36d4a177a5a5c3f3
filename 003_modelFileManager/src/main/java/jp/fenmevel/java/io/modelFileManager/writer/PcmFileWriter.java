/*
 * Writes coordinates and per-volume triangle lists to one text file. Connectivity holds one flat
 * array of node-index triples for each volume. write emits the header and the node lines, then
 * walks the volumes in index order, sharing one buffered writer and the _isSuccess flag. Progress
 * covers the nodes in its first half. For each volume it restarts at 0.5 and rises toward 1 by
 * that volume's own triangle count, so it can step back between volumes. It is set to 1 at the end
 * whatever the outcome.
 */
package jp.fenmevel.java.io.modelFileManager.writer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.util.Common;

/**
 * Writes triangles grouped by volume: a header "nodes 0 volumes", the "x y z" lines, then for each
 * volume a line "count 0 0" followed by its triangles.
 */
public class PcmFileWriter implements AcceptableFileWriter
{
	private static final float PROGRESS_RATIO_WRITE_CONNECTIVITY = 0.5f;
	private static final float PROGRESS_RATIO_WRITE_COORDINATE = 0.5f;

	private Logger _logger =
			Logger.getLogger( this.getClass().getName() );

	private File _file;

	private boolean _toSaveZipped;

	private float[] _coords;

	/**
	 * The outer index is the volume and each inner array holds triples of node indices; a null
	 * inner array throws in write and is caught as a failure.
	 */
	private int[][] _connectivity;

	private boolean _isSuccess;

	private float _progress;

	private boolean _isCanceled;

    public PcmFileWriter(File file, float[] coords, int[][] connectivity)
    {
    	this( file, coords, connectivity, false );
    }

    public PcmFileWriter(File file, float[] coords, int[][] connectivity, boolean toSaveZipped)
    {
		_logger.setLevel( Common.GLOBAL_LOG_LEVEL );

    	_file = file;

    	_coords = coords;

    	_connectivity = connectivity;

    	_toSaveZipped = toSaveZipped;

		_isCanceled = false;

		_progress = 0f;

    }

    public void write()
    {
    	// flag to check the result
        _isSuccess = true;

        _logger.info( "### Start writing file : " + _file.getAbsolutePath() );

        // writer to open the file
        BufferedWriter bw = null;

        // String buffer to construct single line
        StringBuffer sb = new StringBuffer();

		// progress of this process
		_progress = 0f;

    	// Step1. prepare for writer
        try
		{
        	bw = new BufferedWriter( new FileWriter( _file) );
		}
        catch(Exception e)
		{
			// An open failure skips all writing, and bw stays null so nothing is closed.
			_isSuccess = false;
			_logger.info( "Failed to open file : " + _file.getAbsolutePath() );
		}

        if( _isSuccess )
		{
	    	int linecount = 0;
	    	try
			{
		    	int nNodes = 0;
		    	int nVolumes = 0;
	    		// get the number of nodes
		    	if( _coords != null )
		    	{
		    		nNodes = _coords.length / 3;
		    	}
		    	// get the number of volumes
		    	if( _connectivity != null )
		    	{
		    		// A null connectivity gives zero volumes, so the header ends in 0 and no
		    		// triangle blocks follow.
		    		nVolumes = _connectivity.length;
		    	}

	        	// write coordinate
	    		sb.setLength( 0 );
	    		sb.append( nNodes );
	    		sb.append( Common.SPACE );
	    		// The reader takes the volume count from the third token; the second is unused.
	    		sb.append( 0 );
	    		sb.append( Common.SPACE );
	    		sb.append( nVolumes );
	    		sb.append( Common.EOL);
	    		linecount++;
	        	bw.write( sb.toString() );

				int iNode = 0;
				int iNodex3 = 0;
	        	while( iNode < nNodes )
				{
	        		if( _isCanceled )
					{
						_isSuccess = false;
						break;
					}
			            // set progress
					_progress = PROGRESS_RATIO_WRITE_COORDINATE * iNode / nNodes;

					float x = _coords[ iNodex3 + 0 ];
					float y = _coords[ iNodex3 + 1 ];
					float z = _coords[ iNodex3 + 2 ];
					sb.setLength( 0 );
					sb.append( x ).append( Common.SPACE )
					.append( y ).append( Common.SPACE )
			    	.append( z ).append( Common.EOL );
		    		linecount++;
		        	bw.write( sb.toString() );

		        	iNode++;
		        	iNodex3+= 3;
				}

				// write connectivity
				if( _isSuccess )
				{
					for( int iVolume = 0; iVolume < nVolumes; iVolume++ )
					{
		        		// Each volume's triangle count is its array length divided by 3, dropping
		        		// a trailing partial triangle; for example, 10 indices give 3 triangles.
		        		int nElements = _connectivity[ iVolume ].length / 3;
		        		sb.setLength( 0 );
		        		sb.append( nElements );
		        		sb.append( Common.SPACE );
		        		// The two zeros after the count fill the fixed second and third fields of
		        		// each volume's header line.
		        		sb.append( 0 );
		        		sb.append( Common.SPACE );
		        		sb.append( 0 );
		        		sb.append( Common.EOL );
			    		linecount++;
		            	bw.write( sb.toString() );

		            	int iElement = 0;
						int iElementx3 = 0;
		        		while( iElement < nElements )
						{
							// Cancellation is checked before each triangle line and clears
							// _isSuccess, so isSuccess reports false after write returns.
							if( _isCanceled )
							{
								_isSuccess = false;
								break;
							}
		 				       //set progress
					        _progress = PROGRESS_RATIO_WRITE_COORDINATE;
							_progress += PROGRESS_RATIO_WRITE_CONNECTIVITY * iElement / nElements;

							int node0 = _connectivity[ iVolume ][ iElementx3 ];
							int node1 = _connectivity[ iVolume ][ iElementx3 + 1 ];
							int node2 = _connectivity[ iVolume ][ iElementx3 + 2 ];
							sb.setLength( 0 );
							// The second and third indices are swapped to reverse the winding, so
							// a stored (3, 7, 9) is written as "3 9 7".
							sb.append( node0 ).append( Common.SPACE );
							sb.append( node2 ).append( Common.SPACE );
							sb.append( node1 ).append( Common.EOL );
					    		linecount++;
					        	bw.write( sb.toString() );

					        	iElement++;
					        	iElementx3 += 3;
						}
					}
				}
			}
	    	catch(Exception e)
			{
	    		// Any exception while writing, such as an index past the end of a short coords
	    		// array, marks the write as failed and logs the line count reached.
	    		_isSuccess = false;
			    _logger.info( "Error occured while writing PCH file at " +
				    linecount + "th line." );
			    e.printStackTrace();
			}
		}

        // Close FileWriter
        if( bw != null )
		{
		    try
			{
		    	bw.close();
			}
		    catch (Exception e)
			{
		    	_isSuccess = false;
		    	e.printStackTrace();
			}
		}

        // Set after closing in every case; only isSuccess tells a complete write from a cancelled
        // or failed one.
        _progress = 1f;

        _logger.info( "### Finish writing file : " +
        	    _file.getPath() );
    }

	public boolean isSuccess()
	{
		return _isSuccess;
	}

	public void cancel()
	{
		_isCanceled = true;
	}

	public float getProgress()
	{
		return _progress;
	}
}
