/*
 * Client-side stub that asks a license server for permission to run a product, then keeps that
 * permission alive with a periodic heartbeat. A constructor picks the ServerInterface backend: an
 * in-process FloatingLicenseControl when no server address is given or found, otherwise an
 * RMISender for that address. askPermission stores a ClientProfile in shared state and sends it.
 * When the result allows invocation, it starts a single-thread scheduler that calls setActive with
 * that same profile at a fixed interval. A refused heartbeat shuts the client down, and a JVM
 * shutdown hook sends the exit signal when the process ends.
 */
package jp.fenmevel.java.license.floatingLicense.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.fenmevel.java.license.floatingLicense.common.ClientProfile;
import jp.fenmevel.java.license.floatingLicense.common.ResourceManager;
import jp.fenmevel.java.license.floatingLicense.common.ResultCode;
import jp.fenmevel.java.license.floatingLicense.common.ServerInterface;
import jp.fenmevel.java.license.floatingLicense.common.Util;
import jp.fenmevel.java.license.floatingLicense.common.rmi.RMISender;
import jp.fenmevel.java.license.floatingLicense.server.FloatingLicenseControl;

import org.apache.log4j.Logger;

/**
 * ライセンスサーバー(別ホストまたは自分のホスト内の両方とも指定可能)を呼び出すクライアント側のスタブクラス<br>
 */
public final class FloatingLicenseClient implements Runnable {
    /**
     * activesignalを送信するインターバル(ミリ秒)の既定値
     */
    private static final long   INTERVAL_TO_SEND_ACTIVE_SIGNAL = 3000L;

    /**
     * Heartbeat period in milliseconds, read from the resource key
     * default.sendActiveSignalInterval and falling back to 3000 when that text is not a number.
     */
    private long                _sendActiveSignalInterval;

    /**
     * Set once by a public constructor; every server call in this class goes through it.
     */
    private ServerInterface     _server;

    private Logger              _logger                        = Util
                                                                       .getLogger(FloatingLicenseClient.class);

    private ResourceManager     _resourceManager               = ResourceManager.getInstance();

    /**
     * クライアントプロファイル
     */
    private ClientProfile       _clientProfile;

    /*
     * 以下はScheduler関連
     */
    private ScheduledExecutorService _activeSignalSenderScheduler;
    /**
     * Future of the scheduled heartbeat task; it stays null until start() runs, which is why
     * stop() checks it.
     */
    private Future<?>           _activeSignalSenderHandle;

    /**
     *
     * activeSignalを送信するクラス
     *
     */
    private class ActiveSignalSender implements Runnable {
        /**
         * Runs on the scheduler thread once per interval, starting with the call made at the
         * moment permission is granted.
         */
        @Override
        public void run() {
            ResultCode resultCode = sendActiveSignal();
            /*
             * 結果がinvokeできない理由だった場合は落とす
             */
            if (!resultCode.canInvoke()) {
                // Any result other than LICENSED or ALREADY_INVOKED is logged with the localized
                // result text and ends the process through shutdown().
                _logger
                        .info(_resourceManager
                                .getString(
                                        "log.FloatingLicenseClient.ActiveSignalSender.run.00",
                                        resultCode));
                shutdown();
            }
        }
    }

    /**
     * activeSignalSenderの初期化作業をする（コンストラクタから呼ぶこと）
     */
    private FloatingLicenseClient() {
        /*
         * active signal送信頻度
         */
        try {
            // When the key is missing, ResourceManager returns the key text itself, so parseLong
            // throws and the catch falls back to the default.
            _sendActiveSignalInterval = Long.parseLong(_resourceManager.getString("default.sendActiveSignalInterval"));
        } catch (NumberFormatException e) {
          _sendActiveSignalInterval = INTERVAL_TO_SEND_ACTIVE_SIGNAL;
        }
        // A single thread means heartbeats never overlap each other.
        _activeSignalSenderScheduler = Executors.newSingleThreadScheduledExecutor();
        _activeSignalSenderHandle = null;

        // Registers this instance's run() as a JVM shutdown hook, so normal termination and
        // System.exit both notify the server through sendExitSignal.
        Runtime.getRuntime().addShutdownHook(new Thread(this));
    }

    /**
     * コンストラクタ.<br>
     *
     * @param licenseServerAddress
     *            ライセンスサーバーのアドレス(RMIのurl)
     */
    public FloatingLicenseClient(String licenseServerAddress) {
        // Must run first so the interval, scheduler and hook exist before the backend is chosen.
        this();
        /*
         * サーバーと連絡をつける準備をする
         */
        if (licenseServerAddress == null) {
            // With a null address the license control runs inside this JVM. If its classes cannot
            // be loaded, the client logs the error and exits with status 1.
            try {
                _server = new FloatingLicenseControl();
            } catch (NoClassDefFoundError e) {
              e.printStackTrace();
              _logger.error(_resourceManager.getString("log.FloatingLicenseClient.FloatingLicenseClient.00", e.getMessage()));
              System.exit(1);
            }
        } else {
            /*
             * RMIサーバーを呼び出す
             */
            _server = new RMISender(licenseServerAddress);
        }
    }

