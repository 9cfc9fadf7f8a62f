/*
 * Drives MainActivity's public methods through Main as Robolectric launches it, with
 * ShadowMainActivity taking the native callbacks into a queue that tests poll. Each test gets a
 * freshly set-up activity, and the shared handler is cleared before that. Tests idle the main
 * looper after a call so any work it posted runs before they look at views or callbacks. HTTP
 * tests use a local HttpServer on a free port whose /slow path can hold a request open; teardown
 * frees that hold before stopping the server.
 */
package com.garlano.npolls;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWifiInfo;

/** The public methods as native code drives them, through Main as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private ActivityController<Main> controller;
    private Main activity;
    private ShadowMainActivity nativeCode;
    private HttpServer server;
    /**
     * Released once per /slow request as it reaches the server, so a test knows the request is in
     * flight before aborting it.
     */
    private final Semaphore slowArrived = new Semaphore(0);
    /**
     * Holds every /slow handler until counted down; with a count of 1, one countDown frees all of
     * them at once.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void launch()
    {
        // Cleared first because the field is static: the launch test's assertNotNull then shows
        // that this launch set the handler, not an earlier test in the same JVM.
        Global.m_Handler = null;
        controller = Robolectric.buildActivity(Main.class).setup();
        activity = controller.get();
        // The shadow attached to this activity; its calls queue is where the native callbacks are
        // recorded.
        nativeCode = Shadow.extract(activity);
    }

    @After
    public void stopServer()
    {
        // Counted down before stopping so a /slow exchange still waiting is freed; stop(0) then
        // closes without waiting for exchanges to finish.
        slowRelease.countDown();
        if (server != null)
            server.stop(0);
    }

    private ViewGroup overlay()
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame's first child is the loader's FrameLayout, and its first child is the
        // overlay that MainActivity adds the splash and edit views to.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private EditText edit(String text, int input_type)
    {
        // The x of 10 and y of 20 are what the layout-params checks in the tests expect.
        activity.edit(text, 10, 20, 200, 50, input_type, true);
        shadowOf(getMainLooper()).idle();
        // New views go last, so with the two splash views still present the edit box is child 2.
        return (EditText) overlay().getChildAt(overlay().getChildCount() - 1);
    }

    private String nextCall() throws InterruptedException
    {
        shadowOf(getMainLooper()).idle();
        // Idling first runs callbacks posted to the main looper; poll then waits up to 10 seconds
        // for ones from other threads, such as http_callback, and gives null on timeout, so a
        // missing call fails the assert instead of hanging.
        return nativeCode.calls.poll(10, SECONDS);
    }

    /**
     * Serves /get with a fixed body, /empty with a 204 and no body, /echo with the request body,
     * and /slow only once released.
     */
    private String startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, read back below for the base URL; a backlog of
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a /slow exchange held on the latch does not block requests that come
        // after it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The body is read on every path so /echo can send it back; on other paths it is
            // replaced or dropped.
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/get"))
                body = "poll results".getBytes(UTF_8);
            if (path.equals("/slow"))
            {
                slowArrived.release();
                try { slowRelease.await(); } catch (InterruptedException e) { }
            }
            if (path.equals("/empty"))
                exchange.sendResponseHeaders(204, -1);
            else
            {
                // The exact length lets the client read the whole body, for example 12 bytes for
                // "poll results".
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void launchCoversTheScreenWithTheSplash()
    {
        // Setup alone must publish the handler, since it was cleared before launch.
        assertNotNull(Global.m_Handler);
        ViewGroup overlay = overlay();
        assertEquals(2, overlay.getChildCount());
        ImageView background = (ImageView) overlay.getChildAt(0);
        // Opaque black behind the splash image.
        assertEquals(0xFF000000, ((ColorDrawable) background.getDrawable()).getColor());
        Bitmap splash = ((BitmapDrawable) ((ImageView) overlay.getChildAt(1)).getDrawable()).getBitmap();
        assertEquals(96, splash.getWidth());
        assertEquals(64, splash.getHeight());
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) background.getLayoutParams();
        // The background spans the full display width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, lp.width);
    }

    @Test
    public void hideSplashScreenRemovesBothViews()
    {
        activity.hide_splash_screen();
        shadowOf(getMainLooper()).idle();
        // Both the background and the splash image go, leaving the overlay empty.
        assertEquals(0, overlay().getChildCount());
    }

    @Test
    public void editHandsTheTypedTextToNativeCodeOnEnter() throws Exception
    {
        EditText box = edit("Ann", 0);
        assertEquals("Ann", box.getText().toString());
        assertEquals(10, ((AbsoluteLayout.LayoutParams) box.getLayoutParams()).x);
        assertEquals(20, ((AbsoluteLayout.LayoutParams) box.getLayoutParams()).y);
        box.append(" Lee");
        // append stands in for typing; the ENTER key-down alone ends the edit and sends the whole
        // text.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("edit_callback(Ann Lee)", nextCall());
        // Back to the two splash views: the box is removed once its text is handed over.
        assertEquals(2, overlay().getChildCount());
    }

    @Test
    public void editEndsOnBackRequestCloseOrConfigurationChange() throws Exception
    {
        activity.request_close();
        shadowOf(getMainLooper()).idle();
        // With no edit open, request_close makes no native call.
        assertTrue(nativeCode.calls.isEmpty());

        // Back ends the edit on its key-up.
        edit("back", 0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("edit_callback(back)", nextCall());

        edit("close", 0);
        // An open edit is ended by request_close with its current text.
        activity.request_close();
        assertEquals("edit_callback(close)", nextCall());

        edit("turn", 0);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change also ends the edit, and assertSame shows the activity was kept
        // rather than recreated.
        controller.configurationChange(landscape);
        assertEquals("edit_callback(turn)", nextCall());
        assertSame(activity, controller.get());
        assertEquals(2, overlay().getChildCount());
    }

    @Test
    public void editIgnoresASecondRequestAndHidesOnlyPasswords()
    {
        EditText uri = edit("a.org/b", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        assertFalse(uri.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Ends the URL edit so that the next edit can open a new box.
        activity.request_close();

        EditText box = edit("secret", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertTrue(box.getTransformationMethod() instanceof PasswordTransformationMethod);
        // A second edit while one is open returns the same box; the count of 3 shows no view was
        // added, and its text stays "secret".
        assertSame(box, edit("other", 0));
        assertEquals(3, overlay().getChildCount());
        assertEquals("secret", box.getText().toString());
    }

    @Test
    public void alertDialogOkQuitsOnlyWhenAsked() throws Exception
    {
        activity.alert_dialog("Poll closed", true);
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Poll closed", shadowOf(dialog).getMessage().toString());
        // Because true was passed, OK calls request_quit_callback and dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("request_quit_callback", nextCall());
        assertFalse(dialog.isShowing());

        activity.alert_dialog("Saved", false);
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With false, OK only closes the dialog; the extra idle makes sure nothing posted is left
        // to run.
        shadowOf(getMainLooper()).idle();
        assertTrue(nativeCode.calls.isEmpty());
    }

    @Test
    public void trackerRecordsPagesAndEventsAndStopsOnDestroy()
    {
        activity.start_tracker("UA-1");
        activity.track_pageview("/polls");
        activity.track_event("poll", "vote", "yes", 3);
        // Destroying the activity is what logs "stop".
        controller.pause().stop().destroy();
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker"))
            logged.add(item.msg);
        // Order matters: "start" comes with a dispatch period of 30, and the /launched page view
        // follows it before any call the test makes.
        assertEquals(List.of("start UA-1 30", "trackPageView /launched", "trackPageView /polls",
                "trackEvent poll vote yes 3", "stop"), logged);
    }

    @Test
    public void httpGetHandsTheBodyToNativeCode() throws Exception
    {
        String base = startServer();
        activity.http_get(base + "/get");
        assertEquals("http_callback", nextCall());
        assertFalse(activity.http_get_error());
        assertEquals("poll results", new String(activity.http_get_result(), UTF_8));
        // 12 is the byte length of "poll results" in UTF-8.
        assertEquals(12, activity.http_get_result_size());

        activity.http_get(base + "/empty");
        assertEquals("http_callback", nextCall());
        assertFalse(activity.http_get_error());
        // A 204 with no body counts as success with size 0, not as an error.
        assertEquals(0, activity.http_get_result_size());
    }

    @Test
    public void httpPostSendsTheParametersFormEncoded() throws Exception
    {
        // Traced through the expected body below: "old" does not come back, so the true passed
        // with "name" dropped it, while false let "vote" join.
        activity.http_post_set_param("old", "gone", true);
        activity.http_post_set_param("name", "Ann Lee", true);
        activity.http_post_set_param("vote", "yes&no", false);
        String base = startServer();
        activity.http_post(base + "/echo");
        assertEquals("http_callback", nextCall());
        assertFalse(activity.http_get_error());
        // Values are form-encoded: the space becomes + and the & becomes %26, so it cannot split
        // the pair.
        assertEquals("name=Ann+Lee&vote=yes%26no", new String(activity.http_get_result(), UTF_8));

        activity.http_post(base + "/empty");
        assertEquals("http_callback", nextCall());
        assertFalse(activity.http_get_error());
        assertEquals(0, activity.http_get_result_size());
    }

    @Test
    public void httpGetToAClosedPortSetsTheErrorFlag() throws Exception
    {
        // Binding and then closing a socket gives a port with nothing listening, so the connection
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        activity.http_get("http://127.0.0.1:" + closed.getLocalPort() + "/get");
        // A refused connection still ends with the callback, only with the error flag set.
        assertEquals("http_callback", nextCall());
        assertTrue(activity.http_get_error());
    }

    @Test
    public void abortEndsTheRunningRequestWithTheErrorFlag() throws Exception
    {
        activity.http_abort_connection(false);
        // Aborting with no request running must not throw, with either argument.
        activity.http_abort_connection(true);
        String url = startServer() + "/slow";

        activity.http_get(url);
        // Waits until the request reaches the server, so the abort hits it in flight rather than
        // before it is sent.
        assertTrue(slowArrived.tryAcquire(10, SECONDS));
        activity.http_abort_connection(false);
        assertEquals("http_callback", nextCall());
        assertTrue(activity.http_get_error());

        activity.http_post_set_param("vote", "yes", true);
        activity.http_post(url);
        assertTrue(slowArrived.tryAcquire(10, SECONDS));
        // The same for a post aborted with true: both argument values end a running request with
        // the error flag.
        activity.http_abort_connection(true);
        assertEquals("http_callback", nextCall());
        assertTrue(activity.http_get_error());
    }

    @Test
    public void locationGivesTheLastFixOrMinus1000() throws Exception
    {
        assertArrayEquals(new double[] { -1000, -1000 }, activity.get_a_location(), 0);
        // With no known location, -1000 marks every value.
        assertArrayEquals(new double[] { -1000, -1000, -1000, -1000 }, activity.get_a_location2(), 0);

        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(2.35);
        fix.setLatitude(48.85);
        // 90500 ms old, which get_a_location2 gives as 90.5 seconds in its last slot.
        fix.setTime(ShadowSystem.currentTimeMillis() - 90500);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertArrayEquals(new double[] { 2.35, 48.85 }, activity.get_a_location(), 1e-9);
        // The order is longitude, latitude, accuracy and age; accuracy stays -1000 while the
        // location has none.
        assertArrayEquals(new double[] { 2.35, 48.85, -1000, 90.5 }, activity.get_a_location2(), 1e-9);

        fix.setAccuracy(12);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Once an accuracy is set, it fills slot 2.
        assertEquals(12, activity.get_a_location2()[2], 1e-9);
    }

    @Test
    public void apiLevelIsTheDevicesSdk()
    {
        // 35 has to match the SDK that Robolectric runs this test under.
        assertEquals(35, activity.get_API_level());
    }

    @Test
    public void pushRegistrationReachesNativeCode() throws Exception
    {
        activity.register_for_push_notifications("someone@example.com");
        // The REGISTER request is started as a service carrying the sender and a PendingIntent
        // that names this package.
        Intent request = shadowOf(activity).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("someone@example.com", request.getStringExtra("sender"));
        assertEquals(activity.getPackageName(), ((PendingIntent) request.getParcelableExtra("app")).getCreatorPackage());

        Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(activity.getPackageName());
        // A copy carrying only "error" reaches C2DMReceiver but makes no native call.
        activity.sendBroadcast(new Intent(reply).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        shadowOf(getMainLooper()).idle();
        assertTrue(nativeCode.calls.isEmpty());
        // putExtra changes reply itself, which is why the error reply above was sent as a copy.
        activity.sendBroadcast(reply.putExtra("registration_id", "reg-42"));
        assertEquals("registered_for_push_notifications_callback(reg-42)", nextCall());
    }

    @Test
    public void macAddressComesFromTheWifiConnection()
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertEquals("0a:1b:2c:3d:4e:5f", activity.get_MAC_address());
    }
}
