/*
 * Configures an RGB surface with a depth buffer, installs an OpenGLRenderer wired to the host
 * context and activity, and passes touch down, move and up events to native code.
 */
package com.evletor.atlantis1;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class OpenGLSurfaceView extends GLSurfaceView {

	public OpenGLSurfaceView(Context context, Activity mainActivity) {

		super(context);

		// Requests 8-bit red, green and blue, no alpha, a 16-bit depth buffer and no stencil;
		// config choosers must be set before setRenderer.
		setEGLConfigChooser(8, 8, 8, 0, 16, 0);
		setEGLConfigChooser(true);

		mRenderer = new OpenGLRenderer();
		setRenderer(mRenderer);

		// Provide the renderer with the context and the owning activity
		mRenderer.SetContext(context);
		mRenderer.SetActivity(mainActivity);

		getHolder().setFormat(PixelFormat.RGB_888);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) { nativeTouchDown(event.getX(), event.getY()); }
		if(event.getAction() == MotionEvent.ACTION_MOVE) { nativeTouchMove(event.getX(), event.getY()); }
		if(event.getAction() == MotionEvent.ACTION_UP) { nativeTouchUp(); }
		// Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
		return true;
	}


	private static native void nativeTouchDown(float x, float y);
	private static native void nativeTouchMove(float x, float y);
	private static native void nativeTouchUp();

	public OpenGLRenderer mRenderer;
}
