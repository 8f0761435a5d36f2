// Stand-in for the cocos2d-x engine's activity: shows a GLSurfaceView whose queued events run through the view's post.
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	private GLSurfaceView mGLSurfaceView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLSurfaceView = new GLSurfaceView(this) {
			@Override
			public void queueEvent(Runnable r) {
				// Main thread, not GL thread as GLSurfaceView.
				post(r);
			}
		};
		setContentView(mGLSurfaceView);
	}

	public GLSurfaceView getGLSurfaceView() {
		return mGLSurfaceView;
	}
}
