/*
 * Robolectric tests of the Link activity's wiring: its GL view goes on screen and to
 * GoogleBilling, the Flurry session follows the activity's start and stop, and game events reach
 * Flurry with their parameters.
 */
package com.prinenor.linktheslug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	@Test
	public void startShowsGLViewAndHandsItToBilling() {
		Link link = Robolectric.buildActivity(Link.class).setup().get();
		assertTrue(link.getGLSurfaceView().isAttachedToWindow());
		assertSame(link, GoogleBilling.me);
		assertSame(link.getGLSurfaceView(), GoogleBilling.mGLSurfaceView);
	}

	@Test
	public void analyticsSessionOpensOnStartAndEndsOnStop() {
		ActivityController<Link> controller = Robolectric.buildActivity(Link.class).setup();
		// The Flurry stub keeps the key of the open session; null means none is open.
		assertEquals("YOUR_FLURRY_API_KEY", FlurryAgent.sessionKey);
		controller.stop();
		assertNull(FlurryAgent.sessionKey);
	}

	@Test
	public void gameEventsLogParamsAsMapOrBare() {
		// events is static and shared across tests, so it is cleared first.
		FlurryAgent.events.clear();
		Link.logGameEvent("level_done", new String[] {"level", "3", "stars", "2"});
		Link.logGameEvent("game_start", new String[0]);
		// Parameters alternate key and value; an empty array logs the event with null parameters.
		assertEquals(List.of(new SimpleEntry<>("level_done", Map.of("level", "3", "stars", "2")), new SimpleEntry<>("game_start", null)), FlurryAgent.events);
	}
}
