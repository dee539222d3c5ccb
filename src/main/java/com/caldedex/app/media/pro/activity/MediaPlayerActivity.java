package com.caldedex.app.media.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.enums.AudioFocusState;
import com.caldedex.app.media.pro.ChannelInfo;
import com.caldedex.app.media.pro.MediaCategory;
import com.caldedex.app.media.pro.MediaItem2;
import com.caldedex.app.media.pro.MessageBody;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.StatefulPlayer;
import com.caldedex.app.media.pro.StreamSources;
import com.caldedex.app.media.pro.VideoSurfaceView;
import com.caldedex.app.media.pro.audio.AudioFocusHelper;
import com.caldedex.app.media.pro.callbacks.ControlsListener;
import com.caldedex.app.media.pro.callbacks.ItemListener;
import com.caldedex.app.media.pro.callbacks.PlaybackListener;
import com.caldedex.app.media.pro.controller.MediaControllerView;
import com.caldedex.app.util.TimeUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// MediaPlayerActivity
// This activity class handles completely the user playback experience
public class MediaPlayerActivity extends AppCompatActivity implements PlaybackListener, ItemListener, ControlsListener {

    // >> Instance variables
    private VideoSurfaceView surfaceView;
    private MediaControllerView playbackController;
    private RelativeLayout playerContainer;
    private FrameLayout surfaceContainer;
    private String title;
    private String subtitle;
    private WeakReference<DeviceRegistrar> registrarRef;
    private JSONObject remoteMessage;
    private StreamSources playlist;
    private AudioFocusState audioFocusState = AudioFocusState.UNKNOWN;
    private CountDownTimer retryTimer;
    private AudioFocusHelper audioFocusHelper;
    private StatefulPlayer mediaPlayer;
    private MediaCategory mediaSource = MediaCategory.UNKNOWN;
    private String currentUrl = "";
    private boolean buffering = false;
    private boolean isPortrait = false;
    private List<String> videoTitles;
    private List<String> videoUrls;
    /**
     * The last state read from the player; it starts at -79000.
     */
    private int playerState = -79000;
    private int retryCount = 0;
    private int playlistIndex = 0;
    private VideoSurfaceView.SurfaceEventListener surfaceCallback = new VideoSurfaceView.SurfaceEventListener() {

        // -- Inner callback action used when the video surface is created
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            if(mediaPlayer != null){
                mediaPlayer.setDisplay(holder);
                playbackController = surfaceView.getController();
                if(playbackController != null){
                    playbackController.setEventListener(MediaPlayerActivity.this);
                }
                try {
                    // The display is attached before the data source is set, so preparation
                    // happens with a surface in place. An address that cannot be opened is
                    // handled as a player error, which retries; other failures are swallowed.
                    mediaPlayer.setDataSource(currentUrl);
                    prepareMediaPlayer();
                } catch (IOException ex) {
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                } catch (IllegalStateException ex){
                    /* No-op */
                }
            }
        }

