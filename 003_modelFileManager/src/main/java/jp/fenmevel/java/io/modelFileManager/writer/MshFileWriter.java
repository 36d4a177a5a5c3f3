/*
 * Writes a volume mesh as text in three sections. First comes an element count with one line of
 * node indices per element, then a node count with "x y z" lines. Last, if volume IDs were given,
 * a volume count is followed by each volume's element count and the indices of its elements. write
 * runs the sections in order and shares one buffered writer and the _isSuccess flag, which skips
 * later sections once a cancel or an error clears it. Callers read isSuccess after write returns.
 */
package jp.fenmevel.java.io.modelFileManager.writer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.logging.Logger;

import jp.fenmevel.java.io.modelFileManager.util.Common;

public class MshFileWriter implements AcceptableFileWriter
{
	/**
	 * The accepted nodes-per-element counts are for linear and quadratic tetrahedra and hexahedra;
	 * checkElementType rejects any other count before the file is opened.
	 */
	public static final int NUM_NODES_OF_ELEMENT_OF_TETRAHEDRON = 4;
	public static final int NUM_NODES_OF_ELEMENT_OF_TETRAHEDRON_QUADRATIC = 10;
	public static final int NUM_NODES_OF_ELEMENT_OF_HEXAHEDRON = 8;
	public static final int NUM_NODES_OF_ELEMENT_OF_HEXAHEDRON_QUADRATIC = 20;
	
	/**
	 * Progress weights of the three sections sum to 1: 0 to 0.4 for connectivity, 0.4 to 0.8 for
	 * coordinates and 0.8 to 1 for volumes.
	 */
	private static final float PROGRESS_RATIO_WRITE_CONNECTIVITY = 0.4f;
	private static final float PROGRESS_RATIO_WRITE_COORDINATE = 0.4f;
	private static final float PROGRESS_RATIO_WRITE_VOLUME = 0.2f;

	private Logger _logger =
			Logger.getLogger( this.getClass().getName() );

	private File _file;

	private int _nNodesOfElement;

	private float[] _coords;

	private int[] _connectivity;
	
	private int[] _volumeIds;

	private boolean _isSuccess;

	private float _progress;

	private boolean _isCanceled;

    /**
     * coords holds x,y,z triples and connectivity holds nNodesOfElement node indices per element.
     * volumeIds holds one ID per element, or null to leave out the volume section.
     */
    public MshFileWriter(File file, int nNodesOfElement, float[] coords, int[] connectivity, int[] volumeIds)
    {
		_logger.setLevel( Common.GLOBAL_LOG_LEVEL );

    	_file = file;

    	_nNodesOfElement = nNodesOfElement;

    	_coords = coords;

    	_connectivity = connectivity;
    	
    	_volumeIds = volumeIds;

		_isCanceled = false;

		_progress = 0f;
    }

