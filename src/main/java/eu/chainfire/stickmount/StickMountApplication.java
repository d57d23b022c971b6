/*
 * Once the process starts, creates a static Handler on the main looper, so code on other threads
 * can post work to the main thread.
 */
package eu.chainfire.stickmount;

import android.app.Application;
import android.os.Handler;

/**
 * Application class, holds the handler that toasts from the service are posted to
 */
public class StickMountApplication extends Application {
    // handler on the main looper
    public static Handler InternalHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        InternalHandler = new Handler(getMainLooper());
    }
}
