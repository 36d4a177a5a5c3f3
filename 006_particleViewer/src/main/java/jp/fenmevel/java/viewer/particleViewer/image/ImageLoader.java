package jp.fenmevel.java.viewer.particleViewer.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * Loads images shipped on the classpath beside this class, by bare file name.
 */
public class ImageLoader {
	private Logger _logger;

	private Image[] _images;

	public ImageLoader(String fileName) {
		this(new String[] {fileName});
	}

	public ImageLoader(String[] fileNames) {
		_logger = Logger.getLogger(this.getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);

		_images = new Image[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			_images[i] = load(fileNames[i]);
		}
	}

	/**
	 * A missing or unreadable file gives a 1x1 transparent image, so the result is never null
	 * (new ImageIcon(null) would throw).
	 */
	private Image load(String fileName) {
		Image image = null;
		try {
			URL url = ImageLoader.class.getResource(fileName);
			if (url != null) {
				image = ImageIO.read(url);
			}
		} catch (Exception e) {
			image = null;
		}
		if (image == null) {
			_logger.warning("Failed to load image : " + fileName);
			image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		}
		return image;
	}

	public Image getImage(int index) {
		return _images[index];
	}
}
