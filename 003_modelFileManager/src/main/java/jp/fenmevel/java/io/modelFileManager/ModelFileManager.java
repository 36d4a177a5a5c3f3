/*
 * Returns the product build number by looking up the key Product.buildNumber in the instance from
 * ResourceManager.getInstance().
 */
package jp.fenmevel.java.io.modelFileManager;

import jp.fenmevel.java.io.modelFileManager.resource.ResourceManager;

public class ModelFileManager {
	public static String getBuildNumber() {
		ResourceManager rm = ResourceManager.getInstance();
		return rm.getString("Product.buildNumber");
	}
}
