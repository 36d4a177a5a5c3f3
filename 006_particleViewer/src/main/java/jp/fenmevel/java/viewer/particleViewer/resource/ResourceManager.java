package jp.fenmevel.java.viewer.particleViewer.resource;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceManager{

	private static ResourceManager instance;
	protected final static String RESOURCE= "jp.fenmevel.java.viewer.particleViewer.resource.resource";
	private ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE);

	public static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}

	private ResourceManager() {
	}

	/**
	 * A missing key returns the key itself, so callers can fall back to their own text
	 * (e.g. "variable." + label).
	 */
	public String getString(String key){
		String ret = null;
		if (key == null) {
			ret = "";
		} else {
			try {
				ret = bundle.getString(key);
			} catch (MissingResourceException e) {
				ret = key;
			}
		}
		return ret;
	}

}
