/*
 * Entry point of the viewer: a lone "-version" argument only logs the product name and version,
 * and any other arguments start the main window through MainControl and gate it behind a license
 * check. The check picks a floating license when a server-info properties file is present in the
 * working directory, and a node-locked local check otherwise. Both routes query two product names,
 * a base one and an advanced one, from ResourceManager. Either passing grants use, and the
 * advanced one also turns on the advanced menu items.
 */
package jp.fenmevel.java.viewer.particleViewer;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import jp.fenmevel.java.license.floatingLicense.client.FloatingLicenseClient;
import jp.fenmevel.java.license.floatingLicense.common.ResultCode;
import jp.fenmevel.java.license.licenseManager.LicenseManager;
import jp.fenmevel.java.viewer.particleViewer.control.MainControl;
import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

public class ParticleViewerHPCMain {

	/**
	 * The only recognised option; it is honoured only when it is the sole argument.
	 */
	protected static final String OPTION_VERSION = "-version";
	
	/**
	 * Relative name, so it resolves against the process working directory; the file's mere
	 * existence selects the floating-license route.
	 */
	private static final String FILE_NAME_SERVER_INFO = "serverInfo.properties";

	private Logger _logger = Logger.getLogger(this.getClass().getName());
	
	private ResourceManager _rm;
	
	public static void main(String[] args) {
		new ParticleViewerHPCMain(args);
	}
	public ParticleViewerHPCMain() {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		_rm = ResourceManager.getInstance();
	}

	public ParticleViewerHPCMain(String[] args) {
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		_rm = ResourceManager.getInstance();
		
		// Zero arguments, several arguments, or one argument other than "-version" all take the
		// same start-up and license path as the else branch.
		if(args.length == 1) {
			if(args[0].equals(OPTION_VERSION)) {
				StringBuffer strbuff = new StringBuffer();
				strbuff.append(Common.EOL);
				strbuff.append("Product Name : ParticleViewerHPC").append(Common.EOL);
				strbuff.append("     Version : Ver3.0").append(Common.EOL);
				_logger.info(strbuff.toString());
			} else {
				
				MainControl mainControl = new MainControl(args);
				// The window is kept inert until the license result is known, so nothing can be
				// used while the check runs.
				mainControl.setEnabled(false);//メインウィンドウの操作を無効化
				
				if(!checkLicense(mainControl)) {
					mainControl.exit();
				}
				
				mainControl.setEnabled(true);//メインウィンドウの操作を有効化

			}
		} else {
			MainControl mainControl = new MainControl(args);
			mainControl.setEnabled(false);//メインウィンドウの操作を無効化
			
			if(!checkLicense(mainControl)) {
				mainControl.exit();
			}
			
			mainControl.setEnabled(true);//メインウィンドウの操作を有効化
		}
	}
	
	/**
	 * ビルド番号を取得します。
	 * @return ビルド番号
	 */
	public static String getBuildNumber() {
		ResourceManager rm = ResourceManager.getInstance();
		return rm.getString("Product.buildNumber");
	}
	
	/**
	 * There is no fallback: if the server-info file exists but the floating check fails, the
	 * node-locked check is not tried.
	 */
	private boolean checkLicense(MainControl mainControl) {
		
		boolean isLicensed = false;
		
		//フローティンライセンスの場合
		File fileServerInfo = new File(FILE_NAME_SERVER_INFO); //サーバー情報ファイルが存在するか確認
		if(fileServerInfo.isFile()) {
			_logger.info("Server info file found. Try floating license check");
			isLicensed = checkFloatingLicense(mainControl);
		}
		//ノードロックライセンスの場合
		else {
			isLicensed = checkLicenseFile(mainControl);
		}
		
		return isLicensed;
		
	}
	
