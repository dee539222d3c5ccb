/*
 * Stand-in for Firebase's FirebaseInstanceId. No Firebase server is reachable: the instance id
 * and token are made on this device at first use and kept in the app's preferences. Like the real
 * one it needs no context argument; it uses the running application.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;
	private final SharedPreferences prefs;

	private FirebaseInstanceId(Context context) {
		prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
	}

	/** Null while no application is running. */
	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			try {
				Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
				if (app != null) instance = new FirebaseInstanceId(app);
			} catch (ReflectiveOperationException ignored) {
			}
		}
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		if (!prefs.contains("id")) {
			String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
			prefs.edit().putString("id", id).putString("token", id + ":" + UUID.randomUUID()).apply();
		}
		final String id = prefs.getString("id", null), token = prefs.getString("token", null);
		return new Task<InstanceIdResult>(new InstanceIdResult() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getToken() {
				return token;
			}
		});
	}
}
