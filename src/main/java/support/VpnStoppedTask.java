package support;

import com.soltanex.tv.MainActivity;

/** Waits for the service to report the VPN stopped, then refreshes the VPN screen. */
public final class VpnStoppedTask extends VpnStartedTask {

    public VpnStoppedTask(MainActivity activity, Object continuation) {
        super(activity, false);
    }
}
