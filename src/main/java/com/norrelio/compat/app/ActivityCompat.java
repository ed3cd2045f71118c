/*
 * Extends Activity so that receiver registration and unregistration pass through an
 * application-wide ReceiverDelegateManager, each call handing it a lambda that reaches the plain
 * Activity method. onCreate must run first, because it fetches that manager and the decor view
 * that the receiver and fullscreen methods use. Sticky immersive fullscreen is kept alive by
 * reapplying one flag set whenever the system UI visibility changes or the window regains focus
 * while the mode is on. Screen-on and show-when-locked fall back to window flags below Android
 * 8.1.
 */
package com.norrelio.compat.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.norrelio.compat.content.ReceiverDelegateManager;

/**
 * This compatibility wrapper for Activity provides following functions:
 * 
 * <ul>
 * <li>Register as {@link android.content.BroadcastReceiver} cross the whole process time of activity. see {@link com.norrelio.compat.content.ReceiverDelegate}</li>
 * <li>Set Turn Screen On and Show When Locked on pre-Android 8.1 devices.</li>
 * </ul>
 *
 */
public class ActivityCompat extends Activity {
    
    private ReceiverDelegateManager mReceiverDelegateManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// registerReceiver and unregisterReceiver dereference this field, so neither may be called
    	// before this line has run.
    	mReceiverDelegateManager = ReceiverDelegateManager.forApplication(getApplication());
    	mDecorView = getWindow().getDecorView();
    	mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
    		
    		@Override
    		public void onSystemUiVisibilityChange(int visibility) {
				// Any visibility value other than the full flag set, such as the system clearing
				// HIDE_NAVIGATION after a swipe, triggers reapplication; when the mode is off
				// nothing happens.
				if (mStickyImmersiveFullscreenModeEnabled && visibility != SYSTEM_UI_FLAG_STICKY_IMMERSIVE_FULLSCREEN) {
					// Re-apply the fullscreen flags once the system has cleared any of them
					mDecorView.setSystemUiVisibility(SYSTEM_UI_FLAG_STICKY_IMMERSIVE_FULLSCREEN);
				}
			}
    	});
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, final IntentFilter filter) {
    	// The manager gets the framework call as a lambda, so it can invoke super.registerReceiver
    	// with whatever receiver and filter it passes in; the resulting Intent is returned to the
    	// caller.
    	return mReceiverDelegateManager.delegate((receiver1, filter1) -> super.registerReceiver(receiver1, filter1),
    			receiver, filter);
    }
    
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
    	mReceiverDelegateManager.delegate(receiver1 -> super.unregisterReceiver(receiver1), receiver);
    }
    
    private boolean mStickyImmersiveFullscreenModeEnabled = false;
    /**
     * The LAYOUT flags lay content out as if the bars were hidden, so bars that appear briefly do
     * not resize the view; IMMERSIVE_STICKY lets a swipe reveal the bars only temporarily.
     */
    private static int SYSTEM_UI_FLAG_STICKY_IMMERSIVE_FULLSCREEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private View mDecorView = null;
    
    /**
     * Shortcuts for fullscreen mode.
     */
    public void setStickyImmersiveFullscreenModeEnabled(boolean enabled) {
    	if (mStickyImmersiveFullscreenModeEnabled != enabled) {
    		// Disabling writes 0, which clears every system UI flag and not only these ones; the
    		// guard skips calls that would not change the mode, and mDecorView must already be set
    		// by onCreate.
    		mDecorView.setSystemUiVisibility(enabled ? SYSTEM_UI_FLAG_STICKY_IMMERSIVE_FULLSCREEN : 0);
    		mStickyImmersiveFullscreenModeEnabled = enabled;
    	}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Losing focus, for example to a dialog, can leave the bars showing, so the flags are
    	// reapplied only when focus comes back.
    	if (mStickyImmersiveFullscreenModeEnabled) {
    		if (hasFocus) {
    			mDecorView.setSystemUiVisibility(SYSTEM_UI_FLAG_STICKY_IMMERSIVE_FULLSCREEN);
    		}
    	}
    }
    
	@Override
	public void setTurnScreenOn(boolean turnScreenOn) {
		// From Android 8.1 the platform method exists; on earlier releases the matching window
		// flag is added or cleared directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			super.setTurnScreenOn(turnScreenOn);
		} else if (turnScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	@Override
	public void setShowWhenLocked(boolean showWhenLocked) {
		// Same version split as setTurnScreenOn, using FLAG_SHOW_WHEN_LOCKED below Android 8.1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			super.setShowWhenLocked(showWhenLocked);
		} else if (showWhenLocked) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}

}
