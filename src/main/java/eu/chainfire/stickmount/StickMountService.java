package eu.chainfire.stickmount;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import eu.chainfire.libsuperuser.Toolbox;

public class StickMountService extends IntentService {
	
	// static fields that keep track of whether we are busy or not,
	// and what we are busy with
	static private volatile boolean busy = false;
	static private volatile int busyWith = 0;
	
	// constructor for the IntentService
	public StickMountService() {
	    super("StickMount IntentService");
	}
	
	// return current busy status
	public static boolean isBusy() {
		return StickMountService.busy;
	}
	
	private static synchronized boolean launch(Context ctx, String action, int busyID) {
		boolean launched = true;
		// busyID is a bit flag: 1 for attach, 2 for detach, 0 for mountall/unmountall. Only the 0
		// kind is refused while busy, and only a refusal returns false.
		if (StickMountService.busy && busyID == 0) {
		    launched = false;
	    } else if ((busyID > 0) && ((StickMountService.busyWith & busyID) == busyID)) {
	    	// already busy with it
	    } else {
	        // An attach or detach whose bit is already set is not queued again. The bit stays set
	        // until that loop times out, so repeated triggers coalesce into one run.
	        StickMountService.busyWith |= busyID;
	        
	    	// create an intent and describe the action
	    	Intent svc = new Intent("eu.chainfire.stickmount.StickMountService");
	    	svc.putExtra("eu.chainfire.stickmount.ServiceAction", action);
	    	// name this package too: an implicit service intent is refused from Android 5 on
	    	svc.setPackage(ctx.getPackageName());
	    	
	    	// start the service
			ctx.startService(svc);
	    }
		return launched;
	}
	
    // create and start an attach intent, and return immediately
	public static boolean launchAttach(Context ctx) {
	    return launch(ctx, "attach", 1);
	}

    // create and start a detach intent, and return immediately
	public static boolean launchDetach(Context ctx) {
	    return launch(ctx, "detach", 2);
	}

    // create and start a mountall intent, and return immediately
	public static boolean launchMountAll(Context ctx) {
	    return launch(ctx, "mountall", 0);
	}
	
    // create and start a unmountall intent, and return immediately
	public static boolean launchUnMountAll(Context ctx, boolean removeFolders) {
	    return launch(ctx, (removeFolders ? "unmountall_force" : "unmountall"), 0);
	}
	
	// this is where the work happens
	@Override
	protected void onHandleIntent(Intent intent) {
		// initialize libsuperuser
		Toolbox.init();

		// fetch the action from the describing intent, if any
		String action = null;
		if (intent.getExtras() != null) {
			action = intent.getExtras().getString("eu.chainfire.stickmount.ServiceAction");
		}
		
		// proceed if we have an action and we're not busy
		if (action != null && !StickMountService.busy) {
		    // we are busy now
		    StickMountService.busy = true;
			// The finally block resets busy even on exceptions, so mountall/unmountall are not
			// refused forever.
			try {

    			if (action.equals("unmountall")) {
    				// unMountAll intent received
    				Util.mountDevices(getApplicationContext(), true, false);
    			} else if (action.equals("unmountall_force")) {
    				// unMountAll (force) intent received:
    				Util.mountDevices(getApplicationContext(), true, true);
    			} else if (action.equals("mountall")) {
    				// mountAll intent received:
    				Util.mountDevices(getApplicationContext(), false, false);
    			} else if (action.equals("attach") || action.equals("detach")) {
    				// attach/detach intent received:
    				int tries = 0;
                	boolean found = false;
                	// This sentinel makes the first detach pass count as a change, so it mounts
                	// once straight away.
                	int prev_dev_count = 9999;
                	boolean cont = false;
                	
    			    boolean detach = action.equals("detach");
                	
                	// show an initial "Searching..." notification when attaching,
                	// if toast notifications are enabled
    	    		if (!detach && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_toast_notifications", true)) {
    	    			Util.notifyUser(getApplicationContext(), "Searching ...");
    	    		}
    
                	// we're going to try for a while, look until we time out
                	long ts_now = SystemClock.elapsedRealtime();
                	// Detach polls for 5 seconds, attach for 15 seconds.
                	long ts_end = ts_now + (detach ? (1000 * 5) : (1000 * 15));
            		while (true) {
    
            		    // Once a new device is found, or when detaching, remounting happens only
            		    // when the total device count changes.
            		    if (found || detach) {
            		    	// we found a new device, or detach. Check if the
            		    	// number of devices has changed
            	    	    int dev_count = Util.getDeviceCount();
            		    	cont = (prev_dev_count != dev_count);
            		    	prev_dev_count = dev_count;
            		    } else {
                		    // otherwise, scan if a new device is there
            		    	cont = true;
            		    	found = (Util.getNewDeviceCount() > 0);
            		    	prev_dev_count = Util.getDeviceCount();
            		    }
    
            		    // if something changed, (re)mount all devices
            		    if (cont) {
            		    	// tries counts only passes that actually mounted, starting at 0.
            		    	Util.mountDevices(getApplicationContext(), false, false, tries++);
            		    }
    
            		    if (SystemClock.elapsedRealtime() > ts_end) {
            		    	// we timed out
            		    	if (!detach && ((StickMountService.busyWith & 1) == 1)) {
            		    	    // Bit 1 is known to be set here, so decrementing clears exactly
            		    	    // that bit.
            		    	    synchronized (StickMountService.class) { StickMountService.busyWith--; }
            		    	}
            		    	// Bit 2 is cleared here on timeout; if mounting throws, the finally
            		    	// block below clears the bit instead.
            		    	if (detach && ((StickMountService.busyWith & 2) == 2)) {
            		    	    synchronized (StickMountService.class) { StickMountService.busyWith -= 2; }
            		    	}
            		    	break;
            		    }
                		
                	    // don't overheat poor device
            		    try {
            		    	Thread.sleep(256);
            		    } catch (Exception e) {
            		    }
            		}
    			}

			} finally {
			    // we are no longer busy, and an attach or detach that ended early clears its bit
			    StickMountService.busy = false;
			    synchronized (StickMountService.class) { StickMountService.busyWith &= ~(action.equals("attach") ? 1 : action.equals("detach") ? 2 : 0); }
			}
		}
	}
}
