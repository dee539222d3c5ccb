/*
 * Holds a title, a URL and an image string, read from JSON or restored from a Parcel. The Parcel
 * constructor and writeToParcel both use the same title, url, img order.
 */
package com.caldedex.app.media.pro;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MediaItem implements Parcelable {

	public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
			
		public MediaItem createFromParcel(Parcel parcel) {
			return new MediaItem(parcel);
		}
		
		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
		
	};

	private String title;
	private String url;
	private String img;
	
	private MediaItem(Parcel parcel) {
		try {
			title = parcel.readString();
			url = parcel.readString();
			img = parcel.readString();
		} catch (Exception exception) {
		}
	}
	
	/**
	 * Missing keys become empty strings through optString; a null json throws inside the try and
	 * is swallowed, leaving all three fields null.
	 */
	public MediaItem(JSONObject json) {
		try {
			title = json.optString("title");
			url = json.optString("url");
			img = json.optString("img");
		} catch (Exception exception) {
		}
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getImg() {
		return img;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel parcel, int flags) {
		try {
			parcel.writeString(title);
			parcel.writeString(url);
			parcel.writeString(img);
		} catch (Exception exception) {
		}
	}
	
}
