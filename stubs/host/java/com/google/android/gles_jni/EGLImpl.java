// Stand-in for the GL driver's EGL binding, whose native library Robolectric lacks: loading EGL10's
// constants builds one as the default EGL, and this one has no native part. The project's EGL calls
// go to host.ShadowGLSurfaceView's EGL10.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL;

public class EGLImpl implements EGL
{
}
