/*
 * Rather than checking anything, lets one see the main screen without a device. start() launches
 * the activity and prints the preference tree with check-box states, summaries and disabled marks.
 * It then saves the window and every dialog still showing as PNG files under target/. Native
 * graphics mode is what lets view.draw put real pixels into those bitmaps.
 */
package eu.chainfire.stickmount;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: opens the main screen as the launcher icon does, prints what it shows and saves
 * screenshots under target/. Run it with: mvn -q test -Dtest=StickMountLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickMountLauncher {
    private Device device;

    @After
    public void tearDown() throws IOException {
        device.cleanup();
    }

    @Test
    public void start() throws Exception {
        // The fresh Device wipes the su folder before the launch, so the screen reflects a first
        // start.
        device = new Device();
        StickMountActivity activity = Device.launch();

        System.out.println("== " + activity.getTitle());
        print(activity.getPreferenceScreen(), "");
        screenshot(activity.getWindow().getDecorView(), "target/screen.png");

        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs already dismissed during the launch are skipped. The cast below assumes the
            // rest are AlertDialogs.
            if (dialog.isShowing()) {
                ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dialog);
                System.out.println("== Dialog: " + shadow.getTitle());
                System.out.println("   " + shadow.getMessage());
                // Files are numbered from 1 in showing order, as in target/dialog1.png and
                // target/dialog2.png.
                screenshot(dialog.getWindow().getDecorView(), "target/dialog" + (++n) + ".png");
            }
        }
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // Check boxes get [x] or [ ], and groups never get the disabled mark.
            String state = (p instanceof CheckBoxPreference) ? (((CheckBoxPreference) p).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + p.getTitle() + state + (p.isEnabled() || p instanceof PreferenceGroup ? "" : " (disabled)"));
            if (p.getSummary() != null) {
                // Multi-line summaries are re-indented so every line sits four spaces under its
                // title.
                System.out.println(indent + "    " + p.getSummary().toString().replace("\n", "\n" + indent + "    "));
            }
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p, indent + "  ");
            }
        }
    }

    private static void screenshot(View view, String file) throws IOException {
        // Sized to the laid-out view; a zero width or height would make createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
