/*
 * Turns system and app broadcasts into StickMountService requests, but only for the primary user
 * and a non-null intent. Boot completion mounts everything, the app's own unmount-all action
 * performs a plain unmount, and a USB detach starts detach handling. Other actions are ignored.
 */
package eu.chainfire.stickmount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * A broadcast receiver to receiver Intent an start Service on to detect Detach/Boot
 */
public class StickMountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.isPrimaryUser() && intent != null) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                StickMountService.launchMountAll(context);
            } else if ("eu.chainfire.stickmount.unmountall".equals(intent.getAction())) {
                StickMountService.launchUnMountAll(context, false);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                StickMountService.launchDetach(context);
            }
            // Attach events are handled by StickMountActivity
        }
    }
}
