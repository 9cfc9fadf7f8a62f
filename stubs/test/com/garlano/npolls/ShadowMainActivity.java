// Stand-in for the app's native code, which is not to be had here: a Robolectric shadow that
// takes MainActivity's native callbacks and records each call, with its argument, in order.
package com.garlano.npolls;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
    /** Calls as "name" or "name(argument)"; http_callback arrives from the request's thread. */
    public final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    @Implementation
    protected void http_callback()
    {
        calls.add("http_callback");
    }

    @Implementation
    protected void edit_callback(String result)
    {
        calls.add("edit_callback(" + result + ")");
    }

    @Implementation
    protected void registered_for_push_notifications_callback(String registration)
    {
        calls.add("registered_for_push_notifications_callback(" + registration + ")");
    }

    @Implementation
    protected void request_quit_callback()
    {
        calls.add("request_quit_callback");
    }
}
