/*
 * Checks the add-on download flow under Robolectric. The site object is given zip bytes for two
 * fixed URLs. download() accepts the offer on the main screen and waits for the progress dialog to
 * close, and the tests then inspect the app's files folder. The first test also expects a later
 * launch to offer nothing, and a mount-all run to copy both binaries through su. The second
 * expects the fatal-error message and no unpacked files. setUp and tearDown give each test a fresh
 * Device and site.
 */
package eu.chainfire.stickmount;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import addonsite.AddonSite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The add-ons, downloaded from the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class AddonTest {
    /**
     * Created through Device.mkdirs, so tearDown removes whichever of its parent folders did not
     * exist before.
     */
    private static final String FILES = "/data/data/eu.chainfire.stickmount/files";
    private static final String NTFS = "https://forum.xda-developers.com/attachment.php?attachmentid=1145436&stc=1&d=1340293802";
    private static final String EXFAT = "https://forum.xda-developers.com/attachment.php?attachmentid=806200&d=1323109372";
    /**
     * Compared with assertEquals, so it must match the app's message character for character.
     */
    private static final String FATAL = "A fatal error occured while downloading. Please make sure you have a connection to the internet and try again later.";

    private Device device;
    private AddonSite site;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.mkdirs(FILES);
        site = new AddonSite();
    }

    @After
    public void tearDown() throws Exception {
        site.close();
        device.cleanup();
    }

    private static byte[] bytes(int size) {
        byte[] b = new byte[size];
        // Seeding with the size makes the content repeatable: 150000 always yields the same bytes,
        // so a failing run can be reproduced.
        new Random(size).nextBytes(b);
        return b;
    }

    private static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the entry and writes the zip's central
        // directory. That is why toByteArray is only called after the block.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        return out.toByteArray();
    }

    /** Opens the main screen, answers the offer with Yes and waits for the progress dialog to close. */
    private static void download() throws Exception {
        Device.launch();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(offer).getMessage()).startsWith("StickMount can download some add-ons"));
        Device.press(offer, AlertDialog.BUTTON_POSITIVE);
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog among all dialogs shown so far, because earlier launches
        // in the same test leave older dialogs in that list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
        }
        // Copied into an effectively final local so the lambda can capture it.
        ProgressDialog shown = progress;
        // idleUntil keeps running the main looper, so the download's posted UI updates take
        // effect. A false result after 10 seconds fails the test.
        assertTrue(Device.idleUntil(() -> !shown.isShowing()));
    }

    @Test
    public void downloadsBothAddOnsAndMountsCopyThemIn() throws Exception {
        // Large enough for the app to accept, unlike the 1000-byte file in the next test.
        byte[] ntfs = bytes(150000);
        byte[] exfat = bytes(120000);
        site.serve(NTFS, zip("ntfs-3g", ntfs));
        site.serve(EXFAT, zip("mount.exfat-fuse", exfat));
        download();
        assertArrayEquals(ntfs, Files.readAllBytes(new File(FILES, "ntfs-3g").toPath()));
        assertArrayEquals(exfat, Files.readAllBytes(new File(FILES, "mount.exfat-fuse").toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second launch must show no new dialog: once both add-ons are present the offer is not
        // repeated, so the shown count stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        Device.launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        StickMountService.launchMountAll(RuntimeEnvironment.getApplication());
        // Runs the service on this thread for the mountall intent that launchMountAll just
        // started.
        Device.serve(Device.started("mountall"));
        // The expected cat lines show mount-all copying each downloaded binary from the files
        // folder into the app's data folder through su.
        assertTrue(device.log().contains("cat " + FILES + "/ntfs-3g > /data/data/eu.chainfire.stickmount/ntfs-3g"));
        assertTrue(device.log().contains("cat " + FILES + "/mount.exfat-fuse > /data/data/eu.chainfire.stickmount/mount.exfat-fuse"));
    }

    @Test
    public void failedDownloadShowsFatalError() throws Exception {
        download(); // the site answers 404
        assertFatalErrorAndNoAddOns();
        // The downloaded zip must not be left behind after a failed download either.
        assertFalse(new File(FILES, "ntfs-3g.zip").exists());

        // The exFAT URL is still not served, so this run must again end in the fatal error with
        // neither file present.
        site.serve(NTFS, zip("ntfs-3g", bytes(1000))); // shorter than the app accepts
        download();
        assertFatalErrorAndNoAddOns();
    }

    /**
     * Reads the latest alert dialog, so it must run right after download() returns.
     */
    private static void assertFatalErrorAndNoAddOns() {
        assertEquals(FATAL, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(new File(FILES, "ntfs-3g").exists());
        assertFalse(new File(FILES, "mount.exfat-fuse").exists());
    }
}
