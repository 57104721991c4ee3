package bfg;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;

import com.evriren.AMTRoot;
import com.evriren.billing_old.util.IabHelper;
import com.sun.net.httpserver.HttpServer;
import com.torlera.bfg.BFGActivity;

import host.ShadowAMTRoot;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OldPurchaseTest extends GameTest
{
	public static class OldStoreGame extends BFGActivity
	{
		@Override
		public boolean usePurchases()
		{
			return false;
		}
	}

	private OldStoreGame start()
	{
		return launch(OldStoreGame.class, new Intent());
	}

	/**
	 * Idles the main looper and runs an empty inGame task, so that checks that a callback is
	 * absent come after queued work has had its turn.
	 */
	private static void flush()
	{
		idle();
		inGame(() -> {});
	}

	@Test
	public void startBuyCancelsUnpaidAndBuysGranted()
	{
		// Only b is owned, so a ends cancelled with 1 and b is bought with 0, each carrying the
		// callback given to startBuy.
		IabHelper.grant("b");
		start();
		AMTRoot.startBuy("a", 7, 0);
		assertArrayEquals(new Object[] {"a", 1, 7}, ShadowAMTRoot.await("onBuyFinish"));
		AMTRoot.startBuy("b", 8, 0);
		assertArrayEquals(new Object[] {"b", 0, 8}, ShadowAMTRoot.await("onBuyFinish", 2).get(1));
	}

	@Test
	public void startBuyRefusesZeroCallbackWhileRestoringAndWhileBuying()
	{
		start();
		// Refused: a zero callback gets no result.
		AMTRoot.startBuy("a", 0, 0);
		// An empty product starts a restore, and the buy of a issued while it runs is dropped.
		AMTRoot.startBuy("", 7, 9);
		AMTRoot.startBuy("a", 8, 0);
		ShadowAMTRoot.await("onRestorePurchasesFinish");
		// Accepted now that the restore is done; the two calls after it arrive while it is
		// unfinished and are dropped.
		AMTRoot.startBuy("a", 5, 0);
		AMTRoot.startBuy("b", 6, 0);
		AMTRoot.startBuy("", 3, 4);
		flush();
		List<Object[]> buys = ShadowAMTRoot.find("onBuyFinish");
		assertEquals(1, buys.size());
		assertArrayEquals(new Object[] {"a", 1, 5}, buys.get(0));
		assertEquals(1, ShadowAMTRoot.find("onRestorePurchasesFinish").size());
	}

	@Test
	public void serverVerifyRefusalCancelsAGrantedPurchase() throws Exception
	{
		StringBuilder body = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/verify.json", x -> {
			body.append(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "{\"status\":true,\"result\":{\"status\":false}}".getBytes();
			x.getResponseHeaders().add("Content-Type", "application/json");
			x.sendResponseHeaders(200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		server.start();
		try {
			// The handler sits at /verify.json, so the body is only captured if the game adds
			// .json to this URL; its answer refuses the receipt, which turns the owned product's
			// buy into a cancel.
			ShadowAMTRoot.verifyReceiptUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
			IabHelper.grant("a");
			OldStoreGame a = start();
			AMTRoot.initGSRequest("BFG/1.0", "application/json");
			AMTRoot.startBuy("a", 7, 0);
			assertArrayEquals(new Object[] {"a", 1, 7}, ShadowAMTRoot.await("onBuyFinish"));
			String form = URLDecoder.decode(body.toString(), "UTF-8");
			assertTrue(form, form.contains("signature_b64=") && form.contains("bundle_id=" + a.getPackageName()));
			// Takes the signed_data_b64 value up to the next &; (?s) lets the match cross line
			// breaks.
			String signed = form.replaceAll("(?s).*signed_data_b64=([^&]*).*", "$1");
			assertTrue(new String(Base64.decode(signed, Base64.DEFAULT)).contains("\"productId\":\"a\""));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void emptyProductRestoresOwnedSkus()
	{
		IabHelper.grant("a");
		IabHelper.grant("b");
		start();
		AMTRoot.startBuy("", 7, 9);
		// Owned products come first, in grant order, with code 2 and buy callback 7; then the
		// restore ends with its own callback 9.
		assertArrayEquals(new Object[] {9, false}, ShadowAMTRoot.await("onRestorePurchasesFinish"));
		List<Object[]> buys = ShadowAMTRoot.find("onBuyFinish");
		assertArrayEquals(new Object[] {"a", 2, 7}, buys.get(0));
		assertArrayEquals(new Object[] {"b", 2, 7}, buys.get(1));
	}

	@Test
	public void failedSetupSaysNotSupportedAndRefusesBuying()
	{
		IabHelper.failSetup();
		IabHelper.grant("a");
		start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Purchasing not supported", shadowOf(d).getMessage());
		AMTRoot.startBuy("a", 7, 0);
		AMTRoot.startBuy("", 7, 9);
		flush();
		assertTrue(ShadowAMTRoot.find("onBuyFinish").isEmpty());
		assertTrue(ShadowAMTRoot.find("onRestorePurchasesFinish").isEmpty());
	}
}