    /**
     * コンストラクタ.<br>
     *
     * @param serverInfoPropertiesFile
     *            ライセンスサーバーのアドレスを記したプロパティファイル
     */
    public FloatingLicenseClient(File serverInfoPropertiesFile) {
        this();
        /*
         * ライセンスサーバーサイトプロパティ読み込み
         */
        Properties prop = new Properties();
        // Stays null if the file cannot be opened or read or lacks the key; the code below then
        // falls back to the in-process control, as with a null address.
        String licenseServerAddress = null;
        try (FileInputStream in = new FileInputStream(serverInfoPropertiesFile)) {
          prop.load(in);
          // The property name to look up is itself read from the resource key
          // default.serverInfoPropertiesFile.key.0.
          licenseServerAddress = prop.getProperty(_resourceManager.getString("default.serverInfoPropertiesFile.key.0"));
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          _logger.error(e.getMessage());
        } catch (IOException e) {
          e.printStackTrace();
          _logger.error(e.getMessage());
        }
        /*
         * サーバーと連絡をつける準備をする
         */
        if (licenseServerAddress == null) {
            try {
                _server = new FloatingLicenseControl();
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
                _logger.error(_resourceManager.getString("log.FloatingLicenseClient.FloatingLicenseClient.00", e.getMessage()));
                System.exit(1);
            }
        } else {
          /*
           * RMIサーバーを呼び出す
           */
          _server = new RMISender(licenseServerAddress);
        }
    }

    /**
     * ライセンスサーバーを呼び出す処理<br>
     *
     * @return 結果コード
     */
    public ResultCode askPermission(String productName, String productVersion,
            String productBuildNo) {
        // Replaces the profile that the heartbeat and the exit signal use from now on.
        _clientProfile = new ClientProfile();
        /*
         * APの名前とバージョンをセット
         */
        _clientProfile.setProductName(productName);
        // Removes a leading "ver." or "ver" ignoring case, so "Ver.1.2" is stored as "1.2".
        _clientProfile.setProductVersion(Util.stripVerString(productVersion));
        _clientProfile.setProductBuildNo(productBuildNo);
        try {
            // If the local host cannot be resolved, the error is logged and the host name stays
            // null.
            _clientProfile.setHostName(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            _logger.error(e.getMessage());
        }
        /*
         * IPAddressはセットしない
         */
        _clientProfile.setIpAddress(null);

        /*
         * MACアドレスをセット
         */
        List<String> macAddressesList = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface
                    .getNetworkInterfaces();

            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                byte[] rawMacAddress = ni.getHardwareAddress();
                /*
                 * MAC addressが存在しない場合の処理
                 */
                if ( rawMacAddress==null || rawMacAddress.length==0 ) {
                    continue;
                }
                // For example, the bytes 0x00 0x1A 0xFF become "00:1a:ff".
                String macAddress = Util.formatMacAddress(rawMacAddress);
                macAddressesList.add(macAddress);
            }
        } catch (SocketException e) {
            e.printStackTrace();
            _logger.error(e.getMessage());
        }
        // The list holds only the addresses collected before any SocketException, and it may be
        // empty.
        _clientProfile.setMacAddresses(macAddressesList);

        // A later call to start() depends on this result: only LICENSED or ALREADY_INVOKED begin
        // heartbeats.
        ResultCode resultCode = _server.askPermission(_clientProfile);

        if ( resultCode.canInvoke() ) {
            start();
        }

        return resultCode;
    }

    /**
     * ライセンスサーバーを呼び出す処理<br>
     *
     * @return 結果コード
     */
    public ResultCode askPermission(ClientProfile clientProfile) {
        // The caller's profile is used as given, without stripping the version prefix or
        // collecting host and MAC data.
        _clientProfile = clientProfile;

        ResultCode resultCode = _server.askPermission(_clientProfile);

        if ( resultCode.canInvoke() ) {
            start();
        }

        return resultCode;
    }

    /**
     * 生存確認メッセージを送信する処理<br>
     * <br>
     * スケジューラより呼び出される<br>
     *
     * @return 結果コード
     */
    private ResultCode sendActiveSignal() {
        ResultCode resultCode = _server.setActive(_clientProfile);

        return resultCode;
    }

    /**
     * ライセンスサーバーにexit信号を送信する処理<br>
     *
     */
    public void sendExitSignal() {
        /*
         * 定期タイマー停止
         */
        stop();
        /*
         * サーバーに終了を通知する
         */
        _server.exit(_clientProfile);
    }

    /**
     * ライセンスサーバーのステータスを取得する処理
     *
     * @return ステータス
     */
    public String getServerStatus() {
        return _server.getStatus();
    }

    /* ******************************** */
    /* Scheduler関連 */
    /* ******************************** */
    private void start() {
        // An initial delay of 0 sends the first heartbeat right away, then one every interval at a
        // fixed rate.
        _activeSignalSenderHandle = _activeSignalSenderScheduler.
            scheduleAtFixedRate(new ActiveSignalSender(), 0, _sendActiveSignalInterval,
                    TimeUnit.MILLISECONDS);
    }

    private void stop() {
        if ( _activeSignalSenderHandle!=null ) {
            // cancel(true) interrupts a heartbeat in progress. On the shutdown path this runs on
            // the heartbeat thread itself, cancelling its own task.
            _activeSignalSenderHandle.cancel(true);
        }
    }

    private void shutdown() {
        // Order: stop heartbeats and notify the server, then kill the scheduler thread, then end
        // the JVM with status 1. System.exit then runs the registered hook, which calls
        // sendExitSignal once more.
        sendExitSignal();
        _activeSignalSenderScheduler.shutdownNow();
        System.exit(1);
    }

    /**
     * Shutdown-hook entry point; runs on a thread the JVM starts at termination.
     */
    @Override
    public void run() {
        sendExitSignal();
    }

}
