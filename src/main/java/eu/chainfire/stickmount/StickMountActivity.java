/*
 * Settings screen of the app and the entry point for USB-attach intents. onCreate routes by intent
 * and user: an attach event hands the work to StickMountService and closes, a secondary user gets
 * a blocking notice, and the primary user gets a preference list built by
 * createPreferenceHierarchy. Building that list also shows the follow prompt once and starts
 * checkMountMaster. Its background check leads, on the UI thread, to checkAddons and, if the user
 * agrees, to AsyncDownloadAddon, which fetches two zip archives over HTTPS and unpacks one binary
 * from each into the files directory. Mount actions are refused while the service reports itself
 * busy.
 */
package eu.chainfire.stickmount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewParent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Main StickMount Activity
 *
 */
public class StickMountActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction())) {
            // We have been started by a USB_ATTACHED event (ie. a USB drive was inserted, or an
            // OTG device was connected)
            if (Util.isPrimaryUser()) {
                // Non-primary users still reach finish below, so an attach event for them is
                // ignored.
                StickMountService.launchAttach(this);
            }

            // An Activity must call super.onCreate in every branch, even one that finishes at
            // once; skipping it makes the framework throw.
            super.onCreate(savedInstanceState);

            // Nothing to show, the service does the work
            finish();

        } else if (!Util.isPrimaryUser()) {
            // Multi-user is not supported, only the primary user may continue
            super.onCreate(savedInstanceState);
            // Not cancelable, so the only way out is OK, which closes the activity.
            new AlertDialog.Builder(this)
                    .setTitle("StickMount")
                    .setMessage(
                            "Currently only the primary user can use StickMount. Multi-user is not supported.")
                    .setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();

        } else {
            // Normal case. UI is shown for the primary user
            super.onCreate(savedInstanceState);
            setPreferenceScreen(createPreferenceHierarchy());

            // Edge-to-edge style for Lollipop and up
            try {
                // Moves padding from the list and its ancestors onto the list alone. Each view's
                // padding is added to the running total and then zeroed, walking up until a parent
                // is not a View or its class name contains "internal". For example, list padding
                // 16 left plus parent padding 8 left leaves the list at 24 left and the parent at
                // 0. Any exception is swallowed and the stock layout stays.
                if (Build.VERSION.SDK_INT >= 21) {
                    View v = getListView();
                    Rect padding = new Rect();
                    while (v != null) {
                        padding.left += v.getPaddingLeft();
                        padding.top += v.getPaddingTop();
                        padding.right += v.getPaddingRight();
                        padding.bottom += v.getPaddingBottom();
                        v.setPadding(0, 0, 0, 0);
                        ViewParent vp = v.getParent();
                        if (vp instanceof View) {
                            v = (View) vp;
                            if (v.getClass().getName().contains("internal"))
                                v = null;
                        } else
                            v = null;
                    }
                    getListView().setPadding(padding.left, padding.top, padding.right, padding.bottom);
                    // With clipping off, rows scroll through the padding area instead of being cut
                    // at its edge, and the scrollbar is drawn over the padding.
                    getListView().setClipToPadding(false);
                    getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * firstRun shows a three-button prompt where declining does nothing; otherwise it shows a
     * two-item list with Close. Picking a destination opens it in a viewer and finishes this
     * activity. Exceptions from show() are swallowed, so a prompt that cannot be shown is skipped
     * silently.
     */
    private void showFollow(boolean firstRun) {
        if (firstRun) {
            AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(StickMountActivity.this);
            builder.setTitle("Follow me");
            builder.setMessage("Stay up to date with my developments, follow me on Twitter or Google Plus.");
            builder.setPositiveButton("Twitter", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.twitter.com/ExampleDev"));
                    startActivity(i);
                    finish();
                }
            });
            builder.setNeutralButton("Google Plus", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://google.com/+ExampleDev"));
                    startActivity(i);
                    finish();
                }
            });
            builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            try {
                builder.show();
            } catch (Exception e) {
            }
        } else {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(StickMountActivity.this);
            builder.setTitle("Follow me");
            builder.setItems(new CharSequence[] {
                    "Twitter", "Google Plus"
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://www.twitter.com/ExampleDev"));
                        startActivity(i);
                        finish();
                    } else if (which == 1) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://google.com/+ExampleDev"));
                        startActivity(i);
                        finish();
                    }
                }
            });
            builder.setNegativeButton("Close", null);
            try {
                builder.show();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStop() {
        // Finishing on every stop means leaving the screen, including opening a link from it,
        // discards the activity. Coming back always rebuilds the list and reruns the startup
        // checks.
        finish();
        super.onStop();
    }

    /**
     * Setup the preferences
     */
    @SuppressWarnings("deprecation")
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        SharedPreferences prefs;

        final StickMountActivity activity = this;
        PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

        // The title is the product name plus " v" and the package versionName; if the package
        // lookup fails, the title stays without a version.
        String APP_TITLE = Util.IS_PRO(this) ? "StickMount Pro" : "StickMount";
        PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                if (pi != null) {
                    APP_TITLE += " v" + pi.versionName;
                }
            } catch (Exception e) {
            }
        }

        Preference copyright = new Preference(this);
        copyright.setTitle(APP_TITLE);
        copyright.setSummary(Html
                .fromHtml("Copyright &#169; 2011-2017 &#8211; ExampleDev<br>Tap to visit thread on XDA-Developers"));
        copyright.setKey("copyright");
        copyright.setEnabled(true);
        copyright.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://forum.xda-developers.com/showthread.php?t=1400034"));
                startActivity(i);
                // Opens the thread in a viewer but, unlike the store entries, keeps this activity
                // open.
                return false;
            }
        });
        root.addPreference(copyright);

        // The upgrade entry appears only when the Pro check is false. Opening the store page also
        // finishes the activity, and an exception while starting it is ignored.
        if (!Util.IS_PRO(this)) {
            Preference upgrade = new Preference(this);
            upgrade.setTitle("Upgrade to Pro");
            upgrade.setSummary("Support development and unlock extra features");
            upgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=eu.chainfire.stickmount.pro"));
                        startActivity(i);
                        finish();
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
            root.addPreference(upgrade);
        }

        // Mounts
        Util.getMounts();
        PreferenceCategory catMounts = Pref.Category(this, root, "Mounts");
        Pref.Preference(this, catMounts, "Mount", "Mount mass storage devices", true,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Mount and Unmount both check the service first and show a notice while
                        // it is busy, so these entries never start an operation on a busy service.
                        if (StickMountService.isBusy()) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("StickMount")
                                    .setMessage(
                                            "The mount service is busy - try again in a few seconds")
                                    .setCancelable(false)
                                    .setNeutralButton("OK", null)
                                    .show();
                        } else {
                            StickMountService.launchMountAll(activity);
                        }
                        return false;
                    }
                });
        Pref.Preference(this, catMounts, "Unmount", "Unmount mass storage devices", true,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (StickMountService.isBusy()) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("StickMount")
                                    .setMessage(
                                            "The mount service is busy - try again in a few seconds")
                                    .setCancelable(false)
                                    .setNeutralButton("OK", null)
                                    .show();
                        } else {
                            // false selects a plain unmount; the Cleanup entry below passes true
                            // after its confirmation.
                            StickMountService.launchUnMountAll(activity, false);
                        }
                        return false;
                    }
                });
        Pref.Preference(this, catMounts, "Cleanup",
                "Remove mounts that appear to be present even when no USB drive is connected",
                true,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Cleanup first asks for confirmation with a data-loss warning; only
                        // Continue starts the service, while Cancel or back does nothing.
                        new AlertDialog.Builder(activity)
                                .setTitle("StickMount")
                                .setMessage(
                                        "Please make sure all USB drives are disconnect before continuing, OR YOU WILL LOSE YOUR DATA !")
                                .setCancelable(true)
                                .setNegativeButton("Cancel", null)
                                .setNeutralButton("Continue",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                StickMountService.launchUnMountAll(activity, true);
                                            }
                                        })
                                .show();

                        return false;
                    }
                });

        // Options
        PreferenceCategory catOptions = Pref.Category(this, root, "Options");
        // Each option uses the same Pro check twice, once to prefix "(Requires Pro) " to the
        // summary and once as the final argument, so the two always agree.
        Pref.Check(this, catOptions, "Kill apps preventing unmount",
                (Util.IS_PRO(this) ? "" : "(Requires Pro) ")
                        + "Terminate applications that prevent unmount from succeeding",
                "unmount_kill", true, Util.IS_PRO(this));
        Pref.Check(
                this,
                catOptions,
                "Media scan",
                (Util.IS_PRO(this) ? "" : "(Requires Pro) ")
                        + "Trigger media scanner at (un)mount (note that this is an invisible process on some devices)",
                "media_scan", true, Util.IS_PRO(this));
        Pref.Check(
                this,
                catOptions,
                "Mount as partition label",
                (Util.IS_PRO(this) ? "" : "(Requires Pro) ")
                        + "Use the partition label as mount name (with uuid as fallback) instead of block device name",
                "blkid", true,
                Util.IS_PRO(this));
        Pref.Check(
                this,
                catOptions,
                "Create symbolic links",
                (Util.IS_PRO(this) ? "" : "(Requires Pro) ")
                        + "Create links from /mnt and /storage to the mounted partitions",
                "symbolic_links", true, Util.IS_PRO(this));

        // Language settings
        PreferenceCategory catLanguage = Pref.Category(this, root, "Language");
        // The codepage field takes digits through a numeric keyboard; an empty value, the default,
        // means no specific codepage.
        Pref.Edit(this, catLanguage, "Codepage", "(Expert) Use a specific codepage, if supported by kernel", "Enter codepage (empty for default)", "mount_cp", "").getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        Pref.Check(this, catLanguage, "UTF-8", "(Expert) Use UTF-8 for I/O, if supported by kernel", "mount_utf8", true);

        // Notifications
        PreferenceCategory catNotify = Pref.Category(this, root, "Notifications");
        Pref.Check(this, catNotify, "Statusbar notification",
                "Show statusbar notifications", "show_statusbar_notifications", true);
        Pref.Check(this, catNotify, "Toast notification",
                "Show toast notifications", "show_toast_notifications", true);

        // Market
        PreferenceCategory catMarket = Pref.Category(this, root, "My apps");

        // Opens the publisher's store search and finishes the activity.
        Pref.Preference(this, catMarket, "All my apps on Play",
                "PayPal: dev@exampledev.example\nTwitter: @ExampleDev\nG+: http://gplus.exampledev.example/\nWeb: http://exampledev.example/", true,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://search?q=pub:ExampleDev"));
                        startActivity(i);
                        finish();
                        return false;
                    }
                });

        Pref.Preference(this, catMarket, "Follow me on Twitter or G+",
                "Stay up to date with my developments", true,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showFollow(false);
                        return false;
                    }
                });

        // The flag is committed before the prompt is shown, so the first-run follow prompt appears
        // at most once, even if showing it fails or the user leaves.
        if ((prefs = PreferenceManager.getDefaultSharedPreferences(this))
                .getInt("shown_follow", 0) == 0) {
            prefs.edit().putInt("shown_follow", 1).commit();
            showFollow(true);
        }

        // Runs asynchronously, so the screen is returned and shown without waiting for its checks.
        checkMountMaster();

        return root;
    }

    private void checkMountMaster() {
        // The environment checks run on a plain thread, and every dialog is posted back with
        // runOnUiThread because views may only be touched on the UI thread. Either way checkAddons
        // runs next. When the check fails it runs only after the warning is dismissed with OK, so
        // the add-on prompt never appears before that warning is closed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Util.isDaemonEnvironment() && !Util.isMountMasterAvailable()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(StickMountActivity.this)
                                    .setTitle("StickMount")
                                    .setMessage(Html.fromHtml("It is highly recommended to use <b>SuperSU v1.93</b> or newer with <b>StickMount</b>. You are currently running either an older version or a different superuser management tool, which <b>may</b> be a cause for issues."))
                                    .setCancelable(false)
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkAddons();
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkAddons();
                        }
                    });
                }
            }
        }).start();
    }

    private void checkAddons() {
        // Offered only when Util.wantAddOns reports true. Answering no just closes the prompt and
        // nothing records the answer, so it is asked again each time the screen is built while
        // wantAddOns still reports true.
        if (Util.wantAddOns()) {
            // offer to download the add-ons
            new AlertDialog.Builder(this)
                    .setTitle("StickMount")
                    .setMessage(
                            Html
                                    .fromHtml("<b>StickMount</b> can download some add-ons that improve filesystem compatibility. Enabling Wi-Fi is advised. Download now ?"))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AsyncDownloadAddon().go();
                                }
                            })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    /**
     * Downloads and unpacks the add-ons on a background thread while a non-cancelable progress
     * dialog and a screen-dim wake lock keep the device awake. A result of 0 means both add-ons
     * are in place; 1 means some step failed.
     */
    private class AsyncDownloadAddon extends AsyncTask<Integer, Integer, Integer> {
        private ProgressDialog dialog = null;
        private PowerManager.WakeLock wakelock = null;

        public void go() {
            // The serial executor runs such tasks one after another rather than in parallel.
            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Integer[0]);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Callers send either (bytes, total) or (bytes, total, step, steps), and only the
            // four-value form updates the text. For example, (0, 1, 2, 2) shows "Downloading ...
            // (2 of 2)" with an empty bar of maximum 1.
            if (values.length > 2) {
                dialog.setMessage(String.format(Locale.ENGLISH, "Downloading ... (%d of %d)",
                        values[2], values[3]));
            }
            dialog.setMax(values[1]);
            dialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(StickMountActivity.this);
            dialog.setTitle("StickMount");
            dialog.setMessage("Downloading ...");
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.setMax(100);
            dialog.show();
            // Acquired here and released only in onPostExecute, so the screen stays dimmed rather
            // than off for the whole task. ON_AFTER_RELEASE keeps it lit a little longer after
            // release.
            wakelock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "StickMount Download WakeLock");
            wakelock.acquire();
        }

        /**
         * Returns 0 on success and 1 on any failure. It follows redirects by hand, only to https
         * locations, and carries any cookie along. It requires HTTP 200 and a numeric
         * Content-Length, then writes the body to outFile while reporting progress. The file is
         * deleted if the byte count differs from the declared length or an exception occurs.
         */
        private int download(String urlSrc, String outFile) {
            InputStream fin;
            FileOutputStream fout;
            byte[] buffer;
            int totalread, read;
            HttpURLConnection c = null;
            String location, cookie;
            int filesize = -1;

            try {
                c = (HttpURLConnection) new URL(urlSrc).openConnection();
                c.setAllowUserInteraction(false);
                c.setInstanceFollowRedirects(true);
                c.setRequestMethod("GET");
                c.connect();

                // getResponseCode connects a new connection implicitly, so the loop needs no
                // connect call. Each hop is checked again, and a redirect to any non-https scheme
                // ends the download with 1.
                while (c.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                        || c.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                        || c.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
                    location = c.getHeaderField("Location");
                    cookie = c.getHeaderField("Set-Cookie");
                    URL next = new URL(location);
                    if (!"https".equalsIgnoreCase(next.getProtocol())) {
                        try {
                            c.disconnect();
                        } catch (Exception e2) {
                        }
                        return 1;
                    }
                    c = (HttpURLConnection) next.openConnection();
                    c.setAllowUserInteraction(false);
                    c.setInstanceFollowRedirects(true);
                    c.setRequestMethod("GET");
                    c.setRequestProperty("Cookie", cookie);
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    try {
                        c.disconnect();
                    } catch (Exception e2) {
                    }
                    return 1;
                }

                try {
                    // A missing header makes parseInt throw, which also lands at -1 and fails the
                    // download, since progress and the length check both need the size.
                    filesize = Integer.parseInt(c.getHeaderField("Content-Length"));
                } catch (Exception e) {
                    e.printStackTrace();
                    filesize = -1;
                }
                if (filesize == -1)
                    return 1;

                File f = new File(outFile);
                if (f.exists())
                    f.delete();
                buffer = new byte[4096];
                totalread = 0;
                fout = new FileOutputStream(outFile);
                fin = c.getInputStream();

                read = fin.read(buffer);
                while (read > -1) {
                    totalread += read;
                    fout.write(buffer, 0, read);
                    read = fin.read(buffer);
                    // Reported after every block with two values, so the bar advances but the step
                    // text stays; e.g. 4096 of 250000 bytes sets progress 4096 of max 250000.
                    publishProgress(totalread, filesize);
                }

                fout.close();
                c.disconnect();

                if (totalread != filesize) {
                    // incorrect filesize...
                    f = new File(outFile);
                    if (f.exists())
                        f.delete();
                    return 1;
                }
                // A complete download of 100000 bytes or less still counts as failure, though the
                // file is kept.
                if (totalread > 100000)
                    return 0;

                return 1;
            } catch (Exception e) {
                File f = new File(outFile);
                if (f.exists())
                    f.delete();
                e.printStackTrace();
                return 1;
            }
        }

        /**
         * Scans every entry of the zip at filename and writes the one whose name equals file to
         * outFile, replacing an earlier copy. Returns 0 only when such an entry was found, and 1
         * when none matched or an IOException occurred. With duplicate names the last match wins.
         */
        private int extractZIP(String filename, String file, String outFile) {
            try {
                boolean found = false;
                int result = 1;

                InputStream is;
                ZipInputStream zis;
                ZipEntry ze;

                is = new FileInputStream(filename);
                zis = new ZipInputStream(new BufferedInputStream(is));
                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.getName().equals(file)) {
                        if (new File(outFile).exists())
                            new File(outFile).delete();
                        FileOutputStream fos = new FileOutputStream(outFile, false);
                        byte buffer[] = new byte[16384];
                        int count = 0;

                        while ((count = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                        fos.close();
                        result = 0;
                        found = true;
                    }
                    zis.closeEntry();
                }
                zis.close();

                if (result == 0 && found)
                    return 0;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return 1;
        }

        @Override
        protected Integer doInBackground(Integer... dummy) {
            // makes sure the files directory exists
            getFilesDir();
            // Step 1 of 2: shows "(1 of 2)" with the progress bar reset.
            publishProgress(0, 1, 1, 2);

            // Each add-on is a download followed by extraction of one named entry. The first
            // nonzero result aborts the task with 1, so a failed first add-on skips the second.
            if (download(
                    "https://forum.xda-developers.com/attachment.php?attachmentid=1145436&stc=1&d=1340293802",
                    "/data/data/eu.chainfire.stickmount/files/ntfs-3g.zip") > 0)
                return 1;
            if (extractZIP("/data/data/eu.chainfire.stickmount/files/ntfs-3g.zip", "ntfs-3g",
                    "/data/data/eu.chainfire.stickmount/files/ntfs-3g") > 0)
                return 1;

            publishProgress(0, 1, 2, 2);

            if (download(
                    "https://forum.xda-developers.com/attachment.php?attachmentid=806200&d=1323109372",
                    "/data/data/eu.chainfire.stickmount/files/mount.exfat-fuse.zip") > 0)
                return 1;
            if (extractZIP("/data/data/eu.chainfire.stickmount/files/mount.exfat-fuse.zip",
                    "mount.exfat-fuse", "/data/data/eu.chainfire.stickmount/files/mount.exfat-fuse") > 0)
                return 1;

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread after doInBackground for both outcomes, so the dialog and wake
            // lock are always released. Success needs no message; failure shows an error whose OK
            // button does nothing more.
            dialog.dismiss();
            wakelock.release();
            if (result > 0) {
                new AlertDialog.Builder(StickMountActivity.this)
                        .setTitle("StickMount")
                        .setMessage(
                                "A fatal error occured while downloading. Please make sure you have a connection to the internet and try again later.")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return;
            }
        }
    }
}
