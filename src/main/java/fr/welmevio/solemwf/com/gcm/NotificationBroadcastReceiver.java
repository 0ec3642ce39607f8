/*
 * Broadcast receiver with an empty constructor and an onReceive that takes no action on any
 * intent.
 */
package fr.welmevio.solemwf.com.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public NotificationBroadcastReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent) {



    }
}
