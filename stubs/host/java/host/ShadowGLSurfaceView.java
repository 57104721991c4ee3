// Stand-in for the GL driver under Robolectric, which has no GL: a shadow of android.opengl.GLSurfaceView.
// It keeps the renderer and the EGLContextFactory it is given and runs, on one render thread and in order:
// once the view is attached and has a size, the factory's createContext with a stand-in EGL10, then
// onSurfaceCreated, onSurfaceChanged and a frame about every 16 ms while not paused. queueEvent's
// runnables run on that thread in order. Its GL10 does nothing; its EGL10 makes fresh objects and says yes.
package host;

import android.opengl.GLSurfaceView;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView
{
	private static long msContexts = 0;
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
					: method.getReturnType() == int.class ? 0 : null);
	static final EGL10 EGL = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
			(proxy, method, args) -> {
				switch (method.getName()) {
				case "eglGetDisplay": return new EGLDisplay() {};
				case "eglCreatePbufferSurface": return new EGLSurface() {};
				case "eglCreateContext": // EGLContext's loader is not the sandbox's, so its own kind is made
					Constructor<?> context = EGL10.EGL_NO_CONTEXT.getClass().getDeclaredConstructor(long.class);
					context.setAccessible(true);
					return context.newInstance(++msContexts);
				}
				return method.getReturnType() == boolean.class ? Boolean.TRUE
						: method.getReturnType() == int.class ? 0 : null;
			});
	private static final List<Thread> msThreads = new ArrayList<Thread>();

	@RealObject GLSurfaceView mView;
	private final LinkedBlockingQueue<Runnable> mEvents = new LinkedBlockingQueue<Runnable>();
	private GLSurfaceView.Renderer mRenderer;
	private GLSurfaceView.EGLContextFactory mFactory;
	private volatile boolean mPaused, mDetached, mSurface;
	private int mWidth, mHeight;

	/** Ends every render thread; tests call it between tests. */
	public static synchronized void stopAll()
	{
		for (Thread t : msThreads)
			t.interrupt();
		msThreads.clear();
	}

	@Implementation
	protected void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory)
	{
		mFactory = factory;
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer)
	{
		mRenderer = renderer;
		mView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			final int w = r - l, h = b - t;
			if (w > 0 && h > 0 && (w != mWidth || h != mHeight)) {
				mWidth = w;
				mHeight = h;
				queueEvent(this::surfaceReady);
			}
		});
		mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) { mDetached = false; }
			public void onViewDetachedFromWindow(View v) { mDetached = true; }
		});
		Thread thread = new Thread(this::loop, "GLThread");
		thread.setDaemon(true);
		synchronized (ShadowGLSurfaceView.class) {
			msThreads.add(thread);
		}
		thread.start();
	}

	private void surfaceReady()
	{
		if (!mSurface) {
			EGLConfig config = new EGLConfig() {};
			if (mFactory != null)
				mFactory.createContext(EGL, EGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), config);
			mRenderer.onSurfaceCreated(GL, config);
			mSurface = true;
		}
		mRenderer.onSurfaceChanged(GL, mWidth, mHeight);
	}

	private void loop()
	{
		try {
			while (true) {
				Runnable event = mEvents.poll(16, TimeUnit.MILLISECONDS);
				try {
					if (event != null)
						event.run();
					else if (mSurface && !mPaused && !mDetached)
						mRenderer.onDrawFrame(GL);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch (InterruptedException e) {
			// stopped by stopAll
		}
	}

	@Implementation
	protected void queueEvent(Runnable r)
	{
		mEvents.add(r);
	}

	@Implementation
	protected void onPause()
	{
		mPaused = true;
	}

	@Implementation
	protected void onResume()
	{
		mPaused = false;
	}
}
