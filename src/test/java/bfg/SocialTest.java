package bfg;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.evriren.AMTRoot;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.torlera.bfg.BFGActivity;

import host.ShadowAMTRoot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialTest extends GameTest
{
	/**
	 * Waits for the n-th result and checks only its leading values against head, so the later
	 * values can be left unchecked.
	 */
	static Object[] fb(int n, Object... head)
	{
		Object[] r = ShadowAMTRoot.await("onFacebookResult", n).get(n - 1);
		assertArrayEquals(head, Arrays.copyOf(r, head.length));
		return r;
	}

	/**
	 * Parses the payload at index 3 into maps and lists.
	 */
	static Object plist(Object[] r) throws Exception
	{
		return Plist.objectFromXml(new String((byte[]) r[3]));
	}

	static Map<String, Object> friend(String id, String name, boolean installed)
	{
		return Map.of("id", id, "name", name, "installed", installed);
	}

	@Test
	public void facebookLoginSendsTheProfileBehindTheWaitDialog() throws Exception
	{
		Session.setAccount("42", "Ann", null, "female");
		launch();
		AMTRoot.facebookAction(0, "", 5);
		// Runs a single main-looper task, which shows the wait dialog; the result arrives
		// afterwards and hides it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Object[] r = fb(1, 0, true, 5);
		assertFalse(wait.isShowing());
		// No email was given, so the payload's email is built from the id.
		assertEquals(Map.of("token", "token-42", "name", "Ann", "id", "42", "email", "42@facebook.com", "sex", "female"), plist(r));
	}

	@Test
	public void facebookFailsLoginWithoutAccountAndUnknownActions() throws Exception
	{
		launch();
		AMTRoot.facebookAction(0, "", 1);
		assertEquals(Map.of("error", "No account signed in"), plist(fb(1, 0, false, 1)));
		AMTRoot.facebookAction(1, "", 2);
		// Action 1 succeeds with no payload and 0 in the following slot.
		fb(2, 1, true, 2, null, 0);
		AMTRoot.facebookAction(7, "", 3);
		assertEquals(Map.of("error", "Unknown action!"), plist(fb(3, 7, false, 3)));
	}

	@Test
	public void facebookDropsCallsWhileAnActionIsPending()
	{
		Session.setAccount("42", "Ann", "ann@x.org", "female");
		launch();
		AMTRoot.facebookAction(0, "", 1);
		// These three calls arrive while the login is pending and are dropped, so only callbacks 1
		// and 5 are answered.
		AMTRoot.facebookAction(1, "", 2);
		AMTRoot.facebookGetFriends(0, 3);
		AMTRoot.facebookInviteFriendsToGame("Play", "7", 4);
		fb(1, 0, true, 1);
		AMTRoot.facebookAction(1, "", 5);
		fb(2, 1, true, 5);
		inGame(() -> {});
		assertEquals(2, ShadowAMTRoot.find("onFacebookResult").size());
	}

	@Test
	public void facebookGetFriendsFiltersByGame() throws Exception
	{
		Session.setAccount("42", "Ann", "ann@x.org", "female");
		Session.addFriend("1", "Al", true);
		Session.addFriend("2", "Bo", false);
		launch();
		// Mode 0 lists all friends, 1 those with the game installed and 2 those without.
		AMTRoot.facebookGetFriends(0, 1);
		assertEquals(List.of(friend("1", "Al", true), friend("2", "Bo", false)), plist(fb(1, 3, true, 1)));
		AMTRoot.facebookGetFriends(1, 2);
		assertEquals(List.of(friend("1", "Al", true)), plist(fb(2, 3, true, 2)));
		AMTRoot.facebookGetFriends(2, 3);
		assertEquals(List.of(friend("2", "Bo", false)), plist(fb(3, 3, true, 3)));
	}

	@Test
	public void facebookInviteSucceedsOnlyWithARequestId() throws Exception
	{
		Session.setAccount("42", "Ann", "ann@x.org", "female");
		launch();
		AMTRoot.facebookInviteFriendsToGame("Play", "1,2", 1);
		fb(1, 4, true, 1);
		// A cancelled dialog makes the invite fail.
		WebDialog.setCancelled(true);
		AMTRoot.facebookInviteFriendsToGame("Play", "1,2", 2);
		assertEquals(Map.of("error", "Canceled invite"), plist(fb(2, 4, false, 2)));
	}

	@Test
	public void activityResultReportsWhetherTheSessionIsOpen()
	{
		Session.setAccount("42", "Ann", "ann@x.org", "female");
		BFGActivity activity = launch();
		// No session is open yet, so this result reports nothing. Once logged in, a result reports
		// action 2 with callback 0, and a cancel reports failure. While a login is pending, a
		// cancel answers it as well, so both of those results carry callback 3.
		activity.onActivityResult(64206, Activity.RESULT_OK, null);
		AMTRoot.facebookAction(0, "", 1);
		fb(1, 0, true, 1);
		activity.onActivityResult(64206, Activity.RESULT_OK, null);
		fb(2, 2, true, 0);
		AMTRoot.facebookAction(1, "", 2);
		fb(3, 1, true, 2);
		activity.onActivityResult(64206, Activity.RESULT_CANCELED, null);
		fb(4, 2, false, 0);
		Session.reset();
		AMTRoot.facebookAction(0, "", 3);
		activity.onActivityResult(64206, Activity.RESULT_CANCELED, null);
		fb(5, 2, false, 3);
		fb(6, 0, false, 3);
		idle();
		inGame(() -> {});
		assertEquals(6, ShadowAMTRoot.find("onFacebookResult").size());
	}

	@Test
	public void gameCenterLogsInThePlayerAndListsFriendsOnce()
	{
		Games.setAccount("Bob", "p1");
		Games.addInvitablePlayer("Al", "a");
		Games.addInvitablePlayer("Cy", "c");
		launch();
		assertTrue(AMTRoot.gameCenterIsSupported());
		// Refused before login.
		assertFalse(AMTRoot.gameCenterGetFriends(3));
		AMTRoot.gameCenterSetStatusChecker(7);
		AMTRoot.gameCenterLogin();
		assertArrayEquals(new Object[] {true, 7}, ShadowAMTRoot.await("onGameCenterLoggedInStatusChanged"));
		assertEquals("Bob", AMTRoot.gameCenterGetPlayerName());
		assertEquals("p1", AMTRoot.gameCenterGetPlayerId());
		assertTrue(AMTRoot.gameCenterGetFriends(4));
		// Refused while the first request is pending; the answer joins the player ids with |.
		assertFalse(AMTRoot.gameCenterGetFriends(5));
		assertArrayEquals(new Object[] {"a|c", 4}, ShadowAMTRoot.await("onGameCenterGetFriendsComplete"));
	}

	@Test
	public void gameCenterLoginFailsWithoutAccount()
	{
		launch();
		AMTRoot.gameCenterSetStatusChecker(7);
		AMTRoot.gameCenterLogin();
		assertArrayEquals(new Object[] {false, 7}, ShadowAMTRoot.await("onGameCenterLoggedInStatusChanged"));
		assertEquals("", AMTRoot.gameCenterGetPlayerName());
		assertEquals("", AMTRoot.gameCenterGetPlayerId());
		assertFalse(AMTRoot.gameCenterGetFriends(3));
	}

	@Test
	public void gameCenterNeedsPlayServices()
	{
		// With availability set to 1, Game Center reports as unsupported.
		GooglePlayServicesUtil.setAvailability(1);
		launch();
		assertFalse(AMTRoot.gameCenterIsSupported());
	}
}