    private boolean checkElementType()
    {
    	if( _nNodesOfElement != NUM_NODES_OF_ELEMENT_OF_TETRAHEDRON &&
    		_nNodesOfElement != NUM_NODES_OF_ELEMENT_OF_TETRAHEDRON_QUADRATIC &&
    		_nNodesOfElement != NUM_NODES_OF_ELEMENT_OF_HEXAHEDRON &&
    		_nNodesOfElement != NUM_NODES_OF_ELEMENT_OF_HEXAHEDRON_QUADRATIC )
    	{
    		_logger.severe( "Invalid number of nodes of elements : " + _nNodesOfElement );
    		return false;
    	}
    	
    	return true;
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

    	// Returning here leaves the target file untouched, because the writer has not been created
    	// yet.
    	if( !checkElementType() )
    	{
    		_isSuccess = false;
    		return;
    	}
    	
    	// Step1. prepare for writer
        try
		{
        	bw = new BufferedWriter( new FileWriter( _file) );
		}
        catch(Exception e)
		{
			// An open failure only logs and clears the flag; the writing block is skipped, and bw
			// stays null so the close step does nothing.
			_isSuccess = false;
			_logger.info( "Failed to open file : " + _file.getAbsolutePath() );
		}

        if( _isSuccess )
		{
	    	int linecount = 0;
	    	try
			{
		    	int nNodes = 0;
		    	int nElements = 0;
	    		// get the number of nodes
		    	if( _coords != null )
		    	{
		    		nNodes = _coords.length / 3;
		    	}
		    	// get the number of elements
		    	if( _connectivity != null )
		    	{
		    		// Integer division drops a trailing partial element; for example, 42 indices
		    		// with 4 nodes per element give 10 elements and the last 2 indices are
		    		// ignored.
		    		nElements = _connectivity.length / _nNodesOfElement;
		    	}
		    	
		    	// write connectivity
	        	if( _isSuccess )
				{
	        		sb.setLength( 0 );
	        		sb.append( nElements );
	        		sb.append( Common.EOL);
	        		linecount++;
	            	bw.write( sb.toString() );

					int iElement = 0;
					int iElementxN = 0;
	        		while( iElement < nElements )
					{
	        			// Cancellation is checked before each element line; clearing _isSuccess
	        			// here also keeps the coordinate and volume sections from running.
	        			if( _isCanceled )
						{
							_isSuccess = false;
							break;
						}
	        			
						// set progress
						_progress = PROGRESS_RATIO_WRITE_CONNECTIVITY * iElement / nElements;

						// set each node
						sb.setLength( 0 );
						// Node indices are written as stored and in their stored order, separated
						// by single spaces.
						for( int iNodeInElement = 0; iNodeInElement < _nNodesOfElement; iNodeInElement++ )
						{
							int node = _connectivity[ iElementxN + iNodeInElement ];
							if( iNodeInElement != 0 )
							{
								sb.append( Common.SPACE ); 
							}
							sb.append( node );
						}
	            		sb.append( Common.EOL );
	            		linecount++;
	                	bw.write( sb.toString() );
	            		
	                	iElement++;
	                	// iElementxN always equals iElement times _nNodesOfElement, so it points
	                	// at the first index of the next element.
	                	iElementxN += _nNodesOfElement;
					}
				}

	        	// write coordinate
	        	if( _isSuccess )
				{
	        		sb.setLength( 0 );
	        		sb.append( nNodes );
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
						_progress = PROGRESS_RATIO_WRITE_CONNECTIVITY + PROGRESS_RATIO_WRITE_COORDINATE * iNode / nNodes;

						// Three floats are read per node; if the coords length is not a multiple
						// of 3, the last one or two values are never written because nNodes was
						// rounded down.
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
				}

	        	// write volume IDs (optional)
	        	if( _isSuccess && _volumeIds != null )
				{
	        		// search min / max volume ID
	        		int volumeIdMin = 0;
	        		int volumeIdMax = 0;
	        		// Reads the first nElements IDs, so volumeIds must hold at least one entry per
	        		// element; a shorter array throws an index exception that the catch below
	        		// turns into a failure.
	        		for( int iElement=0;iElement < nElements;iElement++ )
					{
	        			int volumeId = _volumeIds[ iElement ];
	        			if( iElement == 0 )
	        			{
	        				volumeIdMin = volumeId;
	        				volumeIdMax = volumeId;
	        			}
	        			else
	        			{
	        				if( volumeIdMin > volumeId )
	        				{
	        					volumeIdMin = volumeId;
	        				}
	        				if( volumeIdMax < volumeId )
	        				{
	        					volumeIdMax = volumeId;
	        				}
	        			}
					}
	        		// Every ID between min and max gets a section even if no element uses it; IDs
	        		// {2,5} give 4 volumes, and volumes 3 and 4 are written with a count of 0 and
	        		// no indices. With no elements, min and max stay 0 and one empty volume is
	        		// written.
	        		int nVolumes = volumeIdMax - volumeIdMin + 1;

					// write list of elements for each volume
					sb.setLength( 0 );
					sb.append( nVolumes ).append( Common.EOL );
					linecount++;
					bw.write( sb.toString() );
					
	            	for( int iVolume=0;iVolume<nVolumes;iVolume++ )
					{
	            		// compute volume ID
	            		int volumeId = volumeIdMin + iVolume;

	            		// set progress
	            		_progress = PROGRESS_RATIO_WRITE_CONNECTIVITY + PROGRESS_RATIO_WRITE_COORDINATE +
	            			PROGRESS_RATIO_WRITE_VOLUME * iVolume / nVolumes;

	            		// search and count number of elements of this volume ID
	            		int nElementsToOutput = 0;
	            		// Each volume scans all elements twice, once to count them and once to
	            		// write their indices, so the count line comes before its list; the work
	            		// grows as volumes times elements.
	            		for( int iElement=0;iElement < nElements;iElement++ )
	            		{
	            			if( volumeId == _volumeIds[ iElement ] )
	            			{
	            			    nElementsToOutput++;
	            			}
	            		}
	            		
						sb.setLength( 0 );
						sb.append( nElementsToOutput ).append( Common.EOL );
	            		linecount++;
	                	bw.write( sb.toString() );

	            		// write indices of elements of this volume ID
	            		for( int iElement=0;iElement < nElements;iElement++ )
	            		{
	            			if( volumeId == _volumeIds[ iElement ] )
	            			{
	    						sb.setLength( 0 );
	    						// Element indices are zero-based positions in the connectivity
	    						// section written above.
	    						sb.append( iElement ).append( Common.EOL );
	    	            		linecount++;
	    	                	bw.write( sb.toString() );
	            			}
	            		}
	            		
					}
				}

	        	// Progress reaches 1 only on success; after a cancel or an error it stays at the
	        	// last value set.
	        	if( _isSuccess )
	        	{
	        		_progress = 1f;
	        	}
			}
	    	catch(Exception e)
			{
	    		// Any exception while writing, including index errors from short arrays, ends all
	    		// remaining sections and logs how many lines were counted so far.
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
		    	// A failed close also marks the write as failed, since buffered lines may not have
		    	// reached the file.
		    	_isSuccess = false;
		    	e.printStackTrace();
			}
		}

        _logger.info( "### Finish writing file : " +
        	    _file.getPath() );
    }

	public boolean isSuccess()
	{
		return _isSuccess;
	}

	public void cancel()
	{
		// Only sets a flag; write checks it before each line in the element and node loops.
		_isCanceled = true;
	}

	public float getProgress()
	{
		return _progress;
	}
}
