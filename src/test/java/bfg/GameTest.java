/*
 * Gives each Robolectric test a fresh game: before it, the static state of ShadowAMTRoot and each
 * SDK class is reset, and after it ShadowGLSurfaceView.stopAll is called. launch brings the
 * activity up and blocks until the engine is activated. idle and inGame let a test wait for the
 * main looper and the game thread, where AsyncTask results and engine callbacks are delivered.
 */
package bfg;

import android.content.Intent;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.evriren.AMTActivity;
import com.evriren.billing_old.util.IabHelper;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.gameanalytics.android.GameAnalytics;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.jirbo.adcolony.AdColony;
import com.torlera.bfg.BFGActivity;
import com.vungle.sdk.VunglePub;

import host.ShadowAMTRoot;
import host.ShadowGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/** Starts the game as its host does, with every stand-in emptied first. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	/**
	 * Set by launch, so a test can go on to pause, stop or destroy the same activity.
	 */
	protected ActivityController<? extends AMTActivity> controller;

	@Before
	public void emptyStandIns()
	{
		ShadowAMTRoot.reset();
		Session.reset();
		WebDialog.reset();
		Games.reset();
		GooglePlayServicesUtil.reset();
		AdColony.reset();
		VunglePub.reset();
		GameAnalytics.reset();
		PurchasingManager.reset();
		IabHelper.reset();
	}

	@After
	public void stopRendering()
	{
		ShadowGLSurfaceView.stopAll();
	}

	protected BFGActivity launch()
	{
		return launch(BFGActivity.class, new Intent());
	}

	/** Builds the activity through create, start, resume and visible, and waits for its loading. */
	protected <T extends AMTActivity> T launch(Class<T> activityClass, Intent intent)
	{
		ActivityController<T> c = Robolectric.buildActivity(activityClass, intent).setup();
		controller = c;
		// setup() runs create through visible; onActivate is then awaited and the looper drained
		// again so work posted during activation has run.
		ShadowAMTRoot.await("onActivate");
		idle();
		return c.get();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs r on the game thread, as the engine calls AMTRoot, and waits for it. */
	protected static void inGame(final Runnable r)
	{
		final CountDownLatch done = new CountDownLatch(1);
		AMTActivity.get().runInGameThread(() -> {
			r.run();
			done.countDown();
		});
		try {
			// An interrupt becomes an AssertionError, so the test fails instead of going on before
			// r has run.
			done.await();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
