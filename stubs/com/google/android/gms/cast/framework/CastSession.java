/* Stand-in for the Cast framework's CastSession: a connection to one Cast device. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {

	private final CastDevice castDevice;
	private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
	boolean connected = true;

	CastSession(CastDevice castDevice) {
		this.castDevice = castDevice;
	}

	public CastDevice getCastDevice() {
		return castDevice;
	}

	public RemoteMediaClient getRemoteMediaClient() {
		return connected ? remoteMediaClient : null;
	}

	public boolean isConnected() {
		return connected;
	}
}
