// Stand-in for the Amazon In-App Purchasing SDK (see PurchasingManager): a catalogue entry.
package com.amazon.inapp.purchasing;

public final class Item
{
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String mSku, mTitle, mPrice;

	Item(String sku, String title, String price) { mSku = sku; mTitle = title; mPrice = price; }

	public String getSku() { return mSku; }
	public String getTitle() { return mTitle; }
	public String getPrice() { return mPrice; }
}
