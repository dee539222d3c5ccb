/*
 * Runs audio streaming as a bound Android service: clients obtain it through LocalBinder, register
 * a CastListener, hand over a MediaItem2 queue and a MediaCategory, then start a radio station,
 * whose stream urls fill a list that a StatefulPlayer plays one at a time. Player control goes
 * through applyPlayerState, which reads the player's state code and takes one step (create, reset,
 * set the source, prepare or start). refreshPlayerState then pushes that state out to the
 * listener, the media session, the foreground notification and the Bluetooth metadata broadcasts.
 * Network, headset, volume, phone-call and audio-focus events pause, duck or resume playback, and
 * stopReason and playWhenReady record why playback stopped so that only matching events restart
 * it. Failures and completions schedule retries of the next url on countdown timers, and
 * stopPlayback(true) tears down timers, receivers, locks, the session and the notification before
 * clearFields drops most references.
 */
package com.caldedex.app.media.pro.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.cache.MemoryBitmapCache;
import com.caldedex.app.enums.AudioFocusState;
import com.caldedex.app.enums.PauseReason;
import com.caldedex.app.listener.CallStateListener;
import com.caldedex.app.managers.TabManager;
import com.caldedex.app.images.LoadBitmapTask;
import com.caldedex.app.media.pro.MediaCategory;
import com.caldedex.app.media.pro.MediaItem2;
import com.caldedex.app.media.pro.MetadataType;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.RadioSchedule;
import com.caldedex.app.media.pro.RadioStation;
import com.caldedex.app.media.pro.StatefulPlayer;
import com.caldedex.app.media.pro.StreamSources;
import com.caldedex.app.media.pro.activity.MainActivity;
import com.caldedex.app.media.pro.callbacks.CastListener;
import com.caldedex.app.media.pro.callbacks.ItemListener;
import com.caldedex.app.media.pro.callbacks.PlaybackListener;
import com.caldedex.app.media.pro.audio.AudioFocusHelper;
import com.caldedex.app.media.pro.receivers.RemoteControlReceiver;
import com.caldedex.app.util.BitmapUtils;
import com.caldedex.app.util.DimensionUtils;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own CallEventListener (through phoneListener) and PlaybackListener, whose
 * onPrepared, onInfo, onError, onCompletion and onBufferingUpdate overrides drive the retry logic.
 * All collaborators are built in onCreate, not in a constructor, so no member should be used
 * before onCreate has run.
 */
public class AudioService extends Service implements CallStateListener.CallEventListener, PlaybackListener, ItemListener {

    /**
     * One id is shared by startForeground in showNotification and by cancelNotification, so each
     * update replaces the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 990;
    /**
     * createNotificationChannel registers a channel under this id on API 26 and above, and
     * showNotification builds every notification against it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com_caldedex_app_media_pro_services_AudioService";
    /**
     * Bit masks of session actions: setUpMediaSession gives non-AV modes only play and pause,
     * while AV_CONTROLS adds previous and next for MediaCategory.AV.
     */
    private static final long PLAY_PAUSE_ACTION = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY;
    private static final long AV_CONTROLS = PLAY_PAUSE_ACTION | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;

    private AudioFocusHelper focusHelper;
    /**
     * FOCUSED after a granted request or after onPrepared; onFocusLost records whether ducking was
     * allowed, which onFocusGained uses to choose between restoring the volume and restarting, and
     * abandonFocus resets it to UNKNOWN. The buffering and network timers do nothing unless this
     * is FOCUSED.
     */
    private AudioFocusState focusState = AudioFocusState.UNKNOWN;
    /**
     * Why playback last stopped. Resume paths check it: the headset receiver resumes only after
     * HEADSET_UNPLUGGED, network handling only after NETWORK_STATE_CHANGE, and playRadioStation
     * and onFocusGained hold back after USER_INITIATED.
     */
    private PauseReason stopReason = PauseReason.UNKNOWN;

    private AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;
    private LoadBitmapTask loadTask;
    /**
     * The stream url handed to the player; loadRadioQueue sets it to the station's first url and
     * playNextUrl advances it. startPlayback refuses to start while it is null or empty.
     */
    private String currentUrl = "";
    private String titleText = "";
    private String subtitleText = "";
    private String artistText = "";
    /**
     * Parallel to titles, which holds the content types at matching positions; both are created in
     * onCreate, so loadRadioQueue does nothing before then or after clearFields.
     */
    private List<String> urls;
    private List<String> titles;
    private DeviceRegistrar networkMonitor;
    private CallStateListener phoneListener;
    private TelephonyManager telephonyManager;
    private BroadcastReceiver networkReceiver;
    /**
     * Null until startPlayback creates it, and null again after releasePlayer or clearFields;
     * every use checks for null first.
     */
    private StatefulPlayer mediaPlayer;
    /**
     * Source of metadata for the session, the notification and the broadcasts, and of the station
     * list that playCurrentItem plays; it is set only through setQueueManager.
     */
    private MediaItem2 queueManager;
    private NotificationManager notificationManager;
    private RemoteViews notificationViews;
    private RadioStation radioStation;
    /**
     * lockScreenArt feeds the session art and the notification large icon, while bigPicture fills
     * the expanded view; both are decoded once in createPendingIntents and dropped on a full stop.
     */
    private Bitmap lockScreenArt;
    private Bitmap bigPicture;
    private PendingIntent exitIntent;
    private PendingIntent playPauseIntent;
    private PendingIntent rewindIntent;
    private PendingIntent skipIntent;
    /**
     * The single external listener; setPlaybackListener replaces it and clearPlaybackListener
     * removes it only when the same instance is passed.
     */
    private CastListener playbackListener;
    private BroadcastReceiver volumeReceiver;
    private BroadcastReceiver headsetReceiver;
    private MediaCategory playbackMode;
    private MediaSessionCompat mediaSession;
    private MemoryBitmapCache bitmapCache;
    private Context context;
    /**
     * Whether playback should continue once conditions allow; the network CONNECTED case and
     * onFocusGained only restart when it is true.
     */
    private boolean playWhenReady = false;
    /**
     * True between MEDIA_INFO_BUFFERING_START and MEDIA_INFO_BUFFERING_END; if it is still set
     * when the 5-second resume timer ends, the player is stopped.
     */
    private boolean buffering = false;
    /**
     * Set only by exitApp; the stop timer tears the service down only when it is true.
     */
    private boolean stopRequested = false;
    private CountDownTimer stopTimer;
    private CountDownTimer resumeTimer;
    private CountDownTimer nextTrackTimer;
    /**
     * Returned by onBind; LocalBinder hands bound clients this service instance directly.
     */
    private final Binder binder = new LocalBinder();
    private CountDownTimer networkWaitTimer;
    /**
     * Position in urls of the next url playNextUrl will pick; it goes back to 0 on a new queue,
     * after a successful prepare and once retries run out.
     */
    private int trackIndex = 0;
    /**
     * Number of urls tried since the last successful prepare; playNextUrl stops at 15, while
     * onError and onCompletion only schedule another try while it is 3 or less.
     */
    private int retryCount = 0;
    /**
     * Last state code read from the player. It starts at -79000, the code that applyPlayerState
     * answers by setting the data source and preparing.
     */
    private int playerState = -79000;
    /**
     * Kept for getLastError and passed as what to the listener's onError when refreshPlayerState
     * reads state -79008; the code writes 0, 1, 4 and -78000 into it.
     */
    private int lastError;
    /**
     * Stream volume saved before a duck mutes the stream; onFocusGained() restores it.
     */
    private int savedVolume = 1;

