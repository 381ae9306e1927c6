/*
 * With action 1 it establishes the TUN, starts Xray and then hev in that order, and only if
 * hevRunning is true marks the service running and shows the connected notification; a failure at
 * any step, or hev not running, falls through to stopVpn. Any other action goes straight to
 * stopVpn.
 */
package support;

import android.util.Log;

import com.soltanex.tv.R;
import com.soltanex.tv.TvVpnService;

/** The service's worker: 1 brings the VPN up (TUN, Xray, hev) or tears down what came up; 0 tears it down. */
public final class VpnServiceRunnable implements Runnable {

    private final TvVpnService service;
    private final int action;

    public VpnServiceRunnable(TvVpnService service, int action) {
        this.service = service;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 1) {
            try {
                service.establishTun();
                service.startXray();
                service.startHev();
                if (service.hevRunning) {
                    TvVpnService.running = true;
                    service.showNotification(service.getString(R.string.vpn_connected), "VPNR TV");
                    return;
                }
            } catch (Exception e) {
                Log.e("TvVpnService", "VPN start failed: " + e);
            }
        }
        service.stopVpn();
    }
}
