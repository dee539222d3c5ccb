/*
 * Stand-in for Firebase's FirebaseMessagingService. It delivers what the system would: a
 * com.google.firebase.MESSAGING_EVENT intent becomes a RemoteMessage from its extras, and a
 * com.google.firebase.messaging.NEW_TOKEN intent hands on its "token" extra. Like the real one, it
 * calls the app on a background thread, one intent at a time.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
					onMessageReceived(new RemoteMessage(intent.getExtras()));
				} else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
					onNewToken(intent.getStringExtra("token"));
				}
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}
}
