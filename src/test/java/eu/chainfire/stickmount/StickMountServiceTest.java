/*
 * Drives StickMountService through the stub su and checks the shell commands it logs, in order
 * where that matters, plus its toasts, notification and broadcasts. Short tasks run on the test
 * thread through Device.serve. The attach, detach and mount-master cases run on a thread from
 * serveInBackground. awaitLog runs the main looper until a log line appears, and endLoop advances
 * the shadow clock so the loop finishes, then joins it. installPro registers the Pro package so
 * the Pro-only steps are taken.
 */
package eu.chainfire.stickmount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The service's work through the su stand-in, and how it starts. */
@RunWith(RobolectricTestRunner.class)
public class StickMountServiceTest {
    /**
     * Mount root that every expected command path starts from.
     */
    private static final String USB = "/data/media/0/usbStorage";
    /**
     * Every toast is expected to begin with this header followed by a blank line.
     */
    private static final String TOAST = "StickMount \u2013 \u00a9 2011-2016 \u2013 Example Dev\n\n";
    /**
     * Shared prefix of the vfat mount commands. Tests append the option variant, for example VFAT
     * + ",utf8" for the UTF-8 case.
     */
    private static final String VFAT = "mount -t vfat -o rw,nosuid,nodev,umask=0,dmask=0,fmask=0";

