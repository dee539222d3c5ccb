/*
 * Stand-in for the Cast framework's SessionManager. No Cast device is on this machine, so there is
 * no session until startSession is called (by a run or a test) with the device to connect to.
 */
package com.google.android.gms.cast.framework;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {

	private final CastContext castContext;
	private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<SessionManagerListener<CastSession>>();
	private CastSession currentSession;

	SessionManager(CastContext castContext) {
		this.castContext = castContext;
	}

	public CastSession getCurrentCastSession() {
		return currentSession;
	}

	/**
	 * The sessionClass argument is ignored; the Cast framework notifies a listener only of
	 * sessions of that class, but this stub casts every listener to take CastSession.
	 */
	@SuppressWarnings("unchecked")
	public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
		if (listener != null && !listeners.contains(listener)) listeners.add((SessionManagerListener<CastSession>) listener);
	}

	public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
		listeners.remove(listener);
	}

	/** Connects to the device: ends any current session, then starts a new one. */
	public CastSession startSession(CastDevice device) {
		endCurrentSession(true);
		CastSession session = new CastSession(device);
		MediaRouter.getInstance(castContext.getContext()).addRemoteRoute(device.getFriendlyName());
		castContext.setCastState(CastState.CONNECTING);
		for (SessionManagerListener<CastSession> listener : new ArrayList<SessionManagerListener<CastSession>>(listeners)) listener.onSessionStarting(session);
		currentSession = session;
		castContext.setCastState(CastState.CONNECTED);
		String sessionId = UUID.randomUUID().toString();
		for (SessionManagerListener<CastSession> listener : new ArrayList<SessionManagerListener<CastSession>>(listeners)) listener.onSessionStarted(session, sessionId);
		return session;
	}

	public void endCurrentSession(boolean stopCasting) {
		CastSession session = currentSession;
		if (session == null) return;
		for (SessionManagerListener<CastSession> listener : new ArrayList<SessionManagerListener<CastSession>>(listeners)) listener.onSessionEnding(session);
		if (stopCasting) session.getRemoteMediaClient().stop();
		session.connected = false;
		MediaRouter.getInstance(castContext.getContext()).removeRemoteRoute(session.getCastDevice().getFriendlyName());
		currentSession = null;
		castContext.setCastState(CastState.NOT_CONNECTED);
		for (SessionManagerListener<CastSession> listener : new ArrayList<SessionManagerListener<CastSession>>(listeners)) listener.onSessionEnded(session, 0);
	}
}
