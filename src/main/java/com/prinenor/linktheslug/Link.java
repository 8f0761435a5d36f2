package com.prinenor.linktheslug;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Game activity that hands itself and its GL surface to GoogleBilling and forwards activity
 * results to the billing helper.
 */
public class Link extends Cocos2dxActivity{
	
	private static final String TAG = "link";
	
    static {
         // Loaded in a static initializer so the native methods resolve before any instance runs.
         System.loadLibrary("link");
    }
	
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

		// Give the location of the activity and the glsurfaceview to GoogleBilling so it can be used in its threads
		GoogleBilling.setup(this,getGLSurfaceView());
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * params must have even length, alternating key and value. An odd length makes params[i+1]
	 * throw. Example: {"level","3"} logs level=3.
	 */
	public static void logGameEvent(String eventName, String[] params) {
		Log.d(TAG, "logGameEvent: " + eventName + " with " + params.length + " params ");

		if (params.length == 0) {
			FlurryAgent.logEvent(eventName);
		}else{
			Map<String, String> eventParams = new HashMap<String, String>();

			// params holds alternating keys and values
			for (int i=0;i<params.length;i=i+2) {
				eventParams.put(params[i], params[i+1]);
			}

			FlurryAgent.logEvent(eventName, eventParams);
		}

	}

	// Pass activity results to the in-app billing helper first.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Before init() or after stop() there is no helper, so results go straight to the
		// superclass.
		if (GoogleBilling.mHelper == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// Pass on the activity result to the helper for handling
		if (!GoogleBilling.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
}
