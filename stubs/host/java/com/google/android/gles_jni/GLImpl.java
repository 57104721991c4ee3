// Stand-in for the GL driver's GL binding, whose native library Robolectric lacks: EGL10's
// EGL_NO_CONTEXT holds one. It has no native part and draws nothing.
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL
{
}
