/*
 * Decides whether this machine may run a product in one of two ways. The local way reads a
 * serialized license object from a file and compares hashed MAC addresses, host name and product
 * name, plus a version bound and an expiry time. The network way asks a license server whose
 * address is fetched from an indirect URL. One shared instance is set up by init(), which picks
 * the OS-specific command and parsing rules for MAC and host-name discovery and the files to use;
 * every check method depends on that call. The four public check methods run the local and network
 * checks alone or one after the other, store the outcome in _result and fill the message, title
 * and type that the getters return. The network path keeps a serialized Properties record of the
 * last check date, last status and consecutive failure count between runs. MAC addresses, and the
 * command output they are parsed from, are cached on first use.
 */
package jp.fenmevel.java.license.licenseManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.fenmevel.java.license.licenseManager.resource.ResourceManager;
import jp.fenmevel.java.license.licensePublisher.FenmevelLicense;

/**
 * LicenseManager for checking if this machine is licensed or not.
 * 
 * ローカルのライセンスファイルによる認証と、
 * ライセンスサーバーによるネットワーク認証を行います。
 */
public class LicenseManager
{
  /**
   * Named after this class and set to INFO in the constructor, so the fine() calls that dump
   * system properties, host names and found MAC addresses stay silent unless the level is lowered
   * elsewhere.
   */
  protected Logger _logger;
  
  /**
   * Creates the shared instance on the first call and returns it afterwards. Creating it does not
   * call init(), so callers must still run init() once before any check method.
   */
  static public LicenseManager instance ()
  {
    if ( _instance == null )
    {
      _instance = new LicenseManager ();
    }
    return _instance;
  }
  
  /**
   * インスタンスを取得します。
   *
   * @return LicenseManager の唯一のインスタンス
   */
  static public LicenseManager getInstance()
  {
    // Uses the same _instance field as instance(), so either accessor returns the same object.
    if ( _instance == null )
    {
      _instance = new LicenseManager ();
    }
    return _instance;
  }
  
/**
 * ネットワーク認証を行ったか否かのフラグです。
 * ネットワーク認証を行った場合に true となります。
 */
  private boolean _checked = false;

/**
 * Emergency string for Network certification
 */
  private static final String EMERGENCY = "***KINKYU***KAIHOU***";
 
/**
 * 認証結果を保持する変数です。
 */
  private int _result = LicenseManager.UNKNOWN;

/**
 * ネットワーク認証に連続して失敗した回数を保持します。
 */
  private int _failureStack = 0;

/**
 * プロキシサーバーを使用している場合のプロキシサーバー名を設定します。
 * プロキシサーバーを使用している場合のポートを設定します（デフォルトは80）
 */
  private String _proxy = null;
  /**
   * Used only together with _proxy in certification(). When _proxy is non-empty, the request URL
   * is rebuilt as an http URL to the proxy host on this port, with the server URL as its file
   * part.
   */
  private int _port = 80;

  /**
   * リソースファイルを取得する
   */
    private ResourceManager _resourceManager;


    // 認証を行った時間とその結果（直前）を保存したファイル
  private File _stackFile;
  
    //ローカル認証に使用するライセンスファイルの名前
  private File _localfile;
  
    //認証を行うURL
  private String _urlString;
  
  // MAC address を検出するための OS 依存変数群
  protected String _macAddressCommand;
  /**
   * Upper-case markers searched for in each upper-cased line of command output; a line containing
   * any of them is parsed as carrying a MAC address. init() chooses them per OS.
   */
  private String[] _macLineIdentifyer;
  /**
   * Set only in the Windows branch of init(); getHostNameFromIpconfigCommand() looks for it in the
   * upper-cased output lines and takes the text after _hostnameTokenDelimiter.
   */
  protected String _hostnameLineIdentifyer;
  protected String _hostnameTokenDelimiter;
  /**
   * Separator that ends the label part of a MAC line; the address is taken from just after its
   * first occurrence following the marker.
   */
  private String _macTokenDelimiter;
  /**
   * Separator between the hex pairs in the command's MAC output; getMacAddress2() splits on it and
   * rejoins the pairs with '-'.
   */
  private String _macDelimiter;
  /**
   * Per-OS command and delimiter constants; init() assigns the same values, mostly written there
   * as literals.
   */
  protected static final String MAC_ADDRESS_COMMAND_WIN = "ipconfig /all";
  protected static final String MAC_ADDRESS_COMMAND_POSIX = "/sbin/ifconfig";
  protected static final String MAC_TOKEN_DELIMITER_WIN = ":";
  protected static final String MAC_TOKEN_DELIMITER_POSIX = " ";
  protected static final String MAC_DELIMITER_WIN = "-";
  protected static final String MAC_DELIMITER_POSIX = ":";
  /**
   * Markers are upper case because every output line is upper-cased before searching; the Japanese
   * entries match Japanese-language command output.
   */
  protected static final String[] MAC_LINE_IDENTIFYER_WIN =
    { "PHYSICAL ADDRESS", "物理アドレス"};
  protected static final String[] MAC_LINE_IDENTIFYER_MACOS_X =
    { "ETHER"};
  protected static final String[] MAC_LINE_IDENTIFYER_LINUX =
    { "HWADDR", "ハードウェアアドレス" };
  public static String[] MAC_IDENTIFIED;
  
  // ホストネーム検出のための変数群
  protected static final String HOSTNAME_LINE_IDENTIFYER_WIN = "ホスト名";
  protected static final String HOSTNAME_TOKEN_DELIMITER_WIN = ":";

  
  // ライセンスサーバーのURLを取得するためのURL
  private String _serverStr;
  
  // ライセンスサーバーのURL
  private String _licenseServerStr;
  
  // 検出したMACアドレスの一覧
  private List _macAddress = null;
  /**
   * <pre>
   * MAC address を取得するために実行する OS のコマンドが出力する行を格納しておく
   * </pre>
   */
  protected List<String> _ipconfigLines = null;

  
    // ライセンスの状態・エラーを示すためのメッセージを格納する
  String _licenseMessage;
  
    // ライセンスの状態に応じた、モーダルの場合用のタイトル
  String _licenseMessageTitle;
  
    // ライセンスの状態に応じた、メッセージの種類を保持しておく
  int _licenseMessageType;
  
    // ホスト名・MACアドレスのチェックの有無（true:チェックする）
  private boolean _toCheckHostName;
  private boolean _toCheckMacAddress;
  
  /**
   * the only instance
   */
  private static LicenseManager _instance = null;
  
  /**
   * コンストラクタです。
   */
  private LicenseManager()
  {
    // Private, so instances come only from instance() or getInstance(); it sets up logging only,
    // and all other state waits for init().
    _logger = Logger.getLogger(LicenseManager.class.getName());
    _logger.setLevel(Level.INFO);
  }