    /**
     * Creates a new instance of the {@link StatefulPlayer} class
     */
    private void createPlayer() {
        //Drop the old player reference before re-initializing it.
        if (mediaPlayer != null) {
            mediaPlayer = null;
        }
        // The new player is built with this service passed in, then gets focus requested, audio
        // attributes, the current url and a wake mode, in that order.
        mediaPlayer = new StatefulPlayer(this);
        // setDataSource consumes currentUrl, so the url must be chosen before this runs; if any
        // step throws, the player keeps whatever state it reached and the next applyPlayerState
        // call acts on that state.
        try {
            //Request audio focus before configuring the player.
            updateFocusState();
            // API 26 and above describe the stream with AudioAttributes for media music; older
            // releases fall back to the legacy STREAM_MUSIC type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                mediaPlayer.setAudioAttributes(attributes);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setDataSource(currentUrl);
            // Requests a partial wake lock for the player, using the application context stored in
            // onCreate.
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        } catch (Exception exception) {
            //Configuration errors are ignored here.
        }
    }

    /**
     * Handles WiFi or mobile data volatility.
     */
    private void startNetworkWaitTimer() {
        // Created on first use and reused by later calls, each of which starts the 35-second
        // countdown again.
        if (networkWaitTimer == null) {
            // 35 seconds in total with 1-second ticks; onTick does nothing, so only onFinish
            // matters.
            networkWaitTimer = new CountDownTimer(35 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Acts only if the wait still belongs to a network change and focus is still
                    // held; a call, user pause or focus loss recorded in the meantime cancels the
                    // effect.
                    if (stopReason != PauseReason.NETWORK_STATE_CHANGE) {
                        return;
                    }
                    if (focusState != AudioFocusState.FOCUSED) {
                        return;
                    }
                    if (networkMonitor != null && networkMonitor.isNetworkAvailable()) {
                        //The network is back, so restart the stream from a clean player.
                        resetPlayer();
                        applyPlayerState();
                        return;
                    }
                    // Still offline after 35 seconds, so playback is stopped rather than left
                    // waiting.
                    stopPlayer();
                }
            };
        }
        networkWaitTimer.start();
    }

    /**
     * Starts a countdown timer to trigger an attempt to play another url from the source list.
     */
    private void startNextTrackTimer() {
        // Lazily created 5-second timer whose end calls playNextUrl; both onError and onCompletion
        // use it, so a failing url is retried after a 5-second pause rather than at once.
        if (nextTrackTimer == null) {
            nextTrackTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    playNextUrl();
                }
            };
        }
        nextTrackTimer.start();
    }

    /**
     * Starts the resumeTimer, and stops the player if it is still
     * buffering when the timer finishes.
     */
    private void startResumeTimer() {
        // Created once; every MEDIA_INFO_BUFFERING_START in onInfo starts it again for the new
        // buffering episode.
        if (resumeTimer == null) {
            resumeTimer = new CountDownTimer(5 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (focusState != AudioFocusState.FOCUSED) {
                        return;
                    }
                    // buffering is cleared by MEDIA_INFO_BUFFERING_END, so only a stall lasting
                    // the full 5 seconds reaches this branch; stopPlayer followed by
                    // applyPlayerState lets the state machine take its next step from the stopped
                    // player.
                    if (buffering) {
                        //Still buffering, so stop the player and apply updated state.
                        stopPlayer();
                        applyPlayerState();
                        buffering = false;
                    }
                }
            };
        }
        resumeTimer.start();
    }

    /**
     * Plays the next url of the {@link #urls} list, giving up after 15 attempts.
     */
    private void playNextUrl() {
        // Example with three urls and trackIndex 0: urls[0] plays and trackIndex becomes 1, then
        // 2, then 3; on the call after that the index is out of range, so both counters reset to 0
        // and nothing plays on that call. After 15 tries in a row the method does nothing until
        // retryCount is reset.
        if (urls != null && urls.size() >= 1 && retryCount < 15) {
            //Select the url to be played with $trackIndex.
            if (trackIndex >= 0 && trackIndex < urls.size()) {
                currentUrl = urls.get(trackIndex);
                // A one-url list keeps pointing at index 0, so each retry reuses the same url.
                if (urls.size() == 1) {
                    trackIndex = 0;
                } else {
                    trackIndex++;
                }
                ++retryCount;
                // currentUrl only reaches the player through createPlayer or the -79000 branch of
                // applyPlayerState.
                applyPlayerState();
                return;
            }
            trackIndex = 0;
            retryCount = 0;
        }
    }

    /**
     * Starts asynchronous preparation when a player exists and the state test passes; an
     * IllegalStateException from prepareAsync is reported to the listener as onError with what 1
     * and extra -1 instead of propagating.
     */
    private void prepareIfNeeded() {
        if (mediaPlayer != null && (!mediaPlayer.isIdle() || !mediaPlayer.isPrepared() || !mediaPlayer.isPlaying() ||
                !mediaPlayer.isPaused() || playerState != -79009)) {
            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException exception) {
                if (playbackListener != null) {
                    playbackListener.onError(mediaPlayer, 1, -1);
                }
            }
        }
    }

    /**
     * Registration of BroadcastReceivers
     */
    private void registerReceivers() {
        //Network Receiver used to receive network state changes.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                Bundle bundle = intent.getExtras();
                if (null == bundle) {
                    return;
                }
                // EXTRA_NETWORK_INFO carries the state of the network that changed, which
                // handleNetworkChange maps onto pause, resume or waiting.
                NetworkInfo networkInfo = bundle.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
                handleNetworkChange(networkInfo);
            }
        };
        //Receive events on increase and decrease of volume
        volumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // The direction extra defaults to 0, which matches neither volume key, so
                // adjustVolume then writes the current volume back unchanged.
                if (action.equals("com.caldedex.app.media.pro.action.VOLUME_CHANGE")) {
                    adjustVolume(intent.getIntExtra("direction", 0));
                }
            }
        };
        // Both receivers are registered with plain filters, and unregisterReceivers removes each
        // one on teardown.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(volumeReceiver, new IntentFilter("com.caldedex.app.media.pro.action.VOLUME_CHANGE"));
        //Receive events when the user un-plugs headphones while the application is running
        //Only registered on SDK level 21 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    String action = intent.getAction();
                    // proceed is true only for ACTION_HEADSET_PLUG.
                    boolean proceed = !(action == null || !action.equals(Intent.ACTION_HEADSET_PLUG));
                    if (!proceed) {
                        return;
                    }
                    Bundle extras = intent.getExtras();
                    if (extras == null) {
                        return;
                    }
                    // The state extra is 0 for unplugged and 1 for plugged; a missing value reads
                    // as -1 and is ignored. Plugging back in resumes only if the pause came from
                    // an unplug, so a user or call pause is not undone.
                    int state = extras.getInt("state", -1);
                    if (state == 0) {
                        stopReason = PauseReason.HEADSET_UNPLUGGED;
                        pausePlayer();
                    } else if (state == 1 && stopReason == PauseReason.HEADSET_UNPLUGGED) {
                        applyPlayerState();
                    }
                }
            };
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    /**
     * Cancels the ongoing notification.
     */
    private void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Updates the {@link #focusState} member variable
     */
    private void updateFocusState() {
        if (focusHelper == null) {
            return;
        }
        // A refused request leaves focusState as it was; it is not set to a no-focus value here.
        if (focusHelper.requestFocus()) {
            focusState = AudioFocusState.FOCUSED;
        }
    }

    /**
     * Fills the {@link #urls} and {@link #titles} lists from the current radio station
     * and selects the first url to be played.
     */
    private void loadRadioQueue() {
        // trackIndex resets before the checks, so even an early return restarts url selection at
        // index 0.
        trackIndex = 0;
        // Only RADIO mode fills the list; in any other mode urls and currentUrl keep their
        // previous contents.
        if (playbackMode == null || playbackMode != MediaCategory.RADIO || radioStation == null || urls == null) {
            return;
        }
        //Clear the list for updated content.
        if (urls.size() > 0) {
            // titles is cleared together with urls so the two lists stay aligned by position.
            urls.clear();
            titles.clear();
        }

        StreamSources streams = radioStation.getStreams();
        if (streams == null) {
            return;
        }
        List<String> fetchedURLs = streams.getUrls();
        List<String> fetchedTitles = streams.getContentTypes();
        // If either list is null, urls and titles stay empty after the clear above.
        if (fetchedURLs == null || fetchedTitles == null) {
            return;
        }
        //Populate this list with the fetchedURLs and fetchedTitles list.
        urls.addAll(fetchedURLs);
        titles.addAll(fetchedTitles);
        //Select the first url to be played by the media player.
        if (trackIndex >= 0 && trackIndex < urls.size()) {
            currentUrl = urls.get(trackIndex);
        }
    }

    /**
     * Helper method to update the MediaSession information for this service
     */
    private void updateMediaSession() {
        if (queueManager == null) {
            return;
        }
        // Metadata comes from the Cast MediaInfo built by the queue manager and is copied field by
        // field into MediaMetadataCompat.
        MediaInfo mediaInfo = queueManager.toMediaInfo();
        if (mediaInfo == null) {
            return;
        }
        MediaMetadata castMetadata = mediaInfo.getMetadata();
        if (castMetadata == null) {
            return;
        }
        //Local variables to hold album metadata information
        String artist = castMetadata.getString(MediaMetadata.KEY_ARTIST);
        String album = castMetadata.getString(MediaMetadata.KEY_ALBUM_TITLE);
        String songTitle = castMetadata.getString(MediaMetadata.KEY_TITLE);
        long duration = mediaInfo.getStreamDuration();
        Bitmap lockScreenArt = this.lockScreenArt;
        // For radio items with a schedule, the scheduled title and subtitle replace the track
        // title and artist; the media type int is used as an index into MediaType.values().
        if (!(queueManager == null || MediaItem2.MediaType.values()[queueManager.getMediaType()] != MediaItem2.MediaType.RADIO || queueManager.getSchedule() == null)) {
            RadioSchedule schedule = queueManager.getSchedule();
            songTitle = schedule.getTitle();
            artist = schedule.getSubtitle();
        }
        // Any failure while building or setting the metadata is swallowed, leaving the session's
        // previous metadata in place.
        try {
            if (mediaSession != null) {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle);
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
                // The artist doubles as the album artist.
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist);
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                // lockScreenArt is the same resource bitmap for every item and is set as both
                // album art and art.
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, lockScreenArt);
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, lockScreenArt);
                mediaSession.setMetadata(builder.build());
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Helper method used to send the standard music metadata broadcasts regarding
     * the state of our media player while Bluetooth is enabled.
     */
    private void broadcastTrackInfo() {
        if (queueManager == null) {
            return;
        }
        // Nothing is sent when Bluetooth is absent or disabled.
        if (bluetoothAdapter == null) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }
        MediaInfo mediaInfo = queueManager.toMediaInfo();
        if (mediaInfo == null) {
            return;
        }
        MediaMetadata castMetadata = mediaInfo.getMetadata();
        if (castMetadata == null) {
            return;
        }

        // Defaults to the metadata-changed action; the player states listed below switch it to the
        // play-state-changed action. Both are the com.android.music broadcast names that other
        // apps listen for.
        String action = "com.android.music.metachanged";
        //Check the player state in order to broadcast an action.
        if (mediaPlayer != null) {
            int state = mediaPlayer.getState();
            if (state == -79006 || state == -79007 || state == -79010 || state == -79000) {
                action = "com.android.music.playstatechanged";
            }
        }
        // Any exception drops the broadcast silently.
        try {
            JSONObject jsonObject = mediaInfo.getCustomData();
            long duration = 0L;
            long id = -1L;
            if (jsonObject != null) {
                // Id and duration come from the MediaInfo custom data JSON, defaulting to -1 and 0
                // when a key is absent or there is no custom data.
                id = jsonObject.optLong("id", -1L);
                duration = jsonObject.optLong("duration", 0L);
                jsonObject.optInt("metadata_type", -1);
            }
            //Create the new intent and pass the appropriate data
            Intent intent = new Intent(action);
            intent.putExtra("id", id);
            intent.putExtra("artist", castMetadata.getString(MediaMetadata.KEY_ARTIST));
            intent.putExtra("album", castMetadata.getString(MediaMetadata.KEY_ALBUM_TITLE));
            intent.putExtra("track", castMetadata.getString(MediaMetadata.KEY_TITLE));
            intent.putExtra("playing", isPlaying());
            intent.putExtra("duration", duration);
            // position carries the track-number string from the Cast metadata.
            intent.putExtra("position", castMetadata.getString(MediaMetadata.KEY_TRACK_NUMBER));
            MetadataType.MEDIA_TYPE_TRACK.ordinal();
            sendBroadcast(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Helper method used to notify playback listeners
     */
    private void notifyTrackListener() {
        if (queueManager == null) {
            return;
        }
        if (playbackListener != null) {
            // Hands the listener the MediaInfo built from the queue manager at this moment.
            playbackListener.onMediaInfoChanged(queueManager.toMediaInfo());
        }
    }

    /**
     * Refreshes the listener, texts, media session, notification and broadcasts
     * from the player state and the current item of the queue manager.
     * {@link #updateMetadata(MediaItem2)} only refreshes the texts and the notification.
     */
    private void refreshPlayerState() {
        // Certain states get a dedicated callback; every state is also reported through the
        // generic onStateChanged(player, state).
        if (mediaPlayer != null && playbackListener != null) {
            // The state read here is also stored in playerState, which the state tests in
            // pausePlayer, startPlayer, stopPlayer and prepareIfNeeded read.
            playerState = mediaPlayer.getState();
            switch (playerState) {
                case -79008:
                    // The error callback reports lastError as what, not a player error code.
                    playbackListener.onError(mediaPlayer, lastError, -1);
                    break;
                case -79007:
                    playbackListener.onStopped(mediaPlayer);
                    break;
                case -79006:
                    playbackListener.onPaused(mediaPlayer);
                    break;
                case -79005:
                    playbackListener.onPlaying(mediaPlayer);
                    break;
                case -79003:
                    playbackListener.onPrepared(mediaPlayer);
                    break;
                default:
                    break;
            }
            //Report the current player state
            playbackListener.onStateChanged(mediaPlayer, playerState);
        }
        if (queueManager == null) {
            return;
        }
        MediaInfo mediaInfo = queueManager.toMediaInfo();
        if (mediaInfo == null) {
            return;
        }
        try {
            MediaMetadata castMetadata = mediaInfo.getMetadata();
            if (castMetadata != null) {
                // By default the title and subtitle both show the track title, and the ticker
                // shows the artist.
                artistText = castMetadata.getString(MediaMetadata.KEY_ARTIST);
                subtitleText = castMetadata.getString(MediaMetadata.KEY_TITLE);
                titleText = castMetadata.getString(MediaMetadata.KEY_TITLE);
                // Radio items put the artist in the title line unless a schedule supplies a title
                // and subtitle of its own.
                if (MediaItem2.MediaType.values()[queueManager.getMediaType()] == MediaItem2.MediaType.RADIO) {
                    String album = castMetadata.getString(MediaMetadata.KEY_ALBUM_TITLE);
                    subtitleText = castMetadata.getString(MediaMetadata.KEY_TITLE);
                    artistText = castMetadata.getString(MediaMetadata.KEY_ARTIST);
                    titleText = castMetadata.getString(MediaMetadata.KEY_ARTIST);
                    RadioSchedule schedule = queueManager.getSchedule();
                    if (schedule != null) {
                        titleText = schedule.getTitle();
                        subtitleText = schedule.getSubtitle();
                        String img = schedule.getImageUrl();
                        if (img != null && !img.isEmpty()) {
                            Uri.parse(img);
                        }
                    } else if (castMetadata.hasImages()) {
                        castMetadata.getImages().get(0).getUrl();
                    }
                    //If, for some reason, the station has an "album" listed we
                    //must display the album.
                    if (album != null && !album.isEmpty()) {
                        // Example: subtitle "Morning Show" and album "Live" give "Morning Show -
                        // Live".
                        subtitleText += " " + "-" + " " + album;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        //update the MediaSession
        updateMediaSession();
        // showNotification calls startForeground each time, so every refresh also keeps the
        // service in the foreground with the new texts and play or pause icon.
        showNotification();
        broadcastTrackInfo();
        // The session playback state is derived from isPlaying, isPaused, isStopped and
        // isBuffering at this moment, not from playerState.
        updatePlaybackState();
        notifyTrackListener();
    }

    /**
     * Gives the STOP_APPLICATION broadcast sent by exitApp 5 seconds before the service tears
     * itself down; the teardown runs only if stopRequested is set.
     */
    private void startStopTimer() {
        if (stopTimer == null) {
            stopTimer = new CountDownTimer(5 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (stopRequested) {
                        stopService();
                    }
                }
            };
        }
        stopTimer.start();
    }

    /**
     * Rebuilds the url queue from radioStation, then either creates a player or resets the
     * existing one before stepping it. A null or empty url is reported as onError with what 1 and
     * extra -1, with mediaPlayer passed even when it is null.
     */
    private void startPlayback() {
        loadRadioQueue();
        boolean proceed = !(currentUrl == null || currentUrl.isEmpty());
        if (!proceed) {
            if (playbackListener != null) {
                playbackListener.onError(mediaPlayer, 1, -1);
            }
            return;
        }
        // lastError is cleared only once there is a url to play.
        lastError = 0;
        if (mediaPlayer == null) {
            createPlayer();
        } else {
            // resetPlayer also runs refreshPlayerState, so listeners hear about the reset before
            // the new stream starts.
            resetPlayer();
        }
        applyPlayerState();
    }

    /**
     * Full teardown, used by the stop timer and by onDestroy.
     */
    private void stopService() {
        stopPlayback(true);
    }

    /**
     * Updates the playback state information of the {@link MediaSessionCompat} instance.
     */
    private void updatePlaybackState() {
        // Needs both a session and a playback mode, so nothing is published before setPlaybackMode
        // runs.
        if (mediaSession == null || playbackMode == null) {
            return;
        }
        PlaybackStateCompat state = null;
        // AV mode reports only playing or paused.
        if (playbackMode == MediaCategory.AV) {
            state = new PlaybackStateCompat.Builder()
                    .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
                    .build();
        } else {
            // Playing maps to PLAYING, paused stays PAUSED, stopped to STOPPED, buffering to
            // BUFFERING, anything else to NONE.
            int status = PlaybackStateCompat.STATE_PAUSED;
            if (isPlaying()) {
                status = PlaybackStateCompat.STATE_PLAYING;
            } else if (!isPaused()) {
                if (isStopped()) {
                    status = PlaybackStateCompat.STATE_STOPPED;
                } else if (isBuffering()) {
                    status = PlaybackStateCompat.STATE_BUFFERING;
                } else {
                    status = PlaybackStateCompat.STATE_NONE;
                }
            }
            // Position is always 0 and speed always 1.0.
            state = new PlaybackStateCompat.Builder()
                    .setState(status, 0, 1.0f) //Playback position, playback speed
                    .build();
        }
        mediaSession.setPlaybackState(state);
    }

    /**
     * Clean up all of the {@link android.content.BroadcastReceiver}
     * instances associated with this {@link android.app.Service}
     */
    private void unregisterReceivers() {
        //Tear down the network receiver
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException ignored) {
                // This can happen if the receiver is not
                // registered.
            }
        }
        //Tear down the volume change receiver.
        if (volumeReceiver != null) {
            try {
                unregisterReceiver(volumeReceiver);
            } catch (IllegalArgumentException ignored) {
                //This can happen if the receiver is not
                //registered.
            }
        }
        //Tear down the headsetReceiver
        if (headsetReceiver != null) {
            try {
                unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException ignored) {
                //This can happen if the receiver is not
                //registered.
            }
        }
    }

    /**
     * Release the {@link MediaSessionCompat} instance.
     */
    private void releaseMediaSession() {
        // The session is released, but the field keeps the reference until clearFields nulls it.
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    /**
     * Pauses or resumes playback as the network connection is lost and regained.
     *
     * @param networkInfo The {@link NetworkInfo} instance.
     */
    private void handleNetworkChange(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return;
        }
        NetworkInfo.DetailedState state = networkInfo.getDetailedState();
        if (state == null) {
            return;
        }
        // Example sequence: while playing, DISCONNECTING records playWhenReady as true;
        // DISCONNECTED then pauses and marks NETWORK_STATE_CHANGE; a later CONNECTED sees both and
        // restarts through applyPlayerState.
        switch (state) {
            case CONNECTED:
                if (playWhenReady) {
                    if (stopReason == PauseReason.NETWORK_STATE_CHANGE) {
                        // A player still reporting playing is reset so that the stream restarts
                        // over the new connection.
                        if (isPlaying()) {
                            resetPlayer();
                        } //End isPlaying check
                        applyPlayerState();
                    } //End of stop reason check
                } //End play when ready check
                break;
            //We lost connectivity while we were playing
            case DISCONNECTED:
            case FAILED:
                if (playWhenReady) {
                    pausePlayer();
                    stopReason = PauseReason.NETWORK_STATE_CHANGE;
                }
                break;
            //Remember whether we were playing while the connection changes.
            case DISCONNECTING:
            case AUTHENTICATING:
            case VERIFYING_POOR_LINK:
                playWhenReady = isPlaying();
                break;
            //The network wait timer is only used on API 24 or above
            case SCANNING:
                // On API 24 and above a scan also starts the 35-second wait, after which the
                // stream is restarted or stopped.
                playWhenReady = isPlaying();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopReason = PauseReason.NETWORK_STATE_CHANGE;
                    startNetworkWaitTimer();
                }
                break;
            // Connecting states fall through to the default and change nothing.
            case OBTAINING_IPADDR:
            case CONNECTING:
                //Take no action in this case.
            default:
                break;
        }
    }

    /**
     * Rebuilds the RemoteViews, then posts an ongoing notification with public visibility whose
     * tap opens MainActivity with the current station and tab ordinals attached.
     */
    private void showNotification() {
        updateNotificationViews();

        Bitmap bitmap = lockScreenArt;
        Bundle bundle = new Bundle();
        // The page values are passed as enum ordinals, and the station as a parcelable.
        bundle.putInt("page_caller", TabManager.Audience.NOTIFICATION.ordinal());
        bundle.putInt("page", TabManager.Tab.MEDIA.ordinal());
        bundle.putInt("sub_page", 1);
        bundle.putParcelable("radio_station", radioStation);
        //Create an explicit intent for an Activity in app
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtras(bundle);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Masking the clock with 0xfffffff keeps its low 28 bits, so the cast to int is never
        // negative and each call usually gets a new request code; FLAG_UPDATE_CURRENT only reuses
        // a PendingIntent when two calls land on the same code.
        long val = System.currentTimeMillis() & 0xfffffffL;
        int requestCode = (int) val;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Create the notification builder and show it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        // The same RemoteViews serves as both the collapsed and the expanded layout.
        builder.setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setColor(Color.argb(1, 1, 114, 159))
                .setContent(notificationViews)
                .setCustomBigContentView(notificationViews)
                .setContentTitle(titleText)
                .setContentText(subtitleText)
                .setLargeIcon(bitmap)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification_white)
                .setTicker(artistText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // startForeground with the fixed id both promotes the service and replaces the previous
        // notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Updates the appearance of the views used by the {@link #notificationViews} instance.
     */
    private void updateNotificationViews() {
        // The expanded picture prefers bigPicture and falls back to lockScreenArt; both are null
        // after a full stop.
        Bitmap bitmap = bigPicture;
        if (bitmap == null) {
            bitmap = lockScreenArt;
        }
        // The button icon follows isPlaying when this runs, so it changes only through the
        // showNotification calls in refreshPlayerState and updateMetadata.
        int buttonImage = isPlaying() ? R.drawable.ic_av_pause : R.drawable.ic_av_play;
        notificationViews.setImageViewResource(R.id.id_notificationLargeIconView, R.drawable.ic_notification_white);
        notificationViews.setTextViewText(R.id.id_notificationTitleView, titleText);
        notificationViews.setTextViewText(R.id.id_notificationSubTitleView, subtitleText);
        notificationViews.setImageViewResource(R.id.id_notificationPlayPauseButton, buttonImage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationViews.setImageViewBitmap(R.id.id_notificationBigPictureView, bitmap);
        }
    }

    /**
     * Moves the player one step further depending on its current state.
     */
    private void applyPlayerState() {
        if (mediaPlayer == null) {
            return;
        }
        // Each call takes one step keyed on the state code; the recursive branches re-read the
        // state after creating or resetting, so one call can chain steps, for example reset, and
        // then, if the reset player reports -79000, set the data source and prepare.
        playerState = mediaPlayer.getState();
        boolean refreshState = false;
        boolean prepareNeeded = false;
        switch (playerState) {
            case -79010:
                //The player was released, create a new one and apply its state.
                createPlayer();
                applyPlayerState();
                break;
            // These three codes go straight to startPlayer.
            case -79009:
            case -79006:
            case -79003:
                startPlayer();
                break;
            case -79008:
            case -79007:
            case -79005:
                resetPlayer();
                applyPlayerState();
                break;
            // While preparing, only the listener is told; onPrepared calls this method again once
            // preparation finishes.
            case -79002:
                //Was preparing
                if (playbackListener != null) {
                    playbackListener.onStateChanged(mediaPlayer, -79002);
                }
                break;
            case -79001:
                refreshState = true;
                prepareNeeded = true;
                break;
            case -79000:
                try {
                    // A failed setDataSource still falls through to prepareIfNeeded; the failure
                    // is kept only in lastError.
                    mediaPlayer.setDataSource(currentUrl);
                } catch (IOException | IllegalStateException exception) {
                    lastError = -78000;
                }
                refreshState = true;
                prepareNeeded = true;
                break;
            default:
                //no change in player state
                break;
        }
        // Preparation is issued before the refresh, so listeners see the state after prepareAsync.
        if (prepareNeeded) {
            prepareIfNeeded();
        }
        if (refreshState) {
            refreshPlayerState();
        }
    }

    /**
     * Cleans up and recycles all Fields in this class.
     */
    private void clearFields() {
        // Afterwards the service holds no context, lists, player or session, so methods guarded by
        // null checks return early; with urls null, loadRadioQueue and playNextUrl do nothing.
        focusHelper = null;
        audioManager = null;
        loadTask = null;
        bluetoothAdapter = null;
        resumeTimer = null;
        titles = null;
        context = null;
        urls = null;
        currentUrl = null;
        networkMonitor = null;
        playbackListener = null;
        queueManager = null;
        mediaPlayer = null;
        mediaSession = null;
        bitmapCache = null;
        networkWaitTimer = null;
        subtitleText = null;
        titleText = null;
        artistText = null;
        notificationManager = null;
        nextTrackTimer = null;
        radioStation = null;
        notificationViews = null;
        exitIntent = null;
        lockScreenArt = null;
        playPauseIntent = null;
        rewindIntent = null;
        skipIntent = null;
        stopTimer = null;
        playbackMode = null;
        telephonyManager = null;
        volumeReceiver = null;
    }

    /**
     * Prepares all controls for {@link #mediaSession}.
     */
    private void setUpMediaSession() {
        // onCreate calls this while playbackMode is still null, so the session is first created
        // when setPlaybackMode runs.
        if (playbackMode == null) {
            return;
        }
        if (context == null) {
            return;
        }
        PlaybackStateCompat playbackState;
        //AV playback also offers previous and next controls.
        if (playbackMode == MediaCategory.AV) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
                    .setActions(AV_CONTROLS).build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
                    .setActions(PLAY_PAUSE_ACTION)
                    .build();
        }
        // Created once; later calls only replace the playback state and re-activate the session.
        // Media buttons are routed to RemoteControlReceiver, and the flags let the session receive
        // media-button and transport-control events.
        if (mediaSession == null) {
            ComponentName mediaButtonReceiver = new ComponentName(context, RemoteControlReceiver.class);
            mediaSession = new MediaSessionCompat(this, "GwebMediaSession", mediaButtonReceiver, null);
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }
        mediaSession.setPlaybackState(playbackState);
        mediaSession.setActive(true);
    }

    /**
     * Creates the {@link NotificationChannel} for use with the {@link Service#startForeground(int, Notification)}
     * method.
     */
    private void createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing playback notification silent; this must run after
        // onCreate has assigned notificationManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Creates pending intents
     */
    private void createPendingIntents() {
        // Each intent is scoped to this package, and the four differ only by action, which is
        // enough for getService to keep four distinct PendingIntents under request code 0; their
        // actions are among those onStartCommand switches on.
        Intent exitRequested = new Intent("com.caldedex.app.media.pro.action.EXIT");
        exitRequested.setPackage(getPackageName());
        Intent playPauseRequested = new Intent("com.caldedex.app.media.pro.action.TOGGLE_PLAYBACK");
        playPauseRequested.setPackage(getPackageName());

        Intent rewindRequested = new Intent("com.caldedex.app.media.pro.action.REWIND");
        rewindRequested.setPackage(getPackageName());

        Intent skipRequested = new Intent("com.caldedex.app.media.pro.action.SKIP");
        skipRequested.setPackage(getPackageName());

        //Compute the size to be used for big picture bitmaps.
        int size = 256;
        Resources resources = getResources();
        if (resources != null) {
            // Example: if the dimension converts to 0 or less, the 256-pixel default is kept.
            size = (int) DimensionUtils.dipToPx(resources.getDimension(R.dimen.big_picture_size), context);
            if (size <= 0) {
                size = 256;
            }
        }
        // Both bitmaps are decoded at the same target size.
        bigPicture = BitmapUtils.decodeSampledResource(getResources(), R.drawable.big_picture, size);
        lockScreenArt = BitmapUtils.decodeSampledResource(getResources(), R.drawable.lock_screen, size);
        exitIntent = PendingIntent.getService(this, 0, exitRequested, 0);
        playPauseIntent = PendingIntent.getService(this, 0, playPauseRequested, 0);
        rewindIntent = PendingIntent.getService(this, 0, rewindRequested, 0);
        skipIntent = PendingIntent.getService(this, 0, skipRequested, 0);
        // The bitmaps and intents are created even without views; only the click bindings need
        // them.
        if (notificationViews == null) {
            return;
        }
        notificationViews.setOnClickPendingIntent(R.id.id_notificationExitButton, exitIntent);
        notificationViews.setOnClickPendingIntent(R.id.id_notificationPlayPauseButton, playPauseIntent);
        notificationViews.setOnClickPendingIntent(R.id.id_notificationPreviousButton, rewindIntent);
        notificationViews.setOnClickPendingIntent(R.id.id_notificationNextButton, skipIntent);
    }

    /**
     * Asks the rest of the app to stop through a broadcast, then tears the service down 5 seconds
     * later through the stop timer.
     */
    private void exitApp() {
        stopRequested = true;
        sendBroadcast(new Intent("com.caldedex.app.media.pro.action.STOP_APPLICATION"));
        startStopTimer();
    }

    /**
     * Helper method to call
     * {@link AudioFocusHelper#abandonFocus()}
     * and update the focus state if the focus is abandoned this way
     */
    private void abandonFocus() {
        if (null == focusHelper) {
            return;
        }

        // focusState returns to UNKNOWN only if the helper reports that focus was abandoned.
        if (focusHelper.abandonFocus()) {
            focusState = AudioFocusState.UNKNOWN;
        }
    }

    public int getLastError() {
        return lastError;
    }

    /**
     * Adjusts the volume of the audio stream.
     *
     * @param direction The direction of movement. Should either be {@link KeyEvent#KEYCODE_VOLUME_UP}
     *                  or {@link KeyEvent#KEYCODE_VOLUME_DOWN}
     */
    public void adjustVolume(int direction) {
        if (audioManager == null) {
            return;
        }
        // Steps by one unit and clamps to the range 0 to max; for example, at 15 of 15 volume up
        // stays 15, and at 0 volume down stays 0. Flags 0 shows no system volume UI.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        switch (direction) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                currentVolume++;
                if (currentVolume > maxVolume) {
                    currentVolume = maxVolume;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                currentVolume--;
                if (currentVolume < 0) {
                    currentVolume = 0;
                }
                break;
            default:
                break;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
    }

    @Override
    public void onCallEvent(int state, String incomingNumber, JSONObject jsonObject) {
        // The listener is told about every call state before the service reacts.
        if (playbackListener != null) {
            playbackListener.onCallStateChanged(mediaPlayer, state, incomingNumber);
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Both ringing and an active call pause playback; IDLE does not resume here, and
                // playRadioStation will not restart the same station while stopReason stays
                // CALL_STATE_CHANGE.
                stopReason = PauseReason.CALL_STATE_CHANGE;
                pausePlayer();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
            default:
                //Do nothing
                break;
        }
    }

    public void setPlaybackListener(CastListener listener) {
        playbackListener = listener;
    }

    @Override
    public void onCompletion(StatefulPlayer statefulPlayer) {
        //The first stage in failsafe mode is to play the next item in the list.
        if (retryCount <= 3) {
            if (urls != null) {
                //If the trackIndex exceeds the size of the url array, reset it.
                if (trackIndex >= urls.size()) {
                    trackIndex = 0;
                }
            }
            // The next url is tried when the 5-second timer ends, not at once.
            startNextTrackTimer();
            return;
        }
        trackIndex = 0;
        retryCount = 0;
        lastError = 1;
        playWhenReady = false;
        stopReason = PauseReason.UNKNOWN;
        cancelNotification();
        updatePlaybackState();
        if (playbackListener != null) {
            playbackListener.onCompletion(statefulPlayer);
        }
    }

    @Override
    public void onBufferingUpdate(StatefulPlayer statefulPlayer, int percent) {
        if (playbackListener != null) {
            // Forwards the buffering percentage unchanged.
            playbackListener.onBufferingUpdate(statefulPlayer, percent);
        }
    }

    @Override
    public void onError(StatefulPlayer statefulPlayer, int what, int extra) {
        // Focus is abandoned and the notification cancelled before any retry is scheduled.
        abandonFocus();
        cancelNotification();

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                // The dead player is released but kept, so the retry finds it released and
                // applyPlayerState creates a new one. After the retry is scheduled, the break
                // falls through to the counter reset and the listener report below, unlike the
                // default branch, which returns early while retrying.
                statefulPlayer.release();
                //Now prepare another player, and play from the list of URLs
                startNextTrackTimer();
                break;
            default:
                // Other errors retry on the timer while retryCount is 3 or less and return without
                // telling the listener; past that, the counters reset, lastError becomes 4 and the
                // listener gets the original what and extra.
                if (retryCount <= 3) {
                    if (urls != null) {
                        //If the trackIndex exceeds the size of the url array, reset it.
                        if (trackIndex >= urls.size()) {
                            trackIndex = 0;
                        }
                    }
                    startNextTrackTimer();
                    return;
                }
                break;
        }
        trackIndex = 0;
        retryCount = 0;
        lastError = 4;
        if (playbackListener != null) {
            playbackListener.onError(statefulPlayer, what, extra);
        }
    }

    /**
     * Replaces the reference only; nothing is refreshed until the next playback or refresh call.
     */
    public void setQueueManager(MediaItem2 mediaItem2) {
        if (queueManager != null) {
            queueManager = null;
        }
        queueManager = mediaItem2;
    }

    /**
     * Setting the mode also creates or updates the media session with the action mask for that
     * mode.
     */
    public void setPlaybackMode(MediaCategory mediaCategory) {
        playbackMode = mediaCategory;
        setUpMediaSession();
    }

    public void playRadioStation(RadioStation station) {
        if (station == null) {
            return;
        }
        boolean proceed = true;
        // Example: the same station id while playing only refreshes state; the same id while
        // stopped after a network change restarts; the same id after a user pause does not
        // restart. A different id, or a null id on either side, always restarts.
        if (radioStation != null) {
            String currentStationID = radioStation.getId();
            String passedStationID = station.getId();
            //Check to see if we are already on that channel
            if (currentStationID != null && passedStationID != null) {
                //Only restart the same station when it is not playing and was not paused
                //by the user or by a call.
                proceed = !currentStationID.equals(passedStationID) ||
                        (!isPlaying() && stopReason != PauseReason.USER_INITIATED && stopReason != PauseReason.CALL_STATE_CHANGE);
            }
        }
        if (!proceed) {
            // The current state is published again, so a caller asking for the same station still
            // gets callbacks.
            refreshPlayerState();
            return;
        }
        if (radioStation != null) {
            radioStation = null;
        }
        radioStation = station;
        startPlayback();
    }

    /**
     * With stopService false only clearFields runs, dropping references without releasing the
     * player, timers or receivers.
     */
    public void stopPlayback(boolean stopService) {
        if (stopService) {
            if (lockScreenArt != null) {
                lockScreenArt = null;
            }
            if (bigPicture != null) {
                bigPicture = null;
            }
            // Timers are cancelled and nulled so that no pending onFinish runs against a cleared
            // service.
            if (stopTimer != null) {
                stopTimer.cancel();
                stopTimer = null;
            }
            if (resumeTimer != null) {
                resumeTimer.cancel();
                resumeTimer = null;
            }
            if (networkWaitTimer != null) {
                networkWaitTimer.cancel();
                networkWaitTimer = null;
            }
            if (nextTrackTimer != null) {
                nextTrackTimer.cancel();
                nextTrackTimer = null;
            }
            // Focus is abandoned before the player is released.
            abandonFocus();
            releasePlayer();
            unregisterReceivers();
            if (networkMonitor != null) {
                networkMonitor.releaseWifiLock();
                networkMonitor.releaseWakeLock();
            }
            cancelNotification();
            releaseMediaSession();
            if (telephonyManager != null) {
                // LISTEN_NONE detaches the call-state listener registered in onCreate.
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }
            if (loadTask != null) {
                loadTask.cancel(false);
            }
            // stopForeground(true) also removes the notification.
            stopForeground(true);
        }
        clearFields();
    }

    public MediaItem2 getQueueManager() {
        return queueManager;
    }

    public void clearPlaybackListener(CastListener listener) {
        // An identity comparison, so a client can remove only the listener it registered itself.
        if (playbackListener != null && playbackListener == listener) {
            playbackListener = null;
        }
    }

    @Override
    public void onPrepared(StatefulPlayer statefulPlayer) {
        // A successful prepare marks playback as wanted and clears the pause reason, refreshes the
        // state, and calls applyPlayerState, which starts the player if it reports -79003. The
        // retry counters are reset last, so url selection starts over at index 0 after the next
        // failure.
        playWhenReady = true;
        stopReason = PauseReason.UNKNOWN;
        focusState = AudioFocusState.FOCUSED;
        refreshPlayerState();
        applyPlayerState();
        trackIndex = 0;
        retryCount = 0;
    }

    @Override
    public void onInfo(StatefulPlayer statefulPlayer, int eventType, int extra) {
        if (playbackListener != null) {
            playbackListener.onInfo(statefulPlayer, eventType, extra);
        }
        // BUFFERING_START sets playWhenReady so that a later network or focus event may resume,
        // and arms the 5-second resume timer; BUFFERING_END clears the flag, which makes the
        // timer's end do nothing.
        switch (eventType) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                buffering = true;
                playWhenReady = true;
                refreshPlayerState();
                //Begin to handle buffering events
                startResumeTimer();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                buffering = false;
                refreshPlayerState();
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same text rules as refreshPlayerState but reads the item passed in instead of
     * queueManager, and rebuilds only the notification; session metadata, broadcasts and the
     * session playback state stay as they were.
     */
    public void updateMetadata(MediaItem2 mediaItem2) {
        if (mediaItem2 == null) {
            return;
        }
        if (mediaPlayer != null && playbackListener != null) {
            playerState = mediaPlayer.getState();
            switch (playerState) {
                case -79008:
                    playbackListener.onError(mediaPlayer, lastError, -1);
                    break;
                case -79007:
                    playbackListener.onStopped(mediaPlayer);
                    break;
                case -79006:
                    playbackListener.onPaused(mediaPlayer);
                    break;
                case -79005:
                    playbackListener.onPlaying(mediaPlayer);
                    break;
                case -79003:
                    playbackListener.onPrepared(mediaPlayer);
                    break;
                default:
                    break;
            }
            //Report the current player state
            playbackListener.onStateChanged(mediaPlayer, playerState);
        }
        // A null MediaInfo returns after the callbacks, leaving the texts and the notification
        // unchanged.
        MediaInfo mediaInfo = mediaItem2.toMediaInfo();
        if (mediaInfo == null) {
            return;
        }
        try {
            MediaMetadata castMetadata = mediaInfo.getMetadata();
            if (castMetadata != null) {
                artistText = castMetadata.getString(MediaMetadata.KEY_ARTIST);
                subtitleText = castMetadata.getString(MediaMetadata.KEY_TITLE);
                titleText = castMetadata.getString(MediaMetadata.KEY_TITLE);
                if (MediaItem2.MediaType.values()[mediaItem2.getMediaType()] == MediaItem2.MediaType.RADIO) {
                    String album = castMetadata.getString(MediaMetadata.KEY_ALBUM_TITLE);
                    subtitleText = castMetadata.getString(MediaMetadata.KEY_TITLE);
                    artistText = castMetadata.getString(MediaMetadata.KEY_ARTIST);
                    titleText = castMetadata.getString(MediaMetadata.KEY_ARTIST);
                    RadioSchedule schedule = mediaItem2.getSchedule();
                    if (schedule != null) {
                        titleText = schedule.getTitle();
                        subtitleText = schedule.getSubtitle();
                        String img = schedule.getImageUrl();
                        if (img != null && !img.isEmpty()) {
                            Uri.parse(img);
                        }
                    } else if (castMetadata.hasImages()) {
                        castMetadata.getImages().get(0).getUrl();
                    }
                    //If, for some reason, the station has an "album" listed we
                    //must display the album.
                    if (album != null && !album.isEmpty()) {
                        subtitleText += " " + "-" + " " + album;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        showNotification();
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // Ducking allowed mutes the stream and keeps the old volume in savedVolume instead of
        // pausing. Without an AudioManager it pauses even when ducking is allowed.
        focusState = canDuck ? AudioFocusState.NO_FOCUS_CAN_DUCK : AudioFocusState.NO_FOCUS_NO_DUCK;
        boolean pause = true;
        //When ducking is allowed, mute the stream and remember the volume instead of pausing
        if (canDuck && audioManager != null) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            pause = false;
        }
        if (pause) {
            pausePlayer();
            // stopReason becomes AUDIO_FOCUS_LOSS, which onFocusGained does not hold back on; only
            // USER_INITIATED blocks its restart.
            stopReason = PauseReason.AUDIO_FOCUS_LOSS;
        }
    }

    public MediaCategory getPlaybackMode() {
        return playbackMode;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public boolean isPaused() {
        try {
            // An IllegalStateException counts as not paused.
            return mediaPlayer != null && mediaPlayer.isPaused();
        } catch (IllegalStateException exception) {
            return false;
        }
    }

    /**
     * Determines if the {@link StatefulPlayer} instance is in
     * a playing state.
     */
    public boolean isPlaying() {
        // A null player, or one throwing IllegalStateException, counts as not playing, so callers
        // never see the exception.
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException exception) {
            return false;
        }
    }

    public boolean isStopped() {
        try {
            return mediaPlayer != null && mediaPlayer.isStopped();
        } catch (IllegalStateException exception) {
            return false; //Invalid state
        }
    }

    public void pausePlayer() {
        // Pauses only a player that reports playing; an IllegalStateException is recorded as
        // -78000 in lastError. The refresh runs even without a player, so the notification and
        // session are updated in every case.
        if (mediaPlayer != null && (!mediaPlayer.isPreparing() || !mediaPlayer.isPrepared() || !mediaPlayer.isIdle() || !mediaPlayer.isStopped() || playerState != -79008)) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause(); //Go to pause state
                }
            } catch (IllegalStateException ignored) {
                //This situation can only result from an
                //invalid player state
                lastError = -78000;
            }
        }
        refreshPlayerState();
    }

    public void resumePlayer() {
        // The registrar's wake and Wi-Fi locks are acquired and focus requested before the player is stepped.
        if (networkMonitor != null) {
            networkMonitor.acquireWakeLock();
            networkMonitor.acquireWifiLock();
        }
        //Update the focus state
        updateFocusState();
        //Now attempt to restart our playback
        applyPlayerState();
    }

    /**
     * Releases and drops the {@link StatefulPlayer} instance.
     */
    public void releasePlayer() {
        // The reference is nulled only if release does not throw.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null; // Release the reference immediately after calling release()
            }
        } catch (IllegalStateException ignored) {
        }
    }

    public void resetPlayer() {
        if (mediaPlayer != null) {
            try {
                // A failed reset keeps the player and records -78000; the refresh runs either way.
                mediaPlayer.reset();
            } catch (IllegalStateException ignored) {
                //Invalid state, set the lastError accordingly
                lastError = -78000;
            }
        }
        refreshPlayerState();
    }

    @Override
    public void onFocusGained() {
        // Called when focus comes back. A ducked stream gets its saved volume back, even after a
        // user pause. Otherwise nothing happens after a user pause or when playback was not
        // wanted, and any other focus loss restarts through applyPlayerState.
        if (stopReason == PauseReason.USER_INITIATED && focusState != AudioFocusState.NO_FOCUS_CAN_DUCK) {
            return;
        }
        if (!playWhenReady && focusState != AudioFocusState.NO_FOCUS_CAN_DUCK) {
            return;
        }
        if (focusState == AudioFocusState.NO_FOCUS_CAN_DUCK) {
            //Restore the volume saved when the stream was muted.
            int value = savedVolume > 0 ? savedVolume : 1;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        } else {
            applyPlayerState();
        }
        focusState = AudioFocusState.FOCUSED;
    }

    public void startPlayer() {
        if (mediaPlayer != null && (!mediaPlayer.isIdle() || !mediaPlayer.isPreparing() || !mediaPlayer.isStopped() || playerState != -79008)) {
            try {
                mediaPlayer.start();
                // playWhenReady follows whether start actually produced playback.
                playWhenReady = mediaPlayer.isPlaying();
            } catch (IllegalStateException error) {
                lastError = -78000;
            }
        }
        refreshPlayerState();
    }

    public void resumeCastSession() {
        if (queueManager == null) {
            return;
        }
        // On API 26 and above the state is refreshed first, which posts the foreground
        // notification again before playCurrentItem restarts the queue's station.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            refreshPlayerState();
        }
        playCurrentItem();
    }

    /**
     * Stops playback.
     */
    public void stopPlayer() {
        if (mediaPlayer != null && (!mediaPlayer.isIdle() || !mediaPlayer.isPreparing() || !mediaPlayer.isPlaying() || playerState != -79008)) {
            try {
                mediaPlayer.stop();
                // A successful stop sets lastError to 1, the same value onCompletion writes when
                // retries run out.
                lastError = 1;
            } catch (IllegalStateException ignored) {
            }
        }
        refreshPlayerState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Order matters: collaborators and lists come first, then the channel (needs
        // notificationManager), bitmaps and pending intents (need context and notificationViews),
        // the session, and last the call listener and receivers, whose callbacks rely on all the
        // fields above.
        focusHelper = new AudioFocusHelper(this, this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // savedVolume starts from the current music volume, so an early onFocusGained restores
            // a real level.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        titles = new ArrayList<>();
        context = getApplicationContext();
        urls = new ArrayList<>(); //A list of all urls to be played in a Station mode
        // Supplies network availability for the wait timer and the wake and Wi-Fi locks that
        // resumePlayer takes and stopPlayback releases.
        networkMonitor = DeviceRegistrar.getInstance(this);
        phoneListener = new CallStateListener(this);
        bitmapCache = new MemoryBitmapCache();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        createNotificationChannel(); //The notification channel for Android 26 and above
        createPendingIntents();
        // playbackMode is still null here, so this call returns without creating the session.
        setUpMediaSession();

        //Register receivers into the system
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        // Teardown through stopPlayback(true) releases the player, receivers and session.
        super.onDestroy();
        //Stop service
        stopService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, throws inside the try and is absorbed, so the
        // method still returns START_STICKY.
        try {
            String action = intent.getAction();
            if (action == null) {
                return Service.START_STICKY;
            }
            switch (action) {
                // ALARM, SKIP and REWIND are accepted but do nothing, so the notification's
                // previous and next buttons have no effect.
                case "com.caldedex.app.media.pro.action.ALARM":
                case "com.caldedex.app.media.pro.action.SKIP":
                case "com.caldedex.app.media.pro.action.REWIND":
                    break;
                case "com.caldedex.app.media.pro.action.AUDIO_BECOMING_NOISY":
                    stopReason = PauseReason.HEADSET_UNPLUGGED;
                    pausePlayer();
                    break;
                // PLAY and PAUSE do not force a direction; all three actions toggle based on
                // isPlaying.
                case "com.caldedex.app.media.pro.action.TOGGLE_PLAYBACK":
                case "com.caldedex.app.media.pro.action.PLAY":
                case "com.caldedex.app.media.pro.action.PAUSE":
                    togglePlayback();
                    break;
                case "com.caldedex.app.media.pro.action.EXIT":
                    exitApp();
                    break;
                case "com.caldedex.app.media.pro.action.NOTIFICATION_VISIBILITY":
                default:
                    break;
            }
        } catch (RuntimeException ignored) {
        }
        //Keep the service running until it is explicitly stopped
        return Service.START_STICKY;
    }

    public void togglePlayback() {
        if (isPlaying()) {
            pausePlayer();
            // The flags change only when the toggle took effect; a failed pause or resume leaves
            // stopReason and playWhenReady as they were.
            if (!isPaused()) {
                return;
            }
            //Don't resume playback with a network change if the user told us to pause.
            stopReason = PauseReason.USER_INITIATED;
            playWhenReady = false;
        } else {
            //Caused by user intervention
            resumePlayer();
            if (!isPlaying()) {
                return;
            }
            stopReason = PauseReason.UNKNOWN;
            playWhenReady = true;
        }
    }

    /**
     * Plays the currently selected item of the queue manager, and refreshes
     * the player state once an item was handed to the player.
     */
    public void playCurrentItem() {
        if (queueManager == null) {
            return;
        }
        boolean refreshState = false;
        // Example: current index 2 with three stations plays the third; an index out of range or a
        // null entry does nothing, not even a refresh.
        ArrayList<RadioStation> playableItems = queueManager.getRadioStations();
        if (playableItems != null && playableItems.size() > 0) {
            int idx = queueManager.getCurrentIndex(); //Retrieve the value of the current item
            if (idx >= 0 && idx < playableItems.size()) {
                RadioStation station = playableItems.get(idx);
                if (station != null) {
                    refreshState = true;
                    // playRadioStation itself either refreshes the same station or restarts
                    // playback.
                    playRadioStation(station);
                }
            }
        }
        if (refreshState) {
            //Set our session and notify the user
            refreshPlayerState();
        }
    }

    /**
     * Class used to provide access to the main, long-running
     * background service.
     */

    public class LocalBinder extends Binder {
        /**
         * Returns the outer instance, so bound clients in the same process call the public methods
         * directly on the service.
         */
        public AudioService getService() {
            //This returns the service instance back to the caller.
            return AudioService.this;
        }
    }

}
