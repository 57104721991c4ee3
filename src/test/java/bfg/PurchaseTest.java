package bfg;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.billing.AmazonPurchaseObserver;
import com.torlera.bfg.BFGActivity;
import com.torlera.bfg.R;

import host.ShadowAMTRoot;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends GameTest
{
	/**
	 * Launching with a user records two onPurchaseFinish calls, so later results in these tests
	 * are read from index 2 on.
	 */
	private BFGActivity start()
	{
		PurchasingManager.setUser("u1");
		BFGActivity a = launch();
		ShadowAMTRoot.await("onPurchaseFinish", 2);
		return a;
	}

	/** The observer's AsyncTasks clear its busy state after the engine is told: waits for them. */
	private static void tasksDone() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
	}

	/**
	 * Receipts are compared as text; a cancelled purchase carries a receipt of one zero byte.
	 */
	private static void assertPurchase(Object[] c, String product, int result, String order, String receipt, int cb)
	{
		assertArrayEquals(new String[] {product}, (String[]) c[0]);
		assertArrayEquals(new int[] {result}, (int[]) c[1]);
		assertArrayEquals(new String[] {order}, (String[]) c[2]);
		assertEquals(receipt, new String(((byte[][]) c[3])[0]));
		assertEquals(cb, c[4]);
	}

	@Test
	public void productInfoComesOnlyWithAUserAndACallback() throws Exception
	{
		AmazonPurchaseObserver.setUserId("");
		PurchasingManager.sell("a", "Gold", "$1");
		PurchasingManager.sell("b", "Gems", "$2");
		launch();
		// No user is set yet, so this request is dropped; the pause and resume pick up u1, which
		// is reported through onPurchaseFinish.
		AMTRoot.purchaseRequestProductInfo(new String[] {"a"}, 5);
		PurchasingManager.setUser("u1");
		controller.pause().resume();
		ShadowAMTRoot.await("onPurchaseFinish");
		AMTRoot.purchaseRequestProductInfo(new String[] {"a"}, 0);
		// The request with callback 0 above is refused; of b and c only b is on sale, so c is left
		// out of the answer.
		AMTRoot.purchaseRequestProductInfo(new String[] {"b", "c"}, 7);
		Object[] c = ShadowAMTRoot.await("onPurchaseRequestProductInfoFinish");
		assertArrayEquals(new Object[] {new String[] {"b"}, new String[] {"Gems"}, new String[] {"$2"}, 7}, c);
		tasksDone();
		PurchasingManager.failNextItemDataRequest();
		// A failed item request still answers, with empty arrays and its callback.
		AMTRoot.purchaseRequestProductInfo(new String[] {"a"}, 8);
		c = ShadowAMTRoot.await("onPurchaseRequestProductInfoFinish", 2).get(1);
		assertArrayEquals(new Object[] {new String[0], new String[0], new String[0], 8}, c);
	}

	@Test
	public void purchaseCancelsUnpaidAndBuysGrantedAndRefusesWhileBusy() throws Exception
	{
		PurchasingManager.sell("a", "Gold", "$1");
		PurchasingManager.sell("b", "Gems", "$2");
		PurchasingManager.grant("u1", "b", Item.ItemType.SUBSCRIPTION);
		start();
		// a is on sale but not owned, so it ends cancelled; the buy of b arrives while a is
		// pending and is dropped.
		AMTRoot.purchaseStart("a", "o1", 7);
		AMTRoot.purchaseStart("b", "o2", 8);
		assertPurchase(ShadowAMTRoot.await("onPurchaseFinish", 3).get(2), "a", 1, "o1", "\0", 7);
		tasksDone();
		// Dropped for its zero callback.
		AMTRoot.purchaseSubscribe("b", "o3", 0);
		// the store's SKU is its own string, as the real SDK's
		AMTRoot.purchaseSubscribe(new String("b"), "o3", 9);
		assertPurchase(ShadowAMTRoot.await("onPurchaseFinish", 4).get(3), "b", 0, "o3", "token-1", 9);
		tasksDone();
		AMTRoot.purchaseStart("a", "o4", 10);
		assertPurchase(ShadowAMTRoot.await("onPurchaseFinish", 5).get(4), "a", 1, "o4", "\0", 10);
	}

	@Test
	public void collectForgottenIsRefusedAndRestoreReturnsReceiptsKeepingTheOffset()
	{
		PurchasingManager.grant("u1", "a", Item.ItemType.ENTITLED);
		start();
		// Refused, so the third result is the restore's, with code 2 and an empty order id.
		AMTRoot.purchaseCollectForgotten(5);
		AMTRoot.purchaseRestore(9);
		Object[] c = ShadowAMTRoot.await("onPurchaseFinish", 3).get(2);
		assertPurchase(c, "a", 2, "", "token-1", 9);
		assertEquals("6", AMTActivity.getPreferences().getString("offset", null));
	}

	@Test
	public void aPurchaseAnsweredForAnotherUserSwitchesToThatUser()
	{
		PurchasingManager.sell("a", "Gold", "$1");
		PurchasingManager.grant("u2", "b", Item.ItemType.ENTITLED);
		start();
		// The answer to the next purchase is for u2, so the game switches to that user and then
		// reports u2's item b as restored with callback 0.
		PurchasingManager.setUser("u2");
		AMTRoot.purchaseStart("a", "o1", 7);
		List<Object[]> c = ShadowAMTRoot.await("onPurchaseFinish", 4);
		assertPurchase(c.get(2), "a", 1, "o1", "\0", 7);
		assertPurchase(c.get(3), "b", 2, "", "token-1", 0);
	}

	@Test
	public void dialogsShowTheirStrings()
	{
		BFGActivity a = launch();
		a.showDialog(1);
		assertDialog(a, R.string.cannot_connect_title, R.string.cannot_connect_message);
		a.showDialog(2);
		assertDialog(a, R.string.billing_not_supported_title, R.string.billing_not_supported_message);
	}

	private static void assertDialog(BFGActivity a, int title, int message)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(title), shadowOf(d).getTitle());
		assertEquals(a.getString(message), shadowOf(d).getMessage());
	}
}
