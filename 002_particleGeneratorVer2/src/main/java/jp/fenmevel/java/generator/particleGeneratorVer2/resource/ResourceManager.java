package jp.fenmevel.java.generator.particleGeneratorVer2.resource;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceManager{

	private static ResourceManager instance;
	protected final static String RESOURCE= "jp.fenmevel.java.generator.particleGeneratorVer2.resource.resource";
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

	public String getString(String key){
		String ret = null;
		if (key == null) {
			ret = "";
		} else {
			try {
				ret = bundle.getString(key);
			} catch (MissingResourceException e) {
				e.printStackTrace();
				ret = "";
			}
		}
		return ret;
	}

}
