/*
 * A Swing file-chooser filter that accepts files whose extension matches one of a configured list.
 * setExtensions fills the list from a comma-separated string, turns on match-all for a wildcard
 * and sets case sensitivity. accept then checks directories, the match-all flag and the list, in
 * that order.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter
{
    private static final String SPLITTER_FOR_EXTENSIONS = ",";
    private static final String EXPRESSION_WILD_CARD1 = "*";
    private static final String EXPRESSION_WILD_CARD2 = "*.*";

    private String[]            _extensions;
    private String              _description;
    private boolean             _toIgnoreCase;
    private boolean             _toAllowDirs;
    private boolean             _toAllowAllFiles;

    /**
     * Set only when setExtensions receives exactly one extension; a list keeps whatever value this
     * held before.
     */
    private String              _extension;

    public ExtensionFileFilter()
    {
        init();
    }

    public ExtensionFileFilter(boolean toAllowDirs)
    {
        init();

        _toAllowDirs = toAllowDirs;
    }

    private void init()
    {
        _extensions = null;
        _extension = null;
        _toIgnoreCase = true;
        _toAllowDirs = false;
        _toAllowAllFiles = false;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getExtension()
    {
        return _extension;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public static String getExtension(File file)
    {
        return getExtension(file.getName());
    }

    public static String getExtension(String fileName)
    {
        String ext = "";

        if (fileName != null) {
            // Uses the last dot, so "model.tar.gz" gives "gz". A leading dot as in ".hidden", a
            // trailing dot as in "data." or a name with no dot all give an empty string.
            int i = fileName.lastIndexOf(".");

            if (i > 0 && i < fileName.length() - 1) {
                ext = fileName.substring(i + 1);
            }
        }

        return ext;
    }

    public void setExtensions(String ext, boolean toIgnoreCase)
    {
        if (ext != null) {
            int tmpIndex = ext.indexOf(SPLITTER_FOR_EXTENSIONS);
            if (tmpIndex >= 0) {
                // No trimming is done, so "vtk, csv" stores " csv" with its space.
                _extensions = ext.split(SPLITTER_FOR_EXTENSIONS);
            }
            else {
                _extensions = new String[1];
                _extensions[0] = ext;
            }

            if (_extensions != null && _extensions.length == 1) {
                _extension = _extensions[0];
            }
        }

        // The case flag is updated even when ext is null, which leaves the earlier list in place.
        _toIgnoreCase = toIgnoreCase;

        if (ext != null
            && (ext.equals(EXPRESSION_WILD_CARD1) || ext
                .equals(EXPRESSION_WILD_CARD2))) {
            // Nothing resets this to false, so once a wildcard has been set all files stay
            // accepted.
            _toAllowAllFiles = true;
        }
    }

    public boolean accept(File file)
    {
        if (file == null) {
            return false;
        }

        // Directories are decided by the constructor flag alone, before the wildcard or the list,
        // so a directory named "x.vtk" is still rejected unless directories are allowed.
        if (file.isDirectory()) {
            return _toAllowDirs;
        }

        if (_toAllowAllFiles) {
            return true;
        }

        String tmpExt = getExtension(file);

        if (_extensions != null && _extensions.length > 0) {
            for (int i = 0; i < _extensions.length; i++) {
                if (_toIgnoreCase) {
                    if (_extensions[i].equalsIgnoreCase(tmpExt)) {
                        return true;
                    }
                }
                else {
                    if (_extensions[i].equals(tmpExt)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
