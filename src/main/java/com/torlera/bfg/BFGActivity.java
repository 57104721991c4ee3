/*
 * Supplies the AMTActivity settings for this app: its name, billing public key, sender id, no
 * expansion files, purchases enabled with five consumable items, and BFGRoot as its root object.
 */
package com.torlera.bfg;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BFGActivity extends AMTActivity {
	
	private static final String APP_NAME = "BFG";
	/**
	 * Passed to the billing helper by DefaultPurchaseObserver's constructor through
	 * getAppPublicKey.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Both expansion getters therefore return null.
	 */
	private static final ExpansionFile mExpansionFile = null;
	private static final ExpansionFile mExpansionPatchFile = null;
	
	/**
	 * Product ids returned by getConsumablePurchases; the list is shared and mutable.
	 */
	private static final List<String> msConsumableItems = new ArrayList<String>(Arrays.asList("500cr", "1200cr",	"2500cr", "6500cr",	"14000cr"));
	
	@Override
	public boolean getDebug() {
		return BuildConfig.DEBUG;
	}
	
	@Override
	public Class<?> getAppClass() {
		return BFGActivity.class;
	}

	@Override
	public Class<?> getRClass() {
		return R.class;
	}
	
	@Override
	public String getAppName() {
		return APP_NAME;
	}
	
	@Override
	public String getAppPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
	
	@Override
	public String getGCMSenderID() {
		return GCM_SENDER_ID;
	}
	
	@Override
	public ExpansionFile getExpansionFile() {
		return mExpansionFile;
	}
	
	@Override
	public ExpansionFile getExpansionPatchFile() {
		return mExpansionPatchFile;
	}
	
	@Override
	public boolean usePurchases() {
		return true;
	}
	
	@Override
	public List<String> getConsumablePurchases() {
		return msConsumableItems;
	}

	@Override
	public AMTRoot createRoot() {
		return new BFGRoot(this);
	}
}