  /**
   * ローカル認証に使用するライセンスファイル
   */
  public static final File LICENSE_FILE =
      new File("license");
  /**
   * Fallback license path under the user.dir directory; init() switches to it only when
   * LICENSE_FILE does not exist.
   */
  public static final File LICENSE_FILE_ALT =
      new File(System.getProperty("user.dir")+
               System.getProperty("file.separator")+
               "license");
  
  
  /**
   * Constant for Network Certification
   */
  public static final String LICENSE_URL =
      "http://license.vendor.example/products/Fenmevel/okibaV1_2OrLater";
  /**
   * ネットワーク認証の結果を記録するファイル
   */
  public static final File LICENSE_LOG =
      new File("connection");
  
  
  // Integer objects to search for the value from a hash table
  public static final Integer TIME_LIMIT      = new Integer(0x1000);
  /**
   * Integer keys into the license object's Hashtable. Hashtable compares keys with equals(), so
   * any Integer of the same value finds the entry. checkLocal() reads every value stored under
   * them as a byte array.
   */
  public static final Integer REGISTERED_MAC  = new Integer(0x0468);
  public static final Integer PRODUCT_NAME    = new Integer(0x0A0E);
  public static final Integer PRODUCT_VERSION = new Integer(0x21F5);
  public static final Integer HOST_NAME       = new Integer(0x0BF3);
  
  /**
   * 設定ファイル用
   */
  private static final String UNLIMITED =   "infinitied";
  /**
   * Keys of the Properties record kept in LICENSE_LOG: server URL, last check date, last status
   * and consecutive failure count, all stored as strings.
   */
  private static final String SERVER =      "host";
  private static final String LAST_CHECKED ="last";
  private static final String LATEST_STATUS="latest";
  private static final String STACK =       "fail";
  
  /**
   * 認証結果の戻り値
   */
  public static final int NO_RESPONSE = 0;
  /**
   * Only LICENSED means success; the combined check methods and checkNetwork() all compare against
   * it with !=, so every other value counts as a failure.
   */
  public static final int LICENSED    = 1;
  public static final int UNLICENSED  = -1;
  public static final int CNT_FAILED = -2;
  public static final int CNT_OVER   = -3;
  public static final int NOT_ETHER  = -4;
  public static final int EXPIRED    = -6;
  public static final int DB_UNREACHABLE = -7;
  public static final int SQL_ERROR  = -8;
  public static final int SERVLET_SERVER_ERROR = -9;
  public static final int HTTP_SERVER_ERROR    = -10;
  public static final int J_INSIGHT_SERVER_ERROR    = -11;
  public static final int CONNECTION_TIME_OUT = -12;
  public static final int UNKNOWN    = -13;
  public static final int UNLICENSED_MAC_ADDRESS = -21;
  public static final int UNLICENSED_HOST_NAME = -22;
  public static final int UNLICENSED_PRODUCT_NAME = -23;
  public static final int UNLICENSED_PRODUCT_VERSION = -24;
  public static final int FAIL_AT_LOCAL  = -25;
  
  
  /**
   * エラーを表す文字列
   */
  public static final String SERVER_ERR = "Database_not_accessible";
  public static final String SQL_ERR    = "Sql_error";
  
  /**
   * Values stored in _licenseMessageType by setMessages().
   */
  public static final int ERROR_MESSAGE        = 0;
  public static final int INFORMATION_MESSAGE  = 1;
  
  // ハッシュの方式と、クエリのキー
  private static final String SHA = "SHA";
  /**
   * Parameter names used in the query built by createQuery(); SHA names the digest applied to host
   * and product names.
   */
  private static final String PRODUCT = "productName";
  private static final String BUILD = "buildNo";
  private static final String VERSION = "productVersion";
  private static final String MAC = "macAddress";
  
  // バイトデータを文字列に変換するフラグ
  private static final boolean PLAIN_FORMAT = false;
  
  // 文字列のエンコーディング
  private static final String CODE = "UTF-8";
  
  // MACアドレスをハッシュするためのメソッド
  private static final String MD_METHOD = "MD5";
  
  /**
   * LicenseManager の初期設定メソッドです。
   * OS に応じた MAC アドレス・ホスト名の検出方法と、
   * 使用するファイルを設定します。
   */
  public void init ()
  {
      // log system property
    Properties properties = System.getProperties ();
    // listing system property
    StringBuffer sbProperties = new StringBuffer ();
    // Collects every system property as numbered 'n : key = value' lines and logs them at FINE,
    // which the INFO level set in the constructor suppresses by default.
    String EOL = System.getProperty ("line.separator");
    int count = 0;
    sbProperties.append ("System propereties" + EOL);
    for (Enumeration<Object> e = properties.keys (); e.hasMoreElements ();)
    {
      String key = (String)e.nextElement ();
      String value = (String) properties.getProperty (key);
      sbProperties.append (count + " : " + key + " = " + value + EOL);
      count++;
    }
    _logger.fine (sbProperties.toString ());
    
    // The OS is chosen by a substring of os.name. Any name containing 'Win' gets ipconfig parsing,
    // 'Mac' gets ifconfig with the ETHER marker, and everything else gets the Linux markers. Only
    // the Windows branch sets the host-name identifier and delimiter used by
    // getHostNameFromIpconfigCommand().
    String osName = System.getProperty ("os.name");
    if (osName.indexOf ("Win") >= 0)
    {
      _macAddressCommand =  "ipconfig /all";
      _macLineIdentifyer = MAC_LINE_IDENTIFYER_WIN;
      _macTokenDelimiter = ":";
      _macDelimiter = "-";
      _hostnameLineIdentifyer = HOSTNAME_LINE_IDENTIFYER_WIN;
      _hostnameTokenDelimiter = HOSTNAME_TOKEN_DELIMITER_WIN;
      
    }
    else if (osName.indexOf ("Mac") >= 0)
    {
      _macAddressCommand = "/sbin/ifconfig";
      _macLineIdentifyer = MAC_LINE_IDENTIFYER_MACOS_X;
      _macTokenDelimiter = " ";
      _macDelimiter = ":";
    }
    else
    {
      /*Linux など*/
      _macAddressCommand = "/sbin/ifconfig";
      _macLineIdentifyer = MAC_LINE_IDENTIFYER_LINUX;
      _macTokenDelimiter = " ";
      _macDelimiter = ":";
    }
  
    _localfile = LicenseManager.LICENSE_FILE;
    
    // The relative file is used if it exists. Otherwise the path under user.dir is used even if
    // that file is missing too, and checkLocal() then reports FAIL_AT_LOCAL.
    if ((_localfile == null) || ! (_localfile.exists ()))
    {
      _localfile = LicenseManager.LICENSE_FILE_ALT;
    }
    
    
    _stackFile = LicenseManager.LICENSE_LOG;
    _urlString = LicenseManager.LICENSE_URL;
    
      //未初期化
    _ipconfigLines = null;
    
      // ホスト名のチェックを実行する
    _toCheckHostName = true;
    _toCheckMacAddress = true;
    
    // Every public check method ends in setMessages(), which reads its strings through this
    // manager, so init() must run before any check.
    this._resourceManager = ResourceManager.getInstance();
  }
  
  /**
   * ホスト名をチェックするか否かを設定する
   *
   */
  public void setToCheckHostName (
      boolean toCheckHostName)
  {
    // Read only by checkLocal(); when false, the host-name digest in the license file is not
    // compared at all.
    this._toCheckHostName = toCheckHostName;
  }

