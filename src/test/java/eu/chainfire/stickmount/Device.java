/*
 * Test fixture for the app's su calls. DIR, taken from the SU_DEVICE environment variable, holds
 * what the tests set up for the stub su and the su.log it writes, and the constructor empties it
 * for each test. Device also records real paths a test creates on this machine, so cleanup() can
 * remove them. Its static helpers wrap Robolectric to launch the activity, hand service intents to
 * the service, click items and dialog buttons, and run the main looper after each step.
 */
package eu.chainfire.stickmount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the su stand-in's device folder, the device paths a test creates on this machine,
 * and the main looper.
 */
final class Device {
    /**
     * If SU_DEVICE is unset, new File(null) throws NullPointerException and the class fails to
     * load.
     */
    static final File DIR = new File(System.getenv("SU_DEVICE"));

    static {
        // Never run the app's code where su is not the stand-in: this machine's own su is root's.
        try {
            // Resolved against the working directory, so tests must run from the folder that holds
            // stubs/.
            File stub = new File("stubs/su").getCanonicalFile();
            // Walks PATH in order and checks only the first executable su, the one a shell would
            // run. After resolving links it must be the same file as stubs/su. If no su is on PATH
            // the check passes, and an unset PATH makes split throw.
            for (String dir : System.getenv("PATH").split(":")) {
                File su = new File(dir, "su");
                if (su.canExecute()) {
                    if (!su.getCanonicalFile().equals(stub)) {
                        throw new IllegalStateException("su on PATH is not the stand-in: " + su);
                    }
                    break;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Top-most folders that mkdirs created, in creation order; cleanup deletes them in reverse.
     */
    private final List<File> made = new ArrayList<>();

    /** A device with no block devices and an empty su.log. */
    Device() throws IOException {
        // Wiping the whole folder removes su.log and any file a previous test wrote, so each test
        // starts with no block devices and no log.
        delete(DIR);
        new File(DIR, "block").mkdirs();
    }

    Device block(String... names) throws IOException {
        for (String name : names) {
            // Each name becomes an empty file under block/, for example sda1. Returning this
            // allows chaining such as new Device().block("sda1").
            new File(DIR, "block/" + name).createNewFile();
        }
        return this;
    }

    /** Lines of blkid's output ("/dev/block/NAME: LABEL=..."), or of readlink's ("PATH TARGET"). */
    Device write(String file, String... lines) throws IOException {
        // Overwrites the file with one line per argument. With no lines it writes an empty file,
        // which is how a test creates a marker such as no-mount-master.
        Files.write(new File(DIR, file).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return this;
    }

    List<String> log() {
        File log = new File(DIR, "su.log");
        try {
            // An absent log means su never ran, reported as an empty list.
            return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates path on this machine; cleanup() removes what was made. */
    void mkdirs(String path) {
        File f = new File(path);
        File top = null;
        // Climbs from path to its highest missing ancestor. For /mnt/stick when /mnt exists, top
        // ends as /mnt/stick. If path already exists, top stays null and nothing is recorded, so
        // an existing folder is never deleted later.
        for (File p = f; p != null && !p.exists(); p = p.getParentFile()) {
            top = p;
        }
        f.mkdirs();
        if (top != null) {
            made.add(top);
        }
    }

    void cleanup() throws IOException {
        // Reverse order removes the most recently made trees first.
        for (int i = made.size() - 1; i >= 0; i--) {
            delete(made.get(i));
        }
        made.clear();
    }

    static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        // A symbolic link to a folder is not descended into, so only the link is removed and its
        // target is left alone. listFiles gives null for plain files and missing paths.
        if (children != null && !Files.isSymbolicLink(f.toPath())) {
            for (File c : children) {
                delete(c);
            }
        }
        // deleteIfExists makes a missing path a no-op, so the first delete of DIR also works.
        Files.deleteIfExists(f.toPath());
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked after each idle, at least once even if the deadline has already
        // passed. The 10 ms sleep between rounds lets background threads make progress.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Starts the activity as the system would, and lets the threads it starts finish. */
    static StickMountActivity start(Intent intent) throws InterruptedException {
        // Snapshots the live threads, so only threads that the activity starts are joined
        // afterwards.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        StickMountActivity activity = Robolectric.buildActivity(StickMountActivity.class, intent).setup().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads with Java's default Thread-N names are waited for, each for up to 10
            // seconds. Threads with other names keep running.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(10000);
            }
        }
        // Runs whatever those threads posted to the main looper, such as dialogs, before the
        // activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The service intent the app started: it names this package and reaches the service. */
    static Intent started(String action) {
        // Takes the next started service off Robolectric's queue, so each call consumes one
        // intent. Calls must follow the order in which services were started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(action, intent.getStringExtra("eu.chainfire.stickmount.ServiceAction"));
        // Resolving through the package manager checks that the manifest routes the intent to
        // StickMountService, not only that the intent names it.
        assertEquals(StickMountService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name);
        return intent;
    }

    /** The host's part: builds the service and hands it the intent. */
    static void serve(Intent intent) {
        // onHandleIntent runs directly on the calling thread, so the work is done when it returns.
        // The idle then delivers the toasts it posted.
        Robolectric.buildService(StickMountService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the main screen's item of that title, as a user would. */
    static void click(StickMountActivity activity, String title) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Titles must match exactly; the first matching row wins, and a missing title fails
            // the test.
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                // getView builds the row, so performItemClick acts like a tap on it; the idle runs
                // what the click posts.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** Presses a dialog's button, as a user would. */
    static void press(AlertDialog dialog, int which) {
        // AlertDialog.getButton returns null until the dialog has been created, so only a shown
        // dialog can be pressed.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page that the activity last opened. */
    static String opened(Activity activity) {
        // Consumes the next started activity, so repeated calls return successive pages.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    static StickMountActivity launch() throws InterruptedException {
        // The MAIN/LAUNCHER intent that the launcher icon sends.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }
}
