/*
 * Lazily created singleton that looks up message text in two resource bundles loaded when the
 * instance is built. The key system.buildNo is read from the build-number bundle and every other
 * key from the main bundle. Lookups never return null: a null key yields an empty string and a
 * missing key yields the key itself. The varargs overload then formats that text with
 * String.format.
 */
package jp.fenmevel.java.license.floatingLicense.common;

import java.util.MissingFormatArgumentException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public final class ResourceManager {
    private static String       BUNDLE         = "jp.fenmevel.java.license.floatingLicense.resource.floatingLicense";
    private static String       BUILD_NO       = "jp.fenmevel.java.license.floatingLicense.resource.buildNo";

    private Logger              _logger        = Util.getLogger(ResourceManager.class);
    private static ResourceManager    _instance      = null;
    /**
     * Both bundles load when the single instance is constructed, so a missing bundle makes the
     * first getInstance() call throw.
     */
    private ResourceBundle      _bundle        = ResourceBundle.getBundle(BUNDLE);
    private ResourceBundle      _bundleBuildNo = ResourceBundle.getBundle(BUILD_NO);

    /**
     * Default Constructor<BR>
     */
    private ResourceManager() {

    }

    public static ResourceManager getInstance() {
        // Creates the instance on first use and returns the same one afterwards.
        if (_instance == null) {
            _instance = new ResourceManager();
        }
        return _instance;
    }

    /**
     * keyのメッセージを取得します.<br>
     *
     * @param key
     *            メッセージのキー
     * @return メッセージ
     */
    public String getString(String key) {
        String ret = null;

        if (key == null) {
            ret = "";
        } else if (key.equals("system.buildNo")) {
            try {
                ret = _bundleBuildNo.getString(key);
            } catch (MissingResourceException e) {
                // Returning the key lets a missing message appear as its own key text, for example
                // "ResultCode.EXPIRED", instead of null.
                if (ret == null) {
                    ret = key;
                }
            }
        } else {
            try {
                ret = _bundle.getString(key);
            } catch (MissingResourceException e) {
                if (ret == null) {
                    ret = key;
                }
            }
        }
        return ret;
    }

    /**
     * keyのメッセージを取得します.<br>
     * 取得時に引数があれば、それを埋め込んだ文字列を返します。
     *
     * @param key
     *            メッセージのキー
     * @param args
     *            埋め込む引数のリスト
     * @return メッセージ
     */
    public String getString(String key, Object... args) {
        // A missing key returns the key text, which has no format specifiers, so any args are
        // ignored.
        String ret = getString(key);

        try {
            // Extra args are ignored. Too few args throws MissingFormatArgumentException, which is
            // logged, and the unformatted text is returned.
            ret = String.format(ret, args);
        } catch (MissingFormatArgumentException e) {
            e.printStackTrace();
            _logger.error(e.getMessage());
        }
        return ret;
    }
}
