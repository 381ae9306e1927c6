package support;

/** A pairing code from the server: the code, the device it was asked for, the link its QR shows, its lifetime in seconds. */
public final class ConnectCode {

    public final String code;
    public final String deviceId;
    public final String url;
    public final int ttl;

    public ConnectCode(String code, String deviceId, String url, int ttl) {
        this.code = code;
        this.deviceId = deviceId;
        this.url = url;
        this.ttl = ttl;
    }
}
