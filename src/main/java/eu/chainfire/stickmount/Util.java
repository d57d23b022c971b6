/*
 * Finds USB mass-storage block devices under /dev/block and matches them against the mount folders
 * under the sdcard's usbStorage directory. It then builds long batches of root shell commands that
 * tear down stale mounts and mount each new device, trying many filesystem commands in turn. All
 * shell work goes through the executeSU overloads, which pipe commands into a su process and
 * return its stdout lines, or null on failure. mountDevices runs the whole cycle: it stages helper
 * binaries, prunes the device list, reads blkid data and symlinks, unmounts, mounts, picks an
 * execution route from su flags and SDK level, and reports through a toast and a status bar
 * notification. Static fields cache su capabilities, whether SELinux policies were already
 * patched, and the last notification text, so repeated polls don't repeat toasts.
 */
package eu.chainfire.stickmount;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import eu.chainfire.libsuperuser.Toolbox;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("SdCardPath")
public class Util
{
	/**
	 * One parsed blkid line: the full device path, the same path without the /dev/block/ prefix,
	 * and uuid and label reduced to a filename-safe form, or null.
	 */
	public static class BLKID
	{
		public final String device;
		public final String deviceShort;
		public final String uuid;
		public final String label;
		
		/**
		 * Turns every character other than letters, digits, dot, dash and underscore into an
		 * underscore, then collapses runs of underscores; "My Stick!" becomes "My_Stick_". Null
		 * input, or a result that is empty, returns null, so callers treat the value as absent.
		 */
		private static String sanitize(String param)
		{
			if (param != null)
			{
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < param.length(); i++)
				{
					char c = param.charAt(i);
					if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-_".indexOf(c) >= 0)
					{
						sb.append(c);
					}
					else
					{
						sb.append('_');
					}
				}
				String ret = sb.toString();
				// The loop is needed because one replace pass over "___" still leaves "__".
				while (ret.contains("__"))
				{
					ret = ret.replace("__", "_");
				}
				if (ret.length() == 0)
				{
					ret = null;
				}
				return ret;
			}
			else
			{
				return null;
			}
		}
		
		/**
		 * deviceShort is the form that directory listings and usbStorage folder names use, so
		 * "/dev/block/sda1" gives "sda1". device must not be null, or startsWith throws.
		 */
		public BLKID(String device, String uuid, String label)
		{
			this.device = device;
			if (this.device.startsWith("/dev/block/"))
			{
				this.deviceShort = device.substring("/dev/block/".length());
			}
			else
			{
				this.deviceShort = device;
			}
			this.uuid = sanitize(uuid);
			this.label = sanitize(label);
		}
		
