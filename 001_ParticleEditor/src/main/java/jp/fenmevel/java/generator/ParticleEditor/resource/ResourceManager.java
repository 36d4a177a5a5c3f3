package jp.fenmevel.java.generator.ParticleEditor.resource;

import java.util.ResourceBundle;

/**
 * Gives the strings of the bundle resource.properties in this package.
 */
public class ResourceManager {

	private static ResourceManager _instance;

	private ResourceBundle _bundle;

	private ResourceManager() {

		_bundle = ResourceBundle.getBundle(ResourceManager.class.getPackage().getName() + ".resource");

	}

	public static synchronized ResourceManager getInstance() {

		if (_instance == null) {
			_instance = new ResourceManager();
		}
		return _instance;

	}

	public String getString(String key) {

		return _bundle.getString(key);

	}

}
