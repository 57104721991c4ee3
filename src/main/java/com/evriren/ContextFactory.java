/*
 * Creates the GLSurfaceView's OpenGL ES 2 context and keeps it in static fields together with the
 * EGL interface and config. createSharedContext uses them to make a second context that shares the
 * main context's objects, bound to a 1x1 pbuffer on the calling thread. createSharedContext can
 * succeed only after createContext has run, and only one shared context exists until
 * releaseSharedContext destroys it.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class ContextFactory implements GLSurfaceView.EGLContextFactory{
	/**
	 * Attribute key that is paired with 2 in the attribute lists to request an ES 2 context.
	 */
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	
	private static EGL10 msEGL = null;
	private static EGLContext msMainContext = null; 
	private static EGLContext msSharedContext = null; 
	private static EGLConfig msCurrentConfig = null;
	
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        
        msMainContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
        
        msEGL = egl;
        msCurrentConfig = eglConfig;
        
        return msMainContext;
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
    	// Only the tracked main context is forgotten; destroying any other context leaves sharing
    	// available.
    	if (msMainContext == context)
    		msMainContext = null;
    	
        egl.eglDestroyContext(display, context);
    }
    
    // -------------------------------------------------------------------------------------------------

    public static boolean createSharedContext() {
    	boolean res = false;
    	
    	// Returns false with no side effects when the main context is missing or a shared context
    	// already exists.
    	if (msEGL != null && msSharedContext == null && msMainContext != null && msCurrentConfig != null) {
    		EGLDisplay eglDisplay = msEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    		
        	// A pbuffer gives the shared context a surface to be current on without a window.
        	int[] surfaceAttrs = new int[] {
    	            EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE
    	        };
    		EGLSurface eglSurface = msEGL.eglCreatePbufferSurface(eglDisplay, msCurrentConfig, surfaceAttrs);
    		
    		int[] context_attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
    		msSharedContext = msEGL.eglCreateContext(eglDisplay, msCurrentConfig, msMainContext, context_attrib_list);
    		
    		// Binds the context to whichever thread calls this; on failure the context is
    		// destroyed and cleared so that a later call can retry.
    		res = msEGL.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, msSharedContext);
    		
    		if (!res) {
    			msEGL.eglDestroyContext(eglDisplay, msSharedContext);
    			msSharedContext = null;
    		}
    	}
    	
    	return res;
    }
    
    // -------------------------------------------------------------------------------------------------
    
    public static boolean releaseSharedContext() {
    	boolean res = false;
    	
    	if (msSharedContext != null && msEGL != null) {
    		EGLDisplay eglDisplay = msEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    		// The field is cleared only when destruction succeeds, so a failed release can be
    		// repeated.
    		res = msEGL.eglDestroyContext(eglDisplay, msSharedContext); 
    		
    		if (res)
    			msSharedContext = null;
    	}
    	
    	return res;
    }    
}
