package bfg;

import android.view.View;
import android.view.ViewGroup;

import com.torlera.bfg.BFGActivity;
import com.torlera.bfg.R;

import host.ShadowAMTRoot;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends GameTest
{
	@Test
	public void launchInitsTheEngineAndDropsTheSplash()
	{
		BFGActivity activity = launch();
		Object[] init = ShadowAMTRoot.await("init");
		assertEquals(activity.getApplicationInfo().sourceDir, init[0]);
		assertEquals("", init[1]);
		assertEquals(activity.getFilesDir().getAbsolutePath(), init[2]);
		assertEquals(activity.getResources().getDisplayMetrics().density, init[6]);
		ViewGroup layout = activity.findViewById(R.id.myLayout);
		assertEquals(3, layout.getChildCount());
		assertEquals(View.GONE, activity.findViewById(R.id.loadingText).getVisibility());
		assertEquals(activity, shadowOf((View) activity.findViewById(R.id.mainview)).getOnTouchListener());
	}
}
