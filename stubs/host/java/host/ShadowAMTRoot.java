// Stand-in for the C++ engine (libBFG), which is not rebuilt: a Robolectric shadow of AMTRoot's native
// methods. It records every call with its arguments (arrays copied) in order, answers the engine's
// questions with what a test set, and, like the engine when its first loading is done, reports the
// loading complete from init.
package host;

import android.graphics.Bitmap;
import android.os.Looper;

import com.evriren.AMTRoot;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * Replaces AMTRoot's static methods under Robolectric so that no engine runs. Each method only
 * appends its name and arguments to calls. Arrays are copied element by element and bitmaps as
 * immutable copies, so the caller's later changes do not show. A method that returns a value
 * answers with what a test put in the public static fields. init itself calls AMTRoot's progress
 * and completion callbacks, then returns true.
 */
@Implements(AMTRoot.class)
public class ShadowAMTRoot
{
	/** One recorded native call. */
	public static class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		public String toString()
		{
			StringBuilder s = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++)
				s.append(i > 0 ? ", " : "").append(show(args[i]));
			return s.append(')').toString();
		}
	}

	public static final List<Call> calls = new ArrayList<Call>();
	/** Answers set by a test. */
	public static final Map<Integer, String> adServiceParams = new HashMap<Integer, String>();
	public static volatile String verifyReceiptUrl = "";
	public static volatile boolean amazonBuild = false;
	public static volatile int runInBgSeconds = 0;
	public static volatile boolean downloadGoesOn = true;

	public static void reset()
	{
		synchronized (calls) {
			calls.clear();
		}
		adServiceParams.clear();
		verifyReceiptUrl = "";
		amazonBuild = false;
		runInBgSeconds = 0;
		downloadGoesOn = true;
	}

	/** The argument lists of the calls of that name so far. */
	public static List<Object[]> find(String name)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		synchronized (calls) {
			for (Call c : calls)
				if (c.name.equals(name))
					found.add(c.args);
		}
		return found;
	}

	/** Runs the main looper until that many calls of that name have come (10 s at most). */
	public static List<Object[]> await(String name, int count)
	{
		long end = System.currentTimeMillis() + 10000;
		List<Object[]> found;
		while ((found = find(name)).size() < count) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the engine got " + found.size() + " of " + count + " " + name + " calls; other calls: " + others());
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return found;
	}

	public static Object[] await(String name)
	{
		return await(name, 1).get(0);
	}

	static List<Call> others()
	{
		List<Call> others = new ArrayList<Call>();
		synchronized (calls) {
			for (Call c : calls)
				if (!c.name.equals("process"))
					others.add(c);
		}
		return others;
	}

	static String show(Object a)
	{
		if (a instanceof byte[])
			return new String((byte[]) a);
		if (a instanceof Bitmap)
			return "Bitmap " + ((Bitmap) a).getWidth() + "x" + ((Bitmap) a).getHeight();
		if (a instanceof String)
			return "\"" + a + "\"";
		if (a == null || !a.getClass().isArray())
			return String.valueOf(a);
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < Array.getLength(a); i++)
			s.append(i > 0 ? ", " : "").append(show(Array.get(a, i)));
		return s.append(']').toString();
	}

	static Object copy(Object a)
	{
		if (a instanceof Bitmap)
			return ((Bitmap) a).copy(((Bitmap) a).getConfig(), false);
		if (a == null || !a.getClass().isArray())
			return a;
		Object c = Array.newInstance(a.getClass().getComponentType(), Array.getLength(a));
		for (int i = 0; i < Array.getLength(a); i++)
			Array.set(c, i, copy(Array.get(a, i)));
		return c;
	}

	static void record(String name, Object... args)
	{
		for (int i = 0; i < args.length; i++)
			args[i] = copy(args[i]);
		synchronized (calls) {
			calls.add(new Call(name, args));
		}
	}

	@Implementation
	protected static String getAdServiceParams(int serviceId)
	{
		record("getAdServiceParams", serviceId);
		String params = adServiceParams.get(serviceId);
		return params != null ? params : "";
	}

	@Implementation
	protected static boolean isAmazonBuild()
	{
		record("isAmazonBuild");
		return amazonBuild;
	}

	@Implementation
	protected static String getVerifyReceiptUrl()
	{
		record("getVerifyReceiptUrl");
		return verifyReceiptUrl;
	}

	@Implementation
	protected static boolean init(String resourcesPath, String patchPath, String documentsPath, String cachePath, String deviceId, String versionName, float zoomFactor)
	{
		record("init", resourcesPath, patchPath, documentsPath, cachePath, deviceId, versionName, zoomFactor);
		AMTRoot.onInitialLoadingProgress(100);
		AMTRoot.onInitialLoadingComplete();
		return true;
	}

	@Implementation
	protected static int multiplayerNeedRunInBg()
	{
		record("multiplayerNeedRunInBg");
		return runInBgSeconds;
	}

	@Implementation
	protected static boolean onDownloadProgress(String url, int callbackAddress, int percents, int downloaded)
	{
		record("onDownloadProgress", url, callbackAddress, percents, downloaded);
		return downloadGoesOn;
	}

	@Implementation
	protected static boolean onDownloadStreaming(String url, int callbackAddress, byte[] data, int size)
	{
		record("onDownloadStreaming", url, callbackAddress, data, size);
		return downloadGoesOn;
	}

	@Implementation protected static void onActivate() { record("onActivate"); }
	@Implementation protected static void onDeactivate() { record("onDeactivate"); }
	@Implementation protected static void process() { record("process"); }
	@Implementation protected static void onResumeForeground() { record("onResumeForeground"); }
	@Implementation protected static void onEnterBackground() { record("onEnterBackground"); }
	@Implementation protected static void onBackBtnPressed() { record("onBackBtnPressed"); }
	@Implementation protected static void shutdown() { record("shutdown"); }

	@Implementation
	protected static void onInputEvent(float[] pointers, int pointersCount, float[] allPointers, int allPointersCount, int eventType)
	{
		record("onInputEvent", pointers, pointersCount, allPointers, allPointersCount, eventType);
	}

	@Implementation
	protected static void onSurfaceChanged(int width, int height)
	{
		record("onSurfaceChanged", width, height);
	}

	@Implementation
	protected static void onRenderTextComplete(Bitmap bmp, int width, int height)
	{
		record("onRenderTextComplete", bmp, width, height);
	}

	@Implementation
	protected static void onDownloadComplete(String url, int callbackAddress, byte[] data, int size)
	{
		record("onDownloadComplete", url, callbackAddress, data, size);
	}

	@Implementation
	protected static void onRequestDataSizeComplete(String url, int size, int callbackAddress)
	{
		record("onRequestDataSizeComplete", url, size, callbackAddress);
	}

	@Implementation
	protected static void onSendComplete(byte[] data, int responseCode, int callbackAddress)
	{
		record("onSendComplete", data, responseCode, callbackAddress);
	}

	@Implementation
	protected static void onMessageBoxClosed(int callbackAddress)
	{
		record("onMessageBoxClosed", callbackAddress);
	}

	@Implementation
	protected static void onTextEntered(String text, int listener, boolean returnPressed)
	{
		record("onTextEntered", text, listener, returnPressed);
	}

	@Implementation
	protected static void onBuyFinish(String productIdentifier, int result, int callbackAddress)
	{
		record("onBuyFinish", productIdentifier, result, callbackAddress);
	}

	@Implementation
	protected static void onPurchaseRequestProductInfoFinish(String[] products, String[] titles, String[] prices, int callbackAddress)
	{
		record("onPurchaseRequestProductInfoFinish", products, titles, prices, callbackAddress);
	}

	@Implementation
	protected static void onPurchaseFinish(String[] products, int[] results, String[] orders, byte[][] receipts, int callbackAddress)
	{
		record("onPurchaseFinish", products, results, orders, receipts, callbackAddress);
	}

	@Implementation
	protected static void onRestorePurchasesFinish(int callbackAddress, boolean result)
	{
		record("onRestorePurchasesFinish", callbackAddress, result);
	}

	@Implementation
	protected static void onAdPrepared(int serviceId, boolean success, int callbackAddress)
	{
		record("onAdPrepared", serviceId, success, callbackAddress);
	}

	@Implementation
	protected static void onAdReward(int serviceId, int reward, int callbackAddress)
	{
		record("onAdReward", serviceId, reward, callbackAddress);
	}

	@Implementation
	protected static void onGSRequestResult(String url, int responseCode, int callbackAddress, byte[] data, int dataSize)
	{
		record("onGSRequestResult", url, responseCode, callbackAddress, data, dataSize);
	}

	@Implementation
	protected static void onFacebookResult(int action, boolean result, int callbackAddress, byte[] data, int dataSize)
	{
		record("onFacebookResult", action, result, callbackAddress, data, dataSize);
	}

	@Implementation
	protected static void onReceivePushNotification(String message)
	{
		record("onReceivePushNotification", message);
	}

	@Implementation
	protected static void onRegisterPushNotification(boolean success, String text, int callbackAddress)
	{
		record("onRegisterPushNotification", success, text, callbackAddress);
	}

	@Implementation
	protected static void onReceiveLocalNotification(int tag)
	{
		record("onReceiveLocalNotification", tag);
	}

	@Implementation
	protected static void onGameCenterLoggedInStatusChanged(boolean loggedIn, int callbackAddress)
	{
		record("onGameCenterLoggedInStatusChanged", loggedIn, callbackAddress);
	}

	@Implementation
	protected static void onGameCenterGetFriendsComplete(String friends, int callbackAddress)
	{
		record("onGameCenterGetFriendsComplete", friends, callbackAddress);
	}
}