  /**
   * MACアドレスをチェックするか否かを設定する
   *
   */
  public void setToCheckMacAddress (
      boolean toCheckMacAddress)
  {
    // Read only by checkLocal(); when false, no MAC address is compared, though getMacAddress()
    // still runs there and the network path still sends the first address.
    this._toCheckMacAddress = toCheckMacAddress;
  }
  
  
  /**
   * ネットワークライセンスの認証を実行し、失敗した場合はローカルライセンスの認証を実行します。
   *
   * @return 認証の結果
   */
  public int checkNetworkAndLocal (String productName,
                                   String productVersion,
                                   String buildNo) {
    // Runs the network check first. Any result other than LICENSED triggers the local file check,
    // whose result replaces the network one, so the caller then sees the local outcome.
    _result = checkNetwork(productName, productVersion, buildNo);
    if (_result != LicenseManager.LICENSED) {
      _logger.
          info("LM#check(): network certification failed. local license will be tested.");
      _result = checkLocal(productName, productVersion);

        // ローカル認証の成否を出力する
      if (_result != LicenseManager.LICENSED) {
        _logger.info("License check : " +
                     toMessageFromCheckResult(_result));
      }
    }
    // setMessages() sees only the final result, so the message text describes whichever check ran
    // last.
    setMessages(_result, productName, productVersion);
    return _result;
  }
  

  /**
   * ローカルライセンスの認証を実行し、失敗した場合はネットワークライセンスの認証を実行します。
   *
   * @return 認証の結果
   */
  public int checkLocalAndNetwork (String productName,
                                   String productVersion,
                                   String buildNo)
  {
    // Runs the local check first. Only a local failure leads to a network request, so a valid
    // license file means no network traffic and no change to the record file.
    _result = checkLocal (productName,productVersion);
    // 失敗した場合にはネットワーク認証を実行する
    if (_result != LicenseManager.LICENSED)
    {
      _logger.info (
          "Local certification failed. Network license will be tested. result=" +
          _result);
      _result = checkNetwork (
          productName, productVersion, buildNo);
    }
    
    setMessages(_result, productName, productVersion);
    
    return _result;
    } 
              
  /**
   * ローカル認証のみを実行します。
   * 
   * @return 認証の結果
   */
  public int checkLocalOnly (String productName,
                             String productVersion,
                             String buildNo)
  {
     // ローカル認証を実行する
    _result = checkLocal (productName, productVersion);
    
    setMessages(_result, productName, productVersion);
    
    return _result;
  } 
  
  /**
   * ネットワーク認証のみを実行します。
   *
   * @return 認証の結果
   */
  public int checkNetworkOnly (String productName, 
                               String productVersion,
                               String buildNo) 
  {
    // Unlike the combined methods, a failed network check here is final; there is no local
    // fallback.
    _result = checkNetwork (productName, productVersion, buildNo);
    
    setMessages(_result, productName, productVersion);
    
    return _result;
  } 
        