    private Application app;
    private Device device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = new Device();
    }

    @After
    public void tearDown() throws Exception {
        device.cleanup();
    }

    private Thread serveInBackground(Intent intent) {
        // The service is built and created on the test thread, and only onHandleIntent runs on the
        // new thread. That leaves the test free to click and idle the main looper meanwhile.
        StickMountService service = Robolectric.buildService(StickMountService.class, intent).create().get();
        Thread thread = new Thread(() -> service.onHandleIntent(intent));
        thread.start();
        return thread;
    }

    /** Waits for the su.log line, running the main looper meanwhile. */
    private void awaitLog(String line, int times) throws InterruptedException {
        // The line doubles as the failure message. times counts occurrences, so a second remount
        // can be awaited with 2.
        assertTrue(line, Device.idleUntil(() -> count(line) >= times));
    }

    private int count(String line) {
        // Counts exact whole-line matches only.
        return Collections.frequency(device.log(), line);
    }

    private void endLoop(Thread thread) throws InterruptedException {
        // The tests expect the loop to end once the shadow clock has moved 16 seconds on. The join
        // waits up to 10 real seconds, and the assert fails if the thread is still running.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        thread.join(10000);
        assertFalse(thread.isAlive());
        // Delivers the toasts and other work the loop posted before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Only the first notification is inspected; null when none was posted.
        return all.isEmpty() ? null : all.get(0);
    }

    private void installPro() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "eu.chainfire.stickmount.pro";
        // Only the package name is set; the tests need the package to be present, not to run.
        shadowOf(app.getPackageManager()).installPackage(pro);
    }

    @Test
    public void mountFromMainScreen() throws Exception {
        // sda is a whole disk with partition sda1, and sdb has no partition. Only sda1 has a blkid
        // line, with the label STICK.
        device.block("sda", "sda1", "sdb").write("blkid", "/dev/block/sda1: LABEL=\"STICK\" UUID=\"12-AB\"");
        // This folder is what makes the toast and notification report an active mount.
        device.mkdirs("/mnt/sdcard/usbStorage/sda1");
        Device.click(Device.launch(), "Mount");
        Device.serve(Device.started("mountall"));

        List<String> log = device.log();
        // The folder is created, given to root.sdcard_rw and set to 775. contains() checks only
        // that each step ran, not their order.
        assertTrue(log.contains("mkdir '" + USB + "/sda1'"));
        assertTrue(log.contains("chown root.sdcard_rw '" + USB + "/sda1'"));
        assertTrue(log.contains("chmod 775 '" + USB + "/sda1'"));
        assertTrue(log.contains(VFAT + ",utf8 /dev/block/sda1 '" + USB + "/sda1'"));
        assertTrue(log.contains(VFAT + " /dev/block/sdb '" + USB + "/sdb'"));
        // the disk's own entry is dropped, as its partition is listed
        assertFalse(log.contains(VFAT + " /dev/block/sda '" + USB + "/sda'"));
        // without Pro: no label, links, kill or media scan
        String all = String.join("\n", log);
        // Without Pro, the label STICK never names a folder, and no links, kill or media scan
        // appear.
        assertFalse(all.contains("STICK'") || all.contains("ln -s") || all.contains("fdkill"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // The toast lists the active mount under /sdcard, followed by the Pro notice.
        assertEquals(TOAST + "Active mounts: \n\n/sdcard/usbStorage/sda1\n\n! Please consider getting StickMount Pro !",
                ShadowToast.getTextOfLatestToast());
        Notification n = notification();
        // An ongoing notification with Unmount as the first action and Options as the second.
        // notificationActionsUnmountAndOpenOptions depends on that order.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Unmount", n.actions[0].title);
        assertEquals("Options", n.actions[1].title);
    }

    @Test
    public void noMountsNoNotification() throws Exception {
        // A block device but no folder under /mnt/sdcard/usbStorage, so the toast reports None and
        // no notification is posted.
        device.block("sda1");
        StickMountService.launchMountAll(app);
        Device.serve(Device.started("mountall"));
        assertEquals(TOAST + "Active mounts: \n\nNone\n\n! Please consider getting StickMount Pro !",
                ShadowToast.getTextOfLatestToast());
        assertNull(notification());
    }

    @Test
    public void unmountFromMainScreen() throws Exception {
        device.mkdirs("/mnt/sdcard/usbStorage/sda1");
        device.mkdirs("/mnt/stick");
        // Each links line is a link path followed by its target; this one points at the sda1
        // mount.
        device.write("links", "/mnt/stick " + USB + "/sda1");
        Device.click(Device.launch(), "Unmount");
        Device.serve(Device.started("unmountall"));

        List<String> log = device.log();
        // Links under /mnt, /storage and the one from the links file are removed before the
        // unmount. The mount folder and then the root are removed in the next two lines.
        int umount = log.indexOf("umount '" + USB + "/sda1'");
        assertTrue(umount > 0);
        assertTrue(log.indexOf("rm '" + USB + "/sda1'") < umount);
        assertTrue(log.indexOf("rm '/mnt/sda1'") < umount);
        assertTrue(log.indexOf("rm '/storage/sda1'") < umount);
        assertTrue(log.indexOf("rm '/mnt/stick'") < umount);
        assertEquals(umount + 1, log.indexOf("rmdir '" + USB + "/sda1'"));
        assertEquals(umount + 2, log.indexOf("rmdir " + USB));
        // Without the force flag no forced unmount is issued.
        assertFalse(log.contains("umount -f '" + USB + "/sda1'"));
    }

    @Test
    public void unmountQuotesTheNamesItFinds() throws Exception {
        // a mount folder and a link whose names hold a quote
        device.mkdirs("/mnt/sdcard/usbStorage/Bob's");
        device.mkdirs("/mnt/Bob's-link");
        device.write("links", "/mnt/Bob's-link " + USB + "/Bob's");
        StickMountService.launchUnMountAll(app, true);
        Device.serve(Device.started("unmountall_force"));

        // A quote inside a single-quoted name is written by closing the quote, adding an escaped
        // quote and reopening, so Bob's appears as 'Bob'\''s' in the command.
        String dir = "'" + USB + "/Bob'\\''s'";
        List<String> log = device.log();
        assertTrue(log.contains("rm '/mnt/Bob'\\''s-link'"));
        assertTrue(log.contains("umount " + dir));
        assertTrue(log.contains("umount -f " + dir));
        // rm -rf runs only when grep finds no mount for the folder, so files on a stick that is
        // still mounted are kept.
        assertTrue(log.contains("(mount | grep 'usbStorage/Bob'\\''s') || rm -rf " + dir));
        assertTrue(log.contains("rmdir " + dir));
    }

    @Test
    public void cleanupAsksThenForcesUnmount() throws Exception {
        device.mkdirs("/mnt/sdcard/usbStorage/sda1");
        StickMountActivity activity = Device.launch();
        Device.click(activity, "Cleanup");
        // Declining the warning starts no service.
        Device.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedService());

        Device.click(activity, "Cleanup");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(warning).getMessage()).contains("OR YOU WILL LOSE YOUR DATA"));
        // Neutral is the button that goes ahead with the forced cleanup.
        Device.press(warning, AlertDialog.BUTTON_NEUTRAL);
        Device.serve(Device.started("unmountall_force"));
        List<String> log = device.log();
        assertTrue(log.contains("umount -f '" + USB + "/sda1'"));
        assertTrue(log.contains("(mount | grep 'usbStorage/sda1') || rm -rf '" + USB + "/sda1'"));
    }

    @Test
    public void usbAttachSearchesAndMountsWhileMountAndUnmountAreBusy() throws Exception {
        device.block("sda1");
        // The attach intent finishes the activity at once and starts the attach service.
        StickMountActivity attached = Device.start(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(attached.isFinishing());
        Thread loop = serveInBackground(Device.started("attach"));
        // Waiting for the sda1 mount ensures the loop is running before the busy checks below.
        awaitLog(VFAT + ",utf8 /dev/block/sda1 '" + USB + "/sda1'", 1);

        // a second attach while searching isn't queued again; Mount and Unmount are refused
        StickMountService.launchAttach(app);
        // No second attach intent is queued while the loop runs.
        assertNull(shadowOf(app).getNextStartedService());
        StickMountActivity activity = Device.launch();
        for (String item : new String[] { "Mount", "Unmount" }) {
            Device.click(activity, item);
            assertEquals("The mount service is busy - try again in a few seconds",
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            assertNull(shadowOf(app).getNextStartedService());
        }

        endLoop(loop);
        // Only one remount of / is expected for the whole loop.
        assertEquals(1, count("mount -o rw,remount / /"));
        assertTrue(ShadowToast.showedToast(TOAST + "Searching ..."));
        // Once the loop has ended the service no longer reports busy, so Mount and Unmount are
        // accepted again.
        assertFalse(StickMountService.isBusy());
    }

    @Test
    public void attachThatFailsDoesNotBlockTheNext() throws Exception {
        // a setting of the wrong type makes the attach throw
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("show_toast_notifications", "yes").commit();
        // Running the attach twice checks that a failed attach leaves no busy state. The second
        // launchAttach must start a service again, or started() fails.
        for (int i = 0; i < 2; i++) {
            StickMountService.launchAttach(app);
            Intent intent = Device.started("attach");
            try {
                Device.serve(intent);
            } catch (ClassCastException expected) {
            }
        }
    }

    @Test
    public void attachForSecondaryUserFinishesQuietly() throws Exception {
        // The same non-primary uid as in MainScreenTest: the attach is dropped with no service and
        // no dialog.
        ShadowProcess.setUid(100000 + 10001);
        StickMountActivity activity = Device.start(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void usbDetachRemountsWhenTheCountChanges() throws Exception {
        device.block("sda1", "sdb1");
        // The detach broadcast is expected to start the detach service; the idle delivers it.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        Thread loop = serveInBackground(Device.started("detach"));
        awaitLog(VFAT + ",utf8 /dev/block/sdb1 '" + USB + "/sdb1'", 1);
        // Removing sdb1 while the loop runs changes the device count. The test expects that to
        // cause a second remount of / and a second sda1 mount, while sdb1 is mounted only once.
        new File(Device.DIR, "block/sdb1").delete();
        awaitLog("mount -o rw,remount / /", 2);
        endLoop(loop);
        assertEquals(2, count("mount -o rw,remount / /"));
        assertEquals(1, count(VFAT + ",utf8 /dev/block/sdb1 '" + USB + "/sdb1'"));
        assertEquals(2, count(VFAT + ",utf8 /dev/block/sda1 '" + USB + "/sda1'"));
    }

    @Test
    public void mountWithoutMountMasterEndsWhenTheReplacedDaemonNeverAnswers() throws Exception {
        // With the empty no-mount-master file, the service takes the path this test names.
        device.block("sda1").write("no-mount-master");
        // Resetting this cached static to null through reflection keeps a value left by an earlier
        // test in the same JVM from deciding this run.
        Field mountMaster = Util.class.getDeclaredField("sMountMasterAvailable");
        mountMaster.setAccessible(true);
        mountMaster.set(null, null);
        StickMountService.launchMountAll(app);
        Thread mount = serveInBackground(Device.started("mountall"));
        awaitLog("start debuggerd", 1);
        // With the daemon never answering, a minute on the shadow clock lets the mount give up
        // before endLoop.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        endLoop(mount);
        // the daemon is put back
        assertEquals(2, count("start debuggerd"));
        // The backup is copied back once, and the daemon is started again after the first start.
        assertEquals(1, count("cat /system/bin/debuggerd.backup > /system/bin/debuggerd"));
    }

    @Test
    public void bootMountsAll() throws Exception {
        device.block("sda1");
        // Boot completion is expected to start a mount-all service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Device.serve(Device.started("mountall"));
        assertEquals(1, count(VFAT + ",utf8 /dev/block/sda1 '" + USB + "/sda1'"));
    }

    @Test
    public void notificationActionsUnmountAndOpenOptions() throws Exception {
        device.block("sda1");
        device.mkdirs("/mnt/sdcard/usbStorage/sda1");
        StickMountService.launchMountAll(app);
        Device.serve(Device.started("mountall"));
        Notification n = notification();

        // Sending the action's PendingIntent starts unmount-all, as tapping Unmount on the
        // notification would.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Device.serve(Device.started("unmountall"));
        assertEquals(1, count("umount '" + USB + "/sda1'"));

        n.actions[1].actionIntent.send();
        // The Options action opens the main activity.
        assertEquals(StickMountActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void codepageAndUtf8OptionsMakeTheVariants() throws Exception {
        device.block("sda1");
        StickMountActivity activity = Device.launch();
        ((EditTextPreference) activity.findPreference("mount_cp")).setText("437");
        // The codepage 437 set through the preference just above is stored, so this run reads it.
        StickMountService.launchMountAll(app);
        Device.serve(Device.started("mountall"));
        // With a codepage and UTF-8 on, each of these six option sets is expected exactly once for
        // sda1.
        String[] variants = { ",codepage=437,utf8", ",codepage=437,iocharset=utf8", ",utf8", ",iocharset=utf8", ",codepage=437", "" };
        for (String v : variants) {
            assertEquals(v, 1, count(VFAT + v + " /dev/block/sda1 '" + USB + "/sda1'"));
        }

        // A new Device empties su.log so the second run is counted on its own. The activity's
        // stored settings stay in place.
        device = new Device().block("sda1");
        ((EditTextPreference) activity.findPreference("mount_cp")).setText("");
        ((CheckBoxPreference) activity.findPreference("mount_utf8")).setChecked(false);
        StickMountService.launchMountAll(app);
        Device.serve(Device.started("mountall"));
        assertEquals(1, count(VFAT + " /dev/block/sda1 '" + USB + "/sda1'"));
        // With an empty codepage and UTF-8 off, only the bare command is used and no utf8 option
        // appears anywhere.
        assertFalse(String.join("\n", device.log()).contains("utf8"));
    }

    @Test
    public void toastAndStatusbarSwitches() throws Exception {
        device.block("sda1");
        device.mkdirs("/mnt/sdcard/usbStorage/sda1");
        StickMountActivity activity = Device.launch();
        ((CheckBoxPreference) activity.findPreference("show_toast_notifications")).setChecked(false);
        ((CheckBoxPreference) activity.findPreference("show_statusbar_notifications")).setChecked(false);
        StickMountService.launchMountAll(app);
        Device.serve(Device.started("mountall"));
        // With both switches off there is no toast and no notification, even though a mount is
        // active.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(notification());
    }

    @Test
    public void proMountsByLabelOrUuidWithLinksAndScan() throws Exception {
        installPro();
        // sda1 has a label containing a space; sdb1 has only a UUID.
        device.block("sda1", "sdb1").write("blkid",
                "/dev/block/sda1: LABEL=\"MY STICK\" UUID=\"12-AB\" TYPE=\"vfat\"",
                "/dev/block/sdb1: UUID=\"34-CD\" TYPE=\"vfat\"");
        StickMountService.launchMountAll(app);
        Device.serve(Device.started("mountall"));

        List<String> log = device.log();
        // With Pro the label names the folder, its space turned into an underscore. A device
        // without a label uses its UUID.
        assertTrue(log.contains(VFAT + ",utf8 /dev/block/sda1 '" + USB + "/MY_STICK'"));
        assertTrue(log.contains(VFAT + ",utf8 /dev/block/sdb1 '" + USB + "/34-CD'"));
        // The device name, the UUID and the label each get a link under both /mnt and /storage to
        // the labelled folder.
        for (String link : new String[] { "sda1", "12-AB", "MY_STICK" }) {
            assertTrue(log.contains("ln -s '" + USB + "/MY_STICK' '/mnt/" + link + "'"));
            assertTrue(log.contains("ln -s '" + USB + "/MY_STICK' '/storage/" + link + "'"));
        }
        // The first broadcast sent is media-mounted, for the media scan.
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void proKillsAppsBeforeUnmount() throws Exception {
        installPro();
        device.mkdirs("/mnt/sdcard/usbStorage/sda1");
        StickMountService.launchUnMountAll(app, false);
        Device.serve(Device.started("unmountall"));

        // The kill helper is written into the app's files folder as a shell script, despite its
        // .png name.
        File fdkill = new File(app.getFilesDir(), "fdkill.pie.png");
        assertTrue(new String(java.nio.file.Files.readAllBytes(fdkill.toPath())).startsWith("#!/system/bin/sh"));
        List<String> log = device.log();
        int kill = log.indexOf(fdkill + " '/mnt/sda1/'");
        // The script is made executable before use, and the kill on /mnt/sda1/ runs before the
        // unmount.
        assertTrue(log.indexOf("chmod 755 " + fdkill) < kill);
        assertTrue(kill < log.indexOf("umount '" + USB + "/sda1'"));
    }
}
