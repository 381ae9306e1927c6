// Stand-in for the shrunk build's compat helpers: foreground service start and the VPN notification channel.
package D;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public final class b_2 {

    private static final String CHANNEL_ID = "vpn";

    public static void i(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void f() {
    }

    public static NotificationChannel c() {
        return new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder b(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
