package lk.scientiq.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Restarts the background feed sync after the phone reboots, if the device is signed in. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only resume polling when a device token is stored; signed-out devices have nothing to
        // sync.
        if (Notify.prefs(context).getString("deviceToken", null) != null) {
            Notify.scheduleSync(context, true);
        }
    }
}
