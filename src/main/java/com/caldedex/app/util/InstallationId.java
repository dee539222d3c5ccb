/*
 * Returns a random UUID that identifies the installation. The UUID is stored with the app version
 * code as JSON in an app-private file and is regenerated whenever a newer version code is passed
 * in.
 */
package com.caldedex.app.util;

import android.content.Context;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

public class InstallationId {
	
	public static synchronized String getInstallationId(Context context, int versionCode){
		String result = ""; 
		try {
			File keyFile = new File(context.getFilesDir(), "installation_key");
			if(keyFile.exists()){
				String encoded = new String(FileUtils.readBytes(keyFile)); 
				JSONObject storedInstallation = new JSONObject(encoded);
				
				//Generate a new installation id if the  app has been upgraded
				int storedVersionCode = storedInstallation.optInt("app_version_code", 0);
				// With stored version 5, a versionCode of 5 or lower returns the stored id, while
				// 6 falls through and replaces it.
				if(versionCode <= storedVersionCode){
					return storedInstallation.optString("installation_id", "");
				}
			}
			result = UUID.randomUUID().toString();
			JSONObject newInstallation = new JSONObject();
			newInstallation.put("app_version_code", versionCode);
			newInstallation.put("installation_id", result);
			byte [] bytes = newInstallation.toString().getBytes();
			FileUtils.writeBytes(bytes, keyFile);
		} catch(Exception e){
		}
		// Any exception yields an empty string, or the new id if only the write failed.
		return result;
	}
}
