/*
 * Checks under Robolectric that a SystemUiHider built on an activity window sets the fullscreen
 * window flags and hides the system bars at once. It hides the bars again when a visibility change
 * reports them shown, and it adds extra window flags without dropping its own.
 */
package com.norrelio.adapi.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemUiHiderTest {

    /**
     * Every system UI flag the hider is expected to set, compared as an exact value.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * Window flags the hider must add; the checks mask with this value, so other flags may also be
     * set.
     */
    private static final int WINDOW = WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

    @Test
    public void barsAreHiddenAndHiddenAgainWhenTheyComeBack() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        SystemUiHider hider = new SystemUiHider(window);
        View decor = window.getDecorView();

        assertEquals(WINDOW, window.getAttributes().flags & WINDOW);
        assertEquals(HIDDEN, decor.getSystemUiVisibility());

        // Clears the flags and dispatches the change as the system would when the bars return; the
        // hider's listener must restore HIDDEN before the next line reads it.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        assertEquals(HIDDEN, decor.getSystemUiVisibility());

        // The mask covers both sets of flags, so the check fails if adding the extra flag removed
        // any of the hider's own.
        hider.addExtraWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int flags = window.getAttributes().flags;
        assertEquals(WINDOW | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WINDOW | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
}
