/*
 * Stand-in for the Cast framework's CastContext. It reads the app's OptionsProvider from the
 * manifest meta-data, as the real one does, and owns the SessionManager. No Cast device is on this
 * machine: the state stays NO_DEVICES_AVAILABLE until a session is started through the stand-in.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class CastContext {

	static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
	private static CastContext instance;

	private final Context context;
	private final CastOptions castOptions;
	private final SessionManager sessionManager = new SessionManager(this);
	private final List<CastStateListener> stateListeners = new ArrayList<CastStateListener>();
	/**
	 * This state has no getter in this stub, unlike the Cast SDK's getCastState. Listeners are the
	 * only way to see it, and it changes only when SessionManager starts or ends a session.
	 */
	private int castState = CastState.NO_DEVICES_AVAILABLE;

	private CastContext(Context context, CastOptions castOptions) {
		this.context = context;
		this.castOptions = castOptions;
	}

	public static synchronized CastContext getSharedInstance(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			try {
				ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
				String providerName = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_KEY);
				if (providerName == null) throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_KEY);
				OptionsProvider provider = (OptionsProvider) Class.forName(providerName).newInstance();
				instance = new CastContext(app, provider.getCastOptions(app));
			} catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
				throw new IllegalStateException("Failed to load the Cast options provider", e);
			}
		}
		return instance;
	}

	Context getContext() {
		return context;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void addCastStateListener(CastStateListener listener) {
		if (listener != null && !stateListeners.contains(listener)) stateListeners.add(listener);
	}

	public void removeCastStateListener(CastStateListener listener) {
		stateListeners.remove(listener);
	}

	void setCastState(int state) {
		if (state == castState) return;
		castState = state;
		for (CastStateListener listener : new ArrayList<CastStateListener>(stateListeners)) listener.onCastStateChanged(state);
	}
}
