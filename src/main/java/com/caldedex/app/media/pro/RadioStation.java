/*
 * Holds one radio station's details, built either from a station JSON object or from a Parcel. The
 * JSON constructor normalizes each text field, appends the frequency to the display name, falls
 * back to the phone number for an empty slogan, and turns STREAM_URL into a StreamSources that
 * holds the playable URLs. writeToParcel and the Parcel constructor move the same fields in one
 * fixed order, with streams last, so changing one side requires changing the other.
 */
package com.caldedex.app.media.pro;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioStation implements Parcelable {

	private String id, name, fullName, frequency, city, countryCode, country, imageUrl, slogan;
	/**
	 * Public fields carried through the Parcel but never set by the JSON constructor, so they stay
	 * 0 there.
	 */
	public int index = 0;
	private String alternateSlogan, phone, email, streamUrl;
	public int status = 0;
	private StreamSources streams;

	/**
	 * Field order must match writeToParcel exactly; a failed read keeps the fields read so far and
	 * leaves the rest at their defaults.
	 */
	public RadioStation(Parcel parcel) {
		try {
			id              = parcel.readString();
			name            = parcel.readString();
			fullName        = parcel.readString();
			frequency       = parcel.readString();
			city            = parcel.readString();
			countryCode     = parcel.readString();
			country         = parcel.readString();
			imageUrl        = parcel.readString();
			slogan          = parcel.readString();
			alternateSlogan = parcel.readString();
			phone           = parcel.readString();
			email           = parcel.readString();
			streamUrl       = parcel.readString();
			status          = parcel.readInt();
			index           = parcel.readInt();
            streams         = parcel.readParcelable(RadioStation.class.getClassLoader());
		} catch (Exception ignored) {}
	}

	/**
	 * A null data throws at once, and the catch leaves every field null. optString returns an
	 * empty string for a missing key, and each replace removes the substrings "{}" and "null"
	 * anywhere in the value, so "null" becomes empty and "nullable" becomes "able".
	 */
	public RadioStation(JSONObject data) {
		try {
			id              = data.optString("ID").replace("{}", "").replace("null", "");
			name            = data.optString("NAME").replace("{}", "").replace("null", "");
			// fullName keeps the plain NAME value, while name gets the frequency appended below.
			fullName        = data.optString("NAME").replace("{}", "").replace("null", "");
			frequency       = data.optString("frequency").replace("{}", "").replace("null", "");
			city            = data.optString("city").replace("{}", "").replace("null", "");
			countryCode     = data.optString("COUNTRY").replace("{}", "").replace("null", "");
			country          = data.optString("country").replace("{}", "").replace("null", "");
			imageUrl        = data.optString("IMAGE").replace("{}", "").replace("null", "");
			slogan          = data.optString("SLOGAN").replace("{}", "").replace("null", "");
			alternateSlogan = data.optString("SLOGAN").replace("{}", "").replace("null", "");
			phone           = data.optString("PHONE").replace("{}", "").replace("null", "");
			// For NAME "Jazz" and frequency "101.1", name becomes "Jazz 101.1".
			if(frequency != null && !frequency.equalsIgnoreCase("null")) {
				name += " " + frequency;
			}
			// An empty slogan is replaced by the phone number; alternateSlogan still holds the
			// original SLOGAN text.
			if(slogan.isEmpty() || slogan.equals("{}") || slogan.equalsIgnoreCase("null")) {
				slogan = phone;
			}
			email              = data.optString("EMAIL").replace("{}", "").replace("null", "");
            // STREAM_URL may be an array, an object or a plain string
            JSONArray streamData = data.optJSONArray("STREAM_URL");
            // An array or object is kept as JSON text in streamUrl and parsed into streams; a
            // plain string only feeds streams, so streamUrl stays null in that case.
            if (streamData != null) {
                streamUrl = streamData.toString();
                streams = new StreamSources(streamData);
            } else {
                JSONObject jsonObject = data.optJSONObject("STREAM_URL");
                if (jsonObject == null) {
                    streams = new StreamSources(data.optString("STREAM_URL"));
                } else {
                    streamUrl = jsonObject.toString();
                    streams = new StreamSources(jsonObject);
                }
            }
		} catch (Exception ignored) {}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public String getFrequency() {
		return frequency;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCity() {
		return city;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCountry() {
		return country;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getSlogan() {
		return slogan;
	}

	public String getAlternateSlogan() {
		return alternateSlogan;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

    public StreamSources getStreams() {
        return streams;
    }

    @Override
	public String toString() {
		// Joins the fields with newlines; fullName, alternateSlogan, status, index and streams are
		// left out.
		return id + "\n" + name + "\n" + frequency + "\n" + city + "\n" + countryCode +
                "\n" + country + "\n" + imageUrl + "\n" + slogan + "\n" + phone + "\n" + email + "\n" + streamUrl;
	}

	/**
	 * Writes in the order the Parcel constructor reads; an exception midway is swallowed and
	 * leaves a partly written parcel.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		try {
			parcel.writeString(id);
			parcel.writeString(name);
			parcel.writeString(fullName);
			parcel.writeString(frequency);
			parcel.writeString(city);
			parcel.writeString(countryCode);
			parcel.writeString(country);
			parcel.writeString(imageUrl);
			parcel.writeString(slogan);
			parcel.writeString(alternateSlogan);
			parcel.writeString(phone);
			parcel.writeString(email);
			parcel.writeString(streamUrl);
			parcel.writeInt(status);
			parcel.writeInt(index);
			parcel.writeParcelable(streams, i);
		} catch (Exception ignored) {}
	}

	public static final Parcelable.Creator<RadioStation> CREATOR = new Parcelable.Creator<RadioStation>() {

		@Override
		public RadioStation createFromParcel(Parcel parcel) {
			return readRadioStation(parcel);
		}

		@Override
		public RadioStation[] newArray(int i) {
			return newRadioStationArray(i);
		}

		public RadioStation readRadioStation(Parcel parcel) {
			return new RadioStation(parcel);
		}

		public RadioStation[] newRadioStationArray(int size) {
			return new RadioStation[size];
		}
	};
}
