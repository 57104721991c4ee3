// Stand-in for the Amazon In-App Purchasing SDK 1.0 (not served by any registry): only what
// AmazonPurchaseObserver calls. Nothing is paid: the signed-in user, the catalogue and the SKUs
// granted to a user are set by a test's call. Every answer is posted to the main thread and reads
// that state when it runs.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingManager
{
	private static BasePurchasingObserver sObserver;
	private static String sUser;
	private static boolean sFailItemData;
	private static int sIds;
	private static final Map<String, Item> sItems = new HashMap<>();
	private static final Map<String, Map<String, Receipt>> sGranted = new HashMap<>();
	private static final Set<Receipt> sBought = new HashSet<>();

	// Test control
	public static void setUser(String userId) { sUser = userId; }
	public static void sell(String sku, String title, String price) { sItems.put(sku, new Item(sku, title, price)); }
	public static void grant(String userId, String sku, Item.ItemType type) { granted(userId).put(sku, new Receipt(sku, type, "token-" + ++sIds)); }
	public static void failNextItemDataRequest() { sFailItemData = true; }

	public static void reset()
	{
		sObserver = null;
		sUser = null;
		sFailItemData = false;
		sIds = 0;
		sItems.clear();
		sGranted.clear();
		sBought.clear();
	}

	private static Map<String, Receipt> granted(String user)
	{
		return sGranted.computeIfAbsent(user, k -> new HashMap<>());
	}

	private static String answer(String id, Consumer<BasePurchasingObserver> c)
	{
		new Handler(Looper.getMainLooper()).post(() -> { if (sObserver != null) c.accept(sObserver); });
		return id;
	}

	public static void registerObserver(BasePurchasingObserver observer)
	{
		sObserver = observer;
		// Always reports sandbox mode, unlike the real SDK, where this flag depends on how the app
		// runs.
		answer(null, o -> o.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest()
	{
		String id = "" + ++sIds;
		return answer(id, o -> o.onGetUserIdResponse(new GetUserIdResponse(id, sUser)));
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		String id = "" + ++sIds;
		boolean fail = sFailItemData;
		sFailItemData = false;
		return answer(id, o -> {
			Map<String, Item> items = new HashMap<>();
			for (String s : skus)
				if (sItems.containsKey(s)) items.put(s, sItems.get(s));
			ItemDataResponse.ItemDataRequestStatus st = ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL;
			if (items.size() < skus.size()) st = ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
			if (sUser == null || fail)
			{
				st = ItemDataResponse.ItemDataRequestStatus.FAILED;
				items.clear();
			}
			o.onItemDataResponse(new ItemDataResponse(id, st, items));
		});
	}

	public static String initiatePurchaseRequest(String sku)
	{
		String id = "" + ++sIds;
		return answer(id, o -> {
			// A granted consumable answers ALREADY_ENTITLED on its second purchase, unlike the
			// real SDK. For example, grant(u, "gems", CONSUMABLE) followed by two purchases of
			// gems gives SUCCESSFUL and then ALREADY_ENTITLED.
			Receipt r = sItems.containsKey(sku) ? granted(sUser).get(sku) : null;
			PurchaseResponse.PurchaseRequestStatus st = !sItems.containsKey(sku) ? PurchaseResponse.PurchaseRequestStatus.INVALID_SKU
				: r == null ? PurchaseResponse.PurchaseRequestStatus.FAILED
				: sBought.add(r) ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
			o.onPurchaseResponse(new PurchaseResponse(id, sUser, st, r));
		});
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		String id = "" + ++sIds;
		// The offset passed in is ignored: every granted receipt comes back on each request.
		return answer(id, o -> o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, sUser,
			new HashSet<>(granted(sUser).values()), Offset.fromString(id))));
	}
}
