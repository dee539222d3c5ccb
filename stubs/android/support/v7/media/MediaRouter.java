/*
 * Stand-in for the Support Library's mediarouter-v7 MediaRouter, which is not served at any
 * version. This machine has no media routes but the device's own: the router lists that one
 * local route, named after the device model.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.List;

public final class MediaRouter {

	private static MediaRouter instance;
	private final List<RouteInfo> routes = Collections.singletonList(new RouteInfo(Build.MODEL, RouteInfo.PLAYBACK_TYPE_LOCAL));

	public static synchronized MediaRouter getInstance(Context context) {
		if (context == null) throw new IllegalArgumentException("context must not be null");
		if (instance == null) instance = new MediaRouter();
		return instance;
	}

	public List<RouteInfo> getRoutes() {
		return routes;
	}

	public static class RouteInfo {
		public static final int PLAYBACK_TYPE_LOCAL = 0;
		public static final int PLAYBACK_TYPE_REMOTE = 1;

		private final String name;
		private final int playbackType;

		RouteInfo(String name, int playbackType) {
			this.name = name;
			this.playbackType = playbackType;
		}

		public String getName() {
			return name;
		}

		public int getPlaybackType() {
			return playbackType;
		}
	}
}