        // -- Inner callback action used when the video surface is changed
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            /* No-op */
        }

        // -- Inner callback action used when the video surface is destroyed
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The surface is no longer valid, so playback stops and the display is detached. The
            // controller is dropped because it came from the surface view.
            stopPlayback();
            if(mediaPlayer != null){
                mediaPlayer.setDisplay(null);
            }
            playbackController = null;
        }
    };

    // >> Instance Methods
    // -- Updates the video view dimensions
    private void updateVideoLayout(){
        // Get device registrar instance
        DeviceRegistrar registrar = DeviceRegistrar.getInstance();
        if(registrar == null){
            return;
        }
        // Get device metric from registrar
        DisplayMetrics metrics = registrar.getDisplayMetrics();
        if(metrics == null){
            return;
        }
        int actualW = metrics.widthPixels;
        /* -- Now, let's set the layout params for the video surface view -- */
        if(surfaceContainer != null) {
            // Calculate aspect ratio
            float ratio = 0.5625f;
            // 0.5625 is 9/16, so the surface keeps a 16:9 box across the full screen width. For
            // example, a width of 1080 gives 1080 × 0.5625 = 607.5, and the cast truncates that to
            // a height of 607.
            int height = (int) (actualW * ratio);
            // Configure the layout params
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(actualW, height);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            surfaceContainer.setLayoutParams(layoutParams);
        }
    }

    // -- Abandons an audio focus
    private void abandonAudioFocus(){
        if(audioFocusHelper == null){
            return;
        }
        // The stored focus state changes only when the helper reports success.
        if(audioFocusHelper.abandonFocus()){
            audioFocusState = AudioFocusState.UNKNOWN;
        }
    }

    // -- Creates the surface view and attaches it to its container
    private void setupSurfaceView(){
        // Only one surface view is ever created. Later calls return without rebuilding it.
        if(surfaceView != null){
            return;
        }
        surfaceView = new VideoSurfaceView(this);
        surfaceView.setSurfaceEventListener(surfaceCallback);
        ViewParent parentView = surfaceView.getParent();
        if(surfaceContainer != null && parentView == null){
            // Index 0 puts the surface beneath the container's other children. It is only added
            // when the view has no parent yet, so it is never attached twice.
            surfaceContainer.addView(surfaceView, 0);
        }
    }

    // -- Requests an audio focus
    private void requestAudioFocus(){
        if(audioFocusHelper == null){
            return;
        }
        // The stored focus state changes only when the helper reports success.
        if(audioFocusHelper.requestFocus()){
            audioFocusState = AudioFocusState.FOCUSED;
        }
    }

    // -- Fullscreen toggle
    private void setFullscreen(boolean fullscreen) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A value of 0 restores the status and navigation bars.
            int flagsHolder = fullscreen ? (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN) : 0;
            getWindow().getDecorView().setSystemUiVisibility(flagsHolder);
        } else {
            // FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN conflict, so the opposite flag is
            // cleared before the chosen one is set.
            final int selectedFlag = fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            final int fixedFlag = fullscreen ? WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN : WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().clearFlags(fixedFlag);
            getWindow().setFlags(selectedFlag, selectedFlag);
        }
    }

    // -- Handles remote message contents if available
    private void parseRemoteMessage(Intent intent){
        if(intent == null){
            return;
        }
        try {
            MessageBody messageBody = intent.getParcelableExtra("g_web_remote_message");
            if(messageBody == null){
                return;
            }
            remoteMessage = new JSONObject(messageBody.getBody());
            JSONObject body = remoteMessage.optJSONObject("content");
            if(body != null){
                title = body.optString("headline", "");
                long timestamp = remoteMessage.optLong("timestamp", 0L);
                // The message timestamp is taken as seconds and converted to milliseconds, so 1000
                // becomes 1000000. Zero, negative or missing values fall back to the current time.
                timestamp = timestamp <= 0 ? System.currentTimeMillis() : timestamp * 1000L;
                subtitle = TimeUtils.formatTimestamp(timestamp);
                // "video_url" is tried as an array, then as an object, then as a plain string, and
                // the first match builds the playlist. Nothing here is read unless a "content"
                // object is present.
                JSONArray videoUrls = remoteMessage.optJSONArray("video_url");
                if(videoUrls != null) {
                    playlist = new StreamSources(videoUrls);
                } else {
                    JSONObject singleVideoUrl = remoteMessage.optJSONObject("video_url");
                    if(singleVideoUrl != null) {
                        playlist = new StreamSources(singleVideoUrl);
                    } else {
                        playlist = new StreamSources(remoteMessage.optString("video_url"));
                    }
                }
            }
        } catch (JSONException ex) {
            /* No-op */
        }
    }

    // -- Extracts media options from the intent extras
    private void applyMediaItem(MediaItem2 item){
        if(item == null){
            return;
        }

        // The stored type is used as an index into the enum values. Only TV is handled, and other
        // types leave title, subtitle and playlist unchanged.
        MediaItem2.MediaType mediaType = MediaItem2.MediaType.values()[item.getMediaType()];
        if(mediaType == null){
            return;
        }
        switch (mediaType){
            case TV : {
                // -- Extract TV channel info
                ChannelInfo channel = item.getTvChannel();
                if(channel != null) {
                    title = channel.getName();
                    subtitle = channel.getSlogan();
                    playlist = channel.getStreamSources();
                }
                break;
            }
        }
    }

    // -- Reads the source extra from the intent bundle
    private void readIntentSource(Intent intent){
        if(intent == null){
            return;
        }
        // The "source" extra is used as an index into the MediaCategory values. AV and TV both
        // read a MediaItem2 stored under "g_web_media".
        mediaSource = MediaCategory.values()[intent.getIntExtra("source", MediaCategory.UNKNOWN.ordinal())];
        if(mediaSource == null){
            return;
        }
        switch (mediaSource){
            case AV :
            case TV: {
                Bundle mediaBundle = intent.getExtras();
                if(mediaBundle != null){
                    MediaItem2 mediaItem = mediaBundle.getParcelable("g_web_media");
                    applyMediaItem(mediaItem);
                }
                break;
            }

            case REMOTE: {
                parseRemoteMessage(intent);
                break;
            }
        }
    }

    // -- Sets up the action bar for this activity
    private void setupActionBar(){
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar == null){
            return;
        }
        // Configure drawable
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // Configure action bar options
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        // Set background drawable
        actionBar.setBackgroundDrawable(null);
        // Get system layout service for inflating the view
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater == null){
            return;
        }
        // Inflate action bar view
        View actionBarView = layoutInflater.inflate(R.layout.action_bar_av_player, null);
        if(actionBarView == null){
            return;
        }
        // Add the view to the action bar
        actionBar.setCustomView(actionBarView, new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Show the custom view
        actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        // Instantiate the view children
        ImageView goBackButton = actionBarView.findViewById(R.id.id_gWebActionPlayerGoBackView);
        TextView titleView = actionBarView.findViewById(R.id.id_gWebActionPlayerTitleView);
        TextView subTitleView = actionBarView.findViewById(R.id.id_gWebActionPlayerSubTitleView);
        // Set click listener keys
        if(goBackButton != null){
            goBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult();
                }
            });
        }
        // Set title string
        if(titleView != null && (title != null && title.length() > 0)){
            titleView.setText(Html.fromHtml(title));
        }
        // Set subtitle string
        if(subTitleView != null && (subtitle != null && subtitle.length() > 0)){
            subTitleView.setText(Html.fromHtml(subtitle));
        }
    }

    // -- Prepares the media player
    private void prepareMediaPlayer(){
        if(mediaPlayer == null){
            return;
        }
        // prepareAsync returns at once; the result comes back through the player's listener
        // callbacks. A rejected call is ignored.
        if(!mediaPlayer.isIdle() || !mediaPlayer.isPrepared() || !mediaPlayer.isPlaying() || !mediaPlayer.isPaused() || playerState != -79009){
            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                /* No-op */
            }
        }
    }

    // -- Returns a boolean value to indicate if the player is playing or not
    public boolean isPlaying(){
        if(mediaPlayer != null){
            try{
                // A player in an illegal state counts as not playing.
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException ex){
                /* No-op */
                return false;
            }
        }
        return false;
    }

    // -- Plays the next playlist URL, retrying up to three times
    private void playNextUrl(){
        // Three attempts are allowed before giving up. Any out-of-range state resets both the
        // index and the retry count, so the next cycle starts again from the first URL.
        if(videoUrls == null || videoUrls.size() < 1 || retryCount >= 3 || playlistIndex < 0 || playlistIndex >= videoUrls.size()){
            playlistIndex = 0;
            retryCount = 0;
            return;
        }
        currentUrl = videoUrls.get(playlistIndex);
        // With one URL the index stays at 0 and every retry replays it. With three URLs, index 2
        // becomes 3, and the next call then hits the guard above and resets instead of playing.
        playlistIndex = videoUrls.size() == 1 ? 0 : playlistIndex + 1;
        retryCount += 1;
        // Now, lets attempt performing a setDataSource async task
        handlePlayerState();
    }

    // -- Loads the playlist URLs and titles from the stream sources
    private void loadPlaylist(){
        // -- Process the task
        if(videoUrls == null || playlist == null){
            return;
        }
        if(videoUrls.size() > 0){
            videoUrls.clear();
        }
        if(videoTitles != null){
            videoTitles.clear();
        }
        // Titles are filled from the content types, one per URL. currentUrl is only set when
        // playlistIndex falls inside the new list.
        List<String> urls = playlist.getUrls();
        List<String> types = playlist.getContentTypes();
        if(urls == null || types == null){
            return;
        }
        videoUrls.addAll(urls);
        videoTitles.addAll(types);
        if(playlistIndex < 0 || playlistIndex >= videoUrls.size()){
            return;
        }
        currentUrl = videoUrls.get(playlistIndex);
    }

    // -- Handles the player state
    private void handlePlayerState(){
        if(mediaPlayer == null){
            return;
        }
        boolean prepareNeeded = false;
        playerState = mediaPlayer.getState();
        // Act on the current player state
        switch (playerState){
            // A fresh player is built and the state is read again, so the switch runs once more
            // against the new player.
            case -79010: {
                initMediaPlayer();
                handlePlayerState();
                break;
            }
            case -79009:
            case -79008:
            case -79007:
            case -79005: {
                // The recursive call relies on reset moving the player out of these states. If it
                // stays in one of them, this path keeps recursing.
                resetPlayer();
                handlePlayerState();
                break;
            }
            case -79006:
            case -79003: {
                startPlayback();
                break;
            }
            case -79001: {
                prepareNeeded = true;
                break;
            }
            // This is the starting value of playerState. The current URL is set as the data source
            // and preparation follows; an address that cannot be opened is handled as a player
            // error, which retries, and prepare is still attempted.
            case -79000: {
                try{
                    mediaPlayer.setDataSource(currentUrl);
                } catch (IOException ex) {
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                } catch (IllegalStateException ex) {
                    /* No-op */
                }
                prepareNeeded = true;
                break;
            }
            default: {
                break;
            }
        }
        if(prepareNeeded){
            prepareMediaPlayer();
        }
    }

    // -- Starts the actual playback
    public void startPlayback(){
        if(mediaPlayer != null){
            if(!mediaPlayer.isIdle() || !mediaPlayer.isDataSourceSet() || !mediaPlayer.isStopped() || playerState != -79008){
                try{
                    mediaPlayer.start();
                } catch (IllegalStateException ex){
                    /* No-op */
                }
            }
        }
    }

    // -- Resets the media player instance
    public void resetPlayer(){
        if(mediaPlayer != null){
            try {
                mediaPlayer.reset();
            } catch (IllegalStateException ex) {
                /* No-op */
            }
        }
    }

    // -- Stops playback
    public void stopPlayback(){
        if(mediaPlayer != null){
            if(!mediaPlayer.isIdle() || !mediaPlayer.isDataSourceSet() || !mediaPlayer.isPlaying() || playerState != -79008){
                try{
                    mediaPlayer.stop();
                } catch (IllegalStateException ex){
                    /* No-op */
                }
            }
        }
    }

    // -- Pauses playback
    public void pausePlayback(){
        if(mediaPlayer != null){
            if(!mediaPlayer.isDataSourceSet() || !mediaPlayer.isPrepared() || !mediaPlayer.isIdle() || !mediaPlayer.isStopped() || playerState != -79008){
                try {
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.pause();
                    }
                } catch (IllegalStateException ex){
                    /* No-op */
                }
            }
        }
    }

    // -- Starts the retry timer which plays the next playlist URL when it finishes
    private void startRetryTimer(){
        if (retryTimer == null) {
            // The timer is created once and reused; start() restarts the full 5000 ms countdown.
            // Only onFinish does work, moving on to the next URL.
            retryTimer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished){
                    /* No-op */
                }

                public void onFinish(){
                    playNextUrl();
                }
            };
        }
        retryTimer.start();
    }

    // -- Initializes the media player
    private void initMediaPlayer(){
        if(mediaPlayer != null){
            mediaPlayer = null;
        }
        // The focus helper must exist before requestAudioFocus, which returns without it. The
        // playlist is loaded before focus and audio options, so currentUrl is set first.
        audioFocusHelper = new AudioFocusHelper(this, this);
        mediaPlayer = new StatefulPlayer(this);
        loadPlaylist();
        try {
            requestAudioFocus();
            // Audio attributes are used on API 26 and above; older levels fall back to the music
            // stream type. Any failure in these options is ignored, and the player is kept either
            // way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                mediaPlayer.setAudioAttributes(attributes);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // Configure further basic options
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        } catch (Exception ex) { /* No-op */ }
    }

    // -- Binds view children for this view
    private void bindViews(){
        playerContainer = findViewById(R.id.id_avPlayerContainer);
        surfaceContainer = findViewById(R.id.id_avPlayerSurfaceHolder);
        // Set container color
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            playerContainer.setBackgroundColor(getResources().getColor(R.color.colorBlack, null));
        } else {
            playerContainer.setBackgroundColor(getResources().getColor(R.color.colorBlack));
        }
        // Set click listener
        if(playerContainer != null){
            playerContainer.setOnClickListener(new View.OnClickListener() {
                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {
                    toggleControls();
                }
            });
        }
    }

    // -- Toggles controls
    private void toggleControls(){
        if(playbackController == null){
            return;
        }
        if(playbackController.isShowing()){
            playbackController.hide();
        } else {
            // The controls hide on a second tap; otherwise they are shown with a timeout of 3000.
            playbackController.show(3000);
        }
    }

    // -- Clears activity state dependencies
    private void clearState(){
        // After this, every field is null. Methods that may still be called through callbacks
        // check for null before use.
        subtitle = null;
        title = null;
        audioFocusHelper = null;
        audioFocusState = null;
        playerContainer = null;
        surfaceContainer = null;
        videoTitles = null;
        videoUrls = null;
        currentUrl = null;
        registrarRef = null;
        playbackController = null;
        remoteMessage = null;
        mediaPlayer = null;
        retryTimer = null;
        mediaSource = null;
        surfaceView = null;
    }

    // -- Performs an action when the player finishes with result
    private void finishWithResult(){
        // Playback stops before the activity finishes. The result is RESULT_OK with an empty
        // intent.
        stopPlayback();
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    // << Implemented ItemListener callback actions
    // -- Handles the end of playback
    @Override
    public void onCompletion(StatefulPlayer player) {
        // The retry counters reset here, and the controller gets play state 2.
        retryCount = 0;
        playlistIndex = 0;
        if(playbackController != null){
            playbackController.setPlayState(2);
        }
    }

    @Override
    public void onBufferingUpdate(StatefulPlayer player, int bufferPercentage) {
        /* No-op */
    }

    @Override
    public void onError(StatefulPlayer player, int what, int extra) {
        // Focus is given up on every error. A server-died error releases the player, which is
        // kept so the retry builds a new one, resets the counters and schedules a retry through
        // the timer. Other errors retry while retryCount is at most 3, with the index wrapped back
        // to 0 if it ran past the list.
        abandonAudioFocus();
        switch (what){
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                player.release();
                startRetryTimer();
                retryCount = 0;
                playlistIndex = 0;
                break;
            }
            default: {
                if(retryCount > 3){
                    retryCount = 0;
                    playlistIndex = 0;
                } else {
                    if(videoUrls != null && playlistIndex >= videoUrls.size()){
                        playlistIndex = 0;
                    }
                    startRetryTimer();
                }
                break;
            }
        }
    }

    @Override
    public void onPrepared(StatefulPlayer player) {
        // The retry counters reset here because a stream got this far, so a later failure starts a
        // new cycle from the first URL.
        handlePlayerState();
        updateVideoLayout();
        retryCount = 0;
        playlistIndex = 0;
        if(playbackController != null) {
            playbackController.setPlayState(1);
            try {
                playbackController.setCounterDuration(player.getDuration());
            } catch (IllegalStateException ex) {
                /* No-op */
            }
        }
    }

    @Override
    public void onInfo(StatefulPlayer player, int what, int extra) {
        switch (what){
            // Compared with MediaPlayer buffering info codes. The progress indicator shows while
            // buffering and hides when buffering ends.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:{
                buffering = true;
                if(playbackController != null){
                    playbackController.setProgressVisible(true);
                }
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:{
                buffering = false;
                if(playbackController != null){
                    playbackController.setProgressVisible(false);
                }
                break;
            }
        }
    }
    // >> Done with callbacks

    // << Implements ControlsListener effects
    // -- Handles the seek changed listener for stream playback seeking
    @Override
    public void onSeekChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(!fromUser){
            return;
        }
        if(mediaPlayer != null){
            try {
                long duration = mediaPlayer.getDuration();
                // Progress is treated as thousandths of the duration, so 250 with a duration of
                // 200000 seeks to 50000. The product is taken in long because 1000 × 3600000
                // already exceeds the int range before the division.
                long position = progress * duration / 1000L;
                mediaPlayer.seekTo((int) position);
                if(playbackController != null){
                    playbackController.setPosition((int) position);
                }
            } catch (IllegalStateException ex) {
                /* No-op */
            }
        }
    }

    // -- Controls the playPause button click
    @Override
    public void onPlayPauseButtonClick(View v) {
        int state;
        if(isPlaying()){
            pausePlayback();
            // 0 marks paused and 1 marks resumed; the controller shows whichever value is set
            // here.
            state = 0;
        } else if(!isPlaying()){
            handlePlayerState();
            state = 1;
        } else {
            state = -1;
        }
        if(playbackController != null){
            playbackController.setPlayState(state);
        }
    }
    // >> Done with ControlsListener effects

    // << Implementing PlaybackListener Callback actions
    // -- Handles the audio focus loss and pauses playback
    @Override
    public void onFocusLost(boolean canDuck) {
        // Both outcomes pause playback. The flag only records whether ducking would be allowed.
        audioFocusState = canDuck ? AudioFocusState.NO_FOCUS_CAN_DUCK : AudioFocusState.NO_FOCUS_NO_DUCK;
        pausePlayback();
    }

    // -- Toggles fullscreen and the action bar as the controls visibility changes
    @Override
    public void onControlsVisibilityChanged(int visibility) {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar == null){
            return;
        }
        // The argument is compared with View visibility constants. VISIBLE leaves fullscreen, GONE
        // enters it, and INVISIBLE changes nothing.
        switch (visibility){
            case View.VISIBLE: {
                setFullscreen(false);
                actionBar.show();
                break;
            }
            case View.GONE: {
                setFullscreen(true);
                actionBar.hide();
                break;
            }
            case View.INVISIBLE: {
                /* No-op */
                break;
            }
        }
    }

    // -- Updates the controller with the current playback position
    @Override
    public void onPositionRequested() {
        int position = 0;
        if(mediaPlayer != null){
            try {
                position = mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException ex) {
                /* No-op */
            }
        }
        if(playbackController != null){
            playbackController.setPosition(position);
        }
    }

    // -- Resumes playback through the player state handler
    @Override
    public void onFocusGained() {
        handlePlayerState();
    }
    // >> Done with PlaybackListener Callback actions

    // << Overriding activity callback interfaces
    // -- Captures the keyDown event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the result is set before finishing. Other keys return false
        // without reaching the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishWithResult();
            return true;
        }

        return false;
    }

    // -- Handles a configuration change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The height is recomputed from the new screen width.
        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        updateVideoLayout();
    }

    // -- Handles a create state
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g_media_av_player_view);
        // Initialize list objects
        videoTitles = new ArrayList<>();
        videoUrls = new ArrayList<>();
        // Retrieve current application orientation
        Configuration config = getResources().getConfiguration();
        isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Set weak reference to DeviceRegistrar
        registrarRef = new WeakReference<>(DeviceRegistrar.getInstance());
        // Retrieve and analyze the media source from the attached intent extras
        Intent launchedIntent = getIntent();
        readIntentSource(launchedIntent);
        // Initialize the media player instance
        initMediaPlayer();
        // Bind the current media player view children
        bindViews();
        // Set up the action bar
        setupActionBar();
        // Attach the video surface view
        setupSurfaceView();
    }

    // -- Handles the onResume state
    @Override
    protected void onResume() {
        super.onResume();
        // Acquire a wakeLock
        if(registrarRef != null){
            // The registrar is held weakly and may be gone, in which case no locks are taken.
            // These are released again in onPause.
            DeviceRegistrar registrar = registrarRef.get();
            if(registrar != null){
                registrar.acquireWakeLock();
                registrar.acquireWifiLock();
            }
        }
    }

    // -- Handles onPause state action
    @Override
    protected void onPause() {
        super.onPause();
        // Cancel the timer
        if(retryTimer != null){
            // Cancelling here stops a pending retry from firing while the activity is paused.
            retryTimer.cancel();
        }
        // Release wake locks used once we are done with the media player
        if(registrarRef != null){
            DeviceRegistrar registrar = registrarRef.get();
            if(registrar != null){
                registrar.releaseWakeLock();
                registrar.releaseWifiLock();
            }
        }
    }

    // -- Now the onDestroy clean up stage
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released before clearState, because clearState drops the references
        // release needs.
        releasePlayer();
        // Clear all references
        clearState();
    }
    // >> Done with overridden callback interfaces

    // << Release the media player instance
    public void releasePlayer(){
        // The timer is cancelled and nulled so startRetryTimer builds a new one. mediaPlayer is
        // nulled only if release did not throw.
        abandonAudioFocus();
        if(retryTimer != null){
            retryTimer.cancel();
            retryTimer = null;
        }
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException ex){
            /* No-op */
        }
    }
    // >> Done -- Released the media player instance
}
