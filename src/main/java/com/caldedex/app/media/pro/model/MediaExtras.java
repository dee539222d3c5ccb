/*
 * A Parcelable holding one album-artist string, which writeToParcel and the parcel constructor
 * write and read in turn.
 */
package com.caldedex.app.media.pro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Extra facts about an album that its tracks do not carry.
 */
public class MediaExtras implements Parcelable {

	public static final Parcelable.Creator<MediaExtras> CREATOR = new Parcelable.Creator<MediaExtras>() {

		public MediaExtras createFromParcel(Parcel parcel) {
			return new MediaExtras(parcel);
		}

		public MediaExtras[] newArray(int size) {
			return new MediaExtras[size];
		}
	};

	private String albumArtist;

	/**
	 * The artist stays null here, because the class has no setter and only the parcel constructor
	 * fills it.
	 */
	public MediaExtras() {
	}

	private MediaExtras(Parcel parcel) {
		albumArtist = parcel.readString();
	}

	public String getAlbumArtist() {
		return albumArtist;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(albumArtist);
	}
}
