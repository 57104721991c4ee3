/*
 * Hosts a game engine, reached through static AMTRoot calls, inside an abstract full-screen
 * Activity whose subclasses supply app settings, the R class and the root object. onCreate builds
 * the root and the purchase, expansion, ad, social, game-service and analytics helpers.
 * onPreparingFinish inflates the layout and shows a splash, and the engine later reports progress
 * and completion, which removes the splash and turns on touch input. Lifecycle callbacks go
 * straight to the helpers on the UI thread; engine notifications are posted to the game thread
 * through the main view, and only once initial loading has completed. A static singleton, set in
 * onCreate and cleared at teardown, lets other code reach the activity, its preferences and its
 * debug flag.
 */
package com.evriren;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evriren.billing.PurchaseCenter;
import com.evriren.billing_old.PurchaseCenter_old;
import com.evriren.expansion.ExpansionPackManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the main view's touch listener only in hideSplash, so touches reach the engine
 * through onTouch only after the splash is gone.
 */
public abstract class AMTActivity extends Activity
                                   implements View.OnTouchListener
{
	private static final String TAG = "AMTActivity";
	
	/**
	 * Immutable record of one expansion file; its three values are fixed at construction.
	 */
	public static class ExpansionFile
	{
		public final boolean isMain;
		public final int 	fileVersion;
		public final long	fileSize;

		public ExpansionFile(boolean main, int version, long size)
		{
			isMain = main;
			fileVersion = version;
			fileSize = size;
		}
	}
	
	/**
	 * Of these hooks only createRoot, getDebug and getRClass are called in this class.
	 */
	public abstract String getAppName();
	public abstract String getAppPublicKey();
	public abstract AMTRoot createRoot();
	public abstract boolean getDebug();
	public abstract Class<?> getRClass();
	public abstract Class<?> getAppClass();
	public abstract ExpansionFile getExpansionFile();
	public abstract ExpansionFile getExpansionPatchFile();
	public abstract String getGCMSenderID();

	/**
	 * Null before onCreate and after destroyImpl2; the static accessors then fall back to null or
	 * false.
	 */
	private static AMTActivity msSingletone = null;
	MainView				mMainView;
	AMTRoot 				mRoot;
	PurchaseCenter			mPurchaseCenter;
	PurchaseCenter_old		mPurchaseCenter_old;
	ExpansionPackManager	mExpansionManager;
	/**
	 * With the default false, onCreate builds PurchaseCenter_old, so exactly one of the two
	 * purchase fields is set after creation.
	 */
	public boolean usePurchases()
	{
		return false;
	}
	public List<String> getConsumablePurchases()
	{
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		log(TAG, "OnCreate");
		
		super.onCreate( savedInstanceState );	
		// The singleton is set only after the first log call, so on a first launch "OnCreate" goes
		// to Log.v because isDebug still sees no activity.
		msSingletone = this;

		// The window feature must be requested before any content is set, which first happens in
		// onPreparingFinish.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		mRoot = createRoot();
		if (usePurchases())
			mPurchaseCenter = new PurchaseCenter(this);
		else
			mPurchaseCenter_old = new PurchaseCenter_old(this);
		
		mExpansionManager = new ExpansionPackManager(this);
		mAdCenter = new AdCenter();
		mFBManager = new FacebookManager();
		mGameCenter = new GameCenter();
		mAnalyticsCenter = new AnalyticsCenter();
	}
	
	/**
	 * Until this runs, mMainView is null and runInGameThread cannot be used; lifecycle paths avoid
	 * it because isSplashVisible stays true until loading completes.
	 */
	public void onPreparingFinish()
	{
		int layoutId = getRValue("layout.my_layout");
		setContentView(layoutId);
		
		mMainView = (MainView) findViewById(getRValue("id.mainview"));
		
		showSplash();
	}
	
	void destroyImpl()
	{
		log(TAG, "destroyImpl");
		// Before onPreparingFinish there is no game thread and no engine to shut down, so only
		// the Java-side cleanup runs.
		if (mMainView == null)
			destroyImpl2();
		else if (msSingletone != null)
		{
			// The engine shuts down on the game thread first, and only then is Java cleanup posted
			// back to the UI thread, so the root and helpers outlive the engine's shutdown.
			runInGameThread(new Runnable() {				
				@Override
				public void run() 
				{
					AMTRoot.shutdown();
					
					// Re-read through get() because by the time this runs the singleton may
					// already be cleared.
					AMTActivity activity = AMTActivity.get();
					if (activity != null)
					{
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								destroyImpl2();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Each helper is destroyed if present and then nulled; clearing the singleton last makes get()
	 * return null and isDebug false from then on.
	 */
	void destroyImpl2()
	{
		if (msSingletone != null)
		{
			removeBgTimers();
			if (mPurchaseCenter != null)
				mPurchaseCenter.destroy();
			mPurchaseCenter = null;
			if (mPurchaseCenter_old != null)
				mPurchaseCenter_old.destroy();
			mPurchaseCenter_old = null;
			mAdCenter = null;
			mFBManager = null;
			mGameCenter = null;
			mAnalyticsCenter = null;
			if (mRoot != null)
				mRoot.onDestroy();
			mRoot = null;
			if (mExpansionManager != null)
				mExpansionManager.onDestroy();
			mExpansionManager = null;
			msSingletone = null;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		log(TAG, "OnDestroy");
		
		destroyImpl();

		// Cleanup may still be pending on the game or UI thread when super.onDestroy returns.
		super.onDestroy();
	}
	
    public void finish()
    {
    	
    	super.finish();
    }

	public void gameInit()
	{
		Context context = getApplicationContext();
		String resFile = ExpansionPackManager.getExpansionFilePath(true);
		String resFilePatch = ExpansionPackManager.getExpansionFilePath(false);
		if (resFile == "")
		{
			// No expansion file: read resources from the installed package itself
			PackageManager pm = context.getPackageManager();
		    try
		    {
		    	String name = getApplicationContext().getPackageName();
			    ApplicationInfo ai = pm.getApplicationInfo( name, 0);
			    resFile = ai.sourceDir;
		    }
		    catch (android.content.pm.PackageManager.NameNotFoundException e)
		    {
		        e.printStackTrace();
		        // A missing package path is fatal, so the checked exception is rethrown unchecked.
		        throw new RuntimeException("Unable to locate assets, aborting...");
		    }
		}
		String writablePath = context.getFilesDir().getAbsolutePath();
		// The engine receives the files directory both as its writable path and as its cache path.
		String cachePath = writablePath;
		String deviceID = getDeviceID();
		log(TAG, "Device Id is " + deviceID);
		
		AMTRoot.initFonts(getAssets());
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		

		// Display density is passed so the engine can scale; the empty sixth argument is passed as
		// is.
		AMTRoot.init(resFile, resFilePatch, writablePath, cachePath, deviceID, "", metrics.density);
		
		Intent intent = getIntent();
    	// A launch from a local notification carries its id, which is delivered before onActivate;
    	// onNewIntent handles the same extra for an already running activity.
    	if (intent.hasExtra("localNotificationTag"))
    	{
    		int notificationId = intent.getExtras().getInt("localNotificationTag");
    		AMTRoot.onReceiveLocalNotification(notificationId);
    	}
		
		AMTRoot.onActivate();
	}
	
	public String getDeviceID() 
	{
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Returns false when no main view exists, letting the event continue.
		return mMainView != null ? mMainView.dumpEvent(e) : false;
	}
	
	@Override
	public void onBackPressed() {
		// During the splash the back press is dropped; afterwards only the engine is told, and
		// super.onBackPressed is never called, so the activity does not finish by itself.
		if (!isSplashVisible()) {
			runInGameThread(new Runnable() 
			{
				@Override
				public void run() {
					AMTRoot.onBackBtnPressed();
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
	
		switch(id)
		{
		case 1: // PRE_DIALOG_CONNECTION_ERROR
			// Title and message are resource ids from getRValue, which yields -1 if a name is not
			// found.
			dialog = PurchaseCenter.createDialog(getRValue("string.cannot_connect_title"),
									 getRValue("string.cannot_connect_message"));
			break;
		case 2: // PRE_DIALOG_BILLING_UNSUPPORTED
			dialog = PurchaseCenter.createDialog(getRValue("string.billing_not_supported_title"),
									 getRValue("string.billing_not_supported_message"));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	public void onInitialLoadingComplete()
	{	
		
		// Posted to the UI thread so the flag and view changes happen there; setting the flag
		// first stops the delayed splash runnable from revealing the progress widgets.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				mInitialLoadingComplete = true;
				hideSplash();
			}
		});
	}
	
	public void onInitialLoadingProgress(final int progress)
	{	
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Progress 42 shows as "Loading 42%"; nothing is shown if the layout lacks the
				// text view.
				TextView loadingText = (TextView) findViewById(getRValue("id.loadingText"));
				if (loadingText != null)
					loadingText.setText("Loading " + progress + "%");
			}
		});
	}
	
	View mSplashScreen = null;
	/**
	 * Only ever set to true here; it also gates every lifecycle notification to the engine.
	 */
	boolean mInitialLoadingComplete = false;
	
	public void showSplash()
	{	
		// A splash view already added is reused; the new one takes the main view's layout params
		// so it covers the same area.
		if (mSplashScreen == null)
		{
			RelativeLayout rel = (RelativeLayout) findViewById(getRValue("id.myLayout") );	    	
			mSplashScreen = new View(this);				
			rel.addView(mSplashScreen, mMainView.getLayoutParams() );	    	
		}
	
		int splashId = getRValue("drawable.splash_screen");
		mSplashScreen.setBackgroundResource(splashId);
		
		// Handler() binds to the calling thread's looper, so this runs on the UI thread; the
		// progress widgets appear only if loading is still unfinished 1500 ms later.
		Handler handler = new Handler();
		handler.postDelayed( new Runnable() 
			{
				@Override
				public void run()
				{
					if (!mInitialLoadingComplete)
					{
						TextView loadingText = (TextView) findViewById(getRValue("id.loadingText"));
						if(loadingText != null) 
						{
							loadingText.setVisibility(View.VISIBLE);
							loadingText.bringToFront();
						}
						ProgressBar loadingBar = (ProgressBar) findViewById(getRValue("id.loadingBar"));
						if(loadingBar != null) 
						{
							loadingBar.setVisibility(View.VISIBLE);
							loadingBar.bringToFront();
						}
					}
				}
			}
			, 1500
		);
	}
	
	/**
	 * Removes the splash and hides the progress widgets, then enables touch; mMainView must
	 * already be set.
	 */
	public void hideSplash()
	{		
		if (mSplashScreen != null)
		{
			RelativeLayout rel = (RelativeLayout) findViewById(getRValue("id.myLayout"));
			rel.removeView(mSplashScreen);
			mSplashScreen = null;
		}
		
		ProgressBar loadingBar = (ProgressBar) findViewById(getRValue("id.loadingBar"));
		if (loadingBar != null)
		{
			loadingBar.setVisibility(View.GONE);
		}
		TextView loadingText = (TextView) findViewById(getRValue("id.loadingText"));
		if (loadingText != null)
		{
			loadingText.setVisibility(View.GONE);
		}
		
		mMainView.setOnTouchListener(this);
	}

	public static AMTActivity get()
	{
		return msSingletone;
	}
	
	public static SharedPreferences getPreferences()
	{
		// Activity-private preferences of the current instance, or null when no activity exists.
		if (msSingletone != null)
			return msSingletone.getPreferences(Context.MODE_PRIVATE);
		else
			return null;
	}
	
	protected boolean isSplashVisible()
	{
		// Tracks the loading flag, not whether the splash view is attached.
		return !mInitialLoadingComplete;
	}
	
    AdCenter mAdCenter = null;
    FacebookManager mFBManager = null;
    GameCenter mGameCenter = null;
    AnalyticsCenter mAnalyticsCenter = null;
    
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	
    	// getIntent is not updated here; only the notification id is forwarded to the engine.
    	if (intent.hasExtra("localNotificationTag"))
    	{
    		int notificationId = intent.getExtras().getInt("localNotificationTag");
    		AMTRoot.onReceiveLocalNotification(notificationId);
    	}
    }
	
	protected void onResume()
	{
		log(TAG, "OnResume");
		super.onResume();
		
		if (mPurchaseCenter != null)
			mPurchaseCenter.resume();
		if (mPurchaseCenter_old != null)
			mPurchaseCenter_old.resume();
		if (mAnalyticsCenter != null)
			mAnalyticsCenter.resume();
		
		// The engine is reactivated only after loading; background timers left by onPause are
		// stopped first.
		if (!isSplashVisible()) {
			runInGameThread(new Runnable() {				
				@Override
				public void run() {
					// removeBgTimers clears both timers, though only the update timer is tested.
					if (mBGUpdateTimer != null)
						removeBgTimers();
					AMTRoot.onActivate();
				}
			});
		}
	}
	
	protected void onPause()
	{
		log(TAG, "OnPause");
		super.onPause();
		
		// When finishing, teardown starts here instead of waiting for onDestroy.
		if (isFinishing())
			destroyImpl();
		else
		{
			if (!isSplashVisible()) {
				if (mAnalyticsCenter != null)
					mAnalyticsCenter.pause();
				runInGameThread(new Runnable() {				
					@Override
					public void run() {
						// A positive result is the number of seconds to keep ticking the engine in
						// the background; 0 or less just deactivates. Example: 30 gives a process
						// call every 50 ms until the cancel task fires after 30000 ms.
						int runBgTime = AMTRoot.multiplayerNeedRunInBg();
						if (runBgTime > 0) {
							// Null checks keep a second onPause without a resume from stacking
							// more timers.
							if (mBGUpdateCancelTimer == null) {
								mBGUpdateCancelTimer = new Timer();
								mBGUpdateCancelTimer.schedule( new TimerTask() {
									@Override
									public void run() {
										// Timer tasks run on the timer's own thread, so engine
										// work is posted to the game thread instead of called
										// directly.
										runInGameThread(new Runnable() {
											@Override
											public void run() {
												// Cancels both timers, so later runs of this cancel
												// task stop once the posted call executes.
												removeBgTimers();
											}
										});
									}
								}, runBgTime * 1000, 9999999L);
							}
							if (mBGUpdateTimer == null) {
								mBGUpdateTimer = new Timer();
								mBGUpdateTimer.schedule( new TimerTask() {
									@Override
									public void run()
									{
										runInGameThread(new Runnable() {
											@Override
											public void run() {
												AMTRoot.process();
											}
										});
									}
								}, 0, 50);
							}
						}		
						// Runs in the same game-thread task, right after the timers are scheduled.
						AMTRoot.onDeactivate();
					}
				});
			}
		}
	}
	
	Timer mBGUpdateTimer = null;
	Timer mBGUpdateCancelTimer = null;
	protected void removeBgTimers()
	{
		if (mBGUpdateTimer != null)
		{
			// cancel then purge, and nulling lets the next onPause create fresh timers.
			mBGUpdateTimer.cancel();
			mBGUpdateTimer.purge();
			mBGUpdateTimer = null;
		}
		if (mBGUpdateCancelTimer != null)
		{
			mBGUpdateCancelTimer.cancel();
			mBGUpdateCancelTimer.purge();
			mBGUpdateCancelTimer = null;
		}
	}
	
	/**
	 * Starts true and is true from onStart until the end of onStop.
	 */
	boolean mIsActive = true;
	@Override
	protected void onStart()
	{
		log(TAG, "OnStart");
		mIsActive = true;
		if (mExpansionManager != null)
			mExpansionManager.onStart();
		super.onStart();
		
		// The engine returns to the foreground only after loading; helpers start regardless.
		if (!isSplashVisible())
			runInGameThread(new Runnable() {				
				@Override
				public void run() {
					AMTRoot.onResumeForeground();
				}
			});
		
		if (mPurchaseCenter != null)
			mPurchaseCenter.start(this);
		if (mPurchaseCenter_old != null)
			mPurchaseCenter_old.start(this);
		if (mAdCenter != null)
			mAdCenter.onAppActivate();
		if (mFBManager != null)
			mFBManager.onAppActivate();
		if (mGameCenter != null)
			mGameCenter.onStart();	
	}
	
	@Override
	protected void onStop()
	{
		log(TAG, "OnStop");
		if (mPurchaseCenter != null)
			mPurchaseCenter.stop();
		if (mPurchaseCenter_old != null)
			mPurchaseCenter_old.stop();
		if (mExpansionManager != null)
			mExpansionManager.onStop();
		
		// The engine is told to enter background asynchronously; super.onStop and the remaining
		// helpers do not wait for it.
		if (!isSplashVisible()) {
			runInGameThread(new Runnable() {
				@Override
				public void run() {
					AMTRoot.onEnterBackground();
				}
			});
		}
		
		super.onStop();
		if (mGameCenter != null)
			mGameCenter.onStop();	
		if (mFBManager != null)
			mFBManager.onAppDeactivate();
		if (mAdCenter != null)
			mAdCenter.onAppDeactivate();
		// Cleared last, after every helper has been stopped.
		mIsActive = false;
	}
	
	public boolean isActive() { return mIsActive; }

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
	  	super.onActivityResult(requestCode, resultCode, data);
	  	// Every non-null helper receives every result, so each must ignore request codes it does
	  	// not own.
	  	if (mFBManager != null)
	  		mFBManager.onActivityResult(requestCode, resultCode, data);
	  	if (mGameCenter != null)
	  		mGameCenter.onActivityResult(requestCode, resultCode, data);
	  	if (mPurchaseCenter != null)
	  		mPurchaseCenter.onActivityResult( requestCode, resultCode, data);
	  	if (mPurchaseCenter_old != null)
	  		mPurchaseCenter_old.onActivityResult(requestCode, resultCode, data);
	}
	
	
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean handled = false;
		
		// Focus is captured before dispatch, because normal dispatch may move it.
		View v = getCurrentFocus();		
		handled = super.dispatchTouchEvent(ev);
		
		if (v instanceof MyTextField)
		{
			int scrcoords[] = new int[2];
			v.getLocationOnScreen(scrcoords);
			
			// Converts raw screen coordinates into that field's parent coordinates so they
			// compare with getLeft/getRight. Example: field drawn at screen x 100 with left 20 and
			// a touch at raw x 150 gives x = 70.
			float x = ev.getRawX() + v.getLeft() - scrcoords[0];
			float y = ev.getRawY() + v.getTop() - scrcoords[1];
			
			// Example: with left 20 and right 200, x 70 is inside and editing continues; an up
			// event outside ends editing with false.
			if (ev.getAction() == MotionEvent.ACTION_UP && 
				(x < v.getLeft() || x >= v.getRight() ||
				y < v.getTop() || y > v.getBottom()))
			{ 
				((MyTextField) v).finishEditing(false);
			}
		}
		
		// The result of normal dispatch is returned unchanged by the text-field check.
		return handled;
	}
	
	PurchaseCenter getPurchaseCenter()
	{
		return mPurchaseCenter;
	}
	
	PurchaseCenter_old getPurchaseCenter_old()
	{
		return mPurchaseCenter_old;
	}
	
	AdCenter getAdCenter()
	{
		return mAdCenter;
	}
	
	public void setSleepModeEnable(boolean e)
	{
		// Enabling sleep mode lets the screen turn off, and disabling it keeps the screen on;
		// before the layout exists the call does nothing.
		if (mMainView != null)
			mMainView.setKeepScreenOn(!e);
	}
	
	public FacebookManager getFacebookManager() { return mFBManager; }
	public GameCenter getGameCenter() { return mGameCenter; }
	public AnalyticsCenter getAnalyticsCenter() { return mAnalyticsCenter; }
	
	ProgressBar mLoadingBar = null;
	TextView mLoadingText = null;
	
	ProgressDialog mWaitDialog = null;
	public void setWaitDialogVisible(boolean v)
	{
		if (v)
		{
			// At most one dialog exists; repeated show requests keep the current one.
			if (mWaitDialog == null) 
				mWaitDialog = ProgressDialog.show(this, "", "Please wait...", true);		
		}
		else
		{
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
		}
	}
	
	public static boolean isDebug()
	{
		// Without an activity this reports false, so log falls back to Log.v.
		if (msSingletone != null)
			return msSingletone.getDebug();
		else
			return false;
	}
	
	/**
	 * Returns true when the message went to Log.d and false when it went to Log.v.
	 */
	public static boolean log(String tag, String msg)
	{
		if (isDebug())
		{
			Log.d(tag, msg);
			return true;
		}
		else
		{
			Log.v(tag, msg);
			return false;
		}
	}
	
	// Looks up a resource id such as "id.mainview" in the app's R class by reflection
	public int getRValue(String name)
	{
		// -1 is returned when the R class is null, no nested class matches, or the field lookup or
		// read fails.
		int result = -1;
		String parts[] = name.split("\\.");
    
		Class<?> rClass = getRClass();
		if (rClass != null && parts.length != 0)
		{
			Class<?>[] classes = rClass.getDeclaredClasses();
			
			for (Class<?> currentClass : classes)
			{
				String currentClassName = currentClass.getSimpleName();
				// The first part picks the nested class by simple name:
				// "string.cannot_connect_title" reads R.string.cannot_connect_title.
				if (currentClassName.equals(parts[0]))
				{
					try
					{
						Field field = currentClass.getDeclaredField(parts[1]);
						// A null receiver reads the static field; a non-Integer value fails the
						// cast and is logged.
						Object val = field.get(null);
						result = (Integer)val;
					}
					catch (NoSuchFieldException e)
					{
						log("amt", "Couldn't get field " + parts[1] + "!!!");
					}
					catch( Exception e )
					{
						log( "amt", "Value of field '" + name + "' is not an Integer!" );
					}
					// Stops after the first nested class whose name matches, whether or not its
					// field was found.
					break;
				}
			}
		}
	
		return result; 
	}
	
	public void runInGameThread(Runnable r)
	{
		// Queues work on the main view's event queue, so mMainView must have been set by
		// onPreparingFinish.
		mMainView.queueEvent(r);
	}
}
