/* Stand-in for the Google Cast SDK's MediaInfo: the description of a stream to play. */
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {

	public static final int STREAM_TYPE_BUFFERED = 1;
	public static final int STREAM_TYPE_LIVE = 2;

	private final String contentId;
	/**
	 * Content type and stream type are stored but have no getters in this stub, unlike the Cast
	 * SDK's MediaInfo, which offers getContentType and getStreamType.
	 */
	private String contentType;
	private int streamType = STREAM_TYPE_BUFFERED;
	private MediaMetadata metadata;
	private long streamDuration = -1;
	private JSONObject customData;

	MediaInfo(String contentId) {
		this.contentId = contentId;
	}

	public String getContentId() {
		return contentId;
	}

	public MediaMetadata getMetadata() {
		return metadata;
	}

	public long getStreamDuration() {
		return streamDuration;
	}

	public JSONObject getCustomData() {
		return customData;
	}

	public static class Builder {
		private final MediaInfo info;

		public Builder(String contentId) {
			if (contentId == null) throw new IllegalArgumentException("contentId cannot be null");
			info = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType) {
			info.contentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType) {
			info.streamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			info.metadata = metadata;
			return this;
		}

		public Builder setStreamDuration(long duration) {
			info.streamDuration = duration;
			return this;
		}

		public Builder setCustomData(JSONObject customData) {
			info.customData = customData;
			return this;
		}

		public MediaInfo build() {
			return info;
		}
	}
}
