package com.norrelio.compat.content;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Takes the broadcasts of its action away from delegated receivers and decides what each receiver
 * gets. onReceive runs on a worker thread; data keeps its content across tryagain runs.
 */
public abstract class DelegateIntentFilter extends IntentFilter {
    public DelegateIntentFilter(String action) {
        super(action);
    }

    public abstract void onReceive(ReceiverDelegate delegate, Context context, Intent intent, Bundle data);
}
