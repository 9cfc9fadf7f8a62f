/*
 * Hosts a LoaderActivity with an absolute-positioned overlay for a splash image and a temporary
 * text box, plus helpers for HTTP, location, analytics and device data. The public UI methods only
 * pack an action string and its arguments into a Bundle and send it to m_Handler, whose
 * handleMessage does the view work on the activity's main thread. Results go back through the
 * native callbacks: edit_callback when an edit ends, http_callback when a request finishes,
 * request_quit_callback from an alert. HTTP calls run on new threads that share one lazily built
 * client and leave the body in result and the outcome in http_error for the getters.
 */
package com.garlano.npolls;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class MainActivity extends LoaderActivity
{

    /**
     * Splash views are added full screen in onCreate and stay until a hide_splash_screen message
     * removes them.
     */
    private ImageView splash;
    private ImageView splash_background;
    /**
     * Rebuilt on each new edit box, so it always describes the box currently shown.
     */
    private AbsoluteLayout.LayoutParams layout_params;
    private AbsoluteLayout.LayoutParams map_layout_params;

	/**
	 * Non-null only while editing is true; return_to_Airplay removes the view and sets it back to
	 * null.
	 */
	private EditText text_box;
	/**
	 * Guards both directions: UI_edit ignores requests while a box is open, and return_to_Airplay
	 * does nothing unless one is.
	 */
	private boolean editing = false;
    /**
     * Stays null until the first UI_edit fetches it, so open_keyboard and close_keyboard do
     * nothing before then.
     */
    private InputMethodManager mgr;

    
   /**
    * Created in a field initializer, so it is bound to the thread that builds the activity; every
    * message it handles carries its request in the Bundle under the key "action".
    */
   private final Handler m_Handler = new Handler()
   {
       @Override
       public void handleMessage(Message msg)
       {
          Bundle bundle = msg.getData();
          
          String action = bundle.getString("action");
     
          if (action==("edit"))
          {
             // Keys read here match the ones edit() writes; missing int keys would read as 0 and a
             // missing boolean as false.
             UI_edit(bundle.getString("text"), bundle.getInt("x0"), bundle.getInt("y0"),
                     bundle.getInt("width"), bundle.getInt("height"), 
                     bundle.getInt("input_type"), bundle.getBoolean("single_line"));
          }
          else if (action==("alert_dialog"))
          {
        	  UI_alert_dialog(bundle.getString("message"), bundle.getBoolean("quit"));
          }
          else if (action==("request_close"))
          {
        	  // Ends any open edit the same way Enter does, so the typed text still reaches
        	  // edit_callback.
        	  return_to_Airplay();
          }
          else if (action==("hide_splash_screen"))
          {
        	  // Both views are removed together; the background alone would leave a black screen.
        	  overlayGroup.removeView(splash);
              overlayGroup.removeView(splash_background);
          }
          else if (action==("registered_for_push_notifications"))
          {
        	  registered_for_push_notifications_callback(bundle.getString("registration"));
          }
          
          Log.i("FromJava", "handleMessage, msg " + msg + " bundle " + bundle );
       }
   };        	  
    
	/**
	 * Any open edit box is closed and its text delivered through edit_callback before the change
	 * is handed to the base class.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.i("FromJava", "onConfigurationChanged, newConfig " + newConfig );

		// In case edit is on
		return_to_Airplay();	        		
		super.onConfigurationChanged(newConfig);
	}

	
	/**
	 * Order matters: editing is cleared first so a second trigger (Back key, configuration change,
	 * request_close) returns at once; the keyboard is hidden while text_box still exists because
	 * close_keyboard needs its window token; the text is read before the view is removed; the
	 * callback runs last with that text.
	 */
	private void		return_to_Airplay()
	{
		Log.i("FromJava", "return_to_Airplay called, editing = " + editing);
		if (editing)
		{
			editing = false;
			Log.i("FromJava", "returning to Airplay");
			close_keyboard();
       	    String value = text_box.getText().toString();
            overlayGroup.removeView(text_box);
            text_box = null;
       	    edit_callback(value);
		}		
		
	}
	
	/**
	 * One OK button; with quit true, pressing it dismisses the dialog and then calls
	 * request_quit_callback, with quit false it only dismisses.
	 */
	private void UI_alert_dialog(String message, final boolean quit)
	{
    	AlertDialog alert_dialog = new AlertDialog.Builder(this).create();

    	alert_dialog.setMessage(message);
    	alert_dialog.setButton("OK", 
    		new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int which)
    			{
    			    dialog.dismiss();
    			    
    			    if (quit)
    			    	request_quit_callback();
    			}
    	} );
    	alert_dialog.show();
    }
	
	/**
	 * Builds and shows one EditText at pixel position (x0, y0); a call while editing is true only
	 * logs and changes nothing, so the first box and its text stay.
	 */
	private void UI_edit(String text, int x0, int y0, 
            int width, int height, int input_type, boolean single_line)
	{
		Log.i("FromJava", "UI_edit text " + text + " x0 " + x0 + 
				" y0 " + y0 + " width " + width + " height " + height + " input_type " + input_type +
				" editing " + editing + " single_line " + single_line);

		if (!editing)
		{
			 text_box = new EditText(this);
			 text_box.setSingleLine(single_line);
			 text_box.setWidth(width);
			 text_box.setHeight(height);
			 text_box.setText(text);

			 // An input_type of 0 keeps the EditText's default input type and no password masking.
			 if (input_type!=0)
			 {
		         // Example: input_type 0x81 (TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD)
		         // masked by TYPE_MASK_VARIATION (0xff0) gives 0x80, which matches the password
		         // test below; 0x91 gives 0x90, the visible-password variation.
		         text_box.setInputType(input_type);
		         
		         // Password and visible password variations get a password transformation.
		         if ( ((input_type & InputType.TYPE_MASK_VARIATION)==InputType.TYPE_TEXT_VARIATION_PASSWORD) || ((input_type & InputType.TYPE_MASK_VARIATION)==InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) )
		         {
		         	text_box.setTransformationMethod(new PasswordTransformationMethod());
					 Log.i("FromJava", "UI_edit text, setTransformationMethod to PasswordTransformationMethod()");
		         }
			 }
			 
			 // The params use WRAP_CONTENT, so the box's size comes from the setWidth and
			 // setHeight calls above.
			 layout_params = new AbsoluteLayout.LayoutParams(
				            AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
				            AbsoluteLayout.LayoutParams.WRAP_CONTENT, x0, y0);
			 overlayGroup.addView(text_box, layout_params);	
			 mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			 
			// Enter ends the edit only on key down, while Back matches on any action; a later Back
			// event finds editing false and return_to_Airplay does nothing. Returning true
			// consumes the key so the activity does not also handle it.
			text_box.setOnKeyListener( new View.OnKeyListener()
		    	    {
		        	    public boolean onKey(View view, int keyCode, KeyEvent event)
		        	    {            
		    	            boolean b = false;
		        	        if (((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) || (keyCode == KeyEvent.KEYCODE_BACK))
		        	        {
		        	        	 return_to_Airplay();
		    	                 b = true;
		        	        }
		        	        return b;
		        	     }
		    	    });
			 
			 layout_params.x = x0;
			 layout_params.y = y0;
			 Log.i("FromJava", "mgr " + getSystemService(Context.INPUT_METHOD_SERVICE));
			 // Focus is requested before open_keyboard so the forced soft input is shown for this
			 // box.
			 text_box.requestFocus();
			 open_keyboard();
			 // Set only after the box is fully built and shown, so return_to_Airplay never sees
			 // editing true with text_box null.
			 editing = true;			
		}
	}
	
	private void open_keyboard()
	{
		if (mgr!=null)
		{
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
            // close_keyboard does when the edit ends.
            mgr.showSoftInput(text_box, InputMethodManager.SHOW_FORCED);
		}		
	}
	
	private void close_keyboard()
	{
		if (mgr!=null)
			mgr.hideSoftInputFromWindow(text_box.getWindowToken(), 0);		
	}

    private static MainActivity m_Activity;
    /**
     * Sits on top of the inherited m_FrameLayout and holds the splash views and any edit box.
     */
    private MyAbsoluteLayout overlayGroup;


    /**
     * Obtained in onCreate, started by start_tracker and stopped in onDestroy; the track methods
     * need onCreate to have run.
     */
    GoogleAnalyticsTracker tracker;

    @Override public void onCreate(Bundle savedInstance)
    { 
        super.onCreate(savedInstance);

        tracker = GoogleAnalyticsTracker.getInstance();
        
	    // Published so code outside this activity can post the same action messages to the UI
	    // thread.
	    Global.m_Handler = m_Handler;
	  
        m_Activity = this;
        
        overlayGroup = new MyAbsoluteLayout(this);
        m_FrameLayout.addView(overlayGroup);

        // Making the splash screen
        splash = new ImageView(this);
        // If the asset cannot be read, splash stays without an image and only the black background
        // shows.
        try
        {
        	AssetManager am = getAssets();
            InputStream istr = am.open("splash.jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            splash.setImageBitmap(bitmap);
            istr.close();
        } 
        catch (IOException ex) {}

        splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        splash_background = new ImageView(this);
        ColorDrawable drawable = new ColorDrawable(Color.BLACK);
        splash_background.setImageDrawable(drawable);
        
        // Both views get the full display size in pixels at (0, 0); the background is added first
        // so the splash is drawn above it.
        DisplayMetrics a_DisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(a_DisplayMetrics );
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(a_DisplayMetrics.widthPixels ,
        		a_DisplayMetrics.heightPixels  , 0, 0);

        overlayGroup.addView(splash_background, lp);
        overlayGroup.addView(splash, lp);
    }
    
    @Override protected void onDestroy()
    {
    	super.onDestroy();
    	
    	tracker.stop();
    }
    
    // Hands the edit request over to the UI thread handler
    public String edit(String text, int x0, int y0, int width, int height, int input_type, boolean single_line)
    {
    	Log.i("FromJava", "edit, text " + text + " x0 " + x0 + 
				" y0 " + y0 + " width " + width + " height " + height + " input_type " + input_type );
    	
	    	    	// Each public UI method below follows the same pattern: a pooled Message, a
	    	    	// Bundle with "action" plus arguments, then sendMessage, so it returns before
	    	    	// the UI work runs.
	    	    	Message msg = m_Handler.obtainMessage();
	    	        Bundle b = new Bundle();
	    	        
	    	        b.putString("action", "edit");
	    	        b.putString("text", text);
	    	        b.putInt("x0", x0);
	    	        b.putInt("y0", y0);
	    	        b.putInt("width", width);
	    	        b.putInt("height", height);
	    	        b.putInt("input_type", input_type);
	    	        b.putBoolean("single_line", single_line);
	    	        
	    	        msg.setData(b);             
	    	        m_Handler.sendMessage(msg);
		
		// This empty string is not the edited text; that arrives later through edit_callback when
		// return_to_Airplay runs.
		return "";
    }
    
    /**
     * The quit flag travels in the Bundle to the dialog's OK button.
     */
    public void alert_dialog(String message, boolean quit)
    {
    	Log.i("FromJava", "alert_dialog, message " + message);
    	
    	Message msg = m_Handler.obtainMessage();
        Bundle b = new Bundle();
        
        b.putString("action", "alert_dialog");
        b.putString("message", message);
        b.putBoolean("quit", quit);
        
        msg.setData(b);             
        m_Handler.sendMessage(msg);
    }
    
    /**
     * Posts "request_close", which ends any open edit on the UI thread and has no effect
     * otherwise.
     */
    public void request_close()
    {
    	Log.i("FromJava", "request_close");
    	
	    Message msg = m_Handler.obtainMessage();
        Bundle b = new Bundle();
        
        b.putString("action", "request_close");
        msg.setData(b);             
        m_Handler.sendMessage(msg);
	    
    }
    
    /**
     * Posts "hide_splash_screen"; the removal itself happens in handleMessage.
     */
    public void hide_splash_screen()
    {
    	Log.i("FromJava", "hide_splash_screen");
    	
	    Message msg = m_Handler.obtainMessage();
        Bundle b = new Bundle();
        
        b.putString("action", "hide_splash_screen");
        msg.setData(b);             
        m_Handler.sendMessage(msg);
	    
    }
    
    
    /**
     * Starts the tracker with a 30-second dispatch period and this activity as context, then
     * records a "/launched" page view.
     */
    public void start_tracker(String tracker_key)
    {
    	Log.i("FromJava", "start_tracker");
    	tracker.start(tracker_key, 30, this);
    	tracker.trackPageView("/launched");
    }
    
    public void track_pageview(String page_name)
    {
    	tracker.trackPageView(page_name);
    }
    
    public void track_event(String category, String action, String opt_label, int opt_value)
    {
    	tracker.trackEvent(category, action, opt_label, opt_value);
    }

    private SynchronizedBuffer synchronized_buffer = new SynchronizedBuffer();
    
    /**
     * Holds the body of the most recent completed request; each new request overwrites it, so it
     * should be read after http_callback and before the next request.
     */
    private byte[] result;
    /**
     * Static because the static inputStreamToByteArray sets it; it is reset to 0 at the start of
     * each body read.
     */
    private static int result_size = 0;
    /**
     * Set true when a request or its body read throws, false when a body was read; a non-2xx
     * status with a body still counts as success.
     */
    private boolean http_error = false;
    
    /**
     * A one-slot handoff: put blocks while a value is waiting, get blocks until one is present,
     * and each side flips valueSet and calls notifyAll to wake the other.
     */
    class SynchronizedBuffer
    {
        String value;
        boolean valueSet = false;
        
        
      synchronized String get()
        {
            if(!valueSet)
                try
                {
                    wait();
                }
            catch(InterruptedException e)
            {
                System.out.println("InterruptedException caught");
            }
            System.out.println("Got: " + value);
            valueSet = false;
            notifyAll();
            return value;
        }
        
        synchronized void put(String value)
        {
            if(valueSet)
                try
                {
                    wait();
                }
            catch(InterruptedException e)
            {
                System.out.println("InterruptedException caught");
            }
            this.value = value;
            valueSet = true;
            System.out.println("Put: " + value);
            notifyAll();
        }
    }

    // Single shared client
    private DefaultHttpClient http_client = null;

    
    /**
     * http_callback is called on an HTTP worker thread, edit_callback, request_quit_callback and
     * registered_for_push_notifications_callback on the UI thread.
     */
    public native void http_callback();
    public native void edit_callback(String result);
    public native void pop_view_callback();
    public native void registered_for_push_notifications_callback(String registration);
    public native void request_quit_callback();
    
    
    /**
     * nameValuePairs starts null, so the first call must pass start_over true. Example:
     * ("a","1",true) then ("b","2",false) gives a POST body of a=1&b=2; calling with true again
     * drops both.
     */
    public void http_post_set_param(String name, String value, boolean start_over)
    {
    	if (start_over)
            nameValuePairs = new ArrayList<NameValuePair>();
    		
    	    nameValuePairs.add(new BasicNameValuePair(name, value));
    }


    /**
     * Aborts the last GET or POST started; with no request of that kind yet started it does
     * nothing.
     */
    public void http_abort_connection(boolean post)
    {
        if (post)
        {
        	if (httpMethod_post!=null)
        	{
        	    httpMethod_post.abort();
        	}
        }	
        else
        {
        	if (httpMethod_get!=null)
        	    httpMethod_get.abort();
        }
    }
    
    /**
     * Length of result after the last body read, or 0 while a read is starting.
     */
    public int http_get_result_size()
    {
    	return result_size;
    }

    public byte[] http_get_result()
    {
    	Log.i("FromJava", "http_get_result");
    	return result;
    }

    public boolean http_get_error()
    {
    	Log.i("FromJava", "http_get_error, http_error " + http_error);
    	return http_error;
    }

    
    /**
     * Builds the client once and reuses it; the thread-safe connection manager lets the GET and
     * POST worker threads share it.
     */
    public DefaultHttpClient getClient()
    {
    	if (http_client!=null)
    		return http_client;
    	
    	HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // With expect-continue off, a POST sends its body at once instead of waiting for a 100
        // Continue reply.
        params.setBooleanParameter("http.protocol.expect-continue", false);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

        http_client = new DefaultHttpClient(ccm, params);

        return http_client;    	
    }
    
    
    /**
     * The latest URL passed to http_get or http_post; the worker thread reads it when it starts
     * running.
     */
    private String url;
    private List<NameValuePair> nameValuePairs;
    
    /**
     * The latest request objects, assigned on the worker threads and read by
     * http_abort_connection.
     */
    HttpGet httpMethod_get = null;
    HttpPost httpMethod_post = null;
    
    
    /**
     * Returns at once; a new thread executes the GET and reports through http_callback, with
     * result and http_error already set when it is called.
     */
    public void http_get(String url)
    {
    	this.url = url;
    	
    	final ResponseHandler<String> responseHandler = new ResponseHandler<String>()
    	{
    		   public String handleResponse(HttpResponse response) 
    		   {
    			   // The status code is only logged; any response whose body can be read sets
    			   // http_error false.
    			   StatusLine statusLine = response.getStatusLine();
                   Log.d("FromJava", " statusCode - "  + statusLine.getStatusCode());
                   Log.d("FromJava", " statusReasonPhrase - " + statusLine.getReasonPhrase());
                   HttpEntity entity = response.getEntity();
                   try
                   {
                	   result = inputStreamToByteArray(entity);
                	   http_error = false;
                	   
                	   Log.i("FromJava", "All ok, calling http_callback");
                	   
                	   http_callback();
                   }
                   catch (IOException e)
                   {
                	   Log.i("FromJava", "Calling http_callback, IO exception");
                	   http_error = true;
                	   http_callback();
                   }
                   return "";

    		   }
    		};  		
    	
    		new Thread()
    		{
			     public void run() 
			     {
	    		     try
	    		     {
			    		  DefaultHttpClient httpClient = getClient();
			    	    
			    		  httpMethod_get = new HttpGet(MainActivity.this.url);

			    		  httpClient.execute(httpMethod_get, responseHandler);
	    		     }	
						   catch (ClientProtocolException e)
						   {
							   Log.i("FromJava", "Calling http_callback, Client protocol exception " + e);
			    		       http_error = true;
			    		       http_callback();
						   }
			    		   catch (IOException e)
			    		   {
			    			   Log.i("FromJava", "Calling http_callback, IO Exception (2) " + e);
			    			   http_error = true;
			 	               http_callback();
			    		   }
			     } 
		    }.start();
	    
    }
    
    
    /**
     * Same flow as http_get, but the body is the form-encoded nameValuePairs as they stand when
     * the worker thread runs.
     */
    public void http_post(String url)
    {
    	this.url = url;
    	
    	final ResponseHandler<String> responseHandler = new ResponseHandler<String>()
    	{
    		   public String handleResponse(HttpResponse response) 
    		   {
    			   StatusLine statusLine = response.getStatusLine();
                   Log.d("FromJava", " statusCode - "  + statusLine.getStatusCode());
                   Log.d("FromJava", " statusReasonPhrase - " + statusLine.getReasonPhrase());
                   HttpEntity entity = response.getEntity();
                   try
                   {
                	   result = inputStreamToByteArray(entity);
                	   http_error = false;
                	   
                	   Log.i("FromJava", "All ok (post), calling http_callback");
                	   
                	   http_callback();
                   }
                   catch (IOException e)
                   {
                	   Log.i("FromJava", "Calling http_callback, IO exception");
                	   http_error = true;
                	   http_callback();
                   }
                   return "";

    		   }
    		};  		
    	
    		new Thread()
    		{
			     public void run() 
			     {
	    		     try
	    		     {
			    		  DefaultHttpClient httpClient = getClient();
			    		  
			    		  httpMethod_post = new HttpPost(MainActivity.this.url);
			    		     
			    		  // The pairs must be set through http_post_set_param first; the list is
			    		  // encoded into the request body here.
			    		  httpMethod_post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    		  httpClient.execute(httpMethod_post, responseHandler);
	    		     }	
						   catch (ClientProtocolException e)
						   {
							   Log.i("FromJava", "Calling http_callback, Client protocol exception " + e);
			    		       http_error = true;
			    		       http_callback();
						   }
			    		   catch (IOException e)
			    		   {
			    			   Log.i("FromJava", "Calling http_callback, IO Exception (2) " + e);
			    			   http_error = true;
			 	               http_callback();
			    		   }
			     } 
		    }.start();
	    
    }
    
    
	/**
	 * Buffers the whole body in memory and records its length in result_size; a failing writeTo
	 * throws before result_size is updated, leaving it 0.
	 */
	public static byte[] inputStreamToByteArray(HttpEntity entity) throws IOException
	{
		result_size = 0;
		
		 ByteArrayOutputStream out = new ByteArrayOutputStream();
         // A response with no body, such as a 204, has no entity and gives an empty result.
         if (entity != null)
             entity.writeTo(out);
         
         byte[] return_value = out.toByteArray();
         
         result_size = return_value.length;
         
         return return_value;
	}

	
	/**
	 * Asks the enabled providers, last to first, for a last known fix and stops at the first
	 * non-null one; no new fix is requested. The result is {longitude, latitude}, longitude first,
	 * and stays {-1000, -1000} when no provider has a fix.
	 */
	public double[] get_a_location()
	{
		// Acquire a reference to the system Location Manager
		LocationManager locationManager = (LocationManager) 
				getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		Location l = null;

		for (int i=providers.size()-1; i>=0; i--) {
		        l = locationManager.getLastKnownLocation(providers.get(i));
		        if (l != null)
		        	break;
		}
		
		double ret[] = { -1000, -1000 };

		if (l!=null)
		{
            ret[0] = l.getLongitude();
            ret[1] = l.getLatitude();				
		}
	
		return ret;
	}
	

	/**
	 * Same search as get_a_location, returning {longitude, latitude, accuracy, age in seconds}.
	 * Accuracy stays -1000 when the fix has none. Example: a fix timestamped 5500 ms ago gives an
	 * age of 5.5.
	 */
	public double[] get_a_location2()
	{
		// Acquire a reference to the system Location Manager
		LocationManager locationManager = (LocationManager) 
				getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		Location l = null;

		for (int i=providers.size()-1; i>=0; i--) {
		        l = locationManager.getLastKnownLocation(providers.get(i));
		        if (l != null)
		        	break;
		}
		
		double ret[] = { -1000, -1000, -1000, -1000};

		if (l!=null)
		{
            ret[0] = l.getLongitude();
            ret[1] = l.getLatitude();
            
            if (l.hasAccuracy())
                ret[2] = l.getAccuracy();

            double age_in_seconds = (System.currentTimeMillis() - l.getTime() ) / 1000.0;
           
            ret[3] = age_in_seconds;
            
		}

		
		return ret;
	}

	
	/**
	 * The platform API level of the running device, for example 8 on Android 2.2.
	 */
	public int get_API_level()
	{
		return android.os.Build.VERSION.SDK_INT;
	}	
	
	
	/**
	 * Sends a registration request to the push service package and returns at once; the
	 * registration id is delivered later, and the "registered_for_push_notifications" handler
	 * action forwards it to the native callback.
	 */
	public void register_for_push_notifications(String sender_email)
	{
		Log.i("FromJava", "register_for_push_notifications: sender_email " + sender_email);
		
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		
		// Pending intent identifying this application to the registration service
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));

        registrationIntent.putExtra("sender", sender_email);
        
        startService(registrationIntent);		        		
	}
	
	
	/**
	 * Reads the MAC address from the current Wi-Fi connection info and returns the string exactly
	 * as the platform reports it.
	 */
	public String get_MAC_address()
	{
		WifiManager mainWifi;
	    WifiInfo currentWifi;
	    String WifiMac="";

	    mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    currentWifi = mainWifi.getConnectionInfo();
	    WifiMac = currentWifi.getMacAddress();
	    
	    return WifiMac;		
	}
    
    /**
     * Behaves as a plain AbsoluteLayout except for logging every size change of the overlay.
     */
    class MyAbsoluteLayout extends AbsoluteLayout
    {
      public MyAbsoluteLayout(Context context)
      {
        super(context);
      }

      @Override protected void onSizeChanged (int w, int h, int oldw, int oldh)
      {
        Log.i("FromJava", "MyAbsoluteLayout::onSizeChanged: w " + w + " h " + h + " oldw " + oldw + " oldh " + oldh);
        super.onSizeChanged(w, h, oldw, oldh);
      }
    };
	
}
