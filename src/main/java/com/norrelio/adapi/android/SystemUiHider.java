package com.norrelio.adapi.android;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A utility class that hides system UI such as the status bar and the
 * navigation/system bar, using the flags available on the running
 * Android version.
 * 
 * <p>
 * The system UI can be hidden from the user, entering a mode called
 * low profile through View.SYSTEM_UI_FLAG_LOW_PROFILE. This flag is not
 * persisted in the view's window attributes; it must continue to be set by the
 * application as needed.
 * 
 * <p>
 * In low profile mode, the status bar and/or navigation icons may be dimmed.
 * 
 * <p>
 * The flag View.SYSTEM_UI_FLAG_HIDE_NAVIGATION will cause any touch on the
 * screen to clear the View.SYSTEM_UI_FLAG_HIDE_NAVIGATION flag, so that the
 * navigation bar becomes visible again. This class applies the flags again
 * whenever the system UI visibility or the focus changes.
 *
 */
public class SystemUiHider implements Runnable, View.OnSystemUiVisibilityChangeListener, View.OnFocusChangeListener {
	/**
	 * Initialize the SystemUiHider class with the Window of your Activity.
	 * 
	 */
	public SystemUiHider(Window window) {
		mWindow = window;
		
		// The hidden flag is used only where both the method and the field were found. Any failure
		// is ignored, and the public flags below still apply.
		if (Window_addPrivateFlags_Method != null) {
			try {
				// hide navigation bar through the private window flag
				Window_addPrivateFlags_Method.invoke(window, 
						WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR);
			} catch (Exception e) {
				// pass
			}
		}
		
		// Below API 16 there is no view, so no listeners are registered and run() only adds window
		// flags.
		mView = (Build.VERSION.SDK_INT >= 16 && window != null) 
				? window.getDecorView()
				: null;
		
		if (mView != null) {
			// any change to the views may restore the visibility of 
			// the navigation bar
			// so we have to hide the navigation bar again
			mView.setOnSystemUiVisibilityChangeListener(this);

			// hide the navigation bar again when the view gains focus
			mView.setOnFocusChangeListener(this);
		}

		mExtraWindowFlags = 0;
		
		// Hiding happens as soon as the object is built.
		run();
	}
	
	/**
	 * Extra flags accumulate and are never removed here. They take effect at once and on every
	 * later run().
	 */
	public void addExtraWindowFlags(int flags) {
		mExtraWindowFlags |= flags;
		
		run();
	}
	
	private final Window mWindow;
	private final View mView;
	private int mExtraWindowFlags;
	
	//
	// SYSTEM_UI_FLAG_IMMERSIVE_STICKY (API level 19)
	// SYSTEM_UI_FLAG_FULLSCREEN (API level 16)
	// SYSTEM_UI_FLAG_HIDE_NAVIGATION (API level 14)
	//
	private static final int VIEW_FLAGS = (
			(Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0) |
			(Build.VERSION.SDK_INT >= 16 ? View.SYSTEM_UI_FLAG_FULLSCREEN | 
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION : 0) | 
			(Build.VERSION.SDK_INT >= 14 ? View.SYSTEM_UI_FLAG_LOW_PROFILE | 
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0)
			);
		
	/**
	 * Window flags are only ever added by this class, never cleared.
	 */
	private static final int WINDOW_FLAGS = (
			(Build.VERSION.SDK_INT >= 19 ? 
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0) | 
			(Build.VERSION.SDK_INT >= 14 ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0)
			);
	
	//
	// Before immersive sticky mode (API level 19) the flags are applied
	// again only after a delay.
	//
	private static final long DELAY_MILLIS = (
			Build.VERSION.SDK_INT >= 19 ? 0 : 10*1000);
	
	
	@Override
	public void run() {
		if (mWindow != null) {
			mWindow.addFlags(WINDOW_FLAGS | mExtraWindowFlags);
		}
		
		if (mView != null) {
			mView.setSystemUiVisibility(VIEW_FLAGS);
			
			// After run() the decor view no longer holds focus, so focus coming back calls
			// onFocusChange and hides the bars again.
			mView.clearFocus();
		}
	}
	
	// The system clears the hiding flags when the user interacts with the
	// screen, so apply them again, after a delay on older platforms.
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		if (DELAY_MILLIS > 0) {
			// mView is non-null here because this listener is only registered on it.
			mView.postDelayed(this, DELAY_MILLIS);
		} else {
			run();
		}
	}
	
	// Change focus would make the navigation bar showup, so rehide it.
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			run();
		}
	}

	// Hidden platform API for forcing the navigation bar hidden, looked up
	// by reflection; stays unused when either part is missing.
	private static final int WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR;
	private static final Method Window_addPrivateFlags_Method;
	static {
		int flag = 0;
		Method method = null;
		try {
			// Both lookups must succeed before the method is kept. If either is missing, the
			// method stays null and the flag stays 0.
			Method addMethod = Window.class.getMethod("addPrivateFlags", int.class);
			Field f = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_FORCE_HIDE_NAV_BAR");
			flag = f.getInt(null);
			method = addMethod;
		} catch (Exception e) {
			// pass
		}
		WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR = flag;
		Window_addPrivateFlags_Method = method;
	}
}
