/*
 * Turns telephony call-state callbacks into a JSON packet and forwards it to the context, which
 * must implement CallEventListener or the constructor's cast throws. Any non-idle state creates a
 * packet. While the incoming_call preference is on (it defaults to true), the packet gets the
 * formatted number, placeholder caller details and a default photo as base64 PNG. With the
 * preference off, a non-idle state sends an empty object; idle always sends null.
 */
package com.caldedex.app.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.util.BitmapUtils;

import org.json.JSONObject;

/**
 * PhoneStateListener to listen to changes in the phone state
 */

public class CallStateListener extends PhoneStateListener {

	private Context context;
	private CallEventListener listener;
	private SharedPreferences preferences;

	public interface CallEventListener {

		void onCallEvent(int state, String phoneNumber, JSONObject packet);

	}

	public CallStateListener(Context context) {
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.listener = (CallEventListener) context;
	}
	
	@Override
    public void onCallStateChanged(int state, String phoneNumber) {
    	JSONObject callEvent = null;
		// incomingNumber stays empty when no number is supplied, and that empty value is sent.
		String incomingNumber = "", caller, callerId, callerPhoto, title;

		boolean showIncomingCall = preferences != null && preferences.getBoolean("incoming_call", true);

		if(state != TelephonyManager.CALL_STATE_IDLE) { callEvent = new JSONObject(); }
		
		// Build the call data only if the incoming call preference is on
		if(showIncomingCall) {
			if(phoneNumber != null && phoneNumber.isEmpty() == false) {
				DeviceRegistrar registrar = DeviceRegistrar.getInstance();

				// From Lollipop the number is formatted for the registrar's country; on earlier
				// versions, or with no registrar, the single-argument form is used.
				incomingNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && registrar != null
					? PhoneNumberUtils.formatNumber(phoneNumber, registrar.getCountry()) : PhoneNumberUtils.formatNumber(phoneNumber);
			}
			
			// Caller name and id are always placeholder strings; the real number appears only in
			// incoming_number.
			caller = context.getString(R.string.unknown);
			callerId = context.getString(R.string.pprivate);
			callerPhoto = BitmapUtils.toBase64Png(BitmapUtils.decodeSampledResource(context.getResources(), R.drawable.no_image, 180));
			title = context.getString(R.string.incoming_call);

			try {
				JSONObject json = new JSONObject();
				json.put("state", state);
				json.put("caller", caller);
				json.put("caller_id", callerId);
				json.put("caller_photo", callerPhoto);
				json.put("title", title);

				// In the idle state callEvent is null, so the call data built above is dropped.
				if(callEvent != null) {
					callEvent.put("type", 0);
					callEvent.put("incoming_number", incomingNumber);
					callEvent.put("call_data", json);
				}
			} catch (Exception ignore) { }
		}

		if(listener != null) {
			// The raw, unformatted number is passed alongside the packet.
			listener.onCallEvent(state, phoneNumber, callEvent);
		}
	}
}
