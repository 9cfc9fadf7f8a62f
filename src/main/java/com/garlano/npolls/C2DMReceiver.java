/*
 * A receiver whose onReceive reads the reply's extras and, only when both an id and the shared
 * handler exist, wraps the id in a Bundle message so the handler's thread, not the receiver, does
 * the hand-off.
 */
package com.garlano.npolls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

/**
 * Takes the C2DM service's REGISTRATION reply and hands its registration id to MainActivity's
 * handler, published as Global.m_Handler, which passes it on to native code. A reply without a
 * registration id, such as one carrying only "error", is only logged.
 */
public class C2DMReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String registration = intent.getStringExtra("registration_id");
        Log.i("FromJava", "C2DMReceiver, registration " + registration + " error " + intent.getStringExtra("error"));

        // Both checks are needed: an error reply has no id, and until MainActivity sets
        // Global.m_Handler there is nowhere to send, so in either case the reply ends at the log
        // line.
        if (registration != null && Global.m_Handler != null)
        {
            Message msg = Global.m_Handler.obtainMessage();
            Bundle b = new Bundle();

            b.putString("action", "registered_for_push_notifications");
            b.putString("registration", registration);
            msg.setData(b);
            Global.m_Handler.sendMessage(msg);
        }
    }
}
