/*
 * Starts the XMPP service if needed on each broadcast it receives, naming itself as the caller.
 */
package org.lansavel.Chat.XMPP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        XMPPService.autoStartIfNeeded(context, "BootReceiver.onReceive");
    }
}
