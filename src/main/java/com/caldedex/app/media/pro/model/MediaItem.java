/*
 * A Parcelable media entry holding descriptive strings, a content Uri, a list of MediaTrack
 * entries and a MediaExtras bundle. writeToParcel and the Parcel constructor handle fields in the
 * same order, so a change to one must be matched in the other.
 */
package com.caldedex.app.media.pro.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MediaItem implements Parcelable {

	private String album;
	private String author;
	private String coverUrl;
	private String description;
	private String genre;
	private long id;
	
	private MediaExtras extras;
	private Uri uri;
	private String title;
	
	/**
	 * Initialised before any constructor body runs, so the Parcel constructor can readList
	 * straight into it.
	 */
	private List<MediaTrack> tracks = new ArrayList<MediaTrack>();
	
	public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {

		@Override
		public MediaItem createFromParcel(Parcel source) {
			return new MediaItem(source);
		}

		@Override
		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
		
	};
	
	public MediaItem() {
		// Only this constructor creates extras; the Parcel path takes whatever was written, which
		// may be null.
		extras = new MediaExtras();
	}
	
	public MediaItem(Parcel parcel) {
		// A failed read stops at that field and leaves the later fields at their defaults, with
		// extras left null.
		try {
			id = parcel.readLong();
			title = parcel.readString();
			uri = parcel.readParcelable(Uri.class.getClassLoader());
			description = parcel.readString();
			genre = parcel.readString();
			author = parcel.readString();
			album = parcel.readString();
			coverUrl = parcel.readString();
			
			parcel.readList(tracks, MediaTrack.class.getClassLoader());
			
			extras = parcel.readParcelable(MediaExtras.class.getClassLoader());
		} catch (Exception e) {
		}
		
	}
	
	public MediaExtras getExtras() {
		return extras;
	}
	
	public Uri getUri() {
		return uri;
	}
	
	public String getCoverUrl() {
		return coverUrl;
	}
	
	/**
	 * Returns the live list, so changes made by a caller affect this item.
	 */
	public List<MediaTrack> getTracks() {
		return tracks;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeParcelable(uri, flags);
		dest.writeString(description);
		dest.writeString(genre);
		dest.writeString(author);
		dest.writeString(album);
		dest.writeString(coverUrl);
		dest.writeList(tracks);
		dest.writeParcelable(extras, flags);
	}
	
	

}
