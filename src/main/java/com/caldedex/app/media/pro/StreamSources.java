/*
 * Collects the playable stream URLs for a media item as two parallel lists, urls and contentTypes,
 * where index i of one describes index i of the other. Constructors accept a single URL, a JSON
 * string, a JSON object or a JSON array of objects. Each item is scanned by addStreams, which
 * copies URLs as given, or, for the TV category of the array constructor, by addDecodedStreams,
 * which first passes each URL through StringCipher.decrypt with AdConfig.accessCode. Within one
 * item, streams are appended in the fixed format order AAC, MP3, HLS, MDASH, MSS, RTSP, HTTP_FILE,
 * and array items are processed in array order.
 */
package com.caldedex.app.media.pro;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.caldedex.app.AdConfig;
import com.caldedex.app.crypto.StringCipher;

public class StreamSources implements Parcelable {
	
	/**
	 * Lets Android rebuild an instance, including when ChannelInfo reads one nested with
	 * readParcelable.
	 */
	public static final Parcelable.Creator<StreamSources> CREATOR = new Parcelable.Creator<StreamSources>() {
			
		public StreamSources createFromParcel(Parcel parcel) {
			return new StreamSources(parcel);
		}
		
		public StreamSources[] newArray(int size) {
			return new StreamSources[size];
		}
		
	};

	/**
	 * Every add in this class pairs one entry here with one in contentTypes, so positions line up.
	 */
	private List<String> urls;
	private List<String> contentTypes;
	
	/**
	 * Reads urls then contentTypes, matching writeToParcel; on an exception the lists keep
	 * whatever was read so far, possibly nothing.
	 */
	private StreamSources(Parcel parcel) {
		urls = new ArrayList<String>();
		contentTypes = new ArrayList<String>();
		try {
			parcel.readList(urls, StreamSources.class.getClassLoader());
			parcel.readList(contentTypes, StreamSources.class.getClassLoader());
		} catch (Exception exception) {
		}
	}
	
	/**
	 * Builds a one-entry source: the given URL paired with content type audio/mpeg, whatever the
	 * URL's actual format.
	 */
	public StreamSources(String url) {
		contentTypes = new ArrayList<String>();
		urls = new ArrayList<String>();
		urls.add(url);
		contentTypes.add("audio/mpeg");
	}
	
	/**
	 * Parses the string and scans it with addStreams, so URLs are stored as given; malformed JSON
	 * is caught and leaves both lists empty.
	 */
	public StreamSources(String json, MediaCategory mediaCategory) {
		contentTypes = new ArrayList<String>();
		urls = new ArrayList<String>();
		try {
			// Only JSONException is caught; the scan itself uses opt methods, which return
			// defaults instead of throwing.
			addStreams(new JSONObject(json));
		} catch (JSONException exception) {
		}
	}
	
	/**
	 * Scans each element in array order; elements that are not JSON objects are skipped, and a
	 * null array yields empty lists.
	 */
	public StreamSources(JSONArray mediaItemJsonArray) {
		contentTypes = new ArrayList<String>();
		urls = new ArrayList<String>();
		if (mediaItemJsonArray != null) {
			for (int i = 0; i < mediaItemJsonArray.length(); i++) {
				JSONObject mediaItemJson = mediaItemJsonArray.optJSONObject(i);
				if (mediaItemJson != null) {
					addStreams(mediaItemJson);
				}
			}
		}
	}
	
	/**
	 * Chooses the scanner by category: TV items go through addDecodedStreams, and every other
	 * category goes through addStreams. A null category adds nothing, because the null check runs
	 * before the switch, which would otherwise throw on null.
	 */
	public StreamSources(JSONArray mediaItemJsonArray, MediaCategory mediaCategory) {
		contentTypes = new ArrayList<String>();
		urls = new ArrayList<String>();
		if (mediaItemJsonArray != null) {
			for (int i = 0; i < mediaItemJsonArray.length(); i++) {
				JSONObject mediaItemJson = mediaItemJsonArray.optJSONObject(i);
				if (mediaItemJson != null && mediaCategory != null) {
					switch (mediaCategory) {
						case TV:
							addDecodedStreams(mediaItemJson);
							break;
						default:
							addStreams(mediaItemJson);
							break;
					}
				}
			}
		}
	}
	
	public StreamSources(JSONObject mediaItemJson) {
		contentTypes = new ArrayList<String>();
		urls = new ArrayList<String>();
		if (mediaItemJson != null) {
			addStreams(mediaItemJson);
		}
	}
	
