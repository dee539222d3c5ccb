/*
 * Carries one programme's details through a Parcel. The only constructor reads from a parcel, so
 * instances come from CREATOR. The getters return the read values unchanged.
 */
package com.caldedex.app.media.pro;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The programme a radio station is airing: its title, presenter, artwork and times. Times and
 * the duration (in seconds) are kept as the text they were given.
 */
public class RadioSchedule implements Parcelable {

	/**
	 * Android looks up this static field by name when it unparcels. createFromParcel passes the
	 * parcel to the constructor, which reads the strings back in the order they were written.
	 */
	public static final Parcelable.Creator<RadioSchedule> CREATOR = new Parcelable.Creator<RadioSchedule>() {

		public RadioSchedule createFromParcel(Parcel parcel) {
			return new RadioSchedule(parcel);
		}

		public RadioSchedule[] newArray(int size) {
			return new RadioSchedule[size];
		}
	};

	private String title;
	private String subtitle;
	private String imageUrl;
	private String duration;
	private String startTime;
	private String endTime;
	private String gmtOffset;
	private String timeZoneName;
	private String timeAbbreviation;

	/**
	 * Reads the nine strings in the same positions that writeToParcel uses. A field added in one
	 * place but not the other shifts every later field.
	 */
	private RadioSchedule(Parcel parcel) {
		title = parcel.readString();
		subtitle = parcel.readString();
		imageUrl = parcel.readString();
		duration = parcel.readString();
		startTime = parcel.readString();
		endTime = parcel.readString();
		gmtOffset = parcel.readString();
		timeZoneName = parcel.readString();
		timeAbbreviation = parcel.readString();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The presenter of the programme.
	 */
	public String getSubtitle() {
		return subtitle;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDuration() {
		return duration;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getGmtOffset() {
		return gmtOffset;
	}

	public String getTimeZoneName() {
		return timeZoneName;
	}

	public String getTimeAbbreviation() {
		return timeAbbreviation;
	}

	/**
	 * Zero says the parcel carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Order must match the parcel constructor.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(title);
		parcel.writeString(subtitle);
		parcel.writeString(imageUrl);
		parcel.writeString(duration);
		parcel.writeString(startTime);
		parcel.writeString(endTime);
		parcel.writeString(gmtOffset);
		parcel.writeString(timeZoneName);
		parcel.writeString(timeAbbreviation);
	}
}
