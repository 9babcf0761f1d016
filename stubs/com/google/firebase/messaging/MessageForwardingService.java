/*
 * Stand-in for the push-message library's MessageForwardingService, whose real one feeds the
 * library's native messaging listener: this one takes the RECEIVE intent, hands the message on
 * to the app's log (its message id and sender) and stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service
{
    private static final String TAG = "MessageForwardingService";
    private static final String ACTION_REMOTE_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_REMOTE_INTENT.equals(intent.getAction())) {
            Log.i(TAG, "message " + intent.getStringExtra("google.message_id")
                    + " from " + intent.getStringExtra("from"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
