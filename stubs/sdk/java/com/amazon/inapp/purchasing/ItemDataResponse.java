// Stand-in for the Amazon In-App Purchasing SDK (see PurchasingManager).
package com.amazon.inapp.purchasing;

import java.util.Map;

public final class ItemDataResponse
{
	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final String mRequestId;
	private final ItemDataRequestStatus mStatus;
	private final Map<String, Item> mItems;

	ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> items)
	{ mRequestId = requestId; mStatus = status; mItems = items; }

	public String getRequestId() { return mRequestId; }
	public ItemDataRequestStatus getItemDataRequestStatus() { return mStatus; }
	public Map<String, Item> getItemData() { return mItems; }
}
