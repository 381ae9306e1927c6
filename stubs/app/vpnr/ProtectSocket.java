// Stand-in for the proxy core's callback type: keeps a socket out of the tunnel.
package vpnr;

public interface ProtectSocket {

    boolean protect(long fd);
}
