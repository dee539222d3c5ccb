/*
 * Holds the current playable item (an album track, a radio station with an optional schedule, or a
 * TV channel) plus lists of albums, channels and stations, and turns the current item into a Cast
 * MediaInfo. mediaType selects which of album, radioStation or tvChannel toMediaInfo reads, so
 * callers set mediaType and the matching item before calling it. toMediaInfo returns null for an
 * unhandled type, a missing URL or any thrown exception. The object moves between components as a
 * Parcelable, with writeToParcel and the Parcel constructor handling fields in one fixed order.
 */
package com.caldedex.app.media.pro;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.media.pro.model.MediaItem;
import com.caldedex.app.media.pro.model.MediaTrack;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaItem2 implements Parcelable {

	/**
	 * Passed to DeviceRegistrar.getInstance in toMediaInfo; it is not parcelled.
	 */
	private Context context;
	/**
	 * The three lists exist after either constructor; the setters below refill them in place
	 * instead of replacing them.
	 */
	private ArrayList<MediaItem> albums;
	private ArrayList<ChannelInfo> tvChannels;
	private ArrayList<RadioStation> radioStations;
	/**
	 * The current item: toMediaInfo reads album for AV, radioStation and schedule for RADIO, and
	 * tvChannel for TV.
	 */
	private MediaItem album;
    private ChannelInfo tvChannel;
    private RadioStation radioStation;
	private RadioSchedule schedule;
	private int position = 0;
	/**
	 * An ItemSource ordinal: where the item came from.
	 */
	private int itemSource = 0;
	/**
	 * Sent as the metadata track number for radio and TV items; it stays -1 until setIndex is
	 * called.
	 */
	private int index = -1;
    /**
     * Picks the album track in the AV case; it is not parcelled, so it reads 0 after a round trip.
     */
    private int trackIndex = 0;
    /**
     * A MediaType ordinal that toMediaInfo uses to index MediaType.values().
     */
    private int mediaType = 0;

    /**
     * Codes equal the ordinals; toMediaInfo builds output only for RADIO, TV and AV.
     */
    public enum MediaType {
        UNKNOWN (0),
        RADIO   (1),
        TV      (2),
        AV      (3),
        MOVIE   (4);

        private final int code;

        private MediaType(int code) {
            this.code = code;
        }
    }

	public MediaItem2() {
		albums = new ArrayList<>();
        tvChannels = new ArrayList<>();
        radioStations = new ArrayList<>();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any exception is swallowed,
	 * leaving the later fields at their defaults.
	 */
	public MediaItem2(Parcel parcel) {
		try {
			album = parcel.readParcelable(MediaItem.class.getClassLoader());
			position = parcel.readInt();
			index = parcel.readInt();
            mediaType = parcel.readInt();
            tvChannel = parcel.readParcelable(ChannelInfo.class.getClassLoader());
            radioStation = parcel.readParcelable(RadioStation.class.getClassLoader());
            itemSource = parcel.readInt();
			schedule = parcel.readParcelable(RadioSchedule.class.getClassLoader());
            // The lists are still null here, because only the no-arg constructor creates them, and
            // readTypedList needs an existing list to fill.
            if (albums == null) {
                albums = new ArrayList<>();
            }
            if (tvChannels == null) {
                tvChannels = new ArrayList<>();
            }
            if (radioStations == null) {
                radioStations = new ArrayList<>();
            }
            parcel.readTypedList(albums, MediaItem.CREATOR);
            parcel.readTypedList(tvChannels, ChannelInfo.CREATOR);
            parcel.readTypedList(radioStations, RadioStation.CREATOR);
		} catch (Exception ignored) {}
	}

    public ArrayList<RadioStation> getRadioStations() {
        return radioStations;
    }

    public void setPosition(int i) {
		position = i;
	}

    /**
     * Returns position, set by setPosition, rather than index.
     */
    public int getCurrentIndex() {
        return position;
    }

    public void setItemSource(int itemSource) {
        this.itemSource = itemSource;
    }

    public void setTvChannel(ChannelInfo tvChannel) {
        if (this.tvChannel != null) {
            this.tvChannel = null;
        }
        this.tvChannel = tvChannel;
    }

    public void setRadioStation(RadioStation radioStation) {
        if (this.radioStation != null) {
            this.radioStation = null;
        }
        this.radioStation = radioStation;
    }

    /**
     * Copies the given channels into the existing list, so later changes to the caller's list do
     * not show up here.
     */
    public void setTvChannels(ArrayList<ChannelInfo> channels) {
        if (tvChannels != null) {
            if (tvChannels.size() > 0) {
                tvChannels.clear();
            }
            tvChannels.addAll(channels);
        }
    }

    public ChannelInfo getTvChannel() {
        return tvChannel;
    }

    public void setIndex(int i) {
		index = i;
	}

    /**
     * Follows the same replace-in-place rule as setTvChannels.
     */
    public void setRadioStations(List<RadioStation> stations) {
        if (radioStations != null) {
            if (radioStations.size() > 0) {
                radioStations.clear();
            }
            radioStations.addAll(stations);
        }
    }

	/**
	 * Builds the cast media description for the current item, or returns null
	 * when no playable URL is available.
	 */
	public MediaInfo toMediaInfo() {
		// These defaults apply when the switch matches nothing: empty strings, no URL, type -1,
		// duration 0, movie metadata and a buffered stream.
		JSONObject mediaData, data;
		String albumTitle = "", albumArtist = "", title = "", artistName = "";
        String artworkUrl = "";
		String mediaUrl = null, contentType = null;
		int type = -1;
		long duration = 0L;
		boolean hasPurchased;
        int trackNumber = 0;
        int mType = MediaMetadata.MEDIA_TYPE_MOVIE;
        int contentMode = MediaInfo.STREAM_TYPE_BUFFERED;

		try {
			// Seeds genre and hasPurchased as empty strings, so both keys are present even when no
			// case and no registrar overwrites them.
			data = new JSONObject("{\"genre\":\"\",\"hasPurchased\":\"\"}");

            // A mediaType outside 0..4 throws ArrayIndexOutOfBoundsException, which the catch
            // below turns into null; UNKNOWN and MOVIE match no case and also end in null, because
            // mediaUrl stays null.
            switch (MediaType.values()[mediaType]) {
                case AV:
                    // Reads the track at trackIndex from the album; an out-of-range index, or
                    // Integer.valueOf on a non-numeric string, throws, so the result is null.
                    if (album != null) {
                        type = MetadataType.MEDIA_TYPE_TRACK.ordinal();
                        MediaTrack track = album.getTracks().get(trackIndex);
                        title = track.getAlbum();
                        duration = track.getDuration();
                        trackNumber = Integer.valueOf(track.getArtist());
                        mediaUrl = track.getUri().toString();
                        albumTitle = track.getThumbnailUrl();
                        albumArtist = album.getExtras().getAlbumArtist();
                        artistName = track.getTitle();
                        Uri thumbUrl = album.getUri();
                        if (thumbUrl != null) {
                            artworkUrl = thumbUrl.toString();
                        }

                        // data.track carries only the track id.
                        mediaData = new JSONObject();
                        mediaData.put("id", track.getId());

                        data.put("type", "AV");
                        data.put("genre", album.getCoverUrl());
                        data.put("track", mediaData);
                        // Album tracks always go out as buffered audio/mpeg music tracks.
                        contentType = "audio/mpeg";
                        mType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
                    }
                    break;
                case RADIO:
                    // Uses the station image as artwork and the station name as album title, album
                    // artist and artist; the station details go into data.station.
                    if (radioStation != null) {
                        artworkUrl = radioStation.getImageUrl();
                        type = MetadataType.MEDIA_TYPE_RADIO_SHOW.ordinal();
                        data.put("type", "radio");
                        albumTitle = radioStation.getName();
                        albumArtist = radioStation.getName();
                        title = radioStation.getSlogan();
                        artistName = radioStation.getName();
                        trackNumber = index;

                        mediaData = new JSONObject();
                        mediaData.put("id", Long.valueOf(radioStation.getId()));
                        mediaData.put("name", radioStation.getFullName());
                        mediaData.put("frequency", radioStation.getFrequency());
                        mediaData.put("city", radioStation.getCity());
                        mediaData.put("country_code", radioStation.getCountryCode());
                        mediaData.put("country", radioStation.getCountry());
                        mediaData.put("logo_url", radioStation.getImageUrl());
                        mediaData.put("slogan", radioStation.getAlternateSlogan());
                        mediaData.put("call_in_number", radioStation.getPhone());
                        mediaData.put("email", radioStation.getEmail());
                        mediaData.put("streams", radioStation.getStreamUrl());
                        StreamSources sources = radioStation.getStreams();
                        if (sources != null) {
                            List<String> urls = sources.getUrls();
                            List<String> types = sources.getContentTypes();
                            // The first URL and first content type become the stream; null or
                            // empty URL lists leave mediaUrl null, so the method returns null.
                            if (urls != null && urls.size() > 0 && types != null) {
                                mediaUrl = urls.get(0);
                                contentType = types.get(0);
                                // Both lists are stored as JSON array text, not as nested arrays,
                                // in data and again in data.station.
                                data.put("data_sources", new JSONArray(urls).toString());
                                data.put("content_types", new JSONArray(types).toString());
                                mediaData.put("data_sources", new JSONArray(urls).toString());
                                mediaData.put("content_types", new JSONArray(types).toString());
                            }
                        }
                        data.put("station", mediaData);

                        // A schedule adds a data.schedule object; for an 1800 s show, the stream
                        // duration is 1,800,000 ms and data.schedule.duration is 1800 again.
                        if (schedule != null) {
                            // schedule duration is in seconds, the stream duration in milliseconds
                            duration = Long.valueOf(schedule.getDuration()) * 1000L;

                            mediaData = new JSONObject();
                            mediaData.put("artwork_url", schedule.getImageUrl());
                            mediaData.put("duration", (duration / 1000L));
                            mediaData.put("end_time", schedule.getEndTime());
                            mediaData.put("gmt_offset", schedule.getGmtOffset());
                            mediaData.put("time_zone_name", schedule.getTimeZoneName());
                            mediaData.put("presenter", schedule.getSubtitle());
                            mediaData.put("start_time", schedule.getStartTime());
                            mediaData.put("title", schedule.getTitle());
                            mediaData.put("time_abbreviation", schedule.getTimeAbbreviation());
                            mediaData.put("type", MetadataType.MEDIA_TYPE_SCHEDULE.ordinal());
                            data.put("schedule", mediaData);
                        }
                        // Radio goes out as a live stream with generic metadata.
                        mType = MediaMetadata.MEDIA_TYPE_GENERIC;
                        contentMode = MediaInfo.STREAM_TYPE_LIVE;
                    }
                    break;
                case TV:
                    // Uses the channel logo as artwork and the channel name as artist and album
                    // artist; the album title stays empty.
                    if (tvChannel != null) {
                        artworkUrl = tvChannel.getLogoUrl();
                        type = MetadataType.MEDIA_TYPE_TV_SHOW.ordinal();
                        data.put("type", "TV");
                        albumArtist = tvChannel.getName();
                        artistName = tvChannel.getName();
                        title = tvChannel.getSlogan();
                        trackNumber = index;

                        mediaData = new JSONObject();
                        mediaData.put("id", tvChannel.getId());
                        mediaData.put("name", tvChannel.getName());
                        mediaData.put("number", tvChannel.getNumber());
                        mediaData.put("streams", tvChannel.getStreamsJson());
                        StreamSources sources = tvChannel.getStreamSources();
                        if (sources != null) {
                            List<String> urls = sources.getUrls();
                            List<String> types = sources.getContentTypes();
                            // As for radio, the first URL and first content type are used, and
                            // both lists are also stored as JSON array text.
                            if (urls != null && types != null) {
                                mediaUrl = urls.get(0);
                                contentType = types.get(0);
                                data.put("data_sources", new JSONArray(urls).toString());
                                data.put("content_types", new JSONArray(types).toString());
                                mediaData.put("data_sources", new JSONArray(urls).toString());
                                mediaData.put("content_types", new JSONArray(types).toString());
                            }
                        }
                        mediaData.put("service", tvChannel.getService());
                        mediaData.put("slogan", tvChannel.getSlogan());
                        mediaData.put("logo_url", tvChannel.getLogoUrl());
                        mediaData.put("city", tvChannel.getCity());
                        mediaData.put("country_code", tvChannel.getCountryCode());
                        mediaData.put("country", tvChannel.getCountry());
                        mediaData.put("broadcast_type", tvChannel.getBroadcastType());
                        data.put("channel", mediaData);
                        // TV goes out as a live stream with TV-show metadata.
                        mType = MediaMetadata.MEDIA_TYPE_TV_SHOW;
                        contentMode = MediaInfo.STREAM_TYPE_LIVE;
                    }
                    break;
            }
            // Recorded before the clamp below, so data keeps a negative duration as it is;
            // metadata_type is -1 when no case ran.
            data.put("duration", duration);
            data.put("metadata_type", type);

			// When a registrar exists, hasPurchased becomes its registered flag and data.device
			// gets its id, uuid, platform and app version.
			DeviceRegistrar registrar = DeviceRegistrar.getInstance(context);
			if (registrar != null) {
				hasPurchased = registrar.registered;
				data.put("hasPurchased", hasPurchased);

				mediaData = new JSONObject();
				mediaData.put("id", registrar.deviceId);
				mediaData.put("uuid", registrar.deviceUuid);
				mediaData.put("platform", registrar.getPlatform());
				mediaData.put("app_version", registrar.getAppVersionName());
				data.put("device", mediaData);
			}

			// mType defaults to movie and is changed by whichever case ran.
			MediaMetadata metadata = new MediaMetadata(mType);
			metadata.putString(MediaMetadata.KEY_TITLE, title);
            metadata.putString(MediaMetadata.KEY_ARTIST, artistName);
			metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, albumTitle);
			metadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, albumArtist);
			metadata.putInt(MediaMetadata.KEY_TRACK_NUMBER, trackNumber);
            // Artwork is added only when non-empty, both as data.artwork_url and as a metadata
            // image.
            if (!artworkUrl.isEmpty()) {
                data.put("artwork_url", artworkUrl);
                metadata.addImage(new WebImage(Uri.parse(artworkUrl)));
            }

            // Only the stream duration passed to the builder is clamped, so -5 becomes 0.
            if (duration < 0) {
                duration = 0;
            }
            // No URL means nothing playable: an unhandled type, a missing item, or a station
            // without stream URLs.
            if ((mediaUrl == null) || mediaUrl.isEmpty()) {
                return null;
            }
			return new MediaInfo.Builder(mediaUrl)
                    .setContentType(contentType)
                    .setStreamType(contentMode)
					.setMetadata(metadata)
					.setStreamDuration(duration)
					.setCustomData(data)
					.build();

		} catch (Exception e) {
			// Any exception gives the same null as a missing URL, so callers cannot tell the two
			// apart.
			return null;
		}
	}

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public RadioStation getRadioStation() {
        return radioStation;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	public RadioSchedule getSchedule() {
		return schedule;
	}

	public int getIndex() {
		return index;
	}

    public int getMediaType() {
        return mediaType;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; context and trackIndex are not
     * written, and an exception midway is swallowed, leaving a partly written parcel.
     */
    @Override
	public void writeToParcel(Parcel parcel, int i) {
		try {
			parcel.writeParcelable(album, i);
			parcel.writeInt(position);
			parcel.writeInt(index);
            parcel.writeInt(mediaType);
            parcel.writeParcelable(tvChannel, i);
            parcel.writeParcelable(radioStation, i);
            parcel.writeInt(itemSource);
            parcel.writeParcelable(schedule, i);
            parcel.writeTypedList(albums);
            parcel.writeTypedList(tvChannels);
            parcel.writeTypedList(radioStations);
		} catch (Exception ignored) {}
	}

	/**
	 * Creates items through the Parcel constructor; the helper methods only wrap the two required
	 * calls.
	 */
	public static final Parcelable.Creator<MediaItem2> CREATOR = new Parcelable.Creator<MediaItem2>() {

		@Override
		public MediaItem2 createFromParcel(Parcel parcel) {
			return readMediaItem(parcel);
		}

		@Override
		public MediaItem2[] newArray(int i) {
			return newMediaItemArray(i);
		}

		public MediaItem2 readMediaItem(Parcel parcel) {
			return new MediaItem2(parcel);
		}

		public MediaItem2[] newMediaItemArray(int size) {
			return new MediaItem2[size];
		}
	};
}
