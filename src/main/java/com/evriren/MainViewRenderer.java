/*
 * Forwards GLSurfaceView callbacks to the game. gameInit runs once, on the first surface creation;
 * surface sizes pass on as (longer, shorter); and each frame calls AMTRoot.process.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainViewRenderer implements GLSurfaceView.Renderer
{
	private boolean mGameInited = false;
		
	// GLSurfaceView.Renderer
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{		
		if (!mGameInited)
		{
			AMTActivity.get().gameInit();
			mGameInited = true;
		}
	}
		
	public void onSurfaceChanged (GL10 gl, int w, int h)
	{
		if (gl == null)
		{
			return; 
		}
		
		// For example, 720x1280 is passed on as 1280, 720.
		if (w > h)
			AMTRoot.onSurfaceChanged(w, h);
		else
			AMTRoot.onSurfaceChanged(h, w);
	}
	
	public void onDrawFrame(GL10 gl)
	{
		if (gl == null)
		{
			return; 
		}
		
		AMTRoot.process();
	}
}
