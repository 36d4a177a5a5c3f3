/*
 * Serializable record identifying a client to the license server: host name, product name, version
 * and build, a list of MAC addresses and an optional IP address. equals is one-directional. It
 * treats this profile as the stored one and the argument as the client's, and matches when the
 * host names agree ignoring case, at least one MAC address is shared ignoring case, and this
 * version is equal to or newer than the argument's. Versions are compared numerically, component
 * by component, after a "ver"/"ver." prefix is stripped.
 */
package jp.fenmevel.java.license.floatingLicense.common;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * クライアントのプロファイル<br>
 * <br>
 */
public final class ClientProfile implements Serializable {
  /**
   * Fixed id for Java serialization; changing it makes previously serialized profiles unreadable
   * by this class.
   */
  private static final long   serialVersionUID = 1960697601618387084L;

  /** クライアントホスト名 */
  private String              _hostName;
  /** アプリ名 */
  private String              _productName;
  /** アプリバージョン */
  private String              _productVersion;
  /** アプリビルド番号 */
  private String              _productBuildNo;
  /** ネットワークカードリスト */
  private List<String>        _macAddresses;
  /** IPAddress **/
  private String              _ipAddress       = null;

  /**
   * Default Constructor<BR>
   */
  public ClientProfile() {

  }

  /**
   * Constructor<BR>
   *
   * @param hostName
   * @param productName
   * @param productVersion
   * @param productBuildNo
   * @param macAddresses
   * @param ipAddress
   */
  public ClientProfile(String hostName, String productName, String productVersion, String productBuildNo, List<String> macAddresses, String ipAddress) {
    this();

    this._hostName = hostName;
    this._productName = productName;
    this._productVersion = productVersion;
    this._productBuildNo = productBuildNo;
    // The list is stored by reference, so later changes to the caller's list are seen here.
    this._macAddresses = macAddresses;
    this._ipAddress = ipAddress;
  }

  public String getHostName() {
    return _hostName;
  }

  public void setHostName(String hostName) {
    this._hostName = hostName;
  }

  public String getProductName() {
    return _productName;
  }

  public void setProductName(String productName) {
    this._productName = productName;
  }

  public String getProductVersion() {
    return _productVersion;
  }

  public void setProductVersion(String productVersion) {
    this._productVersion = productVersion;
  }

  public String getProductBuildNo() {
    return _productBuildNo;
  }

  public void setProductBuildNo(String productBuildNo) {
    this._productBuildNo = productBuildNo;
  }

  public List<String> getMacAddresses() {
    return _macAddresses;
  }

  public void setMacAddresses(List<String> macAddresses) {
    this._macAddresses = macAddresses;
  }

  public String getIpAddress() {
    return _ipAddress;
  }

  public void setIpAddress(String ipAdress) {
    this._ipAddress = ipAdress;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Each field is folded in with the usual multiply-by-31 step, and a null field counts as 0.
    result = prime * result + ((_hostName == null) ? 0 : _hostName.hashCode());
    result = prime * result + ((_ipAddress == null) ? 0 : _ipAddress.hashCode());
    // MAC addresses are upper-cased so letter case does not change the hash, but their order in
    // the list does.
    for (String macAddress : _macAddresses) {
      result = prime * result + ((macAddress == null) ? 0 : macAddress.toUpperCase().hashCode());
    }
    result = prime * result + ((_productBuildNo == null) ? 0 : _productBuildNo.hashCode());
    result = prime * result + ((_productName == null) ? 0 : _productName.hashCode());
    result = prime * result + ((_productVersion == null) ? 0 :
    _productVersion.hashCode());

    return result;
  }

  /**
   * ホスト名が一致し、MACアドレスのいずれかが一致し、
   * こちらのバージョンがClientサイドと同じか新しい場合にtrueを返す.
   */
  @Override
  public boolean equals(Object profileOnClientSideObj) {
    // The argument must be a ClientProfile; any other type makes the cast throw
    // ClassCastException.
    ClientProfile profileOnClientSide = (ClientProfile)profileOnClientSideObj;

    /*
     * ホスト名一致
     */
    if ( _hostName.compareToIgnoreCase(profileOnClientSide._hostName) != 0 ) {
      // Host names must match, ignoring case, before anything else is checked.
      return false;
    }
    /*
     * NIFマッチ
     */
    boolean flgHit = false;
    // Any one shared address is enough. If either list is empty, flgHit stays false and the
    // profiles are not equal.
    for ( String otherClientMacAddress : profileOnClientSide._macAddresses ) {
      for ( String macAddress : _macAddresses ) {
        if ( macAddress.compareToIgnoreCase(otherClientMacAddress) == 0 ) {
          flgHit = true;
          break;
        }
      }
      if ( flgHit ) {
        break;
      }
    }
    if ( !flgHit ) {
      return false;
    }


    /*
     * バージョンマッチ
     */
    /*
     * 頭に付く文字列を取る
     */
    String[] splittedProductVersion = Util.trimSplittedStrings(Util.stripVerString(_productVersion).split("\\."));
    String[] splittedProductVersionOnClientSide = Util.trimSplittedStrings(Util.stripVerString(profileOnClientSide._productVersion).split("\\."));

    // Only the components both versions have are compared here; a length difference is handled
    // after the loop.
    int nIterate = Math.min(splittedProductVersion.length, splittedProductVersionOnClientSide.length);
    try {
      for ( int i=0; i<nIterate; i++ ) {
        // A non-numeric component such as "1a" throws NumberFormatException, which makes equals
        // return false.
        int versionDigit = Integer.valueOf(splittedProductVersion[i]);
        int versionDigitOnClientSide = Integer.valueOf(splittedProductVersionOnClientSide[i]);
        /*
         * こちら側のバージョンが低い場合
         */
        if ( versionDigit < versionDigitOnClientSide ) {
          return false;
        }
        /*
         * 同じ桁の場合は次の桁を比較する
         */
        else if ( versionDigit == versionDigitOnClientSide ) {
        }
        else if ( versionDigit > versionDigitOnClientSide ) {
          // The first larger component decides the result: this "2.1" against "1.9" returns true
          // at the first component.
          return true;
        }
      }

      // When the shared components are equal, the shorter version counts as older. This "1.2"
      // against "1.2.1" is false, while "1.2.1" against "1.2" is true.
      if ( splittedProductVersion.length < splittedProductVersionOnClientSide.length ) {
        return false;
      }
    }
    /*
     * Version形式が正しくない場合、Falseにする
     */
    catch ( NumberFormatException e ) {
      return false;
    }
    catch ( Exception e ) {
      return false;
    }

    return true;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Builds a multi-line dump with one upper-cased MAC address per indented line.
    String macAddresses = "";
    for ( String macAddress : _macAddresses ) {
      macAddresses += "\n  " + macAddress.toUpperCase();
    }
    return "ClientProfile [\n _hostName=" + _hostName + "\n _ipAddress=" + _ipAddress + "\n _macAddresses=" + macAddresses + "\n _productBuildNo="
        + _productBuildNo + "\n _productName=" + _productName + "\n _productVersion=" + _productVersion + "]";
  }

}
