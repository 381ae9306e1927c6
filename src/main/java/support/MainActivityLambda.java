package support;

import android.provider.Settings;

import com.soltanex.tv.MainActivity;

import java.util.function.Supplier;

/** The activity's deferred value: the TV's device id (Settings.Secure ANDROID_ID). */
public final class MainActivityLambda implements Supplier<Object> {

    private final MainActivity activity;

    public MainActivityLambda(MainActivity activity, int which) {
        this.activity = activity;
    }

    @Override
    public Object get() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
