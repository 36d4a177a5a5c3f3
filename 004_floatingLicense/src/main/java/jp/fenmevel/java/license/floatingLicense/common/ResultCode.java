/*
 * Outcomes of license server calls. toString returns localized text stored under "ResultCode."
 * plus the constant name, and canInvoke is true only for LICENSED and ALREADY_INVOKED.
 */
package jp.fenmevel.java.license.floatingLicense.common;

/**
 * 呼び出し結果コード<br>
 * <br>
 */
public enum ResultCode {
    /** 初期化直後などの場合 */
    UNKNOWN,
    /** ライセンスなし */
    UNLICENSED,
    /** 使用可能 */
    LICENSED,
    /** サーバー未接続状態 */
    NOT_BOUND_SERVER,
    /** アクセス不許可のマシン */
    DISALLOWED_MACHINE,
    /** 上限超過 */
    MAX_MACHINE,
    /** すでに呼び出し済み */
    ALREADY_INVOKED,
    /** 期限切れ */
    EXPIRED,
    /** RMIロケーターに接続できない */
    REMOTE_EXCEPTION,
    /** 無効なURL */
    INVALID_URL,
    /** TIMEOUT */
    TIMEOUT;


    @Override
    public String toString() {
        ResourceManager _resourceManager = ResourceManager.getInstance();
        // If no message is defined, the key itself is returned, for example "ResultCode.TIMEOUT".
        String retStr = _resourceManager.getString("ResultCode." + this.name());
        return retStr;
    }

    /**
     * 呼び出せる状態化否かを確認
     *
     * @return true: ok, false; ng
     */
    public boolean canInvoke() {
        boolean canInvoke = false;
        String name = this.name();
        // Compares by constant name; only these two results permit running or continuing to send
        // heartbeats.
        if ( name.equals(ResultCode.LICENSED.name()) || name.equals(ResultCode.ALREADY_INVOKED.name()) ) {
            canInvoke = true;
        }
        return canInvoke;
    }
}
