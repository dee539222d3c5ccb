/*
 * Holds one TV channel's descriptive strings and its playable streams, built either from a JSON
 * object with a "channel" member or from a Parcel. The JSON path cleans each text field, derives a
 * fallback slogan, keeps the raw streams JSON as text and builds a StreamSources from it. The
 * private Parcel constructor and writeToParcel must use the same field order so instances survive
 * passing between Android components.
 */
package com.caldedex.app.media.pro;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelInfo implements Parcelable {
	
	public static final Parcelable.Creator<ChannelInfo> CREATOR = new Parcelable.Creator<ChannelInfo>() {
			
		public ChannelInfo createFromParcel(Parcel parcel) {
			return new ChannelInfo(parcel);
		}
		
		public ChannelInfo[] newArray(int size) {
			return new ChannelInfo[size];
		}
		
	};
	
	private String broadcastType;
	private String id;
	private String name;
	private String number;
	private String city;
	private String countryCode;
	private String country;
	private String logoUrl;
	private String service;
	private String slogan;
	private String streamsJson;
	private StreamSources streamSources;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; an exception is swallowed,
	 * leaving the fields not yet read null.
	 */
	private ChannelInfo(Parcel parcel) {
		try {
			broadcastType = parcel.readString();
			id = parcel.readString();
			name = parcel.readString();
			number = parcel.readString();
			city = parcel.readString();
			countryCode = parcel.readString();
			country = parcel.readString();
			logoUrl = parcel.readString();
			service = parcel.readString();
			slogan = parcel.readString();
			streamsJson = parcel.readString();
			streamSources = parcel.readParcelable(ChannelInfo.class.getClassLoader());
		} catch (Exception exception) {
		}
	}
	
	/**
	 * A null argument or a missing "channel" object leaves every field null. optString yields an
	 * empty string for absent keys, and replace("{}", "") removes each literal "{}", so a field
	 * holding "{}" becomes "".
	 */
	public ChannelInfo(JSONObject channelInfo) {
		if (channelInfo != null) {
			try {
				JSONObject channel = channelInfo.optJSONObject("channel");
				if (channel != null) {
					broadcastType = channel.optString("broadcast_type").replace("{}", "");
					id = channel.optString("id").replace("{}", "");
					name = channel.optString("name").replace("{}", "");
					number = channel.optString("number").replace("{}", "");
					city = channel.optString("city").replace("{}", "");
					countryCode = channel.optString("country_code").replace("{}", "");
					country = channel.optString("country").replace("{}", "");
					// The logo URL is kept as read, without the "{}" removal the other text fields
					// get.
					logoUrl = channel.optString("logo_url");
					service = channel.optString("service").replace("{}", "");
					slogan = channel.optString("slogan").replace("{}", "");
					// Falls back to "city, country" when the slogan is empty or the text "null";
					// with city "Lyon" and country "France" the slogan becomes "Lyon, France".
					if (slogan.isEmpty() || slogan.equals("{}") || slogan.equalsIgnoreCase("null")) {
						slogan = city + ", " + country;
					}
					boolean array = false;
					// Streams may come as an array or a single object; if "streams" is neither,
					// optJSONObject returns null, its toString throws, the catch swallows it and
					// streamSources stays null.
					JSONArray streams = channel.optJSONArray("streams");
					if (streams != null) {
						array = true;
						streamsJson = streams.toString();
					} else {
						streamsJson = channel.optJSONObject("streams").toString();
					}
					if (streamsJson != null) {
						// The array form goes through the TV path of StreamSources, which decrypts
						// each url; the object form goes through the string constructor, which
						// stores urls as given.
						streamSources = array ? new StreamSources(streams, MediaCategory.TV) : new StreamSources(streamsJson, MediaCategory.TV);
					}
				}
			} catch (Exception exception) {
			}
		}
	}

	public String getBroadcastType() {
		return broadcastType;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNumber() {
		return number;
	}
	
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
	
	public StreamSources getStreamSources() {
		return streamSources;
	}
	
	public String getLogoUrl() {
		return logoUrl;
	}
	
	public String getService() {
		return service;
	}
	
	public String getSlogan() {
		return slogan;
	}
	
	public String getStreamsJson() {
		return streamsJson;
	}
	
	public String toString() {
		return broadcastType + "\n" +
				id + "\n" +
				name + "\n" +
				number + "\n" +
				city + "\n" +
				countryCode + "\n" +
				country + "\n" +
				logoUrl + "\n" +
				service + "\n" +
				"\n" +
				slogan + "\n" +
				streamsJson;
	}
	
	/**
	 * Write order must match the Parcel constructor; streamSources is nested as a Parcelable.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		try {
			parcel.writeString(broadcastType);
			parcel.writeString(id);
			parcel.writeString(name);
			parcel.writeString(number);
			parcel.writeString(city);
			parcel.writeString(countryCode);
			parcel.writeString(country);
			parcel.writeString(logoUrl);
			parcel.writeString(service);
			parcel.writeString(slogan);
			parcel.writeString(streamsJson);
			parcel.writeParcelable(streamSources, flags);
		} catch (Exception exception) {
		}
	}
	
}
