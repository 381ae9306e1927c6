package support;

import com.soltanex.tv.MainActivity;
import com.soltanex.tv.TvVpnService;

import java.util.function.Consumer;

import r0.V_2;

/** Waits, a few seconds at most, for the service to report the VPN running, then refreshes the VPN screen. */
public class VpnStartedTask implements Consumer<V_2> {

    private final MainActivity activity;
    private final boolean awaited;

    public VpnStartedTask(MainActivity activity, Object continuation) {
        this(activity, true);
    }

    VpnStartedTask(MainActivity activity, boolean awaited) {
        this.activity = activity;
        this.awaited = awaited;
    }

    @Override
    public void accept(V_2 job) {
        try {
            for (int i = 0; i < 50 && TvVpnService.running != awaited; i++) Thread.sleep(100L);
            job.post(activity::updateVpnStatusUI);
        } catch (InterruptedException e) {
            // cancelled
        }
    }
}
