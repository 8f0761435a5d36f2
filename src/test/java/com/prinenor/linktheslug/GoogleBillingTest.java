/*
 * Robolectric tests that drive the GoogleBilling bridge against an in-memory PlayBillingService
 * bound as the Play billing service. Calls that would reach native code are recorded by
 * ShadowGoogleBilling as strings of callback address, result code and, for purchases, SKU. Each
 * test compares that record with what it expects. Work delivered later, such as the service
 * connection and events queued on the GL view, runs only when idle() drains the main looper, so
 * the order of calls and idles decides what has been recorded.
 */
package com.prinenor.linktheslug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import java.util.List;

import liblink.ShadowGoogleBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.karabasium.link.Util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
	/**
	 * Static and shared by all tests, hence cleared in setup.
	 */
	private final List<String> received = ShadowGoogleBilling.received;
	private Link link;
	private PlayBillingService play;

	@Before
	public void startGame() throws Exception {
		// setup() runs the activity through its start, which hands it and its GL view to
		// GoogleBilling.
		link = Robolectric.buildActivity(Link.class).setup().get();
		play = new PlayBillingService(link);
		play.addProduct("coins", "inapp", "Coins", "$1", "A bag of coins");
		play.addProduct("level", "inapp", "Level", "$2", "More levels");
		// Each later bindService in the app gets this binder.
		bind(play);
		// Anything recorded during startup is dropped, so each test sees only its own callbacks.
		received.clear();
	}

	private void bind(IBinder service) {
		shadowOf(link.getApplication()).setComponentNameAndServiceForBindService(null, service);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Callback 1 answers init and 2 the SKU list; both records are cleared so tests see only later
	 * ones.
	 */
	private void startBilling() {
		GoogleBilling.init(1);
		idle();
		GoogleBilling.loadSKUItems("coins;1\nlevel;0", 2);
		idle();
		received.clear();
	}

	@Test
	public void initAnswersYesWithPlayBoundElseNo() {
		// Expected answers: 1 with Play bound, 0 when the bound binder is null, 0 when the bind
		// action cannot be bound, 0 when GoogleBilling.me is null.
		GoogleBilling.init(6);
		idle();
		bind(null);
		GoogleBilling.init(7);
		idle();
		shadowOf(link.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		GoogleBilling.init(8);
		idle();
		GoogleBilling.me = null;
		// No idle follows, so the answer for 9 must be recorded during the call.
		GoogleBilling.init(9);
		assertEquals(List.of("6 1", "7 0", "8 0", "9 0"), received);
	}

	@Test
	public void shopListGivesStoreValuesAndMalformedListFails() {
		GoogleBilling.init(1);
		idle();
		GoogleBilling.loadSKUItems("coins;1\nlevel;0", 2);
		idle();
		assertEquals("Coins", GoogleBilling.getSkuTitle("coins"));
		assertEquals("$2", GoogleBilling.getSkuPrice("level"));
		assertEquals("A bag of coins", GoogleBilling.getSkuDescription("coins"));
		assertEquals("inapp", GoogleBilling.getSkuType("level"));
		assertEquals("level", GoogleBilling.getSkuDetails("level"));
		assertEquals("", GoogleBilling.getSkuTitle("gems"));
		// The second line lacks its ';', and callback 4 is expected to get 3.
		GoogleBilling.loadSKUItems("coins;1\nlevel", 4);
		idle();
		assertEquals(List.of("1 1", "2 2", "4 3"), received);
	}

	@Test
	public void purchaseScreenResultsThatFail() throws Exception {
		startBilling();
		GoogleBilling.purchase("level", 1, 5);
		// The purchase screen is started with request code 10001.
		assertEquals(10001, shadowOf(link).getLastIntentSenderRequest().requestCode);
		// A result with another request code leaves the flow pending.
		link.onActivityResult(42, Activity.RESULT_OK, null);
		assertTrue(GoogleBilling.mHelper.isAsyncInProgress());
		link.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		GoogleBilling.purchase("level", 1, 6);
		// The stub signs with its own generated key, so verification fails and callback 6 gets 6,
		// like the cancelled one.
		link.onActivityResult(10001, Activity.RESULT_OK, play.buy("level"));
		idle();
		assertEquals(List.of("5 6 level", "6 6 level"), received);
		assertFalse(GoogleBilling.isPurchased("level"));
	}

	@Test
	public void ownedOnlyWhenVerifiedOrPlaySaysAlreadyOwned() throws Exception {
		// Owned in the store before billing starts, but its signature does not verify, so the
		// inventory leaves it out.
		play.buy("level");
		startBilling();
		assertFalse(GoogleBilling.isPurchased("level"));
		GoogleBilling.purchase("level", 1, 5);
		idle();
		// Play answers the buy request with 7, already owned, so no purchase screen starts and the
		// item then counts as purchased.
		assertNull(shadowOf(link).getLastIntentSenderRequest());
		assertEquals(List.of("5 5 level"), received);
		assertTrue(GoogleBilling.isPurchased("level"));
	}

	@Test
	public void consumingPurchaseStoreDoesNotHoldFails() throws Exception {
		startBilling();
		// The token "spent" is one the store does not hold, so consumePurchase answers 8 and
		// callback 5 gets 6.
		GoogleBilling.consumePurchase(new Purchase("{\"productId\":\"coins\",\"purchaseToken\":\"spent\"}"), 5);
		idle();
		assertEquals(List.of("5 6 coins"), received);
	}

	@Test
	public void stopUnbindsAndActivityResultsGoToActivity() throws Exception {
		startBilling();
		GoogleBilling.purchase("level", 1, 5);
		GoogleBilling.stop();
		// stop unbinds the one service connection.
		assertEquals(1, shadowOf(link.getApplication()).getUnboundServiceConnections().size());
		link.onActivityResult(10001, Activity.RESULT_OK, play.buy("level"));
		idle();
		// The purchase result after stop reaches no callback.
		assertTrue(received.isEmpty());
	}
}
