package bfg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.torlera.bfg.BFGActivity;
import com.torlera.bfg.R;

import host.ShadowAMTRoot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends GameTest
{
	@Test
	public void launchInitsTheEngineAndDropsTheSplash()
	{
		BFGActivity activity = launch();
		// init receives the APK path, an empty string, the files directory and, at index 6, the
		// screen density.
		Object[] init = ShadowAMTRoot.await("init");
		assertEquals(activity.getApplicationInfo().sourceDir, init[0]);
		assertEquals("", init[1]);
		assertEquals(activity.getFilesDir().getAbsolutePath(), init[2]);
		assertEquals(activity.getResources().getDisplayMetrics().density, init[6]);
		ViewGroup layout = activity.findViewById(R.id.myLayout);
		// Three children remain once the splash view is removed; with the splash there are four.
		assertEquals(3, layout.getChildCount());
		assertEquals(View.GONE, activity.findViewById(R.id.loadingText).getVisibility());
		assertEquals(activity, shadowOf((View) activity.findViewById(R.id.mainview)).getOnTouchListener());
		// Tests bit 1024 of the window flags: flags % 2048 keeps the low eleven bits, which reach
		// 1024 only when that bit is set; for example 1152 % 2048 is 1152.
		assertTrue(activity.getWindow().getAttributes().flags % (2 * 1024) >= 1024);
	}

	@Test
	public void splashShowsProgressAndHoldsTheEngineBack()
	{
		// Not yet visible: no surface, so the loading is unfinished
		BFGActivity activity = Robolectric.buildActivity(BFGActivity.class).create().start().get();
		TextView text = activity.findViewById(R.id.loadingText);
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.myLayout)).getChildCount());
		// After 1.5 s on the main looper, the loading text and bar are showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingBar).getVisibility());
		// The engine's progress reaches the text as a percentage on the next idle.
		AMTRoot.onInitialLoadingProgress(40);
		idle();
		assertEquals("Loading 40%", text.getText().toString());
		// Back presses during loading are not passed to the engine.
		activity.onBackPressed();
		assertTrue(ShadowAMTRoot.find("onBackBtnPressed").isEmpty());
	}

	@Test
	public void lifecycleReachesTheEngineAndDestroyShutsItDown()
	{
		BFGActivity activity = launch();
		// Each lifecycle step maps to its own engine call; this onActivate is the second, the
		// first coming at launch.
		controller.pause();
		ShadowAMTRoot.await("onDeactivate");
		controller.stop();
		ShadowAMTRoot.await("onEnterBackground");
		controller.start();
		ShadowAMTRoot.await("onResumeForeground");
		controller.resume();
		ShadowAMTRoot.await("onActivate", 2);
		activity.onBackPressed();
		ShadowAMTRoot.await("onBackBtnPressed");
		controller.pause().stop().destroy();
		ShadowAMTRoot.await("shutdown");
		idle();
		// After shutdown no activity is registered and no loading context can be made.
		assertNull(AMTActivity.get());
		assertFalse(AMTRoot.createContextForLoading());
		// destroyed before its first start, with no game thread yet
		Robolectric.buildActivity(BFGActivity.class).create().destroy();
		assertNull(AMTActivity.get());
	}

	@Test
	public void pausedGameTicksForTheTimeTheEngineAsksOrUntilResumed() throws Exception
	{
		launch();
		// frames stop, so that only the background ticks process
		((GLSurfaceView) AMTActivity.get().findViewById(R.id.mainview)).onPause();
		// With one second asked for, the process count must stay the same over 0.3 s once 1.3 s
		// have passed. With 30 s asked for, ticking goes on until resume, and then the count stops
		// again because the GL view stays paused.
		ShadowAMTRoot.runInBgSeconds = 1;
		controller.pause();
		int ticks = ShadowAMTRoot.await("process", 5).size();
		Thread.sleep(1300);
		ticks = ShadowAMTRoot.find("process").size();
		Thread.sleep(300);
		assertEquals(ticks, ShadowAMTRoot.find("process").size());

		ShadowAMTRoot.runInBgSeconds = 30;
		controller.resume();
		controller.pause();
		ShadowAMTRoot.await("process", ticks + 5);
		controller.resume();
		ShadowAMTRoot.await("onActivate", 3);
		Thread.sleep(200);
		ticks = ShadowAMTRoot.find("process").size();
		Thread.sleep(300);
		assertEquals(ticks, ShadowAMTRoot.find("process").size());
	}

	@Test
	public void touchesBecomeInputEventsOnlyWhenPointersMove() throws Exception
	{
		BFGActivity activity = launch();
		View view = activity.findViewById(R.id.mainview);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		MotionEvent still = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 20, 0);
		// The batch only moves the pointer to (10.4, 20.3) and must yield no event, while the move
		// to (15, 25) does; so down, that move and up give exactly three events, with kinds 0, 1
		// and 2 in the fifth argument.
		still.addBatch(t + 5, 10.4f, 20.3f, 1, 1, 0);
		view.dispatchTouchEvent(still);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_MOVE, 15, 25, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 15, 25, 0));
		List<Object[]> events = ShadowAMTRoot.await("onInputEvent", 3);
		Thread.sleep(50);
		assertEquals(3, ShadowAMTRoot.find("onInputEvent").size());
		// Eight slots hold x and y pairs, and the unused ones read -1.
		assertArrayEquals(new float[] {10, 20, -1, -1, -1, -1, -1, -1}, (float[]) events.get(0)[0], 0);
		assertEquals(0, events.get(0)[4]);
		assertEquals(1, events.get(1)[4]);
		assertEquals(2, events.get(2)[4]);
		assertEquals(4, events.get(2)[1]);
	}

	@Test
	public void surfaceGivesTheLargerSideFirstAndFramesProcess()
	{
		BFGActivity activity = launch();
		View view = activity.findViewById(R.id.mainview);
		Object[] size = ShadowAMTRoot.await("onSurfaceChanged");
		// The larger side comes first, whatever the orientation.
		assertEquals(Math.max(view.getWidth(), view.getHeight()), size[0]);
		assertEquals(Math.min(view.getWidth(), view.getHeight()), size[1]);
		ShadowAMTRoot.await("process", 3);
	}

	static boolean render(String text, int maxW, int size, int maxH, boolean center, boolean ellipsis)
	{
		// Passes UTF-8 bytes with the second argument false, whereas UTF-32LE text goes with true;
		// a maxH of 0 lets the text wrap to any height.
		return AMTRoot.renderText(text.getBytes(StandardCharsets.UTF_8), false, maxW, "none", size, 0xFFFFFF, 0, maxH, center, false, ellipsis);
	}

	/** Renders "Hi" and counts the pixels drawn. */
	static int inked(int underline)
	{
		// Counts every pixel with non-zero alpha in the latest rendered bitmap.
		assertTrue(AMTRoot.renderText("Hi".getBytes(StandardCharsets.UTF_8), false, 300, "none", 20, 0xFFFFFF, underline, 0, false, false, false));
		List<Object[]> done = ShadowAMTRoot.find("onRenderTextComplete");
		Bitmap b = (Bitmap) done.get(done.size() - 1)[0];
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				n += Color.alpha(b.getPixel(x, y)) != 0 ? 1 : 0;
		return n;
	}

	@Test
	public void renderTextWrapsShrinksAndTruncates()
	{
		launch();
		assertTrue(AMTRoot.renderText("Hi".getBytes(Charset.forName("UTF-32LE")), true, 300, "none", 20, 0, 0, 0, false, true, false));
		Object[] one = ShadowAMTRoot.find("onRenderTextComplete").get(0);
		Bitmap bitmap = (Bitmap) one[0];
		int w = (Integer) one[1], h = (Integer) one[2];
		// Both sides are powers of two, having one bit set, and since the width is below 2w it is
		// the smallest one holding w; for example, w = 37 gives 64.
		assertTrue(w > 0 && w <= bitmap.getWidth() && bitmap.getWidth() < 2 * w && Integer.bitCount(bitmap.getWidth()) == 1);
		assertTrue(h > 0 && h <= bitmap.getHeight() && Integer.bitCount(bitmap.getHeight()) == 1);

		assertTrue(render("aaaa bbbb cccc dddd", 80, 20, 0, true, false));
		Object[] wrapped = ShadowAMTRoot.find("onRenderTextComplete").get(1);
		assertTrue((Integer) wrapped[1] <= 80);
		// At 80 wide, the four words wrap onto at least three line heights.
		assertTrue((Integer) wrapped[2] >= 3 * h);

		assertTrue(render("aaaa bbbb cccc dddd", 80, 20, h, false, false));
		Object[] shrunk = ShadowAMTRoot.find("onRenderTextComplete").get(2);
		// Capped at one line height without ellipsis, the text is shrunk to fit.
		assertTrue((Integer) shrunk[2] <= h);

		assertTrue(render("aaaa bbbb cccc dddd", 80, 20, h, false, true));
		Object[] cut = ShadowAMTRoot.find("onRenderTextComplete").get(3);
		// With ellipsis the text is cut instead, keeping more than half a line height and at most
		// one pixel over.
		assertTrue((Integer) cut[2] <= h + 1 && (Integer) cut[2] > h / 2);

		int plain = inked(0);
		// Underline 2 adds ink, and rendering plain again matches the first count, so the
		// underline does not carry over.
		assertTrue(inked(2) > plain);
		assertEquals(plain, inked(0));
	}

	@Test
	public void renderTextGivesUpWithoutACallback()
	{
		launch();
		// Empty text, a width of 1 for W and 200 line breaks each return false and leave no
		// onRenderTextComplete call.
		assertFalse(render("", 100, 20, 0, false, false));
		assertFalse(render("W", 1, 20, 0, false, false));
		assertFalse(render(new String(new char[200]).replace('\0', '\n'), 100, 20, 0, false, false));
		assertTrue(ShadowAMTRoot.find("onRenderTextComplete").isEmpty());
	}

	@Test
	public void messageBoxTellsTheEngineWhenClosed()
	{
		launch();
		// Callback 0 closes silently; only 77 is reported, and only once.
		AMTRoot.showMessageBox("Title", "Text", 0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AMTRoot.showMessageBox("Title", "Text", 77);
		idle();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Text", shadowOf(box).getMessage().toString());
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(77, ShadowAMTRoot.await("onMessageBoxClosed")[0]);
		assertEquals(1, ShadowAMTRoot.find("onMessageBoxClosed").size());
	}

	EditText textField(int listener, int keyboard, boolean center)
	{
		// Places a field with left margin 30, at most 5 characters and the text abc; the 200 ms
		// idle lets it take focus and select its text before it is returned.
		assertTrue(AMTRoot.createTextField(30, 40, 200, 60, "none", 16, 5, "abc", 0xFF000000, listener, keyboard, center, false, false));
		idle();
		ViewGroup layout = AMTActivity.get().findViewById(R.id.myLayout);
		EditText field = (EditText) layout.getChildAt(layout.getChildCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return field;
	}

	@Test
	public void textFieldIsPlacedAndSendsItsTextOnDone()
	{
		launch();
		EditText field = textField(9, 1, true);
		assertEquals(30, ((ViewGroup.MarginLayoutParams) field.getLayoutParams()).leftMargin);
		assertTrue(field.hasFocus());
		assertEquals(0, field.getSelectionStart());
		assertEquals(3, field.getSelectionEnd());
		// Keyboard 1 gives a number field, and center true centres the text.
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals(Gravity.CENTER_HORIZONTAL, field.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(5, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());
		field.setText("hello");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done sends the text, the listener and true, then takes the field out of the layout.
		assertArrayEquals(new Object[] {"hello", 9, true}, ShadowAMTRoot.await("onTextEntered"));
		assertNull(field.getParent());
		// email and URI keyboards
		for (int keyboard : new int[] {2, 4}) {
			field = textField(0, keyboard, false);
			assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
			assertTrue(AMTRoot.remvoeTextFieldForced());
		}
	}

	@Test
	public void textFieldCancelsOnBackOrOutsideTouchAndForcedRemovalIsSilent()
	{
		BFGActivity activity = launch();
		EditText field = textField(6, 0, false);
		// Robolectric's activity keeps its focus apart from the window's
		shadowOf(activity).setCurrentFocus(field);
		long t = SystemClock.uptimeMillis();
		// The touch at (5, 300) falls outside the field, so the entry ends with the initial text
		// and false.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 300, 0));
		assertArrayEquals(new Object[] {"abc", 6, false}, ShadowAMTRoot.await("onTextEntered"));

		field = textField(5, 0, false);
		// Back before the keyboard also ends the entry, again with false.
		field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertArrayEquals(new Object[] {"abc", 5, false}, ShadowAMTRoot.await("onTextEntered", 2).get(1));

		field = textField(7, 0, false);
		// Forced removal sends nothing and returns whether a field was there, so the second call
		// returns false.
		assertTrue(AMTRoot.remvoeTextFieldForced());
		assertNull(field.getParent());
		assertFalse(AMTRoot.remvoeTextFieldForced());
		// removed before it takes the focus
		assertTrue(AMTRoot.createTextField(30, 40, 200, 60, "none", 16, 5, "abc", 0, 8, 0, false, false, false));
		idle();
		assertNull(activity.getWindow().getCurrentFocus());
		assertTrue(AMTRoot.remvoeTextFieldForced());
		inGame(() -> {});
		// Only the touch and back entries were recorded; neither forced removal added one.
		assertEquals(2, ShadowAMTRoot.find("onTextEntered").size());
	}

	@Test
	public void waitDialogSleepModeEmailAndExit()
	{
		BFGActivity activity = launch();
		AMTRoot.setWaitDialogVisible(true);
		ProgressDialog wait = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		AMTRoot.setWaitDialogVisible(false);
		assertFalse(wait.isShowing());

		// Background mode off keeps the screen on, and turning it on lets the screen turn off.
		AMTRoot.deviceBGModeEnable(false);
		idle();
		assertTrue(activity.findViewById(R.id.mainview).getKeepScreenOn());
		AMTRoot.deviceBGModeEnable(true);
		idle();
		assertFalse(activity.findViewById(R.id.mainview).getKeepScreenOn());

		assertTrue(AMTRoot.sendEmail("a@b.c", "Subject", "Body"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The email intent travels inside a chooser as its EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"a@b.c"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));

		AMTRoot.exitApp();
		assertTrue(activity.isFinishing());
		// After exitApp, the pause leads to shutdown.
		controller.pause();
		ShadowAMTRoot.await("shutdown");
	}

	@Test
	public void platformFacts() throws Exception
	{
		BFGActivity activity = launch();
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel (5)");
		// Round brackets in the model name become square ones.
		assertEquals("Pixel [5]", AMTRoot.getPlatformParam(0));
		assertEquals("androidOS", AMTRoot.getPlatformParam(1));
		assertEquals(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(), AMTRoot.getPlatformParam(4));
		assertEquals("com.torlera.bfg", AMTRoot.getPlatformParam(5));
		assertEquals("", AMTRoot.getPlatformParam(6));
		assertEquals(Locale.getDefault().getLanguage(), AMTRoot.getLanguage());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State up = NetworkInfo.State.CONNECTED, down = NetworkInfo.State.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, up));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, up));
		// Net type is 1 while Wi-Fi is connected, 2 with only mobile connected and 0 with neither.
		assertEquals(1, AMTRoot.getNetType());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, down));
		assertEquals(2, AMTRoot.getNetType());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, down));
		assertEquals(0, AMTRoot.getNetType());

		try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
			// Strips every non-digit from the first meminfo line, so a line such as MemTotal:
			// 8000000 kB reads as 8000000.
			assertEquals(Long.parseLong(meminfo.readLine().replaceAll("\\D", "")), AMTRoot.getTotalRAMkB());
		}
	}

	@Test
	public void loadingContextIsSharedWithTheMainOne()
	{
		launch();
		assertTrue(AMTRoot.createContextForLoading());
		// Only one loading context exists at a time, so a second create and a second release are
		// both refused.
		assertFalse(AMTRoot.createContextForLoading());
		assertTrue(AMTRoot.releaseContextForLoading());
		assertFalse(AMTRoot.releaseContextForLoading());
	}

	@Test
	public void resourcesAreFoundByName()
	{
		BFGActivity activity = launch();
		assertEquals(R.layout.my_layout, activity.getRValue("layout.my_layout"));
		assertEquals(R.string.app_name, activity.getRValue("string.app_name"));
		// An unknown name, or a string without both a type and a name, gives -1.
		assertEquals(-1, activity.getRValue("id.nothing"));
		assertEquals(-1, activity.getRValue("layout"));
	}
}
