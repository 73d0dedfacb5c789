package app.device;

/**
 * Gets a result code, raw reply bytes and error text.
 */
public interface ResponseCallback {
    void onResponse(int resultCode, byte[] data, String szErr);
}