  /**
   * ネットワークライセンスの認証を実行します。
   * 記録ファイルから前回の認証結果を読み出し、ライセンスサーバーの URL を取得して
   * 認証を行い、その結果と失敗回数を記録ファイルに書き出します。
   *
   * @return 認証の結果
   */
  protected int checkNetwork (String productName,
                              String productVersion,
                              String buildNo)
  {
    _checked = true;
    
    // カウント読み取りの成否
    boolean cntRead = true;
    
      // 認証を行った時間（直前）
    Date lastChecked = new Date();
    
    // Defaults used when the record file is missing or unreadable: check time now, status UNKNOWN
    // and zero failures. With an UNKNOWN last status, an EMERGENCY reply below yields UNLICENSED.
    int lastStatus = UNKNOWN;
    
      // 失敗回数
    _failureStack = 0;
    
    // A missing record file leaves the defaults above in place; the end of this method writes a
    // new record to the same file.
    if(!_stackFile.exists())
    {
      cntRead = false;
    }
    else
    {
      
      try
      {
          if (false)
          {
            throw new IOException("");
          }
          
          // 記録ファイルを読み込む
          // シリアライズオブジェクトを読み出す
          Properties prop = new Properties();
          // The record is a Properties object of strings under the LAST_CHECKED, LATEST_STATUS,
          // STACK and SERVER keys, as written at the end of this method; a null load is treated
          // like a missing file.
          prop = (Properties)Serializer.instance().load(_stackFile);
          
          if (prop==null)
          {
            cntRead = false;
          }
          else
          {
            // The date uses the default-locale date-only format, so the time of day is lost; an
            // unparsable date leaves lastChecked at the current time.
            try
            {
                // 日付を読み出す
              lastChecked = DateFormat.getDateInstance().parse((String)prop.get(LAST_CHECKED));
            }
            catch(ParseException ee)
            {
            }

            // A missing or non-numeric status makes new Integer throw NumberFormatException,
            // leaving lastStatus at UNKNOWN. The failure count below behaves the same way and then
            // stays 0.
            try
            {
                // 結果を読み出す
              lastStatus = new Integer((String)prop.get(LATEST_STATUS)).intValue();
            }
            catch(NumberFormatException nfe)
            {
              nfe.printStackTrace();
            }

            try
            {
                // 失敗回数を読み出す
              _failureStack = new Integer((String)prop.get(STACK)).intValue();
            }
            catch(NumberFormatException nfe) 
            {
              nfe.printStackTrace();
            }
            
            // サーバーのURLを読み出す
            _serverStr = (String)prop.get(SERVER);

            // A stored date later than now marks the record as not read (cntRead false); the
            // values already loaded stay in place.
            if( lastChecked.after(new Date()) )
            {
              cntRead = false;
            }
          }
      }
      catch(IOException ioe)
      {
          // ファイルを読めない場合、後で書き込みなおす
        ioe.printStackTrace();
        cntRead = false;
      }
   }
    
    // サーバーのURLを固定
    _serverStr = "http://license.vendor.example/products/Huda/okiba";
    
      // ライセンスサーバーのURLを取得する
    _licenseServerStr = getServerURL(_serverStr);
      
      
    // getServerURL() returns the last non-blank line of the page at _serverStr, or the text
    // J_INSIGHT_SERVER_ERROR or CONNECTION_TIME_OUT for an unknown host or a refused connection.
    // When that line equals EMERGENCY, no server request is made and the stored status is
    // replayed: LICENSED only if the previous run was LICENSED, otherwise UNLICENSED.
    if (LicenseManager.EMERGENCY.equals (_licenseServerStr))
    {
      if (lastStatus == LicenseManager.LICENSED)
      {
        _result = LicenseManager.LICENSED;
      }
      else
      {
        _result = LicenseManager.UNLICENSED;
      }
    }
    else if ("J_INSIGHT_SERVER_ERROR".equals (_licenseServerStr))
    {
      _result = LicenseManager.J_INSIGHT_SERVER_ERROR;
    }
    else if ("CONNECTION_TIME_OUT".equals (_licenseServerStr))
    {
      _result = LicenseManager.CONNECTION_TIME_OUT;
    }
    else
    {
        // ライセンス情報の読み出し
      _result = certification(lastChecked,
                              _licenseServerStr,
                              productName,
                              productVersion,
                              buildNo);
    }

    
    // The count tracks consecutive results other than LICENSED. For example, a stored count of 2
    // followed by a failure writes 3, and any LICENSED run resets it to 0.
    if (_result!= LicenseManager.LICENSED)
    {
        // 失敗は失敗回数を記録する
      _failureStack++;
    }
    else
    {
        // 失敗回数をクリアする
      _failureStack = 0;
    }
    
      // 最後に確認した時間を設定する
    lastChecked = new Date();
    lastStatus = _result;
    
      // The new record replaces the old one completely, storing today's date, this result, the
      // updated count and _serverStr. A failed write is ignored, so the check result is still
      // returned.
      try
      {
          if (false)
          {
            throw new IOException("");
          }
          
          Properties nprop = new Properties();
          
          nprop.setProperty(LicenseManager.LAST_CHECKED,
                            DateFormat.getDateInstance().format(lastChecked));
          nprop.setProperty(LicenseManager.LATEST_STATUS,String.valueOf(_result));
          nprop.setProperty(LicenseManager.STACK,String.valueOf(_failureStack));
          nprop.setProperty(LicenseManager.SERVER,_serverStr);
          
          // 記録ファイルを書き出す
          Serializer.instance().save(nprop,_stackFile);
      }
      catch(IOException ioe)
      {
          // ファイルを更新出来なくても処理を続ける
      }

    return _result;
  } 
  
  
  /**
   * ライセンスサーバーに製品名・バージョン・ビルド番号・MACアドレスを送信し、
   * 返却された認証結果を返します。
   *
   * @return 認証の結果
   */
  private int certification(Date lastChecked,
                            String serverStr,
                            String productName,
                            String productVersion,
                            String buildNo)
  {
    // A null or empty URL arrives when getServerURL() found no non-blank line, or failed with an
    // exception it only printed.
    if (serverStr == null || serverStr.equals (""))
    {
      _logger.info ("LM:cert:null serverStr UNKNOWN");
      return UNKNOWN;
    }
    
    List macAddressList = getMacAddress();
    
    // Only the first collected address is sent. getMacAddress() lists interface addresses before
    // command-output ones, so this is the first interface with a hardware address when there is
    // one.
    String firstMacAddress = (String) macAddressList.get (0);
    if (firstMacAddress == null || firstMacAddress.equals (""))
    {
      return NOT_ETHER;
    }
    
    try
    {
      DataInputStream in;

      URL url = new URL (serverStr);
      // With a proxy, the connection goes to the proxy host and port, and the full server URL
      // string becomes the path of the request.
      if (_proxy != null && !_proxy.equals ("")) {
        url = new URL ("http", _proxy, _port, serverStr);
      }
      
      URLConnection con = url.openConnection ();
      con.setDoInput (true);
      // setDoOutput(true) makes an HTTP connection send a POST; the body must be written before
      // the response is read.
      con.setDoOutput (true);
      
        // パラメーターを送信する
      DataOutputStream out = new DataOutputStream (con.getOutputStream ());
      String query = createQuery (productName, productVersion, buildNo,
                                  firstMacAddress);
      // writeUTF prefixes the modified UTF-8 bytes with a two-byte length, so the server must read
      // the body with readUTF. A query encoding to more than 65535 bytes makes writeUTF throw
      // UTFDataFormatException, an IOException that ends as SERVLET_SERVER_ERROR.
      out.writeUTF (query);
      out.flush ();
      out.close ();
      
        // 認証結果を読み取る
      in = new DataInputStream (con.getInputStream());
      // The reply is likewise one readUTF string holding a decimal result code; a reply cut short
      // raises EOFException, an IOException reported as SERVLET_SERVER_ERROR.
      String resultStr = in.readUTF ();
      if (resultStr == null)
      {
        _logger.info ("LM:cert:NO_RESPONSE");
        return NO_RESPONSE;
      }
      
      int result = Integer.parseInt (resultStr);
      // Only these five codes are passed through. Any other number, for example 3 or -21, leaves
      // the try block and ends as UNKNOWN.
      if (result == DB_UNREACHABLE || result == UNLICENSED || result == LICENSED
          || result == EXPIRED || result == SQL_ERROR)
      {
        if (result == DB_UNREACHABLE)
        {
          return DB_UNREACHABLE;
        }
        else if (result == UNLICENSED)
        {
          return UNLICENSED;
        }
        else if (result == LICENSED)
        {
          return LICENSED;
        }
        else if (result == EXPIRED)
        {
          return EXPIRED;
        }
        else if (result == SQL_ERROR)
        {
          return SQL_ERROR;
        }
      }
    }
    catch (MalformedURLException ee)
    {
      // MalformedURLException and ConnectException both extend IOException, so they must be caught
      // before it. A malformed URL ends as UNKNOWN, a refused connection as HTTP_SERVER_ERROR, and
      // any other I/O failure as SERVLET_SERVER_ERROR.
      ee.printStackTrace ();
    }
    catch (ConnectException ee)
    {
      ee.printStackTrace ();
      return HTTP_SERVER_ERROR;
    }
    catch (IOException ee)
    {
      ee.printStackTrace ();
      return SERVLET_SERVER_ERROR;
    }
     
    _logger.info ("LM:cert:last branch UNKNOWN");
    return UNKNOWN;
  } 
  
  
  
