/*
 * Looks up strings for the model file manager in one resource bundle, shared through a single
 * instance that is created on the first getInstance call; getString never returns null for a null
 * or missing key.
 */
package jp.fenmevel.java.io.modelFileManager.resource;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceManager{

	private static ResourceManager instance;
	protected final static String RESOURCE= "jp.fenmevel.java.io.modelFileManager.resource.resource";
	/**
	 * The bundle is loaded once, for the default locale as it is when the instance is created, so
	 * a later change of the default locale does not change the strings returned.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE,
			Locale.getDefault());

	public static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}

	private ResourceManager() {
	}

	/**
	 * A null key gives an empty string, and a missing key gives the key itself.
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
