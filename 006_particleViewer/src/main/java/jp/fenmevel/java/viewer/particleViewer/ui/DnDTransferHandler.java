/*
 * Accepts files dropped onto a Swing component and hands them to an ImportFilesListener. canImport
 * and importData both check the offered data flavors. importData prefers a Java file list;
 * otherwise it reads text holding one URI per line. Either way it builds a File array, and it
 * returns true only when a non-empty array was built and passed on. Any exception during
 * conversion is logged and reported as false.
 */
package jp.fenmevel.java.viewer.particleViewer.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import jp.fenmevel.java.viewer.particleViewer.control.ImportFilesListener;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Handles drag&drop of files.
 */
public class DnDTransferHandler extends TransferHandler {
	private Logger _logger;

	private ImportFilesListener _importFilesListener;
	private DataFlavor _fileListFlavor;
	private DataFlavor _stringFlavor;

	/**
	 * Constructor.
	 * @param importFilesListener listener receiving the dropped files
	 */
	public DnDTransferHandler(ImportFilesListener importFilesListener) {
		_importFilesListener = importFilesListener;

		_logger = Logger.getLogger(this.getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_fileListFlavor = DataFlavor.javaFileListFlavor;
		_stringFlavor = DataFlavor.stringFlavor;
	}

	/**
	 * Lets the drop proceed when the data offers either a file list or plain text.
	 */
	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		if (isAcceptable(flavors)) {
			return true;
		}

		return false;
	}

	private boolean isAcceptable(DataFlavor[] flavors) {
		for(int i = 0; i < flavors.length; i ++) {
			if (hasFileListFlavor(flavors) || hasStringFlavor(flavors)) {
				return true;
			}
		}

		return false;
	}

	private boolean hasFileListFlavor(DataFlavor[] flavors) {
		for(int i = 0; i < flavors.length; i ++) {
			if (flavors[i].equals(_fileListFlavor)) {
				return true;
			}
		}

		return false;
	}

	private boolean hasStringFlavor(DataFlavor[] flavors) {
		for(int i = 0; i < flavors.length; i ++) {
			if (flavors[i].equals(_stringFlavor)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Handle dropped file.
	 * @param c drop component
	 * @param providedTransferable data
	 */
	public boolean importData(JComponent c, Transferable providedTransferable) {
		boolean isAcceptable = true;

		try {
			DataFlavor[] flavors = providedTransferable.getTransferDataFlavors();

			if (isAcceptable(flavors)) {
				File[] files = null;

				// check if file list flavor
				if (hasFileListFlavor(flavors)) {
					// Each list element is cast to File; a non-File element throws, and the catch
					// below turns that into a rejected drop.
					List fileList = (List)providedTransferable.getTransferData(DataFlavor.javaFileListFlavor);

					_logger.info("Number of dropped files : " + fileList.size());

					// An empty list leaves files null, so the drop is reported as not imported.
					if (fileList.size() > 0) {
						files = new File[fileList.size()];
						int i = 0;
						for (Object obj : fileList) {
							files[i] = (File) obj;
							i ++;
						}
					}
				}
				else if (hasStringFlavor(flavors)) { // if not, check string flavor
					// Text is split on Common.EOL, and each piece must be an absolute URI that
					// File(URI) accepts; one bad line aborts the whole drop through the catch.
					String lineSeparator = Common.EOL;
					String str = ((String)providedTransferable.getTransferData(_stringFlavor)).trim();
					_logger.info("drop string = " + str);

					// indexOf > 0 needs the separator after the first character; the trim above
					// has already removed leading whitespace.
					if (str.indexOf(lineSeparator) > 0) { // contain multiple file names
						String[] strSplit = str.split(lineSeparator);
						files = new File[strSplit.length];

						for (int i = 0; i < strSplit.length; i ++) {
							_logger.info(strSplit[i]);
							// Each line is trimmed again, so spaces around a single line do not
							// break its URI parse.
							files[i] = new File(new URI(strSplit[i].trim()));
						}
					}
					else {
						// one (file) URI
						File file = new File(new URI(str));
						files = new File[]{file};
					}
				}

				if (files != null) { // files != null
					_importFilesListener.importFiles(files);
				}
				else { // files == null
					isAcceptable = false;
				}
			}
			else {
				isAcceptable = false;
			}
		}
		catch (Exception e) {
			_logger.info("Error occured!!");
			e.printStackTrace();

			isAcceptable = false;
		}

		return isAcceptable;
	}
}