  /**
   * ローカルライセンスをチェックします。
   * ライセンスファイルの情報を読み取り、MACアドレス・ホスト名・製品名・
   * 製品バージョン・有効期限が許可されているかどうかを検査します。
   *
   * @return 認証の結果
   */
  protected int checkLocal(String productName, String productVersion)
  {
    // A missing file returns FAIL_AT_LOCAL before anything is read.
    if (_localfile == null || ! (_localfile.exists ()))
    {
      _logger.info ("The license file is not found.");
      return FAIL_AT_LOCAL;
    }
    
    
      // 引数のチェック
    String productNameToBeChecked = productName;
    String productVersionToBeChecked = productVersion;
    
    _logger.fine ("Product name : " +
                  productNameToBeChecked + " " + productVersionToBeChecked);
    
      // おそらく問題ないであろう初期値を設定しておく
    int result = UNKNOWN;
    
    // A null met inside, such as a missing limit or version entry passed to new String, or a null
    // productVersion, raises NullPointerException, which the catch at the end turns into UNKNOWN.
    // Missing host or product name entries instead fail in match().
    try
    {
        // 4 ライセンスオブジェクトを読み込む
      Object propertiesObj = Serializer.instance ().load (_localfile);
      
      // The loaded object is cast to the license type and its Hashtable is read; a null table
      // returns UNKNOWN.
      Hashtable prop = ((FenmevelLicense)propertiesObj).getTable();
                 
      if( prop == null )
      {
        return result;
      }
      
      // Every entry is stored as bytes: the limit and version as string bytes, the MAC as the MD5
      // form made by encrypt(), and the host and product names as SHA digests.
      byte[] limitStr = (byte[])prop.get (TIME_LIMIT);
      byte[] registeredMacAddress = (byte[])prop.get (REGISTERED_MAC);
      byte[] registeredProcuctName = (byte[])prop.get (PRODUCT_NAME);
      byte[] registeredProcuctVersion = (byte[])prop.get (PRODUCT_VERSION);
      byte[] registeredHostName = (byte[])prop.get (HOST_NAME);
     
      // Fetched even when the MAC check is off; the list is cached, so later calls reuse it.
      List macAddressListOfUserMachine = getMacAddress ();
      
      // 5 MACアドレスのチェックを実施する
      if (_toCheckMacAddress)
      {
        if (registeredMacAddress == null)
        {
          _logger.info ("No MAC adress is found.");
          return UNLICENSED_MAC_ADDRESS;
        }
        
        boolean matchesRegisteredMacAddress = false;
        StringBuffer sbMAC = new StringBuffer ();
        String EOL = System.getProperty ("line.separator");
        // Each collected address goes through encrypt() and is compared with the single registered
        // digest; the first match ends the loop. Since encrypt() upper-cases its input, '00-1a-2b'
        // from the interface list and '00-1A-2B' from command output give the same digest.
        for (int i=0; i<macAddressListOfUserMachine.size (); i++)
        {
          String aMacAddress = (String)macAddressListOfUserMachine.get (i);
          String message = "Check MAC adress " + aMacAddress;
          byte[] macEncoded = encrypt (aMacAddress);
          if (match (macEncoded, registeredMacAddress))
          {
              // 一致結果を記録する
            message += "  ...  OK";
            matchesRegisteredMacAddress = true;
            if (sbMAC.length() > 0)
              sbMAC.append( EOL );
            sbMAC.append (message);
            break;
          }
          else
          {
              // 不一致結果を記録する
            message += "  ...  not matched.";
            if (sbMAC.length() > 0)
              sbMAC.append (EOL);
            sbMAC.append (message);
          }
        }
        
        if (!matchesRegisteredMacAddress)
        {
          return UNLICENSED_MAC_ADDRESS;
        }
      }
      
      // 6 ホスト名のチェックを実施する
      if (_toCheckHostName)
      {
        // Host names are lower-cased before SHA hashing, so 'PC01' from the command-output
        // fallback and 'pc01' from the resolver produce the same digest.
        String hostNameToBeChecked = getHostName ();
    
        if (!match (digestString (hostNameToBeChecked.toLowerCase ()),
                    registeredHostName))
        {
          _logger.info ("Host name of this machine : " + hostNameToBeChecked);
          return UNLICENSED_HOST_NAME;
        }
      }
      
      // 7 ライセンスが取得されている製品名と起動している製品名の一致を確認する
      if (!match (digestString (productNameToBeChecked), registeredProcuctName))
      {
        // Unlike the host name, the product name is hashed without case folding, so it must equal
        // the registered name exactly.
        return UNLICENSED_PRODUCT_NAME;
      } 
      
      // 8 製品バージョンの確認を行う
      String registeredPVString = new String (registeredProcuctVersion);
      // Versions are compared as dot-separated integers after an optional, case-insensitive 'ver.'
      // or 'ver' prefix is removed. For example, registered 'Ver.2.3' against '2.4' gives parts
      // [2,3] and [2,4]; at the second part 3 < 4, so the result is UNLICENSED_PRODUCT_VERSION.
      String tobeCheckedPVString = new String (productVersionToBeChecked);
      String registeredPV[] = null;
      String tobeCheckedPV[] = null;
      // 先頭の "ver." または "ver" を取り除く
      if (registeredPVString.toLowerCase ().startsWith ("ver."))
        registeredPVString = registeredPVString.substring ("ver.".length ());
      else if (registeredPVString.toLowerCase ().startsWith ("ver"))
        registeredPVString = registeredPVString.substring ("ver".length ());
      if (tobeCheckedPVString.toLowerCase ().startsWith ("ver."))
        tobeCheckedPVString =
            tobeCheckedPVString.substring ("ver.".length ());
      else if (tobeCheckedPVString.toLowerCase ().startsWith ("ver"))
        tobeCheckedPVString =
            tobeCheckedPVString.substring ("ver".length ());
      // split() takes a regular expression, so the dot must be escaped; an unescaped '.' would
      // match every character.
      registeredPV = registeredPVString.split ("\\.");
      tobeCheckedPV = tobeCheckedPVString.split ("\\.");
      
      // An empty string still splits into one empty part, which then fails Integer.parseInt and
      // ends as UNLICENSED.
      if (registeredPV.length < 1 || tobeCheckedPV.length < 1)
      {
        return UNLICENSED;
      }
      int nIterate = Math.min (registeredPV.length, tobeCheckedPV.length);
      int registeredVersion = 0;
      int tobeCheckedVersion = 0;
        // 登録バージョンの方が新しい場合は、桁数のチェックも省略する
      versionCheck:
      try
      {
        // The label marks the whole try statement, so 'break versionCheck' leaves it at once and
        // also skips the part-count test. For example, registered '3.0' accepts '2.9.1' because 3
        // > 2 at the first part.
        for (int i = 0; i < nIterate; i++)
        {
          registeredVersion = Integer.parseInt (registeredPV[i]);
          tobeCheckedVersion = Integer.parseInt (tobeCheckedPV[i]);
          if (registeredVersion > tobeCheckedVersion)
          {
            break versionCheck;
          }
          else if (registeredVersion < tobeCheckedVersion)
          {
            _logger.info ("Product version : " + tobeCheckedPVString);
            return UNLICENSED_PRODUCT_VERSION;
          }
        }
        // When all shared parts are equal, a checked version with more parts counts as newer:
        // registered '2.3' rejects '2.3.1', while registered '2.3.1' accepts '2.3'.
        if (registeredPV.length < tobeCheckedPV.length)
        {
          _logger.info ("Product version : " + tobeCheckedPVString);
          return UNLICENSED_PRODUCT_VERSION;
        }
      }
      catch (NumberFormatException e)
      {
        // A non-numeric part such as '2a', or an empty part from '2..3', makes the license
        // UNLICENSED.
        e.printStackTrace ();
        return UNLICENSED;
      }
      
      // The limit entry is either the UNLIMITED word or a decimal count of milliseconds since the
      // epoch; the license stays valid only while that instant is strictly after now.
      if (LicenseManager.UNLIMITED.equals (new String (limitStr)))
      {
        result = LICENSED;
      }
      else
      {
        try
        {
            // 期限付きライセンスの場合日付による判定を行う
          Date now = new Date ();
          // A limit that is neither UNLIMITED nor a number throws NumberFormatException, which is
          // swallowed and leaves result at UNKNOWN.
          Date limit = new Date (new Long (new String (limitStr)).longValue ());
          if (limit != null && limit.after (now))
          {
            result = LICENSED;
          }
          else
          {
            _logger.info ("Date of expiration : " + limit.toString ());
            return EXPIRED;
          }
        }
        catch (NumberFormatException e)
        {
        }
      }
    }
    catch (NullPointerException ne)
    {
      ne.printStackTrace();
      result = UNKNOWN;
    }
    
    return result;
  }
  
  
  /**
   * ライセンスサーバーへ送信するクエリ文字列を生成します。
   * エンコードに失敗した場合は空文字列を返します。
   */
  private String createQuery(String productName, String productVersion,
      String buildNo, String macAddress)
  {
    // With buildNo '120', product 'App', version '1.2' and MAC '00-1a-2b', the result is
    // 'query=POST&buildNo=120&productName=App&productVersion=1.2&macAddress=00-1a-2b'. URLEncoder
    // leaves letters, digits, '-' and '.' unchanged and turns spaces into '+'.
    try
    {
      String encode = CODE;
      StringBuffer query;
      
      query = new StringBuffer();
      
      query.append(URLEncoder.encode("query", encode) + "="
          + URLEncoder.encode("POST", encode) + "&");
      query.append(URLEncoder.encode(BUILD, encode) + "="
          + URLEncoder.encode(buildNo, encode) + "&");
      query.append(URLEncoder.encode(PRODUCT, encode) + "="
          + URLEncoder.encode(productName, encode) + "&");
      query.append(URLEncoder.encode(VERSION, encode) + "="
          + URLEncoder.encode(productVersion, encode) + "&");
      query.append(URLEncoder.encode(LicenseManager.MAC, encode) + "="
          + URLEncoder.encode(macAddress, encode));

      return query.toString();
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is a charset every Java platform must support, so this branch is not expected to
      // run.
      e.printStackTrace();
    }
    
    return "";
  }
  
  
  
