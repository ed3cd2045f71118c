package com.norrelio.compat.content;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * What a {@link DelegateIntentFilter} gets for the receiver whose broadcast it handles. deliver
 * and tryagain are valid only while the filter's onReceive runs.
 */
public interface ReceiverDelegate {
    Application getApplication();

    BroadcastReceiver getReceiver();

    /**
     * Hands intent to the receiver on the thread that created the manager.
     */
    void deliver(Context context, Intent intent);

    /**
     * Runs the filter again for the same broadcast and data after delayMs.
     */
    void tryagain(long delayMs);
}
