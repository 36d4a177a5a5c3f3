/*
 * Static helpers for the license code. The class initializer configures log4j, choosing a
 * Windows-specific or a default properties file from the os.name system property, so the first use
 * of any member, including getLogger, sets up logging. The other helpers trim split strings,
 * format MAC addresses and strip a version prefix; ClientProfile uses these to build and compare
 * versions.
 */
package jp.fenmevel.java.license.floatingLicense.common;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class Util {
  public static final String MAC_ADDRESS_SEPARATOR_STRING = ":";
  public static final String COMMENT_STRING = "#";
  
  /* ******************************** */
  /* Initializer */
  /* ******************************** */
  static {
    String osName = System.getProperty("os.name");
    // Any os.name containing "Windows" selects log4j_win.properties; every other system uses
    // log4j.properties.
    if (osName.indexOf("Windows") >= 0) {
      System.out.println("Log4j on Windows");
      PropertyConfigurator.configure(getLog4jPropertyFileURL("log4j_win.properties"));
      System.out.println("Log4j configured");
    } else {
      System.out.println("Log4j on Linux");
      PropertyConfigurator.configure(getLog4jPropertyFileURL("log4j.properties"));
      System.out.println("Log4j configured");
    }
  }

  /**
   * log4jのプロパティファイルのURLを取得する<br>
   * resourceパッケージに無ければクラスパス直下から探す
   * 
   * @param propertyFileName
   *            プロパティーファイル名 例:hogehoge.properties
   * @return ファイルがあるpath URL
   */
  private static URL getLog4jPropertyFileURL(String propertyFileName) {
    URL log4jPropFileURL = null;
    
    // The path is resolved relative to Util's package, so it points at the sibling resource
    // package. If nothing is found there, the root of the classpath is searched.
    log4jPropFileURL = Util.class.getResource("../resource/" + propertyFileName);
    if(log4jPropFileURL==null) {
      log4jPropFileURL = Util.class.getClassLoader().getResource(propertyFileName);
    }
    
    // The file must exist in one of the two places, because this line dereferences the URL.
    System.out.println("Log4j config property file path = " + log4jPropFileURL.toString());
    return log4jPropFileURL;
  }

  /**
   * ログを取得します。
   * 
   * @param cls
   *            アプリケーションクラス
   * @return Logger
   */
  public static Logger getLogger(Class<?> cls) {
    Logger logger = Logger.getLogger(cls);
    return logger;
  }


  /**
   * 分割されたStringの配列をTrimし、戻す。 
   * @param strs Trim前
   * @return Trim後strの配列
   */
  public static String[] trimSplittedStrings(String[] strs) {
    String[] retStrs = new String[strs.length];
    for ( int i=0; i<strs.length; i++ ) {
      // Each element is trimmed, so " 2 " becomes "2". The array length is kept, and a null
      // element throws.
      retStrs[i] = strs[i].trim();
    }
    return retStrs;
  }


  /**
   * mac addressを":"形式で返す。 
   * @param rawMacAddress
   * @return ":"区切りの16進文字列
   */
  public static String formatMacAddress(byte[] rawMacAddress) {
    StringBuilder sb = new StringBuilder();
    for (byte seg : rawMacAddress) {
      if (sb.length() > 0) sb.append(MAC_ADDRESS_SEPARATOR_STRING);
      // seg & 0xff turns a signed byte into 0 to 255, so -1 becomes "ff". Values below 0x10 get a
      // leading zero, so 0x0A becomes "0a". Hex digits are lowercase.
      if ((seg & 0xff) < 0x10) sb.append("0");
      sb.append(Integer.toHexString(seg & 0xff));
    }
    return sb.toString();
  }


  /**
   * "ver."/"ver"の文字列が頭についてれば除く 
   * @param verStr
   * @return 頭の文字列を除いたバージョン文字列
   */
  public static String stripVerString(String verStr) {
    final String verPrefix1 = "ver.";
    final String verPrefix2 = "ver";
    // "ver." is checked before "ver", so "ver.1.2" becomes "1.2" rather than ".1.2". The match
    // ignores case, so "VER3" becomes "3".
    if ( verStr.toLowerCase().startsWith(verPrefix1) ) {
      return verStr.substring(verPrefix1.length());
    }
    else if ( verStr.toLowerCase().startsWith(verPrefix2) ) {
      return verStr.substring(verPrefix2.length());
    }
    return verStr;
  }
}