  /**
   * 文字列をSHAでハッシュします。
   * 例外が発生した場合は長さ0のバイト配列が返されます。
   */
  private byte[] digestString(String str)
  {
    MessageDigest md;
    
    try
    {
      // 'SHA' is the standard alias for SHA-1, giving a 20-byte digest of the UTF-8 bytes; the
      // empty array returned on failure fails match() against any non-empty stored value.
      md = MessageDigest.getInstance(SHA);
      byte [] ret = md.digest(str.getBytes(CODE));
      return ret;
    }
    catch(NoSuchAlgorithmException nse)
    {
      nse.printStackTrace();
    }
    catch(UnsupportedEncodingException uee)
    {
      uee.printStackTrace();
    }
    
    return new byte[0];
  }
  
  
  /**
   * 文字列をMD5でハッシュして返します。
   * 例外が発生した場合は null が返されます。
   *
   * @param code ハッシュする文字列
   * @return ハッシュ値
   */
  private byte[] encodeMD5(String code)
  {
    byte[] ret = null;
    
    MessageDigest md;
    try
    {
      // MD5 gives a 16-byte digest; a null return makes match() fail.
      md = MessageDigest.getInstance(MD_METHOD);
      ret = md.digest(code.getBytes(CODE));
    }
    catch(NoSuchAlgorithmException nse)
    {
      nse.printStackTrace();
    }
    catch(UnsupportedEncodingException uee)
    {
      uee.printStackTrace();
    }
    
    return ret;
  }
  
  /**
   * データを変換して暗号化します。
   */
  private byte[] encrypt(String src)
  {
      // 16進の各桁を1つずらし、逆順にしてからハッシュする
    char[] mac = src.toUpperCase().toCharArray();
    
    // Each hex digit moves one step up, with F wrapping to 0; other characters such as '-' stay as
    // they are, and the string is reversed before MD5. For '00-1a-2b': upper-cased '00-1A-2B',
    // shifted '11-2B-3C', reversed 'C3-B2-11', then hashed. Separators are part of the hashed
    // string, so both MAC sources produce '-'-separated addresses.
    for ( int i = 0; i < mac.length; i++)
    {
      if(('0' <= mac[i] && mac[i] <= '8')
          ||('A' <= mac[i] && mac[i] <= 'E'))
      {
        mac[i]++;
      }
      else if(mac[i] == 'F')
      {
        mac[i] = '0';
      }
      else if(mac[i] == '9')
      {
        mac[i] = 'A';
      }
    }
    String caesared = new String(
      (new StringBuffer(
           new String(mac)
      )).reverse() );
    return encodeMD5(caesared);
  }
  
  /**
   * ホスト名を取得します。
   */
  public String getHostName ()
  {
    InetAddress inetAddress = null;
    try
    {
      // Uses the JVM's local host lookup; only when that throws UnknownHostException is the name
      // parsed from the MAC command's output instead.
      inetAddress = InetAddress.getLocalHost ();
    }
    catch (UnknownHostException ex)
    {
      ex.printStackTrace();
      String hostname = getHostNameFromIpconfigCommand ();
      return hostname;
    }
    String hostname = inetAddress.getHostName ();
    
    _logger.fine ("Hostname = " + hostname);
    
  return hostname;
  }
  
