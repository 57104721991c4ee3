// The host's part of starting BFG: Robolectric stands in for the Android device. It builds
// BFGActivity through create, start, resume and visible, waits until the engine stand-in reports
// the loading complete, and prints what the engine received.
package host;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.torlera.bfg.BFGActivity;
import com.torlera.bfg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start()
	{
		// The device's id, as a device has one
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12b47d86");
		ActivityController<BFGActivity> controller = Robolectric.buildActivity(BFGActivity.class).create().start();
		BFGActivity activity = controller.get();
		ViewGroup layout = activity.findViewById(R.id.myLayout);
		View mainView = activity.findViewById(R.id.mainview);
		System.out.println("content view set: " + (layout != null) + ", MainView found: " + (mainView != null)
				+ ", splash shown: " + (layout != null && layout.getChildCount() == 4));
		controller.resume().visible();
		ShadowAMTRoot.await("onActivate");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("splash gone: " + (layout.getChildCount() == 3)
				+ ", touch listener set on MainView: " + (shadowOf(mainView).getOnTouchListener() == activity));
		System.out.println("engine calls:");
		String last = "";
		synchronized (ShadowAMTRoot.calls) {
			for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls) {
				String line = call.toString();
				if (!line.equals(last))
					System.out.println("  " + line);
				last = line;
			}
		}
		ShadowGLSurfaceView.stopAll();
	}
}
