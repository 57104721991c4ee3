// Stand-in for the Google Play in-app billing v3 helper (see IabHelper).
package com.evriren.billing_old.util;

import java.util.List;

public class Inventory
{
	private final List<String> mOwned;

	Inventory(List<String> owned) { mOwned = owned; }

	public List<String> getAllOwnedSkus() { return mOwned; }
}