	/**
	 * Same scan as addStreams, but each non-empty url value is passed to StringCipher.decrypt with
	 * AdConfig.accessCode and the result is stored, while the content type is stored as read.
	 * Emptiness is tested on the value before decryption, not on the stored result.
	 */
	private void addDecodedStreams(JSONObject mediaItemJson) {
		if (mediaItemJson != null) {
			// optJSONArray returns null when a key is absent or holds a non-array, which routes
			// that format to its single-object branch.
			JSONArray aac = mediaItemJson.optJSONArray("AAC");
			JSONArray mp3 = mediaItemJson.optJSONArray("MP3");
			JSONArray hls = mediaItemJson.optJSONArray("HLS");
			JSONArray mdash = mediaItemJson.optJSONArray("MDASH");
			JSONArray mss = mediaItemJson.optJSONArray("MSS");
			JSONArray rtsp = mediaItemJson.optJSONArray("RTSP");
			JSONArray http_file = mediaItemJson.optJSONArray("HTTP_FILE");
			if (aac != null) {
				for (int i = 0; i < aac.length(); i++) {
					JSONObject stream = aac.optJSONObject(i);
					// Array elements that are not objects are skipped without adding to either
					// list.
					if (stream == null) continue;
					String encryptedUrl = stream.optString("url");
					String contentType = stream.optString("content_type");
					// optString returns an empty string rather than null for a missing url, so the
					// isEmpty test is what drops entries without a URL and keeps both lists
					// aligned.
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			} else {
				// A format given as a single object instead of an array contributes at most one
				// stream.
				JSONObject aacObj = mediaItemJson.optJSONObject("AAC");
				if (aacObj != null) {
					String encryptedUrl = aacObj.optString("url");
					String contentType = aacObj.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			}
			// MP3 streams follow all AAC streams of the item; the same array-or-object rule
			// applies to each later format.
			if (mp3 != null) {
				for (int i = 0; i < mp3.length(); i++) {
					JSONObject stream = mp3.optJSONObject(i);
					if (stream == null) continue;
					String encryptedUrl = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject mp3Obj = mediaItemJson.optJSONObject("MP3");
				if (mp3Obj != null) {
					String encryptedUrl = mp3Obj.optString("url");
					String contentType = mp3Obj.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			}
			if (hls != null) {
				for (int i = 0; i < hls.length(); i++) {
					JSONObject stream = hls.optJSONObject(i);
					if (stream == null) continue;
					String encryptedUrl = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject hlsObj = mediaItemJson.optJSONObject("HLS");
				if (hlsObj != null) {
					String encryptedUrl = hlsObj.optString("url");
					String contentType = hlsObj.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			}
			if (mdash != null) {
				for (int i = 0; i < mdash.length(); i++) {
					JSONObject stream = mdash.optJSONObject(i);
					if (stream == null) continue;
					String encryptedUrl = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject mdashObj = mediaItemJson.optJSONObject("MDASH");
				if (mdashObj != null) {
					String encryptedUrl = mdashObj.optString("url");
					String contentType = mdashObj.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			}
			if (mss != null) {
				for (int i = 0; i < mss.length(); i++) {
					JSONObject stream = mss.optJSONObject(i);
					if (stream == null) continue;
					String encryptedUrl = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject mssObj = mediaItemJson.optJSONObject("MSS");
				if (mssObj != null) {
					String encryptedUrl = mssObj.optString("url");
					String contentType = mssObj.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			}
			if (rtsp != null) {
				for (int i = 0; i < rtsp.length(); i++) {
					JSONObject stream = rtsp.optJSONObject(i);
					if (stream == null) continue;
					String encryptedUrl = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject rtspObj = mediaItemJson.optJSONObject("RTSP");
				if (rtspObj != null) {
					String encryptedUrl = rtspObj.optString("url");
					String contentType = rtspObj.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			}
			// HTTP_FILE entries are decrypted like the others and appended after every other
			// format of the item.
			if (http_file != null) {
				for (int i = 0; i < http_file.length(); i++) {
					JSONObject stream = http_file.optJSONObject(i);
					if (stream == null) continue;
					String encryptedUrl = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject httpFile = mediaItemJson.optJSONObject("HTTP_FILE");
				if (httpFile != null) {
					String encryptedUrl = httpFile.optString("url");
					String contentType = httpFile.optString("content_type");
					if (encryptedUrl != null && !encryptedUrl.isEmpty()) {
						urls.add(StringCipher.decrypt(encryptedUrl, AdConfig.accessCode));
						contentTypes.add(contentType);
					}
				}
			}
		}
	}
	
	/**
	 * Appends every stream found in one item. For example
	 * {"MP3":{"url":"a","content_type":"audio/mpeg"},"HLS":[{"url":"b","content_type":"x"},{"url":""}]}
	 * yields urls [a, b] and contentTypes [audio/mpeg, x]. MP3 is read as a single object, then
	 * the HLS array adds b and drops the entry with an empty url. Duplicate URLs are kept as
	 * separate entries.
	 */
	private void addStreams(JSONObject mediaItemJson) {
		if (mediaItemJson != null) {
			JSONArray aac = mediaItemJson.optJSONArray("AAC");
			JSONArray mp3 = mediaItemJson.optJSONArray("MP3");
			JSONArray hls = mediaItemJson.optJSONArray("HLS");
			JSONArray mdash = mediaItemJson.optJSONArray("MDASH");
			JSONArray mss = mediaItemJson.optJSONArray("MSS");
			JSONArray rtsp = mediaItemJson.optJSONArray("RTSP");
			JSONArray http_file = mediaItemJson.optJSONArray("HTTP_FILE");
			if (aac != null) {
				for (int i = 0; i < aac.length(); i++) {
					JSONObject stream = aac.optJSONObject(i);
					if (stream == null) continue;
					String url = stream.optString("url");
					// A missing content_type is stored as an empty string, so a valid URL can be
					// paired with a blank type.
					String contentType = stream.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			} else {
				// Reached only when AAC is not an array; an absent key or a non-object value adds
				// nothing.
				JSONObject aacObj = mediaItemJson.optJSONObject("AAC");
				if (aacObj != null) {
					String url = aacObj.optString("url");
					String contentType = aacObj.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			}
			if (mp3 != null) {
				for (int i = 0; i < mp3.length(); i++) {
					JSONObject stream = mp3.optJSONObject(i);
					if (stream == null) continue;
					String url = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject mp3Obj = mediaItemJson.optJSONObject("MP3");
				if (mp3Obj != null) {
					String url = mp3Obj.optString("url");
					String contentType = mp3Obj.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			}
			if (hls != null) {
				for (int i = 0; i < hls.length(); i++) {
					JSONObject stream = hls.optJSONObject(i);
					if (stream == null) continue;
					String url = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject hlsObj = mediaItemJson.optJSONObject("HLS");
				if (hlsObj != null) {
					String url = hlsObj.optString("url");
					String contentType = hlsObj.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			}
			if (mdash != null) {
				for (int i = 0; i < mdash.length(); i++) {
					JSONObject stream = mdash.optJSONObject(i);
					if (stream == null) continue;
					String url = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject mdashObj = mediaItemJson.optJSONObject("MDASH");
				if (mdashObj != null) {
					String url = mdashObj.optString("url");
					String contentType = mdashObj.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			}
			if (mss != null) {
				for (int i = 0; i < mss.length(); i++) {
					JSONObject stream = mss.optJSONObject(i);
					if (stream == null) continue;
					String url = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject mssObj = mediaItemJson.optJSONObject("MSS");
				if (mssObj != null) {
					String url = mssObj.optString("url");
					String contentType = mssObj.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			}
			if (rtsp != null) {
				for (int i = 0; i < rtsp.length(); i++) {
					JSONObject stream = rtsp.optJSONObject(i);
					if (stream == null) continue;
					String url = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject rtspObj = mediaItemJson.optJSONObject("RTSP");
				if (rtspObj != null) {
					String url = rtspObj.optString("url");
					String contentType = rtspObj.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			}
			// HTTP_FILE is scanned last, so its entries end up after every other format of the
			// same item.
			if (http_file != null) {
				for (int i = 0; i < http_file.length(); i++) {
					JSONObject stream = http_file.optJSONObject(i);
					if (stream == null) continue;
					String url = stream.optString("url");
					String contentType = stream.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			} else {
				JSONObject httpFile = mediaItemJson.optJSONObject("HTTP_FILE");
				if (httpFile != null) {
					String url = httpFile.optString("url");
					String contentType = httpFile.optString("content_type");
					if (url != null && !url.isEmpty()) {
						urls.add(url);
						contentTypes.add(contentType);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the internal list itself, so changes made by a caller alter this object and must
	 * keep contentTypes aligned.
	 */
	public List<String> getUrls() {
		return urls;
	}
	
	/**
	 * Same index order as getUrls: contentTypes.get(i) describes urls.get(i).
	 */
	public List<String> getContentTypes() {
		return contentTypes;
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes urls before contentTypes, the order in which the Parcel constructor reads them back.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		try {
			parcel.writeList(urls);
			parcel.writeList(contentTypes);
		} catch (Exception exception) {
		}
	}
	
}
