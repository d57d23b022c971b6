/*
 * Checks what the main screen shows and does. titles() flattens the preference tree into strings,
 * marking disabled items, for comparison with the expected layout. The tests also cover the
 * dialogs shown on first and later launches, the page each link opens, and a secondary user who
 * gets only a dialog and no screen. Each test gets a fresh Device. The tests rely on Robolectric
 * resetting stored preferences between tests, so every test's first launch counts as a first
 * start.
 */
package eu.chainfire.stickmount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.InputType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen, its links, and a user who isn't primary. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() throws Exception {
        device.cleanup();
    }

    private static void titles(PreferenceGroup group, List<String> out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // Only leaves are marked; groups never are. A disabled check box titled Media scan
            // becomes "Media scan (off)".
            out.add(p.getTitle() + (p instanceof PreferenceGroup || p.isEnabled() ? "" : " (off)"));
            if (p instanceof PreferenceGroup) {
                // Recursing right after the group's own title gives depth-first order, so each
                // category name comes just before its items.
                titles((PreferenceGroup) p, out);
            }
        }
    }

    @Test
    public void mainScreenShowsItsItemsThenFollowAndAddOnOffer() throws Exception {
        StickMountActivity activity = Device.launch();

        List<String> items = new ArrayList<>();
        titles(activity.getPreferenceScreen(), items);
        // The four Options entries are expected disabled here, as no Pro package is installed in
        // this test.
        assertEquals(Arrays.asList("StickMount v1.0", "Upgrade to Pro",
                "Mounts", "Mount", "Unmount", "Cleanup",
                "Options", "Kill apps preventing unmount (off)", "Media scan (off)",
                "Mount as partition label (off)", "Create symbolic links (off)",
                "Language", "Codepage", "UTF-8",
                "Notifications", "Statusbar notification", "Toast notification",
                "My apps", "All my apps on Play", "Follow me on Twitter or G+"), items);
        assertTrue(activity.findPreference("unmount_kill").getSummary().toString().startsWith("(Requires Pro) "));
        // The codepage field takes digits only.
        assertEquals(InputType.TYPE_CLASS_NUMBER,
                ((EditTextPreference) activity.findPreference("mount_cp")).getEditText().getInputType());

        // first start: Follow me, then su -h lists --mount-master, so the add-on offer comes next
        List<String> dialogs = new ArrayList<>();
        // The cast assumes every dialog shown is an AlertDialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            dialogs.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        assertEquals(2, dialogs.size());
        assertTrue(dialogs.get(0).startsWith("Stay up to date"));
        assertTrue(dialogs.get(1).startsWith("StickMount can download some add-ons"));

        // a later start doesn't show Follow me again, only the offer
        Device.launch();
        // getShownDialogs accumulates across launches within one test, so the second launch adds
        // exactly one dialog, giving three.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith("StickMount can download"));
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        StickMountActivity activity = Device.launch();
        // The first dialog shown is the follow prompt. Its positive button opens a profile page
        // and finishes the activity.
        AlertDialog follow = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        Device.press(follow, AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://www.twitter.com/ExampleDev", Device.opened(activity));
        assertTrue(activity.isFinishing());

        // A new launch gives a fresh activity, because the previous one is finishing.
        activity = Device.launch();
        Device.click(activity, "StickMount v1.0");
        assertEquals("http://forum.xda-developers.com/showthread.php?t=1400034", Device.opened(activity));
        Device.click(activity, "Follow me on Twitter or G+");
        // Item 1 is the second choice in the follow list and opens the other profile page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("http://google.com/+ExampleDev", Device.opened(activity));

        activity = Device.launch();
        Device.click(activity, "Upgrade to Pro");
        assertEquals("market://details?id=eu.chainfire.stickmount.pro", Device.opened(activity));
        activity = Device.launch();
        Device.click(activity, "All my apps on Play");
        assertEquals("market://search?q=pub:ExampleDev", Device.opened(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondaryUserIsTurnedAway() throws Exception {
        // An Android uid is user id × 100000 + app id, so 100000 + 10001 is app 10001 under user
        // 1, not the primary user 0.
        ShadowProcess.setUid(100000 + 10001);
        StickMountActivity activity = Device.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("Currently only the primary user"));
        // No screen is built for such a user. Only the dialog shows, and the activity stays open
        // until its neutral button is pressed.
        assertNull(activity.getPreferenceScreen());
        assertFalse(activity.isFinishing());
        Device.press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }
}
