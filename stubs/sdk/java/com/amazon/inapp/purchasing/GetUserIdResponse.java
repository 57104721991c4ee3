// Stand-in for the Amazon In-App Purchasing SDK (see PurchasingManager). Fails with no signed-in user.
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse
{
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final String mRequestId, mUserId;

	GetUserIdResponse(String requestId, String userId) { mRequestId = requestId; mUserId = userId; }

	public String getRequestId() { return mRequestId; }
	public String getUserId() { return mUserId; }

	public GetUserIdRequestStatus getUserIdRequestStatus()
	{ return mUserId != null ? GetUserIdRequestStatus.SUCCESSFUL : GetUserIdRequestStatus.FAILED; }
}
