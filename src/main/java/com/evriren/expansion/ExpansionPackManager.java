package com.evriren.expansion;

import com.evriren.AMTActivity;

import java.io.File;

/**
 * Finds the game's expansion files and finishes the activity's preparation on its first start.
 */
public class ExpansionPackManager
{
	private final AMTActivity mActivity;
	private boolean mPrepared = false;

	public ExpansionPackManager(AMTActivity activity)
	{
		mActivity = activity;
	}

	/**
	 * The path of the main or patch expansion file in the app's OBB folder, named as Google Play
	 * delivers it, when it is there with its declared size; "" otherwise.
	 */
	public static String getExpansionFilePath(boolean main)
	{
		AMTActivity activity = AMTActivity.get();
		AMTActivity.ExpansionFile file = activity == null ? null
				: main ? activity.getExpansionFile() : activity.getExpansionPatchFile();
		if (file != null)
		{
			String name = (main ? "main." : "patch.") + file.fileVersion + "." + activity.getPackageName() + ".obb";
			File obb = new File(activity.getObbDir(), name);
			if (obb.isFile() && obb.length() == file.fileSize)
				return obb.getAbsolutePath();
		}
		return "";
	}

	public void onStart()
	{
		// The content view is set up once, on the first start.
		if (!mPrepared)
		{
			mPrepared = true;
			mActivity.onPreparingFinish();
		}
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}
}
