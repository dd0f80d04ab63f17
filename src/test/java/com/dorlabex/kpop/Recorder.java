/*
 * Collects local broadcasts for tests. The constructor registers for the given actions, and
 * onReceive appends each matching intent to intents in arrival order. actions() and last() read
 * that list back, so a test can assert which broadcasts were sent and in what order.
 */
package com.dorlabex.kpop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions.
 */
final class Recorder extends BroadcastReceiver {

    final List<Intent> intents = new ArrayList<>();

    Recorder(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /** The actions received, in order, without their common prefix. */
    List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps only the text after the last dot, so
            // "com.dorlabex.kpop.SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    Intent last() {
        // Throws IndexOutOfBoundsException if nothing has been received yet.
        return intents.get(intents.size() - 1);
    }
}
