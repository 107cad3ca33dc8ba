package app.ble.gatt;

/**
 * 统一回调
 */
public interface ResultCallback {
    /**
     * @param address    设备地址
     * @param success    执行成功
     * @param errcode    错误码
     */
    void onResult(String address, boolean success, int errcode);
}
