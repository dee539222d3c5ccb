/*
 * Stand-in for mediarouter-v7's MediaRouteActionProvider (not served): the action provider of the
 * Cast menu item. Like the real one, the item shows only while a remote route is available, and
 * it watches the media router to refresh the item's visibility as remote routes come and go; its
 * view is a plain "Cast" button.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;

public class MediaRouteActionProvider extends ActionProvider {

	public MediaRouteActionProvider(Context context) {
		super(context);
		MediaRouter.getInstance(context).addCallback(new MediaRouter.Callback() {
			@Override
			public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
				refreshVisibility();
			}

			@Override
			public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
				refreshVisibility();
			}
		});
	}

	@Override
	public boolean overridesItemVisibility() {
		return true;
	}

	@Override
	public boolean isVisible() {
		return MediaRouter.getInstance(getContext()).isRemoteRouteAvailable();
	}

	@Override
	public View onCreateActionView() {
		Button button = new Button(getContext());
		button.setText("Cast");
		return button;
	}
}
