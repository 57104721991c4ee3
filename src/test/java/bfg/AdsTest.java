/*
 * Checks AMTRoot's ad calls in a launched game by awaiting the callbacks ShadowAMTRoot records and
 * comparing their argument arrays whole. start configures service 3 with the given AdColony string
 * and service 4 for VunglePub. As the expected answers show, 3 plays AdColony ads and 4 plays
 * Vungle ads, each only after giveAd.
 */
package bfg;

import com.evriren.AMTRoot;
import com.jirbo.adcolony.AdColony;
import com.vungle.sdk.VunglePub;

import host.ShadowAMTRoot;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class AdsTest extends GameTest
{
	void start(String adColony)
	{
		ShadowAMTRoot.adServiceParams.put(3, adColony);
		ShadowAMTRoot.adServiceParams.put(4, "vungleApp");
		launch();
	}

	static List<Object[]> rewards(int count)
	{
		// After the awaited rewards, an empty game-thread task lets anything still queued there
		// arrive, so the exact count also catches an extra reward.
		List<Object[]> r = ShadowAMTRoot.await("onAdReward", count);
		inGame(() -> {});
		assertEquals(count, ShadowAMTRoot.find("onAdReward").size());
		return r;
	}

	@Test
	public void prepareAdReportsTheFirstReadyServiceWhenIdle()
	{
		start("app|zone1");
		VunglePub.giveAd();
		AMTRoot.prepareAd(new int[0], 1);
		AMTRoot.prepareAd(new int[] {3, 4}, 2);
		AMTRoot.prepareAd(new int[] {3}, 3);
		List<Object[]> r = ShadowAMTRoot.await("onAdPrepared", 2);
		assertArrayEquals(new Object[] {4, true, 2}, r.get(0));
		assertArrayEquals(new Object[] {-1, false, 3}, r.get(1));
		AMTRoot.showAd(10, new int[] {4}, 4);
		AMTRoot.prepareAd(new int[] {4}, 5);
		rewards(1);
		// Still two answers: request 1 with no services and request 5, made while ad 4 was
		// showing, get none.
		assertEquals(2, ShadowAMTRoot.find("onAdPrepared").size());
	}

	@Test
	public void showAdPaysWhenWatchedAndRefusesASecondWhileRunning()
	{
		start("app|zone1");
		AdColony.giveAd("zone1");
		VunglePub.giveAd();
		AMTRoot.showAd(50, new int[] {3, 4}, 7);
		AMTRoot.showAd(60, new int[] {4}, 8);
		// Ad 7 plays on 3, the first in its list, and pays 50; ad 8, asked while it ran, never
		// answers.
		assertArrayEquals(new Object[] {3, 50, 7}, rewards(1).get(0));
		AdColony.giveAd("zone1", false);
		AMTRoot.showAd(50, new int[] {3}, 9);
		assertArrayEquals(new Object[] {3, 0, 9}, rewards(2).get(1));
	}

	@Test
	public void showAdFallsBackPastUnknownAndEmptyServices()
	{
		start("app|zone1");
		VunglePub.giveAd();
		AMTRoot.showAdWithoutReward(6);
		// -1, -1 means nothing was shown: with only zone1 configured there is no unrewarded zone.
		assertArrayEquals(new Object[] {-1, -1, 6}, rewards(1).get(0));
		AMTRoot.showAd(50, new int[] {9, 3, 4}, 7);
		assertArrayEquals(new Object[] {4, 50, 7}, rewards(2).get(1));
		AMTRoot.showAd(50, new int[] {3, 4, -1}, 8);
		assertArrayEquals(new Object[] {-1, -1, 8}, rewards(3).get(2));
	}

	@Test
	public void vungleViewCountsFromEightyPercent()
	{
		start("app|zone1");
		// 24 of 30 is exactly 80% and pays 50; 23 of 30 pays 0.
		VunglePub.giveAd(24, 30);
		AMTRoot.showAd(50, new int[] {4}, 1);
		assertArrayEquals(new Object[] {4, 50, 1}, rewards(1).get(0));
		VunglePub.giveAd(23, 30);
		AMTRoot.showAd(50, new int[] {4}, 2);
		assertArrayEquals(new Object[] {4, 0, 2}, rewards(2).get(1));
	}

	@Test
	public void showAdWithoutRewardPlaysTheUnrewardedZone()
	{
		start("app|zone1|zone2");
		AdColony.giveAd("zone2");
		AMTRoot.showAdWithoutReward(5);
		assertArrayEquals(new Object[] {3, 0, 5}, rewards(1).get(0));
		AMTRoot.showAdWithoutReward(6);
		assertArrayEquals(new Object[] {-1, -1, 6}, rewards(2).get(1));
	}
}
