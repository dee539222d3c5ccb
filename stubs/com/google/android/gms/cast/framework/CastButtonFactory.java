/* Stand-in for the Cast framework's CastButtonFactory: checks and returns the Cast menu item. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

	private CastButtonFactory() {
	}

	public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
		MenuItem item = menu.findItem(menuResourceId);
		if (item == null) throw new IllegalArgumentException("menu has no item " + menuResourceId);
		if (!(MenuItemCompat.getActionProvider(item) instanceof MediaRouteActionProvider)) {
			throw new IllegalArgumentException("the item's action provider is not a MediaRouteActionProvider");
		}
		// Unlike the Cast SDK, no route selector is set on the provider here.
		return item;
	}
}
