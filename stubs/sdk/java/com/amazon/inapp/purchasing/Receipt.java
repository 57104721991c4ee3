// Stand-in for the Amazon In-App Purchasing SDK (see PurchasingManager). Subscription periods are not modelled.
package com.amazon.inapp.purchasing;

public final class Receipt
{
	private final String mSku, mToken;
	private final Item.ItemType mType;

	Receipt(String sku, Item.ItemType type, String token) { mSku = sku; mType = type; mToken = token; }

	public String getSku() { return mSku; }
	public Item.ItemType getItemType() { return mType; }
	public String getPurchaseToken() { return mToken; }
	public String getSubscriptionPeriod() { return null; }
}
