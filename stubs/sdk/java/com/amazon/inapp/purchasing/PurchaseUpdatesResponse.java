// Stand-in for the Amazon In-App Purchasing SDK (see PurchasingManager). Always one page; nothing is revoked.
package com.amazon.inapp.purchasing;

import java.util.HashSet;
import java.util.Set;

public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String mRequestId, mUserId;
	private final Set<Receipt> mReceipts;
	private final Offset mOffset;

	PurchaseUpdatesResponse(String requestId, String userId, Set<Receipt> receipts, Offset offset)
	{ mRequestId = requestId; mUserId = userId; mReceipts = receipts; mOffset = offset; }

	public String getRequestId() { return mRequestId; }
	public String getUserId() { return mUserId; }
	public Set<Receipt> getReceipts() { return mReceipts; }
	public Set<String> getRevokedSkus() { return new HashSet<>(); }
	public Offset getOffset() { return mOffset; }
	public boolean isMore() { return false; }

	/**
	 * Status here depends only on whether a user was set, while the real SDK reports the store's
	 * own outcome.
	 */
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{ return mUserId != null ? PurchaseUpdatesRequestStatus.SUCCESSFUL : PurchaseUpdatesRequestStatus.FAILED; }
}
