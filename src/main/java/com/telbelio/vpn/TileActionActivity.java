/*
 * When the activity resumes, it runs TileToggle on a new thread, handing it a supplier built from
 * the activity and main. Afterwards it posts the close back to the main thread.
 */
package com.telbelio.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tile's toggle from an activity, opens the app when the toggle asks for it, then closes.
 */
public final class TileActionActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onResume() {
        super.onResume();
        // A toggle already in progress is not started again. The activity just closes.
        if (TileToggle.INSTANCE.getRunning()) {
            finish();
            return;
        }
        new Thread(() -> {
            TileToggle.INSTANCE.run(getApplicationContext(), new ValueSupplier(this, main, 0));
            main.post(new DispatchRunnable(1, this));
        }).start();
    }

    /**
     * Posts the app launch to the main thread and returns the Boolean that post gives.
     */
    static Object postLaunchMain(Handler main, TileActionActivity activity) {
        return main.post(new SyncRunnable(3, main, activity));
    }

    static void startMainActivity(Handler main, TileActionActivity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void closeActivity(TileActionActivity activity) {
        activity.finish();
    }
}
