/*
 * Builds the Cast framework configuration that the framework reads through getCastOptions. It sets
 * up a media notification with two actions, toggle playback and stop casting, and tapping the
 * notification opens MainActivity. That notification is wrapped in media options and attached to
 * the receiver application id.
 */
package com.caldedex.app.media.pro;

import android.content.Context;

import com.caldedex.app.media.pro.activity.MainActivity;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * CastOptionsProvider is used to provide Chromecast casting options.
 */
public class CastOptionsProvider implements OptionsProvider {

	@Override
	public CastOptions getCastOptions(Context context) {
		List<String> buttonActions = new ArrayList<String>();
		buttonActions.add("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK");
		buttonActions.add("com.google.android.gms.cast.framework.action.STOP_CASTING");
		// Indices into buttonActions for the actions shown in the compact notification view; 0 and
		// 1 select both entries, so each index must stay below the list size, here 2.
		int[] compatButtonActionsIndices = new int[] {
			0,
			1
		};
		NotificationOptions notificationOptions = new NotificationOptions.Builder()
			.setActions(buttonActions, compatButtonActionsIndices)
			.setTargetActivityClassName(MainActivity.class.getName())
			.build();
		CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
			.setNotificationOptions(notificationOptions)
			.build();
		return new CastOptions.Builder()
			.setReceiverApplicationId("YOUR_CAST_APP_ID")
			.setCastMediaOptions(mediaOptions)
			.build();
	}

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		return null;
	}

}
