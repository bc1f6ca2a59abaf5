package com.talteto.bigfarmer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives UpdateToken's "action_updatetoken" broadcast and, when it carries the given tag,
 * resends the request that failed with an expired token (40004).
 */
public class TokenResendReceiver extends BroadcastReceiver {

    private final String tag;
    private final Runnable resend;

    public TokenResendReceiver(String tag, Runnable resend) {
        this.tag = tag;
        this.resend = resend;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (tag.equals(intent.getStringExtra("UpdateToken"))) {
            resend.run();
        }
    }
}