  /**
   * Scans the cached command output and keeps the text after the delimiter on the last line
   * containing the identifier, upper-cased because every line is upper-cased first. No matching
   * line gives null; ' ホスト名 . . . : pc01' gives 'PC01'.
   */
  protected String getHostNameFromIpconfigCommand ()
  {
    String hostname = null;
    // Shares the cached lines with getMacAddress2(), so the command runs once until init() clears
    // the cache.
    if (_ipconfigLines == null)
    {
      _ipconfigLines = getIpconfigLines ();
    }
    for (int i = 0; i < _ipconfigLines.size (); i++)
    {
      String line = (String)_ipconfigLines.get (i);
      line = line.trim ().toUpperCase ();
      int index = line.indexOf (_hostnameLineIdentifyer);
      if (index >= 0)
      {
          // delimiter (colon) included;
        int delimiterIndex = line.indexOf (_hostnameTokenDelimiter, index) + 1;
        // A line without the delimiter gives indexOf -1, and adding 1 yields 0, so the whole
        // trimmed line becomes the host name.
        hostname = line.substring (delimiterIndex).trim ();
      }
    }
    return hostname;
  }
  
  
  /**
   * Runs the OS command chosen in init(), collects standard output line by line in the platform
   * default charset until end of stream, and then destroys the process; standard error is not
   * read.
   */
  protected List<String> getIpconfigLines ()
  {
    Process pr = null;
    try
    {
      pr = Runtime.getRuntime ().exec (_macAddressCommand);
    }
    catch (IOException e)
    {
      e.printStackTrace ();
    }
    
      // Read standard output
    BufferedReader stdout =
        new BufferedReader (new InputStreamReader (pr.getInputStream ()));
    
    List<String> stdOutLines = new ArrayList<String> ();
    String line;
    
    try
    {
      while ( (line = stdout.readLine ()) != null)
      {
        stdOutLines.add (line);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace ();
    }
    
    pr.destroy ();
    
    return stdOutLines;
  }
  
  
  
  /**
   * ライセンスの状態・エラーを示すためのメッセージを取得する
   */
  public String getLicenseMessage ()
  {
    // These values come from the last check method's setMessages() call; before any check they are
    // null, null and 0.
    return _licenseMessage;
  }
  
  
  /**
   * ライセンス状態に応じた、モーダルの場合用のタイトルを取得する
   */
  public String getLicenseMessageTitle ()
  {
    return _licenseMessageTitle;
  }
  
  /**
   * ライセンスの状態に応じた、メッセージの種類を取得する
   */
  public int getLicenseMessageType ()
  {
    return _licenseMessageType;
  }
  
  
  
  /**
   * Mac Addressを取得します。
   */
  public List getMacAddress ()
  {
    // Built once and cached for the life of the instance, even across init() calls. Interface
    // addresses from getMacAddress1() come first, then addresses parsed from command output.
    // Duplicates are kept, so the same card can appear twice in different letter case.
    if (_macAddress == null)
    {
      _macAddress = new ArrayList ();
      List list1 = getMacAddress1 ();
      List list2 = getMacAddress2 ();
      for (int i = 0; i < list1.size (); i++)
      {
        _macAddress.add (list1.get (i));
      }
      for (int i = 0; i < list2.size (); i++)
      {
        _macAddress.add (list2.get (i));
      }
    }
    return _macAddress;
  }
  
  /**
   * Formats each non-empty hardware address as lower-case hex pairs joined by '-'; for example,
   * bytes 0x00, 0x1A, 0xAB give '00-1a-ab'. %02x on a byte prints its unsigned value, so negative
   * bytes do not widen to 'ffffffab'.
   */
  private List getMacAddress1 ()
  {
    ArrayList listMacAddress = new ArrayList ();
    
    try
    {
      Enumeration<NetworkInterface> nicnetworkInterfaces = NetworkInterface.getNetworkInterfaces();
      if (nicnetworkInterfaces != null
          &&
          nicnetworkInterfaces.hasMoreElements())
      {
        while(nicnetworkInterfaces.hasMoreElements ())
        {
          NetworkInterface nicnetworkInterface =
              nicnetworkInterfaces.nextElement();
          
            // Hardware address is retrieved
          byte[] hardwareAddress = nicnetworkInterface.getHardwareAddress();
          // Loopback and other interfaces without a hardware address return null or an empty array
          // and are skipped.
          if (hardwareAddress == null || hardwareAddress.length <= 0)
          {
            continue;
          }
          
            // Converting Hex number to 01-23-45-67-89 like format
          StringBuffer sb = new StringBuffer ();
          for (byte b : hardwareAddress)
          {
            if (sb.length () > 0)
            {
              sb.append ("-");
            }
            sb.append (String.format("%02x", b));
          }
          listMacAddress.add (sb.toString ());
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, such as a SocketException, ends the scan; addresses already found are kept
      // and returned.
      _logger.info ("Failed to get Hardware address.");
    }
    
    return listMacAddress;
  }
  
  private List getMacAddress2 ()
  {
    ArrayList listMacAddress = new ArrayList ();
    if (_ipconfigLines == null )
    {
      _ipconfigLines = getIpconfigLines ();
    }
    
    String line;
    for (int i = 0; i < _ipconfigLines.size (); i++)
    {
      line = (String)_ipconfigLines.get (i);
      line =line.trim ().toUpperCase ();
      
      for (int j = 0; j < _macLineIdentifyer.length; j++)
      {
        int index = line.indexOf (_macLineIdentifyer[j]);
        if (index >= 0)
        {
          // The address starts after the first token delimiter that follows the marker: on Windows
          // after the ':' of 'PHYSICAL ADDRESS. . . :', and on POSIX after the space following
          // 'HWADDR' or 'ETHER'.
          index = line.indexOf (_macTokenDelimiter, index) + 1;
          String mac = line.substring (index).trim ();
          // Tokens split on the OS's MAC separator are rejoined with '-', so 'HWADDR
          // 00:1A:2B:3C:4D:5E' becomes '00-1A-2B-3C-4D-5E', the same shape as Windows output and
          // getMacAddress1().
          StringTokenizer st  = new StringTokenizer (mac, _macDelimiter);
          StringBuffer sb = new StringBuffer ();
          if (st.hasMoreTokens ())
          {
            sb.append (st.nextToken ());
          }
          while (st.hasMoreTokens ())
          {
            sb.append ("-");
            sb.append (st.nextToken ());
          }
          String foundMacAddress = sb.toString ();
          _logger.fine ("found Mac Address = " + foundMacAddress);
          listMacAddress.add (foundMacAddress);
        }
      }
    }
    return listMacAddress;
  }
  
  
  

  /**
   * Downloads the page at urlStr and returns its last non-blank line, trimmed, since each later
   * line overwrites ret. An unknown host returns the text 'J_INSIGHT_SERVER_ERROR' and a refused
   * connection 'CONNECTION_TIME_OUT', which checkNetwork() maps to the codes of the same names.
   * Any other failure returns the line read before it, or null.
   */
  private String getServerURL(String urlStr)
  {
    BufferedReader reader = null;
    String ret = null;
    
    try
    {
        // URLから取得する（空でない最後の行）
      URL url = new URL(urlStr);
      DataInputStream in = new DataInputStream(url.openStream());
      reader =
          new BufferedReader(new InputStreamReader(in));
      
      String line;
      while (null != (line = reader.readLine()))
      {
        if(!line.trim().equals(""))
        {
          ret = line.trim();
        }
      }
    }
    catch (UnknownHostException ex)
    {
      ex.printStackTrace();
      return "J_INSIGHT_SERVER_ERROR";
    }
    catch (ConnectException ex)
    {
      ex.printStackTrace();
      return "CONNECTION_TIME_OUT";
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    try
    {
      if(reader != null) reader.close();
    }
    catch (IOException e2)
    {
        // ignore
    }
    
    return ret;
  }
  
  
  /**
   * Compares the arrays byte by byte; a null on either side or any length difference counts as a
   * mismatch.
   */
  private boolean match (byte[] first, byte[] second)
  {
    if (first == null || second == null || first.length != second.length)
    {
      return false;
    }
    for (int i = 0; i < first.length; i++)
    {
      if (first[i] != second[i])
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Resolves the endpoint through getServerURL(), posts the same query as certification() without
   * proxy handling, and reads one readUTF reply, which is discarded. A null endpoint returns at
   * once; every other failure is printed and swallowed, including the MalformedURLException raised
   * when an error text from getServerURL() is passed to new URL().
   */
  private void sendData (String indirectUrlStr,
                         String productName,
                         String productVersion,
                         String buildNo)
  {
    
    String serverStr;
    
    serverStr = getServerURL(indirectUrlStr);
    
    if (serverStr == null)
    {
      return;
    }
    
    _logger.fine (serverStr);
    
    try
    {
      DataInputStream in;

      URL url = new URL(serverStr);
      URLConnection con = url.openConnection();
      con.setDoInput(true);
      con.setDoOutput(true);

        // パラメーターを送信する
      DataOutputStream out = new DataOutputStream(con.getOutputStream());
      List macAddressList = getMacAddress();
      String firstMacAddress = (String) macAddressList.get(0);
      String query = createQuery(productName, productVersion,
                                 buildNo, firstMacAddress);
      out.writeUTF(query);
      out.flush();
      out.close ();
      
        // 応答を読み取る
      in = new DataInputStream(con.getInputStream());
      in.readUTF();
    }
    catch(Exception ee)
    {
      ee.printStackTrace();
    }
  } 
  
  
  protected void setMessages (int licenseCheckResult,
                              String productName,
                              String productVersion)
  {
    // The product name and version, followed by the LicenseCheck.label.shutdown resource text, are
    // appended to every failure message.
    String shutdownString = productName + " " + productVersion
                            + _resourceManager.getString("LicenseCheck.label.shutdown");

    // LICENSED gets fixed English text instead of a resource string.
    if (licenseCheckResult == LICENSED)
    {
      _licenseMessage = "Licensed.";
      _licenseMessageTitle = "Licensed";
      _licenseMessageType =ERROR_MESSAGE;
    }
    else if ( licenseCheckResult == UNLICENSED )
    {
      _licenseMessage =
          _resourceManager.getString("LicenseCheck.label.unlicensed") + shutdownString;
      _licenseMessageTitle = _resourceManager.getString("LicenseCheck.title.unlicensed");
      _licenseMessageType =ERROR_MESSAGE;
    }
    else if ( licenseCheckResult == UNLICENSED_MAC_ADDRESS
              || licenseCheckResult == UNLICENSED_HOST_NAME
              || licenseCheckResult == UNLICENSED_PRODUCT_NAME
              || licenseCheckResult == UNLICENSED_PRODUCT_VERSION
              || licenseCheckResult == EXPIRED)
    {
      // Each of these five failures reads its own label and title keys. The version and name
      // messages include the product name and version, the host-name message calls getHostName()
      // again, and the MAC message prints the cached list through List.toString(), e.g.
      // '[00-1a-2b, 00-1A-2B]'.
      switch (licenseCheckResult)
      {
        case UNLICENSED_PRODUCT_VERSION:
          _licenseMessage =
              _resourceManager.getString("LicenseCheck.label.productVersion")
              + productName + " "  + productVersion
              + _resourceManager.getString("LicenseCheck.label.productVersionUnlicensed")
              + shutdownString;
          _licenseMessageTitle = _resourceManager.getString("LicenseCheck.title.productVersion");
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case UNLICENSED_PRODUCT_NAME:
          _licenseMessage =
              _resourceManager.getString("LicenseCheck.label.productName")
              + productName + " " + productVersion
              + _resourceManager.getString("LicenseCheck.label.productNameUnlicensed")
              + shutdownString;
          _licenseMessageTitle = _resourceManager.getString("LicenseCheck.title.productName");
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case UNLICENSED_HOST_NAME:
          _licenseMessage =
              _resourceManager.getString("LicenseCheck.label.hostName")
              + getHostName ()
              + _resourceManager.getString("LicenseCheck.label.hostNameUnlicensed")
              + shutdownString;
          _licenseMessageTitle = _resourceManager.getString("LicenseCheck.title.hostName");
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case UNLICENSED_MAC_ADDRESS:
          _licenseMessage =
              _resourceManager.getString("LicenseCheck.label.macAddress")
              + getMacAddress ()
              + _resourceManager.getString("LicenseCheck.label.macAddressUnlicensed")
              + shutdownString;
          _licenseMessageTitle = _resourceManager.getString("LicenseCheck.title.macAddress");
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case EXPIRED:
          _licenseMessage =
              _resourceManager.getString("LicenseCheck.label.expired")
              + shutdownString;
          _licenseMessageTitle = _resourceManager.getString("LicenseCheck.title.expired");
          _licenseMessageType =ERROR_MESSAGE;
          break;
        default:
      }
    }
    else // Difference of message will be aceived by licenseCheckResult.
    {
      String errorTypeString = null;
      // Other codes pick a key suffix, and the message and title come from
      // 'LicenseCheck.label.<suffix>' and 'LicenseCheck.title.<suffix>'. NO_RESPONSE and UNKNOWN
      // reuse the countOver suffix, and CNT_OVER and J_INSIGHT_SERVER_ERROR are marked
      // informational rather than errors.
      switch (licenseCheckResult)
      {
        case CNT_FAILED:
          errorTypeString = "missingcnt";
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case CNT_OVER:
          errorTypeString = "countOver";
          _licenseMessageType =INFORMATION_MESSAGE;
          break;
        case NOT_ETHER:
          errorTypeString = "notEther";
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case DB_UNREACHABLE:
          errorTypeString = "dbUnreachable";
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case SQL_ERROR:
          errorTypeString = "sqlError";
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case SERVLET_SERVER_ERROR:
          errorTypeString =  "serverError";
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case HTTP_SERVER_ERROR:
          errorTypeString = "httpServerError";
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case J_INSIGHT_SERVER_ERROR:
          errorTypeString = "insightServerError";
          _licenseMessageType =INFORMATION_MESSAGE;
          break;
        case FAIL_AT_LOCAL:
          errorTypeString = "failAtLocal";
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case NO_RESPONSE:
          errorTypeString = "countOver";
          _licenseMessageType =ERROR_MESSAGE;
          break;
        case UNKNOWN:
          errorTypeString = "countOver";
          _licenseMessageType =ERROR_MESSAGE;
          break;
        default:
      }
      _licenseMessage = _resourceManager.getString("LicenseCheck.label." + errorTypeString)
                        + shutdownString;
      _licenseMessageTitle = _resourceManager.getString("LicenseCheck.title." + errorTypeString);
    }
  }
  
  
  /**
   * 認証結果をログに出力します。
   */
  public void printCheckResult()
  {
    // Logs the stored _result, which reads UNKNOWN until a check method has run.
    _logger.info ("License check result : " +
                  toMessageFromCheckResult (_result));
  }
  
  
  /**
   * 認証結果からメッセージを返す
   */
  private String toMessageFromCheckResult (int result)
  {
    // Prefixes the numeric code, so -21 gives '-21 : UNLICENSED_MAC_ADDRESS'; a code without a
    // matching branch keeps only the prefix.
    String message = result + " : ";
    
    if (result == LICENSED)
    {
      message += "LICENSED";
    }
    else if (result == UNLICENSED)
    {
      message += "UNLICENSED";
    }
    else if (result == UNLICENSED_MAC_ADDRESS)
    {
      message += "UNLICENSED_MAC_ADDRESS";
    }
    else if (result == UNLICENSED_HOST_NAME)
    {
      message += "UNLICENSED_HOST_NAME";
    }
    else if (result == UNLICENSED_PRODUCT_NAME)
    {
      message += "UNLICENSED_PRODUCT_NAME";
    }
    else if (result == UNLICENSED_PRODUCT_VERSION)
    {
      message += "UNLICENSED_PRODUCT_VERSION";
    }
    else if (result == NO_RESPONSE)
    {
      message += "NO_RESPONSE";
    }
    else if (result == CNT_FAILED)
    {
      message += "CNT_FAILED";
    }
    else if (result == CNT_OVER)
    {
      message += "CNT_OVER";
    }
    else if (result == NOT_ETHER)
    {
      message += "NOT_ETHER";
    }
    else if (result == EXPIRED)
    {
      message += "EXPIRED";
    }
    else if (result == DB_UNREACHABLE)
    {
      message += "DB_UNREACHABLE";
    }
    else if (result == SQL_ERROR)
    {
      message += "SQL_ERROR";
    }
    else if (result == SERVLET_SERVER_ERROR)
    {
      message += "SERVLET_SERVER_ERROR";
    }
    else if (result == HTTP_SERVER_ERROR)
    {
      message += "HTTP_SERVER_ERROR";
    }
    else if (result == J_INSIGHT_SERVER_ERROR)
    {
      message += "J_INSIGHT_SERVER_ERROR";
    }
    else if (result == FAIL_AT_LOCAL)
    {
      message += "FAIL_AT_LOCAL";
    }
    else if (result == UNKNOWN)
    {
      message += "UNKNOWN";
    }
    
    return message;
  }

  
}
