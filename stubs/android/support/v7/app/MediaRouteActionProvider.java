/*
 * Stand-in for mediarouter-v7's MediaRouteActionProvider (not served): the action provider of the
 * Cast menu item. Its view is a plain "Cast" button that opens nothing, as no Cast device is here.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.View;
import android.widget.Button;

public class MediaRouteActionProvider extends ActionProvider {

	public MediaRouteActionProvider(Context context) {
		super(context);
	}

	@Override
	public View onCreateActionView() {
		Button button = new Button(getContext());
		button.setText("Cast");
		return button;
	}
}
