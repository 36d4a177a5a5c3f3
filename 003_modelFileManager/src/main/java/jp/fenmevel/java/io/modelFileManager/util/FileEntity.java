/*
 * Puts either a plain file or an entry inside a zip archive behind one set of methods for name,
 * path, size and reading, and carries an optional cache file for callers. The constructor used
 * decides which branch every accessor takes: a non-null _file wins, otherwise the zip pair is
 * used. For a zip entry, getInputStream opens the archive and keeps it in _zipFileOpened, so close
 * must be called after the stream is read to release it.
 */
package jp.fenmevel.java.io.modelFileManager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileEntity
{
	// file to navigate
	private File _file;

	// zip file
	private File _zipFile;

	// entry in zip file
	private ZipEntry _zipEntry;

	// ZipFile instance opened by getInputStream
	private ZipFile _zipFileOpened;

	// output file for temporal use
	private File _cacheFile;
	
	public FileEntity( File file, File cacheFile )
	{
		_file = file;
		_zipFile = null;
		_zipEntry = null;
		_cacheFile = cacheFile;
		_zipFileOpened = null;
	}

	public FileEntity( File zipFile, ZipEntry zipEntry, File cacheFile )
	{
		_file = null;
		_zipFile = zipFile;
		_zipEntry = zipEntry;
		_cacheFile = cacheFile;
		_zipFileOpened = null;
	}

	public File getCacheFile()
	{
		return _cacheFile;
	}
	
	public String getName()
	{
		String name = Common.BLANK;

		if( _file != null )
		{
			name = _file.getName();
		}
		else if( _zipFile != null && _zipEntry != null )
		{
			// The entry name may contain directory parts, so wrapping it in a File keeps only the
			// last path segment.
			File file = new File( _zipEntry.getName() );
			name = file.getName();
		}

		return name;
	}
	

	public String getPath()
	{
		String path = Common.BLANK;

		if( _file != null )
		{
			path = _file.getAbsolutePath();
		}
		else if( _zipFile != null && _zipEntry != null )
		{
			// Joins the archive path and the entry name into one path, e.g. "/data/m.zip" plus the
			// separator plus "dir/a.pch".
			path = _zipFile.getAbsolutePath() + Common.FILE_SEARATOR + _zipEntry.getName();
		}

		return path;
	}

	public long getSize()
	{
		long size = -1;
		if( _file != null )
		{
			size = _file.length();
		}
		else if( _zipFile != null && _zipEntry != null )
		{
			// ZipEntry.getSize gives -1 when the uncompressed size is unknown, the same value this
			// method returns when neither source is set.
			size = _zipEntry.getSize();
		}

		return size;
	}

	public InputStream getInputStream() throws IOException
	{
		InputStream is = null;

		if( _file != null )
		{
			is = new FileInputStream( _file );
		}
		else if( _zipFile != null && _zipEntry != null )
		{
			_zipFileOpened = new ZipFile( _zipFile );
			String entryName = _zipEntry.getName();
			// The entry is looked up again by name because the stream must come from the ZipFile
			// instance just opened.
			ZipEntry tmpEntry = _zipFileOpened.getEntry( entryName ); 
			is = _zipFileOpened.getInputStream( tmpEntry );
		}

		return is;
	}
	
	public void close() throws IOException
	{
		// Only the zip branch holds an opened archive; a FileInputStream returned for a plain file
		// is not closed here and must be closed by the caller.
		if ( _file == null && _zipFile != null && _zipEntry != null && _zipFileOpened != null )
		{
            _zipFileOpened.close();
		}
    }
}