	public boolean checkLicenseFile(MainControl mainControl) {
		
		boolean isLicensed = false;

		String productName = _rm.getString("Product.name");
		String productNameAdvance = _rm.getString("Product.name.advance");
		String productVersion = _rm.getString("Product.version");
		String productBuildNo = _rm.getString("Product.buildNumber");
		
		LicenseManager licenseManager = LicenseManager.getInstance();
		licenseManager.init();

		// The message, title, host name and MAC list kept for the error dialog all come from this
		// base-product check.
		int result = licenseManager.checkLocalOnly(productName,productVersion,productBuildNo);
		String message = licenseManager.getLicenseMessage();
		String title = licenseManager.getLicenseMessageTitle();
		String hostName = licenseManager.getHostName();
		List listMacAdress = licenseManager.getMacAddress();

		// The same singleton is re-initialised and reused for the advanced product; only its
		// result code and message are kept, and the remaining getters' values are discarded.
		licenseManager.init();
		int result_Advance = licenseManager.checkLocalOnly(productNameAdvance,productVersion,productBuildNo);
		String message_Advance = licenseManager.getLicenseMessage();
		licenseManager.getLicenseMessageTitle();
		licenseManager.getHostName();
		licenseManager.getMacAddress();

		// 1 はライセンスが有効であることを示す
		if(
			(result != 1)
			&& (result_Advance != 1)
		) {
			StringBuffer sbMessage = new StringBuffer();
			
			if(result != 1) {
				sbMessage.append(message);
			} else if(result_Advance != 1) {
				sbMessage.append(message_Advance);
			}
			
			if(hostName != null) {
				sbMessage.append(Common.EOL);
				sbMessage.append("HostName : ");
				sbMessage.append(hostName);
			}
			// The list is untyped, so entries that are not Strings are skipped; the label is
			// appended only if at least one String was found, e.g. ["AA","BB"] gives "MacAdress :
			// ", then "AA" and "BB" each on its own line.
			if((listMacAdress != null) && (listMacAdress.size() > 0)) {
				String strMacAdress = "MacAdress : ";
				int count = 0;
				for(Object obj : listMacAdress) {
					if(obj instanceof String) {
						strMacAdress +=  Common.EOL;
						strMacAdress +=  (String)obj;
						count++;
					}
				}
				if(count > 0) {
					sbMessage.append(Common.EOL);
					sbMessage.append(strMacAdress);
				}
			}
			
			_logger.severe(sbMessage.toString());
			// The failure is always logged; the dialog is shown only when a controller was
			// supplied.
			if(mainControl != null) {
				mainControl.showErrorMessageDialog(sbMessage.toString(),title);
			}
			isLicensed = false;
			
		} else {
			isLicensed = true;
			if(result_Advance == 1) {
				_logger.info("Enable advanced functions.");
				mainControl.setEnabledAdvanceFunctionMenuItems(true);
			}
		}
		
		return isLicensed;
		
	}
	
	private boolean checkFloatingLicense(MainControl mainControl) {
		
		boolean isLicensed = false;
		
		File fileServerInfo = new File(FILE_NAME_SERVER_INFO); //サーバー情報ファイルが存在するか確認
		// Checked again because this method reads the file itself; a missing file simply yields
		// false.
		if(!fileServerInfo.isFile()) {
			// 指定ファイルがない場合は終了
			_logger.warning("Server info file not found.");
			
			return isLicensed;
		}
		
		String strHostName = null;
		LicenseManager licenseManager = LicenseManager.getInstance();
		licenseManager.init();
		strHostName = licenseManager.getHostName();
		_logger.info("# Host name of current machine : " + strHostName);

		String licenseServerAddress = null;
		if(fileServerInfo != null) {
			Properties properties = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fileServerInfo);
				// Any load failure leaves the properties empty, so the address below is null and
				// the method returns false after a warning.
				properties.load(fis);
			} catch (Exception e) {
			}
			if (fis != null)
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			licenseServerAddress = properties.getProperty("licenseServerAddress");
		}
		_logger.info("# Location of floaing license server : " + licenseServerAddress);
		
		if(licenseServerAddress == null) {
			_logger.warning("Failed to get license server address.");
			return isLicensed;
		}
		
		try {
			String productName = _rm.getString("Product.name");
			String productNameAdvance = _rm.getString("Product.name.advance");
			String productVersion = _rm.getString("Product.version");
			String productBuildNo = _rm.getString("Product.buildNumber");

			FloatingLicenseClient floatingLicenseClient = new FloatingLicenseClient(licenseServerAddress);

			ResultCode resultCode = floatingLicenseClient.askPermission(productName,productVersion,productBuildNo);
			// Both products are asked on the same client; either permission grants use, and only
			// the advanced one enables the extra menu items.
			ResultCode resultCodeAdvance = floatingLicenseClient.askPermission(productNameAdvance,productVersion,productBuildNo);
			
			if(resultCode.canInvoke() || resultCodeAdvance.canInvoke()) {
				isLicensed = true;
				if(resultCodeAdvance.canInvoke()) {
					_logger.info("Enable advanced functions.");
					mainControl.setEnabledAdvanceFunctionMenuItems(true);
				}
				
			} else {
				if(!resultCode.canInvoke()) {
					_logger.warning("Result of floating license : " + resultCode);
				} else if(!resultCodeAdvance.canInvoke()) {
					_logger.warning("Result of floating license : " + resultCodeAdvance);
				}
				
			}
		} catch (Error e) {
			_logger.warning("Failed to check floating license.");
			e.printStackTrace();
		} catch (Exception e) {
			_logger.warning("Failed to check floating license.");
			e.printStackTrace();
		}
		
		return isLicensed;

	}
	
}
