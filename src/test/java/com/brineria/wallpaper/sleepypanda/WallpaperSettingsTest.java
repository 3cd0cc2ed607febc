/*
 * Builds the settings activity, checks that its list holds five entries, and checks that entries 3
 * and 4 each start a VIEW intent with a store URI.
 */
package com.brineria.wallpaper.sleepypanda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

	@Test
	public void showsItsPreferencesAndOpensTheStore() {
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		ListView list = settings.getListView();
		assertEquals(5, list.getAdapter().getCount());

		// Entry 3 is clicked through the ListView, so the activity's item-click handling starts
		// the intent.
		list.performItemClick(null, 3, 0);
		Intent moreApps = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
		assertEquals("market://search?q=pub:\"Morgan Reed\"", moreApps.getDataString());

		// Entry 4 is clicked through its own row view instead, so the row's click handler is
		// tested.
		list.getAdapter().getView(4, null, list).performClick();
		Intent moreWallpapers = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, moreWallpapers.getAction());
		assertEquals("market://details?id=com.brineria.wallpaper.starlight", moreWallpapers.getDataString());
	}
}
