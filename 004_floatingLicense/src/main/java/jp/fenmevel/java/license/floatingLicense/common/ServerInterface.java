package jp.fenmevel.java.license.floatingLicense.common;

/**
 * サーバー側の外部公開メソッド定義インターフェース<br>
 * <br>
 */
public interface ServerInterface {
    /**
     * 通信開始を行うメソッド
     *
     * @param clientProfile
     *            クライアントのプロファイル
     * @return リクエスト結果
     */
    ResultCode askPermission(ClientProfile clientProfile);

    /**
     * 生存確認シグナルの用のメソッド
     *
     * @param clientProfile
     *            クライアントのプロファイル
     * @return リクエスト結果
     */
    ResultCode setActive(ClientProfile clientProfile);

    /**
     * 繋がってるクライアントが終了する場合に用いるメソッド.<br>
     *
     * @param clientProfile
     *            クライアントのプロファイル
     */
    void exit(ClientProfile clientProfile);

    /**
     * ステータス取得メソッド
     *
     * @return 現在のリクエスト状態
     */
    String getStatus();
}
