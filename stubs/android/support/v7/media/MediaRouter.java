/*
 * Stand-in for the Support Library's mediarouter-v7 MediaRouter, which is not served at any
 * version. This machine has no media routes but the device's own, a local route named after the
 * device model; the Cast stand-in adds a remote route for a device while a session is connected.
 * Callbacks added with addCallback hear of each remote route that is added or removed.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {

	private static MediaRouter instance;
	private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
	private final List<Callback> callbacks = new ArrayList<Callback>();

	private MediaRouter() {
		routes.add(new RouteInfo(Build.MODEL, RouteInfo.PLAYBACK_TYPE_LOCAL));
	}

	public static synchronized MediaRouter getInstance(Context context) {
		if (context == null) throw new IllegalArgumentException("context must not be null");
		if (instance == null) instance = new MediaRouter();
		return instance;
	}

	public List<RouteInfo> getRoutes() {
		return new ArrayList<RouteInfo>(routes);
	}

	public void addCallback(Callback callback) {
		callbacks.add(callback);
	}

	public void addRemoteRoute(String name) {
		RouteInfo route = new RouteInfo(name, RouteInfo.PLAYBACK_TYPE_REMOTE);
		routes.add(route);
		for (Callback callback : new ArrayList<Callback>(callbacks)) callback.onRouteAdded(this, route);
	}

	public void removeRemoteRoute(String name) {
		for (RouteInfo route : new ArrayList<RouteInfo>(routes)) {
			if (route.playbackType == RouteInfo.PLAYBACK_TYPE_REMOTE && route.name.equals(name)) {
				routes.remove(route);
				for (Callback callback : new ArrayList<Callback>(callbacks)) callback.onRouteRemoved(this, route);
			}
		}
	}

	/** Whether a remote route, a device to play on, is available. */
	public boolean isRemoteRouteAvailable() {
		for (RouteInfo route : routes) if (route.playbackType == RouteInfo.PLAYBACK_TYPE_REMOTE) return true;
		return false;
	}

	public abstract static class Callback {
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}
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