		/**
		 * Expects a line such as '/dev/block/sda1: LABEL="USB" UUID="1234-ABCD" TYPE="vfat"',
		 * which gives device /dev/block/sda1, label USB and uuid 1234-ABCD. The device is
		 * everything before the first colon. uuid and label are the text from their key up to the
		 * next double quote, or null when either the key or the closing quote is missing. A line
		 * without any colon returns null.
		 */
		public static BLKID parse(String blkidOutput)
		{
			BLKID blkid;
			
			if (blkidOutput.contains(":"))
			{
				String device = blkidOutput.substring(0, blkidOutput.indexOf(":"));
				String uuid;
				String label;
				
				if (blkidOutput.contains("UUID=\""))
				{
					uuid = blkidOutput.substring(blkidOutput.indexOf("UUID=\"") + "UUID=\"".length());
					if (uuid.contains("\""))
					{
						uuid = uuid.substring(0, uuid.indexOf("\""));
					}
					else
					{
						uuid = null;
					}
				}
				else
				{
					uuid = null;
				}
				if (blkidOutput.contains("LABEL=\""))
				{
					label = blkidOutput.substring(blkidOutput.indexOf("LABEL=\"") + "LABEL=\"".length());
					if (label.contains("\""))
					{
						label = label.substring(0, label.indexOf("\""));
					}
					else
					{
						label = null;
					}
				}
				else
				{
					label = null;
				}
				
				blkid = new BLKID(device, uuid, label);
			}
			else
			{
				blkid = null;
			}
			
			return blkid;
		}
	}

	private static final String LOG_TAG = "StickMount";
	
	/**
	 * Null means the flag has not been probed yet. Only a true result short-circuits later calls;
	 * a stored false is probed again on the next call.
	 */
	private static Boolean sMountMasterAvailable = null;
	private static Boolean sContextAvailable = null;
	/**
	 * Set once the live policy command has been queued, so later mountDevices calls in the same
	 * process don't queue it again.
	 */
	private static boolean patchedPolicies = false;
	
	/**
	 * Below SDK 18 this answers false without starting su. Otherwise it starts "su -h" as the
	 * process, sends only an exit, and looks for --mount-master in the help output. A null result
	 * counts as false.
	 */
	public static boolean isMountMasterAvailable()
	{
		if ((sMountMasterAvailable != null) && (sMountMasterAvailable == true))
		{
			return sMountMasterAvailable;
		}
		
		if (!isDaemonEnvironment())
		{
			sMountMasterAvailable = false;
			return sMountMasterAvailable;
		}
		
		List<String> ret = Util.executeSU("su -h", new String[0]);		
		if (ret != null)
		{
			for (String line : ret)
			{
				if (line.contains("--mount-master"))
				{
					sMountMasterAvailable = true;
					return sMountMasterAvailable;
				}
			}
		}
		
		sMountMasterAvailable = false;
		return sMountMasterAvailable;
	}
	
	/**
	 * Same help-text probe as above, but for --context, and it runs at any SDK level.
	 */
	public static boolean isContextAvailable()
	{
		if ((sContextAvailable != null) && (sContextAvailable == true))
		{
			return sContextAvailable;
		}
		
		List<String> ret = Util.executeSU("su -h", new String[0]);		
		if (ret != null)
		{
			for (String line : ret)
			{
				if (line.contains("--context"))
				{
					sContextAvailable = true;
					return sContextAvailable;
				}
			}
		}
		
		sContextAvailable = false;
		return sContextAvailable;
	}	
	
	/**
	 * SDK 18 and above is where mountDevices first looks for the mount-master su option.
	 */
	public static boolean isDaemonEnvironment()
	{
		return (android.os.Build.VERSION.SDK_INT >= 18);
	}
	
	public static boolean isMultiUserEnvironment()
	{
		return (android.os.Build.VERSION.SDK_INT >= 17);
	}
	
	/**
	 * Because of the short-circuit, su is probed only at SDK 20 or above.
	 */
	public static boolean isContextEnvironment()
	{
		return (android.os.Build.VERSION.SDK_INT >= 20) && isContextAvailable();
	}
	
	/**
	 * At SDK 20 and above, fileList reads /dev/ paths through a root shell instead of
	 * java.io.File.
	 */
	public static boolean isDevRestricted()
	{
		return (android.os.Build.VERSION.SDK_INT >= 20);
	}
	
	/**
	 * Root under which usbStorage is created: the owner user's media path on multi-user builds,
	 * /mnt/sdcard before them.
	 */
	public static String sdcard()
	{
		return (isMultiUserEnvironment() ? "/data/media/0" : "/mnt/sdcard");
	}
	
	/**
	 * On multi-user builds a uid is userId * 100000 plus the app id, so only uids below 100000
	 * belong to user 0.
	 */
	public static boolean isPrimaryUser()
	{
		return !isMultiUserEnvironment() || (android.os.Process.myUid() < 100000);
	}
	
	public static void log(String message)
	{
		android.util.Log.i(LOG_TAG, String.format("[%s] %s", LOG_TAG, message));
	}
	
	// a name as it stands between single quotes in a shell command
	private static String escapeQuotes(String name)
	{
		return name.replace("'", "'\\''");
	}
	
	/**
	 * Returns the sorted entry names directly inside path and never returns null; a missing or
	 * unreadable directory gives an empty list. The sort order matters to mountDevices, which
	 * relies on a disk name sitting right before its partitions.
	 */
	public static ArrayList<String> fileList(String path)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		// Any path under /dev/ lists /dev/block here, whatever the rest of the path is; piping
		// through cat gives one name per line.
		if (path.startsWith("/dev/") && isDevRestricted())
		{
			List<String> list = Util.executeSU("cd /dev/block && ls | cat");
			if (list != null)
			{
				for (String f : list)
				{
					result.add(f);
				}
			}
		}
		else
		{
			File p = new File(path);
			if ((p != null) && p.exists() && p.isDirectory())
			{
				File[] list = p.listFiles();
				if (list != null)
				{
					for (File f : list)
					{
						result.add(f.getName());
					}
				}
			}
		}
		
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Counts /dev/block names of at least three characters starting with "sd", so a disk like sda
	 * and its partitions like sda1 each count.
	 */
	public static int getDeviceCount()
	{
		int result = 0;
		
		ArrayList<String> list_block = fileList("/dev/block");
		fileList(String.format("/mnt/sdcard/usbStorage", sdcard()));
		
		for (String f : list_block)
		{
			if ((f.length() >= 3) && f.startsWith("sd"))
			{
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Same filter, but counts only names with no usbStorage folder of the same name. A device
	 * mounted under a label or uuid folder therefore still counts as new.
	 */
	public static int getNewDeviceCount()
	{
		int result = 0;
		
		ArrayList<String> list_block = fileList("/dev/block");
		ArrayList<String> list_storage = fileList(String.format("%s/usbStorage", sdcard()));
		
		for (String f : list_block)
		{
			if ((f.length() >= 3) && f.startsWith("sd"))
			{
				if (list_storage.indexOf(f) == -1)
				{
					result++;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Folder names under /mnt/sdcard/usbStorage, which are the mount points made by mountDevices:
	 * a device name, label or uuid.
	 */
	public static ArrayList<String> getMounts()
	{
		return fileList("/mnt/sdcard/usbStorage");
	}
	
	/**
	 * For each entry of path, one su session echoes "name: target" using readlink, giving one
	 * output line per entry. The result maps each symlink's name to its target. path must end with
	 * a slash, since it is joined straight onto the name.
	 */
	public static Map<String, String> getLinks(String path)
	{
		Map<String, String> ret = new HashMap<String, String>();
		
		ArrayList<String> files = fileList(path);
		if (files != null)
		{
			ArrayList<String> commands = new ArrayList<String>();
			for (String f : files)
			{
				commands.add(String.format(Locale.ENGLISH, "echo '%s': $(/system/bin/readlink '%s%s' 2>/dev/null )", escapeQuotes(f), path, escapeQuotes(f)));
			}
			List<String> links = Util.executeSU(commands);
			
			if (links != null)
			{
				for (String l : links)
				{
					// A line ending in a colon means readlink printed nothing, so the entry is not
					// a symlink and is skipped.
					if (!l.trim().endsWith(":") && l.contains(":"))
					{
						String link = l.substring(0, l.indexOf(":"));
						// "sda1: /data/media/0/usbStorage/sda1" gives key sda1 and target
						// /data/media/0/usbStorage/sda1. A name that itself contains a colon is
						// split at its first colon.
						String target = l.substring(l.indexOf(":") + 2);	// and the space
						Util.log(String.format("[%s] --> [%s]", link, target));
						ret.put(link, target);
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Runs blkid for every short device name in one su session and parses each output line. The
	 * map is keyed by full path such as /dev/block/sda1. Devices blkid prints nothing for are
	 * absent, and an empty input list never starts su.
	 */
	public static Map<String, BLKID> getBLKIDs(List<String> paths)
	{
		Map<String, BLKID> ret = new HashMap<String, BLKID>();
		
		if (paths.size() > 0)
		{
			ArrayList<String> commands = new ArrayList<String>();
			for (String p : paths)
			{
				commands.add(String.format(Locale.ENGLISH, "/system/bin/blkid /dev/block/%s", p));
			}
			List<String> blkids = Util.executeSU(commands);
			
			if (blkids != null)
			{
				for (String blkid : blkids)
				{
					BLKID b = BLKID.parse(blkid);
					if (b != null)
					{
						ret.put(b.device, b);
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Shows a long toast only when context is the application object, posted through its
	 * InternalHandler. Any other context, or null, shows nothing. The message is prefixed with the
	 * app title and a credits line, then a blank line.
	 */
	public static void notifyUser(Context context, String message)
	{
		final String APP_TITLE = "StickMount";
		
		if (context != null)
		{
			if (context instanceof StickMountApplication)
			{
				final String m = APP_TITLE + " " + Html.fromHtml("&#8211; &#169; 2011-2016 &#8211; Example Dev").toString() + '\n' + '\n' + message;
				StickMountApplication.InternalHandler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(context, m, Toast.LENGTH_LONG).show();
							}
						}
				);
			}
		}
	}
	
	/**
	 * True when the companion package is installed, judged by getPackageInfo succeeding;
	 * NameNotFoundException leaves it false. mountDevices enables its kill, scan, blkid and link
	 * features only when this is true.
	 */
	public static boolean IS_PRO(Context context)
	{
		boolean found = false;
		PackageManager pm = context.getPackageManager();
		if (pm != null)
		{
			try
			{
				PackageInfo pi = pm.getPackageInfo("eu.chainfire.stickmount.pro", 0);
				if (pi != null)
				{
					found = true;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		return found;
	}
	
	private static boolean fileExists(String filename)
	{
		File f = new File(filename);
		if ((f != null) && f.exists())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * command is a format string with four %s slots: extra options, source device, sdcard root,
	 * target folder. One attempt is added per non-empty option string, then always one with no
	 * extras. Options [",utf8"] and the vfat template give "...fmask=0,utf8 /dev/block/sda1
	 * '/data/media/0/usbStorage/sda1'" and then the plain variant. Only the shell at run time
	 * decides which attempt succeeds.
	 */
	private static void tryMount(List<String> commands, String command, List<String> options, String mountSource, String sdcardRoot, String mountTarget)
	{
		if ((options != null) && (options.size() > 0))
		{
			for (String option : options)
			{
				if ((option != null) && (option.length() > 0))
				{
					commands.add(String.format(command, option, mountSource, sdcardRoot, mountTarget));
				}
			}
		}
		commands.add(String.format(command, "", mountSource, sdcardRoot, mountTarget));
	}
	
	/**
	 * -1 marks an explicit request, for which the toast rule in the full overload always shows the
	 * mount list.
	 */
	public static void mountDevices(Context context, boolean unmountAll, boolean forceRemove)
	{
		mountDevices(context, unmountAll, forceRemove, -1);
	}
	
	/**
	 * True while either helper binary is missing from the app's files directory.
	 */
	public static boolean wantAddOns()
	{
		return (!fileExists("/data/data/eu.chainfire.stickmount/files/mount.exfat-fuse") || !fileExists("/data/data/eu.chainfire.stickmount/files/ntfs-3g"));	
	}
	
	/**
	 * False when /sys/fs/selinux is absent or enforce is unreadable. Otherwise it reads only the
	 * first byte, where '1' means enforcing. IO errors are printed and treated as not enforcing.
	 */
	private static boolean isSELinuxEnforcing()
	{
		boolean enforcing = false; 
        if (!(new File("/sys/fs/selinux")).exists())
        {
            return enforcing;
        }

        File f = new File("/sys/fs/selinux/enforce");
        if ((f != null) && f.exists() && f.canRead())
        {
        	try
        	{
        		FileInputStream fis = new FileInputStream(f);
        		int c = fis.read();
        		if (c == '1') enforcing = true;
        		fis.close();
        	}
        	catch (FileNotFoundException e)
        	{
        		e.printStackTrace();
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        	}
        }
        return enforcing;
	}
	
	/**
	 * Text of the last notification built. Polling calls (searchTries above 0) compare against it,
	 * so they only toast when the mount list changed.
	 */
	private static String mountDevices_lastNotification = "";
	
	/**
	 * Unmounts usbStorage folders whose device is gone, or all of them when unmountAll is set. It
	 * then mounts every remaining sd device, runs the batch as root by one of three routes, and
	 * refreshes the toast and status bar notification. searchTries 0 clears the remembered text
	 * first. The calling thread is blocked at least half a second after the batch, and up to a
	 * minute on the debuggerd route.
	 */
	@SuppressLint("NewApi")
	public static void mountDevices(Context context, boolean unmountAll, boolean forceRemove, int searchTries)
	{
		if (searchTries == 0) mountDevices_lastNotification = "";
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// unmount devices
		
		boolean isPro = IS_PRO(context);
		boolean doKill = false;
		boolean doScan = false;
		boolean doBlkid = false;
		boolean doLinks = false;
		
		// A different fdkill asset is extracted at SDK 20 and above.
		String fdkill = null;
		if (isPro)
		{
			if (android.os.Build.VERSION.SDK_INT >= 20)
			{
				fdkill = Asset.extractAssetToFile(context, "fdkill.pie.png");			
			}
			else
			{
				fdkill = Asset.extractAssetToFile(context, "fdkill.png");
			}
			// Without the companion package all four features stay off, whatever the preferences
			// hold.
			doKill = prefs.getBoolean("unmount_kill", true);
			doScan = prefs.getBoolean("media_scan", true);
			doBlkid = prefs.getBoolean("blkid", true);
			doLinks = prefs.getBoolean("symbolic_links", true);
		}
		
		ArrayList<String> list_block = fileList("/dev/block");
		ArrayList<String> list_storage = getMounts();
		
		ArrayList<String> commands = new ArrayList<String>();
		
		// Copies a user-supplied exFAT FUSE binary from the sdcard if present, else the bundled
		// one from the files directory, into the app's data directory. The chown and chmod run
		// even when nothing was copied.
		if (fileExists("/sdcard/mount.exfat-fuse"))
		{
			commands.add(Toolbox.command("cat /sdcard/mount.exfat-fuse > /data/data/eu.chainfire.stickmount/mount.exfat-fuse"));
		}
		else if (fileExists("/mnt/sdcard/mount.exfat-fuse"))
		{
			commands.add(Toolbox.command("cat /mnt/sdcard/mount.exfat-fuse > /data/data/eu.chainfire.stickmount/mount.exfat-fuse"));
		}
		else if (fileExists("/data/data/eu.chainfire.stickmount/files/mount.exfat-fuse"))
		{
			commands.add(Toolbox.command("cat /data/data/eu.chainfire.stickmount/files/mount.exfat-fuse > /data/data/eu.chainfire.stickmount/mount.exfat-fuse"));
		}
		commands.add(Toolbox.command("chown root.root /data/data/eu.chainfire.stickmount/mount.exfat-fuse"));
		commands.add(Toolbox.command("chmod 755 /data/data/eu.chainfire.stickmount/mount.exfat-fuse"));

		if (fileExists("/sdcard/ntfs-3g"))
		{
			commands.add(Toolbox.command("cat /sdcard/ntfs-3g > /data/data/eu.chainfire.stickmount/ntfs-3g"));
		}
		else if (fileExists("/mnt/sdcard/ntfs-3g"))
		{
			commands.add(Toolbox.command("cat /mnt/sdcard/ntfs-3g > /data/data/eu.chainfire.stickmount/ntfs-3g"));
		}
		else if (fileExists("/data/data/eu.chainfire.stickmount/files/ntfs-3g"))
		{
			commands.add(Toolbox.command("cat /data/data/eu.chainfire.stickmount/files/ntfs-3g > /data/data/eu.chainfire.stickmount/ntfs-3g"));
		}
		commands.add(Toolbox.command("chown root.root /data/data/eu.chainfire.stickmount/ntfs-3g"));
		commands.add(Toolbox.command("chmod 755 /data/data/eu.chainfire.stickmount/ntfs-3g"));

		// The helper staging runs in its own su session, ahead of the mount batch that calls these
		// binaries.
		Util.executeSU(commands);
		commands.clear();
		
		// remove non-devices from list
		
		for (int i = 0; i < list_block.size(); )
		{
			String dev = list_block.get(i);
			if ((dev.length() >= 3) && dev.startsWith("sd"))
			{
				i ++;
			}
			else
			{
				list_block.remove(i);
			}
		}
		
		// remove partitions from list
		
		for (int i = 0; i < (list_block.size() - 1); )
		{
			String dev = list_block.get(i);
			String devPart = list_block.get(i + 1);
			
			if (devPart.length() > dev.length())
			{
				if (devPart.substring(0, dev.length()).equals(dev))
				{
					list_block.remove(i);
					continue;
				}
			}
			
			i ++;
		}
		
		// must match storage entries
		
		Map<String, BLKID> blkids = getBLKIDs(list_block);
		Map<String, String> mntLinks = getLinks("/mnt/");
		Map<String, String> storageLinks = getLinks("/storage/");
		Map<String, String> usbLinks = getLinks(String.format("%s/usbStorage/", sdcard()));
		
		// / goes read-write so links under /mnt and /storage can be made and removed; the last
		// command in the batch puts it back read-only.
		commands.add("mount -o rw,remount / /");		
		for (String f : list_storage)
		{
			String[] sds;
			BLKID cur = null;
			boolean found = false;
			
			// try to find by uuid, label, or device
			if (!found)
			for (String key : blkids.keySet())
			{
				BLKID b = blkids.get(key);
				
				// A folder belongs to a present device if it is named after that device's short
				// name, label or uuid.
				if (b.deviceShort.equals(f) || (b.label != null && b.label.equals(f)) || (b.uuid != null && b.uuid.equals(f)))
				{
					found = true;
					cur = b;
					break;
				}
			}
			
			// try to find by device anyway if it didn't find a blkid entry
			if (!found)
			{
				// Devices blkid reported nothing for can still match by plain device name.
				int index = list_block.indexOf(f);
				if (index >= 0)
				{
					found = true;
				}
				else
				{
					found = false;
				}
			}
			
			// Present devices are kept unless unmountAll is set; every other folder is torn down.
			if (found && !unmountAll) continue;
			log(String.format("Removing: %s", f));
			
			// With a blkid match, the device, label and uuid names are all cleaned up, since any
			// of them may name a folder or a link. Without one, only the folder name is used.
			if (cur == null)
			{
				sds = new String[] { escapeQuotes(f) };
			}
			else
			{
				sds = new String[] { cur.deviceShort, cur.label, cur.uuid };
			}
			
			// fdkill gets every possible path of the mount, once run directly and once through
			// runcon in the untrusted_app context, and all before the umount.
			if (doKill)
			{
				commands.add(Toolbox.command("chmod 755 %s", fdkill));
				
				for (String sd : sds)
				{
					commands.add(String.format("%s '/usbStorage/%s/'", fdkill, sd));
					commands.add(String.format("%s '/mnt/%s/'", fdkill, sd));
					commands.add(String.format("%s '/storage/%s/'", fdkill, sd));
					commands.add(String.format("runcon u:r:untrusted_app:s0 %s '/usbStorage/%s/'", fdkill, sd));
					commands.add(String.format("runcon u:r:untrusted_app:s0 %s '/mnt/%s/'", fdkill, sd));
					commands.add(String.format("runcon u:r:untrusted_app:s0 %s '/storage/%s/'", fdkill, sd));
				}
			}
			
			// A link whose target ends in usbStorage/<folder> points at this mount, whatever the
			// link itself is called.
			String match = String.format("usbStorage/%s", f);
			
			for (String sd : sds)
			{
				commands.add(Toolbox.command("rm '%s/usbStorage/%s'", sdcard(), sd));
				commands.add(Toolbox.command("rm '/mnt/%s'", sd));
				commands.add(Toolbox.command("rm '/storage/%s'", sd));
			}
			
			for (String link : usbLinks.keySet())
			{
				if (usbLinks.get(link).endsWith(match))
				{
					commands.add(Toolbox.command("rm '%s/usbStorage/%s'", sdcard(), escapeQuotes(link)));
				}
			}
			for (String link : mntLinks.keySet())
			{
				if (mntLinks.get(link).endsWith(match))
				{
					commands.add(Toolbox.command("rm '/mnt/%s'", escapeQuotes(link)));
				}
			}
			for (String link : storageLinks.keySet())
			{
				if (storageLinks.get(link).endsWith(match))
				{
					commands.add(Toolbox.command("rm '/storage/%s'", escapeQuotes(link)));
				}
			}
			
			// A plain umount comes first. With forceRemove, a forced umount follows, and rm -rf
			// runs only when grep finds no remaining mount line, because || runs it only on grep's
			// failure. Then the folder is removed, and usbStorage too, which rmdir removes only
			// once it is empty.
			commands.add(Toolbox.command("umount '%s/usbStorage/%s'", sdcard(), escapeQuotes(f)));
			if (forceRemove)
			{
				commands.add(Toolbox.command("umount -f '%s/usbStorage/%s'", sdcard(), escapeQuotes(f)));
				commands.add("(" + Toolbox.command("mount | grep 'usbStorage/%s') || rm -rf '%s/usbStorage/%s'", escapeQuotes(f), sdcard(), escapeQuotes(f)));
			}
			commands.add(Toolbox.command("rmdir '%s/usbStorage/%s'", sdcard(), escapeQuotes(f)));
			commands.add(Toolbox.command("rmdir %s/usbStorage", sdcard()));
		}

		// The mount phase is skipped entirely when unmountAll is set.
		if (!unmountAll)
		{
			ArrayList<String> options = new ArrayList<String>();
			
			// Six option suffixes, each tried by tryMount. With codepage 437 and utf8 on they end
			// as [",codepage=437,utf8", ",codepage=437,iocharset=utf8", "", ",utf8",
			// ",iocharset=utf8", ",codepage=437"].
			String[] extraopts = new String[6];			
			for (int i = 0; i < extraopts.length; i++) extraopts[i] = "";
			
			String cp = prefs.getString("mount_cp", "");
			// An empty or "0" codepage preference means no codepage option.
			if ((cp != null) && !cp.equals("") && !cp.equals("0"))
			{
				extraopts[0] = ",codepage=" + cp;
				extraopts[1] = ",codepage=" + cp;
			}
			if (prefs.getBoolean("mount_utf8", true))
			{
				extraopts[4] = extraopts[0];
				extraopts[5] = extraopts[1];
				extraopts[0] += ",utf8";
				extraopts[1] += ",iocharset=utf8";
				extraopts[3] = ",utf8";
				extraopts[4] = ",iocharset=utf8";
			}
			
			// When SELinux is enforcing, every suffix, the empty one included, gets a context=
			// prefix so mounted files carry the sdcard_internal label. On SDK 21 and above, once
			// per process, a live supolicy command is queued first. It lets sdcardd and
			// untrusted_app use unlabeled files and directories.
			if (Util.isSELinuxEnforcing())
			{
				if ((Build.VERSION.SDK_INT >= 21) && !patchedPolicies)
				{
					String policies[] = 
							new String[]
							{
								"allow servicemanager init binder transfer",
								"allow { sdcardd untrusted_app } unlabeled dir { append create execute write relabelfrom link unlink ioctl getattr setattr read rename lock mounton quotaon swapon rmdir audit_access remove_name add_name reparent execmod search open }",
								"allow { sdcardd untrusted_app } unlabeled file { append create write relabelfrom link unlink ioctl getattr setattr read rename lock mounton quotaon swapon audit_access open }",
								"allow unlabeled unlabeled filesystem associate"
							};
					StringBuilder sb = new StringBuilder();
					for (String s : policies)
					{
						sb.append(" \"").append(s).append("\"");
					}
					commands.add("supolicy --live" + sb.toString());
					patchedPolicies = true;
				}
				
				for (int i = 0; i < extraopts.length; i++)
				{
					extraopts[i] = ",context=u:object_r:sdcard_internal:s0" + extraopts[i];
				}
			}
			
			// Dropping duplicates keeps first-seen order, so the combined codepage and charset
			// sets are tried before the simpler ones.
			for (int i = 0; i < extraopts.length; i++)
			{
				if (options.indexOf(extraopts[i]) < 0)
				{
					options.add(extraopts[i]);
				}
			}
			
			for (String sd : list_block)
			{
				if ((sd.length() >= 3) && sd.startsWith("sd"))
				{
					String f = sd;
					// The folder name prefers the label, then the uuid, else the device name, so
					// sda1 labelled USB mounts at usbStorage/USB.
					if (doBlkid)
					{
						BLKID b = blkids.get("/dev/block/" + sd);
						
						if (b != null)
						{
							if (b.label != null)
							{
								f = b.label;
							}
							else if (b.uuid != null)
							{
								f = b.uuid;
							}
						}
					}
					log(String.format("Adding: %s as %s", sd, f));
					
					String sdcardRoot = sdcard();
					
					// Folders are owned by root with group sdcard_rw and mode 775. When mkdir
					// fails because a folder already exists, the shell just carries on with the
					// next line.
					commands.add(Toolbox.command("mkdir '%s/usbStorage'", sdcard()));
					commands.add(Toolbox.command("chown root.sdcard_rw '%s/usbStorage'", sdcard()));
					commands.add(Toolbox.command("chmod 775 '%s/usbStorage'", sdcard()));
					
					commands.add(Toolbox.command("mkdir '%s/usbStorage/%s'", sdcard(), f));
					commands.add(Toolbox.command("chown root.sdcard_rw '%s/usbStorage/%s'", sdcard(), f));
					commands.add(Toolbox.command("chmod 775 '%s/usbStorage/%s'", sdcard(), f));
					
					// Filesystems are tried in a fixed order: vfat, ext4, ext3, ext2, then ntfs
					// through the staged ntfs-3g, the same under runcon, a system ntfs-3g and
					// kernel ntfs, then kernel exfat, the staged FUSE binary, the same under
					// runcon and a system binary.
					tryMount(commands, "mount -t vfat -o rw,nosuid,nodev,umask=0,dmask=0,fmask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					tryMount(commands, "mount -t ext4 -o rw,nosuid,nodev,umask=0,dmask=0,fmask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					tryMount(commands, "mount -t ext3 -o rw,nosuid,nodev,umask=0,dmask=0,fmask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					tryMount(commands, "mount -t ext2 -o rw,nosuid,nodev,umask=0,dmask=0,fmask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					
					// Modules are loaded by relative name just before the ntfs and FUSE attempts.
					commands.add("insmod ntfs.ko");
					commands.add("insmod fuse.ko");

					tryMount(commands, "/data/data/eu.chainfire.stickmount/ntfs-3g -o umask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					tryMount(commands, "runcon u:r:untrusted_app:s0 /data/data/eu.chainfire.stickmount/ntfs-3g -o umask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					tryMount(commands, "ntfs-3g -o umask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					tryMount(commands, "mount -t ntfs -o rw,nosuid,nodev,umask=0,dmask=0,fmask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					tryMount(commands, "mount -t exfat -o rw,nosuid,nodev,umask=0,dmask=0,fmask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					tryMount(commands, "/data/data/eu.chainfire.stickmount/mount.exfat-fuse -o rw,nosuid,nodev,umask=0,dmask=0,fmask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					tryMount(commands, "runcon u:r:untrusted_app:s0 /data/data/eu.chainfire.stickmount/mount.exfat-fuse -o rw,nosuid,nodev,umask=0,dmask=0,fmask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					tryMount(commands, "mount.exfat-fuse -o rw,nosuid,nodev,umask=0,dmask=0,fmask=0%s /dev/block/%s '%s/usbStorage/%s'", options, sd, sdcardRoot, f);
					
					// Links under /mnt and /storage, named by device and, with blkid data, by uuid
					// and label. These are the names the removal phase deletes later.
					if (doLinks)
					{
						commands.add(Toolbox.command("ln -s '%s/usbStorage/%s' '/mnt/%s'", sdcard(), f, sd));
						commands.add(Toolbox.command("ln -s '%s/usbStorage/%s' '/storage/%s'", sdcard(), f, sd));
						if (doBlkid)
						{
							BLKID b = blkids.get("/dev/block/" + sd);
							
							if (b != null)
							{
								if (b.uuid != null)
								{
									commands.add(Toolbox.command("ln -s '%s/usbStorage/%s' '/mnt/%s'", sdcard(), f, b.uuid));
									commands.add(Toolbox.command("ln -s '%s/usbStorage/%s' '/storage/%s'", sdcard(), f, b.uuid));
								}
								if (b.label != null)
								{
									commands.add(Toolbox.command("ln -s '%s/usbStorage/%s' '/mnt/%s'", sdcard(), f, b.label));
									commands.add(Toolbox.command("ln -s '%s/usbStorage/%s' '/storage/%s'", sdcard(), f, b.label));
								}
							}
						}
					}
				}
			}
		}
		commands.add("mount -o ro,remount / /");
		
		if (commands.size() > 0)
		{
			// Logged at error level, so the chosen route shows in the log even when lower levels
			// are filtered.
			Log.e(LOG_TAG, String.format("isMountMasterAvailable:%d isMultiUserEnvironment:%d", isMountMasterAvailable() ? 1 : 0, isMultiUserEnvironment() ? 1 : 0));
			// With the --mount-master flag listed by su -h, the batch runs in a su shell started
			// with it. Multi-user builds without the flag use the debuggerd route, and anything
			// else uses plain su.
			if (isMountMasterAvailable())
			{
				executeSU("su --mount-master", commands.toArray(new String[commands.size()]));
				
				try { Thread.sleep(512); } catch (Exception ex) { }
			}
			else if (isMultiUserEnvironment())
			{
				// The batch, plus a last line that writes the ready file, is written over
				// /system/bin/debuggerd as a shell script, and the service is restarted so init
				// runs it. Each line is echoed inside double quotes, so double quotes in a command
				// become single quotes.
				final String READY_TOKEN = "/data/data/eu.chainfire.stickmount/ready";
				
				commands.add("echo 1 > " + READY_TOKEN);
				
				ArrayList<String> debugCommands = new ArrayList<String>();				
				
				debugCommands.add(Toolbox.command("rm " + READY_TOKEN));
				debugCommands.add("stop debuggerd");
				debugCommands.add("mount -o rw,remount /system /system");
				// A backup is made only when none exists, so a script left by an interrupted run
				// never replaces the saved real binary.
				File f = new File("/system/bin/debuggerd.backup");
				if ((f == null) || !f.exists())
					debugCommands.add(Toolbox.command("cat /system/bin/debuggerd > /system/bin/debuggerd.backup"));
				debugCommands.add("echo \"#!/system/bin/sh\" > /system/bin/debuggerd");
				for (String cmd : commands)
					debugCommands.add("echo \"" + cmd.replace("\"", "'") + "\" >> /system/bin/debuggerd");
				debugCommands.add(Toolbox.command("chown root.shell /system/bin/debuggerd"));
				debugCommands.add(Toolbox.command("chmod 755 /system/bin/debuggerd"));
				debugCommands.add("mount -o ro,remount /system /system");
				debugCommands.add("start debuggerd");

				// the replaced daemon gets a minute to run the commands; then it is put back
				long ts_end = android.os.SystemClock.elapsedRealtime() + (1000 * 60);
				executeSU(debugCommands);
				try { Thread.sleep(64); } catch (Exception ex) { }
				
				// The existence of the ready file is checked every 64 ms until it appears or the
				// deadline passes; a timeout still goes on to restore.
				while (((f = new File(READY_TOKEN)) == null || !f.exists()) && (android.os.SystemClock.elapsedRealtime() < ts_end))
				{					
					try { Thread.sleep(64); } catch (Exception ex) { }
				}
				
				// Deletes the ready file and copies the backup back over the script, with the same
				// owner, mode and read-only /system as before.
				debugCommands.clear();
				debugCommands.add(Toolbox.command("rm " + READY_TOKEN));
				debugCommands.add("stop debuggerd");
				debugCommands.add("mount -o rw,remount /system /system");
				debugCommands.add(Toolbox.command("cat /system/bin/debuggerd.backup > /system/bin/debuggerd"));
				debugCommands.add(Toolbox.command("chown root.shell /system/bin/debuggerd"));
				debugCommands.add(Toolbox.command("chmod 755 /system/bin/debuggerd"));
				debugCommands.add("mount -o ro,remount /system /system");
				debugCommands.add("start debuggerd");	
				executeSU(debugCommands);

				try { Thread.sleep(512); } catch (Exception ex) { }
			}
			else
			{
				// Plain su: the mounts are made in that su session's own environment.
				executeSU(commands);
				try { Thread.sleep(512); } catch (Exception ex) { }
			}
		}
		
		// Announces the usbStorage path as mounted media. If the direct broadcast throws, an am
		// broadcast through su runs on a new thread instead, so this method does not wait for it.
		if (doScan)
		{
			try
			{
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard/usbStorage")));
			}
			catch (Exception e)
			{
				new Thread
				(
						new Runnable()
						{
							public void run()
							{
								executeSU("am broadcast -a android.intent.action.MEDIA_MOUNTED -d file:///mnt/sdcard/usbStorage");
							}
						}
				).start();
			}
		}
		
		// Re-read after the batch, so the text lists only mounts that now exist, each as
		// /sdcard/usbStorage/<name>, or "None".
		list_storage = getMounts();
		String mounts = "";
		for (String f : list_storage)
		{
			mounts += String.format("\n/sdcard/usbStorage/%s", f);
		}
		if (mounts.equals("")) mounts = "\nNone";
		String notification = "Active mounts: \n" + mounts + (isPro ? "" : "\n\n! Please consider getting StickMount Pro !");
		
		if (prefs.getBoolean("show_toast_notifications", true))
		{
			// A toast is shown when requested explicitly (-1), on a fresh search (0) that found
			// mounts, or on a later poll whose text differs from the last one.
			if ((searchTries == -1) ||
					((searchTries == 0) && (list_storage.size() > 0)) ||
					((searchTries > 0) && !notification.equals(mountDevices_lastNotification)))
			{
				notifyUser(context, notification);
			}
		}
		// Stored even when toasts are off, so a poll after turning them on compares against
		// current state.
		mountDevices_lastNotification = notification;
		
		// Notification 1 is ongoing while anything is mounted. Below SDK 16 tapping it sends the
		// unmountall broadcast; newer builds offer Unmount (same broadcast) and Options (the
		// launcher activity) actions.
		NotificationManager nm = ((NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE)));
		if (prefs.getBoolean("show_statusbar_notifications", true) && (list_storage.size() > 0))
		{
			Notification not;
			if (Build.VERSION.SDK_INT < 16)
			{
				not = new Notification(R.drawable.ic_stat_notify, "Mass storage device mounted", System.currentTimeMillis());
				not.flags = Notification.FLAG_ONGOING_EVENT;
				not.setLatestEventInfo(context, "StickMount", "Tap to unmount mass storage devices", PendingIntent.getBroadcast(context, 0, new Intent( "eu.chainfire.stickmount.unmountall" ), 0));
			}
			else
			{
				Intent launchActivity = new Intent(Intent.ACTION_MAIN);
				launchActivity.addCategory(Intent.CATEGORY_LAUNCHER);
				launchActivity.setClass(context, StickMountActivity.class);
				launchActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
				not = new Notification.Builder(context)
					.setSmallIcon((Build.VERSION.SDK_INT < 19) ? R.drawable.ic_stat_notify : R.drawable.ic_stat_notify_kitkat)
					.setTicker("Mass storage device mounted")
					.setContentTitle("StickMount")
					.setContentText("Mass storage device mounted")
					.setOngoing(true)
					.addAction(0, "Unmount", PendingIntent.getBroadcast(context, 0, new Intent("eu.chainfire.stickmount.unmountall"), 0))
					.addAction(0, "Options", PendingIntent.getActivity(context, 0, launchActivity, 0))
					.build();
			}
			nm.notify(1, not);
		}
		else
		{
			// With nothing mounted, or with the preference off, every notification this app posted
			// is removed.
			nm.cancelAll();
		}
	}
	
	/**
	 * The convenience overloads only convert to an array and end in executeSU("su", commands).
	 */
	public static List<String> executeSU(String command)
	{
		String[] commands = new String[] { command };
		return executeSU(commands);
	}
	
	public static List<String> executeSU(List<String> commands)
	{
		String[] cmds = new String[commands.size()];
		for (int i = 0; i < cmds.length; i++)
		{
			cmds[i] = commands.get(i);
		}
		return executeSU(cmds);
	}
	
	public static List<String> executeSU(String[] commands)
	{
		return executeSU("su", commands);
	}
	
	/**
	 * Runtime.exec splits shell on whitespace, so "su -h" passes -h as an argument. Each command
	 * is written and flushed with a newline, then exit, and the call waits for the process to end.
	 * IO errors or interruption return null.
	 */
	public static List<String> executeSU(String shell, String[] commands)
	{
		List<String> res = new ArrayList<String>();
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec(shell);
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			DataInputStream osRes = new DataInputStream(process.getInputStream());
			DataInputStream osError = new DataInputStream(process.getErrorStream());
		    
			for (String single : commands)
		    {
				os.writeBytes(single + "\n");
				os.flush();
			}
			os.writeBytes("exit\n");
			os.flush();
		
			process.waitFor();
			
			// Only exit status 255 is treated as failure; other non-zero statuses still return
			// whatever output there is.
			if (process.exitValue() == 255)	return null;
		    
			// stderr is drained and discarded. stdout is read only while bytes are already
			// buffered after the process has exited, one list entry per line.
			while (osError.available() > 0)
			{
				osError.readLine();
			}
			while (osRes.available() > 0)
			{
				String read = osRes.readLine();
				res.add(read);
			}
		}
		catch (IOException e)
		{
			res = null;
		}
		catch (InterruptedException e)
		{			
			res = null;
		}
		finally
		{
			// closes the streams too
			if (process != null) process.destroy();
		}
		
		return res;
	}
}
