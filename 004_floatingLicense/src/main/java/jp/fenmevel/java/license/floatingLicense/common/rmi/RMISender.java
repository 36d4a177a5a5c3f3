/*
 * Client-side ServerInterface that turns each call into an RMI call on the license server. Every
 * public method hands a Mode to sendClientProfileToServerWithMode. That helper looks up the remote
 * receiver, dispatches on the mode, and tries up to five times. getStatus receives its string
 * through the _serverStatus field rather than a return value, so that field is state shared by the
 * helper and getStatus.
 */
package jp.fenmevel.java.license.floatingLicense.common.rmi;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import jp.fenmevel.java.license.floatingLicense.common.ClientProfile;
import jp.fenmevel.java.license.floatingLicense.common.ResultCode;
import jp.fenmevel.java.license.floatingLicense.common.ServerInterface;
import jp.fenmevel.java.license.floatingLicense.common.Util;

import org.apache.log4j.Logger;

/**
 * license-client→license-server の通信用のモジュール
 *
 */
public final class RMISender implements ServerInterface {

	private Logger _logger = null;
	private String _licenseServerAddress = null;
	/**
	 * Written only when a MODE_GET_STATUS remote call returns; getStatus reads it right after the
	 * helper finishes, and it starts as null.
	 */
	private String _serverStatus = null;

	/**
	 * モード設定用enum
	 *
	 */
	private static enum Mode {
		MODE_ASK_PERMISSION,
		MODE_SEND_ACTIVE_SIGNAL,
		MODE_SEND_EXIT_SIGNAL,
		MODE_GET_STATUS
	}

	/**
	 * コンストラクタ
	 * 接続先IPを記憶させる
	 * 
	 * @param licenseServerAddress 接続先IP
	 */
	public RMISender(String licenseServerAddress) {
		_logger = Util.getLogger(RMISender.class);

		_licenseServerAddress = licenseServerAddress;
		_serverStatus = null;
	}

	/* (non-Javadoc)
	 * @see jp.fenmevel.java.license.floatingLicense.common.ServerInterface#askPermission(jp.fenmevel.java.license.floatingLicense.common.ClientProfile)
	 */
	@Override
	public ResultCode askPermission(final ClientProfile clientProfile) {
		return this.sendClientProfileToServerWithMode(Mode.MODE_ASK_PERMISSION, clientProfile);
	}

	/* (non-Javadoc)
	 * @see jp.fenmevel.java.license.floatingLicense.common.ServerInterface#exit(jp.fenmevel.java.license.floatingLicense.common.ClientProfile)
	 */
	@Override
	public void exit(final ClientProfile clientProfile) {
		// The result code is discarded, so a failed exit signal is only logged.
		this.sendClientProfileToServerWithMode(Mode.MODE_SEND_EXIT_SIGNAL, clientProfile);
	}

	/* (non-Javadoc)
	 * @see jp.fenmevel.java.license.floatingLicense.common.ServerInterface#getStatus()
	 */
	@Override
	public String getStatus() {
		// Status needs no profile, so null is passed; the helper forwards it only in the other
		// modes.
		this.sendClientProfileToServerWithMode(Mode.MODE_GET_STATUS, null);
		return _serverStatus;
	}

	/* (non-Javadoc)
	 * @see jp.fenmevel.java.license.floatingLicense.common.ServerInterface#setActive(jp.fenmevel.java.license.floatingLicense.common.ClientProfile)
	 */
	@Override
	public ResultCode setActive(final ClientProfile clientProfile) {
		return this.sendClientProfileToServerWithMode(Mode.MODE_SEND_ACTIVE_SIGNAL, clientProfile);
	}

	/**
	 * ...mode毎に処理を採り分けるのが目的のメソッド
	 * 
	 * @param mode 本メソッドの目的。必須
	 * @param clientProfile 送信時に使用するclientProfile。modeによっては不要
	 * @return 結果コード等も返す
	 */
	private ResultCode sendClientProfileToServerWithMode(final Mode mode, final ClientProfile clientProfile) {
		final int maxTrials = 5;

		// Exit and status calls never assign this on success, so for them it ends as UNKNOWN or as
		// the code of an earlier failed trial; their callers ignore it.
		ResultCode resultCode = ResultCode.UNKNOWN;

		// maxTrialsの数だけ接続を試行する
		for (int trial = 0; trial < maxTrials; trial++) {
			try {
				// For an address of "host", the URL is "//host/RMIReceiver"; an address without a
				// port uses the registry's default port.
				final String url = "//" + _licenseServerAddress + "/" + RMIReceiver.SERVICE_NAME;

				// The lookup is repeated on each trial, so a server that becomes bound between
				// trials is found; a ClassCastException here is not caught and leaves the loop.
				final RMIReceiverInterface receiver = (RMIReceiverInterface) Naming.lookup(url);

				if (mode == Mode.MODE_ASK_PERMISSION) {
					resultCode = receiver.askPermission(clientProfile);
				} else if (mode == Mode.MODE_SEND_ACTIVE_SIGNAL) {
					resultCode = receiver.setActive(clientProfile);
				} else if (mode == Mode.MODE_SEND_EXIT_SIGNAL) {
					receiver.exit(clientProfile);
				} else if (mode == Mode.MODE_GET_STATUS) {
					_serverStatus = receiver.getStatus();
				}
				// Reached only when the remote call returns without an exception, which ends the
				// retries.
				break;
			} catch (final RemoteException e) {
                e.printStackTrace();
				_logger.error(e.getMessage());
				// Each catch overwrites the code, and the next trial starts at once with no delay.
				// For example, NOT_BOUND_SERVER on trials 0 to 3 followed by a RemoteException on
				// trial 4 returns REMOTE_EXCEPTION.
				resultCode = ResultCode.REMOTE_EXCEPTION;
			} catch (final MalformedURLException e) {
                e.printStackTrace();
				_logger.error(e.getMessage());
				resultCode = ResultCode.INVALID_URL;
			} catch (final NotBoundException e) {
                e.printStackTrace();
				_logger.error(e.getMessage());
				resultCode = ResultCode.NOT_BOUND_SERVER;
//TODO 考察：RMIでのTimeoutの処理
			} finally {
				// 失敗
				if (trial == (maxTrials - 1)) {
					if (mode == Mode.MODE_ASK_PERMISSION) {
						_logger.error("Failed to connect license server: Ask permission");
					} else if (mode == Mode.MODE_SEND_ACTIVE_SIGNAL) {
						_logger.error("Failed to connect license server: Send active signal");
					} else if (mode == Mode.MODE_SEND_EXIT_SIGNAL) {
						_logger.error("Failed to connect license server: Send exit signal");
					} else if (mode == Mode.MODE_GET_STATUS) {
						_logger.error("Failed to connect license server: Get status");
					}
				}
			}
		}

		// Holds the code set by the last trial that assigned one.
		return resultCode;
	}
}
