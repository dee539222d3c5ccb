/*
 * A Parcelable description of one track: id, text metadata, duration, lyrics and thumbnail URLs, a
 * Uri and an int type. Fields are written and read in one fixed order that ends with type, so both
 * methods must change together.
 */
package com.caldedex.app.media.pro.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class MediaTrack implements Parcelable {

	private long id;
	private String title;
	private String artist;
	private String album;
	private long duration;
	private String lyricsUrl;
	private String thumbnailUrl;
	private Uri uri;
	
	/**
	 * Defaults to 0 and keeps that value if the Parcel read fails before reaching it.
	 */
	private int type = 0;
	
	public static final Creator<MediaTrack> CREATOR = new Creator<MediaTrack>() {

		@Override
		public MediaTrack createFromParcel(Parcel source) {
			return new MediaTrack(source);
		}

		@Override
		public MediaTrack[] newArray(int size) {
			return new MediaTrack[size];
		}
		
	};
	
	/**
	 * Leaves every field at its default, and with no setters declared such an instance stays
	 * empty.
	 */
	public MediaTrack() {
	}
	
	public MediaTrack(Parcel parcel) {
		// A failed read stops at the failing field, which keeps its default along with every field
		// after it.
		try {
			id = parcel.readLong();
			title = parcel.readString();
			artist = parcel.readString();
			album = parcel.readString();
			duration = parcel.readLong();
			lyricsUrl = parcel.readString();
			thumbnailUrl = parcel.readString();
			uri = parcel.readParcelable(Uri.class.getClassLoader());
			
			type = parcel.readInt();
		} catch (Exception e) {
		}
		
	}
	
	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public long getDuration() {
		return duration;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public Uri getUri() {
		return uri;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeLong(duration);
		dest.writeString(lyricsUrl);
		dest.writeString(thumbnailUrl);
		dest.writeParcelable(uri, flags);
		dest.writeInt(type);
	}

}
