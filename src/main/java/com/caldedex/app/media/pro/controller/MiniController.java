/*
 * A collapsible playback bar for the running media: it shows title, subtitle, artwork, a status
 * line and a play/pause button for local audio playback or a Cast session. Playback state comes
 * from two sources that both feed updateState: AudioService, bound through serviceConnection and
 * reporting through the CastListener callbacks, and the Cast RemoteMediaClient through
 * castCallback. configure or applySource decides per MediaCategory whether to bind the service,
 * stop it or collapse the bar. After binding, syncWithService runs one second later to settle
 * which MediaItem2 is current, then expands the bar. Detaching from the window unbinds,
 * unregisters the Cast callback and drops every held reference.
 */
package com.caldedex.app.media.pro.controller;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldedex.app.CountryFlags;
import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.images.ImageLoader;
import com.caldedex.app.media.pro.CastDeviceInfo;
import com.caldedex.app.media.pro.MediaCategory;
import com.caldedex.app.media.pro.MediaItem2;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.RadioStation;
import com.caldedex.app.media.pro.StatefulPlayer;
import com.caldedex.app.media.pro.activity.MainActivity;
import com.caldedex.app.media.pro.callbacks.CastListener;
import com.caldedex.app.media.pro.services.AudioService;
import com.caldedex.app.managers.AudioSettings;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The layout is inflated into this RelativeLayout itself, so every child found in initViews
 * belongs to this view. The bar's height is animated between zero and expandedHeight rather than
 * toggled with visibility.
 */
public class MiniController extends RelativeLayout implements CastListener
{
    /**
     * Last state passed to updateState; updatePlayPauseIcon reads it to pick the button icon.
     */
    private int playbackState;
    private int streamType;
    /**
     * Height from the layout params at attach time; expand animates back to this value.
     */
    private int expandedHeight;
    private ImageLoader imageLoader;
    /**
     * Set to null by clearReferences, so posting code checks it first.
     */
    private Handler handler = new Handler();
    private MediaItem2 media;
    private ValueAnimator heightAnimator;
    private JSONObject product;
    /**
     * Set by requestPause and consumed in onStateChanged the next time the state -79005 arrives.
     */
    private boolean pausePending = false;
    private DeviceRegistrar registrar;
    protected Button playPauseButton;
    /**
     * True only between onServiceConnected and unbindAudio or onServiceDisconnected; unbindAudio
     * relies on it to decide whether unbindService may be called.
     */
    private boolean serviceBound = false;
    protected ImageView miniArtwork;
    protected ImageView metadataArtwork;
    protected TextView auxTextView;
    private JSONObject teaser;
    private MediaInfo mediaInfo;
    private Context context;
    protected TextView titleView;
    protected ProgressBar progressBar;
    protected TextView subtitleView;
    private Animation slideInAnimation;
    private AudioService audioService;
    /**
     * Starts as UNKNOWN and becomes null after detach, so every switch on it is guarded by a null
     * check.
     */
    private MediaCategory source = MediaCategory.UNKNOWN;
    /**
     * Held weakly, so every read calls get() and handles a cleared reference.
     */
    private WeakReference<CastDeviceInfo> targetDevice;
    private Animation slideOutAnimation, hyperspaceAnimation;
    private AudioSettings.AudioMode audioMode;
    /**
     * Set only by setTargetDevice when a Chromecast device has a current Cast session.
     */
    private RemoteMediaClient remoteMediaClient;
    private AudioSettings audioSettings;
    private boolean animationPending = false;
    private int reserved = 0;

    /**
     * Posted one second after binding, or after a repeat bindAudio call, to reconcile the media
     * with the service.
     */
    private final Runnable syncRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            syncWithService();
        }
    };

    /**
     * Bridges the bound AudioService into this view; the cast to LocalBinder assumes the binder
     * comes from AudioService, which is the only service this class binds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            AudioService.LocalBinder localBinder = ( AudioService.LocalBinder ) binder;

            serviceBound = true;
            audioService = localBinder.getService();

            // On Android O and later, the current media is pushed to the service as soon as it
            // connects.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
                audioService.updateMetadata( media );
            }

            // handler is null once the view has been detached, and then no sync is scheduled.
            if ( handler != null )
            {
                handler.postDelayed( syncRunnable, 1000 );
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is cleared here; the audioService reference stays until unbindAudio or
            // clearReferences.
            serviceBound = false;
        }
    };

    /**
     * Cast status changes arrive here; the Cast player-state values for idle, playing, paused and
     * buffering (1 to 4) share the same cases in updateState as the local player states.
     */
    private RemoteMediaClient.Callback castCallback = new RemoteMediaClient.Callback()
    {
        @Override
        public void onStatusUpdated()
        {
            super.onStatusUpdated();
            // The null check covers a callback arriving after detach cleared the client reference.
            if( remoteMediaClient != null ) updateState( remoteMediaClient.getPlayerState() );
        }

        @Override
        public void onMetadataUpdated()
        {
            super.onMetadataUpdated();
        }

        @Override
        public void onQueueStatusUpdated()
        {
            super.onQueueStatusUpdated();
        }

        @Override
        public void onPreloadStatusUpdated()
        {
            super.onPreloadStatusUpdated();
            if( remoteMediaClient != null ) updateState( remoteMediaClient.getPlayerState() );
        }

        @Override
        public void onSendingRemoteMediaRequest()
        {
            super.onSendingRemoteMediaRequest();
            if( remoteMediaClient != null ) updateState( remoteMediaClient.getPlayerState() );
        }

        @Override
        public void onAdBreakStatusUpdated()
        {
            super.onAdBreakStatusUpdated();
        }
    };

    /**
     * Both constructors do the same setup: inflate the layout, fetch the shared DeviceRegistrar
     * and AudioSettings, create an ImageLoader, then wire the child views.
     */
    public MiniController( Context context )
    {
        super( context );
        LayoutInflater.from( context ).inflate( R.layout.g_media_mini_controller, this );

        this.context = context;
        this.registrar = DeviceRegistrar.getInstance();
        this.imageLoader = new ImageLoader();
        this.audioSettings = AudioSettings.getInstance();

        initViews();
    }

    public MiniController( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        LayoutInflater.from( context ).inflate( R.layout.g_media_mini_controller, this );

        this.context = context;
        this.registrar = DeviceRegistrar.getInstance();
        this.imageLoader = new ImageLoader();
        this.audioSettings = AudioSettings.getInstance();

        initViews();
    }

    /**
     * Maps a state code to a status string and to the visibility of the play/pause button and
     * progress bar. Local player codes and Cast player codes share branches, so -79005 and 2 both
     * take the playing branch. Where the target device is a Chromecast or smart TV, the
     * device-specific string is formatted with its name. Example: state 4 with a smart TV named
     * "Den" gives media_device_buffering formatted with "Den", the button invisible and the
     * progress bar visible.
     */
    private void updateState( int state )
    {
        // Defaults for a state that no case handles: empty status, hidden button and visible
        // progress bar, which the default case then hides.
        String status = "";
        int playPauseVisibility = View.INVISIBLE;
        int progressBarVisibility = View.VISIBLE;

        // Stored before the switch so updatePlayPauseIcon at the end sees the new value.
        playbackState = state;

        switch ( state )
        {
            case -79005:
            case 2:
            {
                CastDeviceInfo deviceInfo;

                status = getResources().getString( R.string.media_playing );
                playPauseVisibility = View.VISIBLE;
                progressBarVisibility = View.INVISIBLE;

                if ( ( targetDevice != null ) && ( deviceInfo = targetDevice.get() ) != null )
                {
                    if ( ( deviceInfo.getType() == CastDeviceInfo.DeviceType.CHROMECAST ) || ( deviceInfo.getType() == CastDeviceInfo.DeviceType.SMART_TV ) )
                    {
                        status = getResources().getString( R.string.media_device_playing, deviceInfo.getName() );
                    }
                }

                break;
            }
            case -79004:
            case 4:
            {
                CastDeviceInfo deviceInfo;

                status = getResources().getString( R.string.media_buffering );
                if ( ( targetDevice != null ) && ( deviceInfo = targetDevice.get() ) != null )
                {
                    if ( ( deviceInfo.getType() == CastDeviceInfo.DeviceType.CHROMECAST ) || ( deviceInfo.getType() == CastDeviceInfo.DeviceType.SMART_TV ) )
                    {
                        status = getResources().getString( R.string.media_device_buffering, deviceInfo.getName() );
                    }
                }

                break;
            }
            case -79000:
            case 1:
            {
                CastDeviceInfo deviceInfo;

                status = getResources().getString( R.string.media_idle );
                progressBarVisibility = View.INVISIBLE;

                // In the idle branch, the service's last error code picks the wording; -1,
                // returned when there is no service or the source is TV, keeps media_idle with the
                // button hidden.
                switch ( getIdleReason() )
                {
                    case 1:
                        status = getResources().getString( R.string.media_ended );
                        playPauseVisibility = View.VISIBLE;
                        if ( ( targetDevice != null ) && ( deviceInfo = targetDevice.get() ) != null )
                        {
                            if ( ( deviceInfo.getType() == CastDeviceInfo.DeviceType.CHROMECAST ) || ( deviceInfo.getType() == CastDeviceInfo.DeviceType.SMART_TV ) )
                            {
                                status = getResources().getString( R.string.media_device_ended, deviceInfo.getName() );
                            }
                        }
                        break;
                    case 2:
                        status = getResources().getString( R.string.media_stopped );
                        playPauseVisibility = View.VISIBLE;
                        if ( ( targetDevice != null ) && ( deviceInfo = targetDevice.get() ) != null )
                        {
                            if ( ( deviceInfo.getType() == CastDeviceInfo.DeviceType.CHROMECAST ) || ( deviceInfo.getType() == CastDeviceInfo.DeviceType.SMART_TV ) )
                            {
                                status = getResources().getString( R.string.media_device_stopped, deviceInfo.getName() );
                            }
                        }
                        break;
                    case 3:
                        status = getResources().getString( R.string.media_interrupted );
                        playPauseVisibility = View.VISIBLE;
                        if ( ( targetDevice != null ) && ( deviceInfo = targetDevice.get() ) != null )
                        {
                            if ( ( deviceInfo.getType() == CastDeviceInfo.DeviceType.CHROMECAST ) || ( deviceInfo.getType() == CastDeviceInfo.DeviceType.SMART_TV ) )
                            {
                                status = getResources().getString( R.string.media_device_interrupted, deviceInfo.getName() );
                            }
                        }
                        break;
                    // Both the error codes 4 and -78000 show the error text and leave the
                    // play/pause button hidden.
                    case 4:
                    case -78000:
                        status = getResources().getString( R.string.media_error );
                        if ( ( targetDevice != null ) && ( deviceInfo = targetDevice.get() ) != null )
                        {
                            if ( ( deviceInfo.getType() == CastDeviceInfo.DeviceType.CHROMECAST ) || ( deviceInfo.getType() == CastDeviceInfo.DeviceType.SMART_TV ) )
                            {
                                status = getResources().getString( R.string.media_device_error, deviceInfo.getName() );
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case -79006:
            case 3:
            {
                CastDeviceInfo deviceInfo;

                status = getResources().getString( R.string.media_paused );
                playPauseVisibility = View.VISIBLE;
                progressBarVisibility = View.INVISIBLE;

                if ( ( targetDevice != null ) && ( deviceInfo = targetDevice.get() ) != null )
                {
                    if ( ( deviceInfo.getType() == CastDeviceInfo.DeviceType.CHROMECAST ) || ( deviceInfo.getType() == CastDeviceInfo.DeviceType.SMART_TV ) )
                    {
                        status = getResources().getString( R.string.media_device_paused, deviceInfo.getName() );
                    }
                }

                break;
            }
            case -79003:
            case -79002:
            {
                CastDeviceInfo deviceInfo;

                status = getResources().getString( R.string.media_connecting );
                if ( ( targetDevice != null ) && ( deviceInfo = targetDevice.get() ) != null )
                {
                    if ( ( deviceInfo.getType() == CastDeviceInfo.DeviceType.CHROMECAST ) || ( deviceInfo.getType() == CastDeviceInfo.DeviceType.SMART_TV ) )
                    {
                        status = getResources().getString( R.string.media_connecting_to_device, deviceInfo.getName() );
                    }
                }

                break;
            }
            // For an unknown code the bar shows neither spinner nor button, but
            // updatePlayPauseIcon can still show the spinner again. For example, for state 0 it
            // sets the button GONE and makes the progress bar visible.
            default:
            {
                progressBarVisibility = View.INVISIBLE;
                break;
            }
        }

        // The views are null after detach, so both are checked before use.
        if ( playPauseButton != null )
        {
            playPauseButton.setVisibility( playPauseVisibility );
        }

        if ( progressBar != null )
        {
            progressBar.setVisibility( progressBarVisibility );
        }

        showSubtitle( status );

        // Runs last because it may override the visibilities set above, hiding the button for
        // states outside its play and pause lists.
        updatePlayPauseIcon();
    }

    /**
     * Fills title, subtitle and artwork from Cast metadata, with a type-specific icon when media
     * is known. The text lands crossed: title holds the artist and subtitle the track title, and
     * the final calls put subtitle in the title view. For AV media the title view therefore shows
     * the track title and the subtitle shows the artist. For RADIO and TV the two are reassigned,
     * so the title view shows the artist key and the subtitle the title key.
     */
    public void updateMetadata( MediaInfo info )
    {
        int icon;

        if ( info == null )
        {
            return;
        }

        MediaMetadata metadata;
        if ( ( metadata = info.getMetadata() ) != null )
        {
            String title;
            String subtitle;

            icon = R.drawable.ic_multimedia;

            title = metadata.getString( MediaMetadata.KEY_ARTIST );
            subtitle = metadata.getString( MediaMetadata.KEY_TITLE );

            if ( media != null )
            {
                MediaItem2.MediaType type;

                // getMediaType must be a valid ordinal of MediaType; any other value throws
                // ArrayIndexOutOfBoundsException.
                type = MediaItem2.MediaType.values()[ media.getMediaType() ];
                switch ( type )
                {
                    case AV:
                        icon = R.drawable.ic_music;
                        setMetadataIcon( icon );
                        break;
                    // For radio, schedule artwork goes to the hidden metadata view; without a
                    // schedule, a country flag from the custom data's station.country_code
                    // replaces the radio icon.
                    case RADIO:
                        icon = R.drawable.ic_radio;
                        title = metadata.getString( MediaMetadata.KEY_TITLE );
                        subtitle = metadata.getString( MediaMetadata.KEY_ARTIST );

                        if ( media.getSchedule() != null )
                        {
                            setMetadataIcon( media.getSchedule().getImageUrl() );
                        }
                        else
                        {
                            JSONObject jsonObject;

                            if ( ( jsonObject = info.getCustomData() ) != null )
                            {
                                JSONObject jsonStation;

                                if ( ( jsonStation = jsonObject.optJSONObject( "station" ) ) != null )
                                {
                                    String countryCode;

                                    countryCode = jsonStation.optString( "country_code" );
                                    icon = CountryFlags.getFlagResource( countryCode );
                                }
                            }
                            setMetadataIcon( icon );
                        }
                        break;
                    case TV:
                        icon = R.drawable.ic_tv;
                        title = metadata.getString( MediaMetadata.KEY_TITLE );
                        subtitle = metadata.getString( MediaMetadata.KEY_ARTIST );
                        setMetadataIcon( icon );
                        break;
                    default:
                        break;
                }
            }

            // The crossed arguments are deliberate: see the assignments above.
            setTitle( subtitle );
            setSubTitle( title );

            // The first Cast image wins over the fallback icon, and the icon falls back to
            // ic_multimedia when media is null or its type matches no case.
            if ( metadata.hasImages() )
            {
                setIcon( metadata.getImages().get( 0 ).getUrl() );
            }
            else
            {
                setIcon( icon );
            }
        }
    }

    /**
     * Returns the service's last error for AV and RADIO; when audioService is null, those cases
     * fall through to -1, as TV and every other source do.
     */
    private int getIdleReason()
    {
        if ( source == null )
        {
            return -1;
        }

        switch ( source )
        {
            case AV:
            case RADIO:
                if ( audioService != null )
                {
                    return audioService.getLastError();
                }
            case TV:
            default:
                return -1;
        }
    }

    /**
     * Drops view, context, service and media references after detach so the detached view retains
     * none of them. Later calls find these fields null and most methods return early.
     */
    private void clearReferences()
    {
        handler = null;
        slideInAnimation = null;
        slideOutAnimation = null;
        miniArtwork = null;
        audioService = null;
        context = null;
        imageLoader = null;
        hyperspaceAnimation = null;
        progressBar = null;
        media = null;
        targetDevice = null;
        mediaInfo = null;
        metadataArtwork = null;
        playPauseButton = null;
        product = null;
        source = null;
        auxTextView = null;
        subtitleView = null;
        teaser = null;
        titleView = null;
    }

    /**
     * If already bound, only a fresh sync is scheduled. Otherwise the service is started and bound
     * only in AUDIO mode with a context present. Any other case collapses the bar.
     */
    private void bindAudio()
    {
        if ( serviceBound && ( audioService != null ) )
        {
            if ( handler != null )
            {
                handler.postDelayed( syncRunnable, 1000 );
            }
            return;
        }
        else
        {
            if ( ( audioMode != null ) && ( audioMode == AudioSettings.AudioMode.AUDIO ) && ( context != null ) )
            {
                Intent playbackIntent = new Intent( context, AudioService.class );

                // From Android O the service is started as a foreground service before binding, so
                // it keeps running after unbinding.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                {
                    context.startForegroundService( playbackIntent );
                }

                // BIND_AUTO_CREATE creates the service if it is not running, for instance below
                // Android O, where no start call precedes it; the result arrives later through
                // serviceConnection.
                context.bindService( playbackIntent, serviceConnection, Context.BIND_AUTO_CREATE );
                return;
            }
        }

        collapse();
    }

    /**
     * Stops the service through the bound reference when there is one, otherwise through an
     * explicit stop intent, then unbinds in both cases.
     */
    public void stopAudio()
    {
        if ( audioService != null )
        {
            stopService();
        }
        else if ( context != null )
        {
            context.stopService( new Intent( context, AudioService.class ) );
        }

        unbindAudio();
    }

    /**
     * Must run after inflation, because it looks up children that the layout adds. The click
     * handlers route the button to togglePlayback, both artwork views to toggleArtwork and the
     * text block to openStationInfo.
     */
    private void initViews()
    {
        this.miniArtwork = findViewById( R.id.id_miniArtwork );
        this.metadataArtwork = findViewById( R.id.id_miniMetadataArtwork );
        this.titleView = findViewById( R.id.id_miniTitle );
        this.subtitleView = findViewById( R.id.id_miniSubtitle );
        this.playPauseButton = findViewById( R.id.id_miniPlayPauseView );
        this.progressBar = findViewById( R.id.id_miniProgressBar );
        // context is already assigned by both constructors before this call, so the animations
        // load with a valid context.
        this.hyperspaceAnimation = AnimationUtils.loadAnimation( context, R.anim.hyperspace_jump );

        // Selection is what lets a TextView with marquee ellipsizing scroll its text.
        this.titleView.setSelected( true );

        slideInAnimation = AnimationUtils.loadAnimation( context, R.anim.slide_in );
        slideInAnimation.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart( Animation animation )
            {

            }

            @Override
            public void onAnimationEnd( Animation animation )
            {

            }

            @Override
            public void onAnimationRepeat( Animation animation )
            {

            }
        } );

        slideOutAnimation = AnimationUtils.loadAnimation( context, R.anim.slide_out );
        slideOutAnimation.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart( Animation animation )
            {

            }

            @Override
            public void onAnimationEnd( Animation animation )
            {
                // Once the slide-out animation finishes, the bar unbinds from the service.
                unbindAudio();
            }

            @Override
            public void onAnimationRepeat( Animation animation )
            {

            }
        } );

        try
        {
            // The color string is empty, so parsing fails and the default tint stays
            progressBar.getIndeterminateDrawable().setColorFilter( Color.parseColor( "" ), PorterDuff.Mode.SRC_IN );
        }
        catch ( Exception ignored )
        {

        }

        playPauseButton.setOnClickListener( new OnClickListener()
        {
            public void onClick( View view )
            {
                togglePlayback();
            }
        } );

        metadataArtwork.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                toggleArtwork();
            }
        } );

        miniArtwork.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                toggleArtwork();
            }
        } );

        findViewById( R.id.id_miniTextInfoView ).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v )
            {
                openStationInfo();
            }
        } );

        // The 0 to 1 range is only a placeholder; collapse and expand set real start and end
        // heights before each start.
        heightAnimator = ValueAnimator.ofInt( 0, 1 );
        heightAnimator.setDuration( 500 );
        heightAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate( ValueAnimator animation )
            {
                // Each animation frame writes the animated value into the layout height, which
                // resizes the bar.
                ViewGroup.LayoutParams params = getLayoutParams();

                params.height = ( Integer )animation.getAnimatedValue();
                setLayoutParams( params );
            }
        } );
    }

    /**
     * Only AV and RADIO report playing, and only through a live service, so TV media never counts
     * as playing here.
     */
    private boolean isPlaying()
    {
        if ( source == null )
        {
            return false;
        }

        switch ( source )
        {
            case AV:
            case RADIO:
                return audioService != null && audioService.isPlaying();
            case TV:
            default:
                return false;
        }
    }

    /**
     * Tapping the text dials the current radio station's phone number; the AV and TV cases leave
     * phoneNumber null and return. If dialNumber returns false and the host is MainActivity,
     * CALL_PHONE is requested with request code 44, which the activity receives in its permission
     * result.
     */
    private void openStationInfo()
    {
        if ( ( registrar != null ) && ( media != null ) )
        {
            if ( source == null )
            {
                return;
            }

            String phoneNumber = null;

            switch ( source )
            {
                case AV:
                    break;
                case RADIO:
                    RadioStation station;

                    if ( ( station = media.getRadioStation() ) != null )
                    {
                        phoneNumber = station.getPhone();
                    }
                    break;
                case TV:
                    break;
            }

            if ( phoneNumber == null )
            {
                return;
            }

            if ( !registrar.dialNumber( phoneNumber ) )
            {
                if ( context instanceof MainActivity )
                {
                    MainActivity activity = ( MainActivity ) context;
                    String[] permissions = { Manifest.permission.CALL_PHONE };

                    ActivityCompat.requestPermissions( activity, permissions, 44 );
                    return;
                }
            }
        }
    }

    /**
     * Decides who owns the current media once the service is bound. requestNewBinding stays true,
     * pushing this view's media and source into the service, when the service has no queue item,
     * when the media types differ, or for two radio items with equal station ids. It becomes
     * false, adopting the service's media and mode, when this view has no media, the types match
     * and are not RADIO, or the radio stations differ. Example: the bar holds station id "a" while
     * the service plays "b", so the service's item replaces media. Either way the bar then expands
     * and the Cast session is resumed.
     */
    private void syncWithService()
    {
        boolean requestNewBinding = true;

        if ( ( audioService == null ) || !serviceBound )
        {
            return;
        }

        // Registers this view for player callbacks before anything else, so the state updates that
        // follow reach updateState.
        audioService.setPlaybackListener( this );

        if ( media != null )
        {
            MediaItem2 audioMedia;
            if ( ( audioMedia = audioService.getQueueManager() ) != null )
            {
                MediaItem2.MediaType newMediaType = MediaItem2.MediaType.values()[ audioMedia.getMediaType() ];
                MediaItem2.MediaType oldMediaType = MediaItem2.MediaType.values()[ media.getMediaType() ];

                if ( oldMediaType.equals( newMediaType ) )
                {
                    switch ( oldMediaType )
                    {
                        case RADIO:
                            RadioStation newRadioItem = audioMedia.getRadioStation();
                            RadioStation oldRadioItem = media.getRadioStation();

                            // A known station here against none in the service keeps
                            // requestNewBinding true, so this view's station is pushed to the
                            // service.
                            if ( oldRadioItem != null && newRadioItem == null )
                            {
                                break;
                            }
                            else if ( oldRadioItem != null && newRadioItem.getId().equals( oldRadioItem.getId() ) )
                            {
                                // Equal station ids also keep requestNewBinding true.
                                break;
                            }
                            // Reached when the station ids differ, or when this view's media has
                            // no station.
                            requestNewBinding = false;
                            break;
                        default:
                            requestNewBinding = false;
                            break;
                    }
                }
            }
        }
        else
        {
            // Without media of its own the view adopts whatever the service holds.
            requestNewBinding = false;
        }

        if ( requestNewBinding )
        {
            audioService.setQueueManager( media );
            audioService.setPlaybackMode( source );
        }
        else
        {
            source = audioService.getPlaybackMode();
            media = audioService.getQueueManager();
        }

        // expand only animates if isPlaying is true at this moment.
        expand();
        audioService.resumeCastSession();

    }

    /**
     * Swaps which of the two stacked artwork views is shown. Going to the station artwork restores
     * the station name and slogan. Going to the metadata artwork shows the schedule's title and
     * subtitle. Both views start hidden or visible as setIcon and setMetadataIcon leave them, so
     * the first tap normally reveals the metadata artwork.
     */
    private void toggleArtwork()
    {
        if ( metadataArtwork.getVisibility() == View.VISIBLE )
        {
            if ( ( media != null ) && ( media.getRadioStation() != null ) )
            {
                setTitle( media.getRadioStation().getName() );
                setSubTitle( media.getRadioStation().getSlogan() );
            }
            metadataArtwork.setVisibility( View.INVISIBLE );
            miniArtwork.setVisibility( View.VISIBLE );
            miniArtwork.startAnimation( hyperspaceAnimation );
            miniArtwork.bringToFront();
        }
        else if ( miniArtwork.getVisibility() == View.VISIBLE )
        {
            if ( ( media != null ) && ( media.getSchedule() != null ) )
            {
                setTitle( media.getSchedule().getTitle() );
                setSubTitle( media.getSchedule().getSubtitle() );
            }
            miniArtwork.setVisibility( View.INVISIBLE );
            metadataArtwork.setVisibility( View.VISIBLE );
            metadataArtwork.startAnimation( hyperspaceAnimation );
            metadataArtwork.bringToFront();
        }
    }

    /**
     * The listener is cleared before unbinding so the service stops calling into this view.
     * serviceBound guards unbindService, which throws for a connection that is not bound. The
     * reference is cleared even when not bound.
     */
    private void unbindAudio()
    {
        if (  serviceBound )
        {
            audioService.clearPlaybackListener( this );
            context.unbindService( serviceConnection );
            serviceBound = false;
        }
        // Cleared in every case so isPlaying, play and pause treat the service as gone.
        audioService = null;
    }

    /**
     * The MediaInfo is kept and its metadata shown at once.
     */
    public void setMediaInfo( MediaInfo info )
    {
        mediaInfo = info;
        updateMetadata( info );
    }

    /**
     * The full-screen player returned: show the bar again, which collapse() hid before it opened.
     */
    public void onActivityResultOk()
    {
        expand();
    }

    /**
     * Animates from the current layout height down to zero; the visibility is left as is. The
     * layout params must already exist, so this only works once the view is in a layout.
     */
    public void collapse()
    {
        ViewGroup.LayoutParams params;

        params = getLayoutParams();
        // New values are set before cancel and start, so a running expand reverses from wherever
        // it had reached.
        heightAnimator.setIntValues( params.height, 0 );
        if ( heightAnimator.isRunning() )
        {
            heightAnimator.cancel();
        }
        heightAnimator.start();
        animationPending = false;

    }

    /**
     * Grows the bar back to expandedHeight, but only while isPlaying holds; otherwise the height
     * is left unchanged.
     */
    public void expand()
    {
        ViewGroup.LayoutParams params;

        if ( isPlaying() )
        {
            params = getLayoutParams();
            heightAnimator.setIntValues(params.height, expandedHeight );

            // Made visible before the height animation starts so the growth is seen.
            setVisibility( View.VISIBLE );

            if ( heightAnimator.isRunning() )
            {
                heightAnimator.cancel();
            }
            heightAnimator.start();
        }

        animationPending = false;
    }

    /**
     * Completion, errors and stops all report state 1, which takes the idle branch and picks its
     * text from the service's last error.
     */
    @Override
    public void onCompletion( StatefulPlayer mediaPlayer )
    {
        //Invokes the onStateChanged() method
        onStateChanged( mediaPlayer, 1 );
    }

    @Override
    public void onBufferingUpdate( StatefulPlayer mediaPlayer, int percent )
    {

    }

    @Override
    public void onError( StatefulPlayer mediaPlayer, int what, int extra )
    {
        //Invokes the onStateChanged() method
        onStateChanged( mediaPlayer, 1 );
    }

    @Override
    public void onCallStateChanged( StatefulPlayer mediaPlayer, int state, String incomingNumber )
    {

    }

    /**
     * audioMode is stored before applySource runs, because bindAudio needs it to decide whether to
     * bind.
     */
    public void configure( MediaCategory itemSource, AudioSettings.AudioMode audioMode )
    {
        this.audioMode = audioMode;
        this.source = itemSource;

        applySource();
    }

    @Override
    public void onMediaInfoChanged( MediaInfo mediaInfo )
    {
        updateMetadata( mediaInfo );
    }

    public void showSubtitle( String subtitle )
    {
        setSubTitle( subtitle );
    }

    /**
     * For RADIO and TV on a Chromecast with a live client, the remote player is toggled; every
     * other case toggles the local service, which needs to be bound. Unknown sources do nothing.
     */
    public void pause()
    {
        if ( source == null )
        {
            return;
        }

        switch ( source )
        {
            case AV:
                if ( audioService == null )
                {
                    return;
                }
                break;
            case RADIO:
            case TV:
                CastDeviceInfo deviceInfo;
                if ( ( targetDevice != null ) && ( ( deviceInfo = targetDevice.get() ) != null ) )
                {
                    if ( ( deviceInfo.getType() == CastDeviceInfo.DeviceType.CHROMECAST ) && ( remoteMediaClient != null ) )
                    {
                        remoteMediaClient.togglePlayback();
                        return;
                    }
                }
                if ( audioService == null )
                {
                    return;
                }
                break;
            default:
                return;
        }

        // Uses toggle rather than an explicit pause, so the result depends on the service's
        // current state.
        audioService.togglePlayback();
    }

    @Override
    public void onPlaying( StatefulPlayer mediaPlayer )
    {
        //Invokes the onStateChanged() method
        onStateChanged( mediaPlayer, -79005 );
    }

    /**
     * Every player callback ends here. A pending pause fires once the playing state -79005
     * arrives.
     */
    @Override
    public void onStateChanged( StatefulPlayer mediaPlayer, int state )
    {
        updateState( state );

        if ( pausePending && ( state == -79005 ) )
        {
            // Cleared before pause so the state change that pause triggers cannot fire it a second
            // time.
            pausePending = false;
            pause();
        }
    }

    @Override
    public void onInfo( StatefulPlayer mediaPlayer, int what, int extra )
    {
        int reason;

        // Buffering start and end show as the Cast player's buffering (4) and playing (2) states
        switch ( what )
        {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                reason = 4;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                reason = 2;
                break;
            // Other info codes leave the state unchanged.
            default:
                return;
        }

        onStateChanged( mediaPlayer, reason );
    }

    /**
     * Follows the same routing as pause, toggling the remote player or the local service.
     */
    public void play()
    {
        if ( source == null )
        {
            return;
        }

        switch ( source )
        {
            case AV:
                if ( audioService == null )
                {
                    return;
                }
                break;
            case RADIO:
            case TV:
                CastDeviceInfo deviceInfo;
                if ( ( targetDevice != null ) && ( ( deviceInfo = targetDevice.get() ) != null ) )
                {
                    if ( ( deviceInfo.getType() == CastDeviceInfo.DeviceType.CHROMECAST ) && ( remoteMediaClient != null ) )
                    {
                        remoteMediaClient.togglePlayback();
                        return;
                    }
                }
                if ( audioService == null )
                {
                    return;
                }
                break;
            default:
                return;
        }

        audioService.togglePlayback();
    }

    /**
     * A prepared player reports -79003, which takes the connecting branch with the spinner
     * showing.
     */
    @Override
    public void onPrepared( StatefulPlayer mediaPlayer )
    {
        //Invokes the onStateChanged() method
        onStateChanged( mediaPlayer, -79003 );
    }

    /**
     * Asks the service to pause now and marks a pause to be made through pause() the next time the
     * state -79005 arrives.
     */
    public void requestPause()
    {
        pausePending = true;
        if ( audioService != null )
        {
            audioService.pausePlayer();
        }
    }

    @Override
    public void onPaused( StatefulPlayer mediaPlayer )
    {
        //Invokes the onStateChanged() method
        onStateChanged( mediaPlayer, 3 );
    }

    @Override
    public void onStopped( StatefulPlayer mediaPlayer )
    {
        //Invokes the onStateChanged() method
        onStateChanged( mediaPlayer, 1 );
    }

    /**
     * AV and RADIO bind to the audio service, TV stops it, UNKNOWN collapses the bar, and a null
     * source does nothing.
     */
    public void applySource()
    {
        if ( source == null )
        {
            return;
        }

        switch ( source )
        {
            case AV:
            case RADIO:
                bindAudio();
                break;
            case TV:
                stopAudio();
                break;
            case UNKNOWN:
                collapse();
                break;
        }
    }

    /**
     * Asks the bound service to stop itself; without a reference nothing happens, unlike
     * stopAudio, which also has a fallback path.
     */
    public void stopService()
    {
        if ( audioService != null )
        {
            audioService.stopSelf();
        }
    }

    public MediaItem2 getMedia()
    {
        return media;
    }

    /**
     * Uses isPlaying from the service, not playbackState, to choose between pause and play.
     */
    public void togglePlayback()
    {
        if ( isPlaying() )
        {
            pause();
        }
        else
        {
            play();
        }
    }

    /**
     * Reads playbackState as set by updateState. A state in neither icon list, such as 4 or
     * -79003, hides the button entirely and shows the spinner.
     */
    public void updatePlayPauseIcon()
    {
        if ( playPauseButton == null )
        {
            return;
        }

        // Playing states show the pause icon, paused and idle states the play icon
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            // Lollipop and later use the two-argument getDrawable with a null theme; older
            // versions set the background by resource id.
            if ( ( playbackState == -79005 ) || ( playbackState == 2 ) )
            {
                playPauseButton.setBackground( getResources().getDrawable( R.drawable.ic_av_pause, null ) );
            }
            else if ( ( playbackState == 3 ) || ( playbackState == 1 ) || ( playbackState == -79000 ) || ( playbackState == -79006 ) || ( playbackState == -79010 ) || ( playbackState == -79007 ) )
            {
                playPauseButton.setBackground( getResources().getDrawable( R.drawable.ic_av_play, null ) );
            }
            else
            {
                playPauseButton.setVisibility( View.GONE );
                if ( progressBar == null )
                {
                    return;
                }

                progressBar.setVisibility( View.VISIBLE );
            }
            return;
        }

        if ( ( playbackState == -79005 ) || ( playbackState == 2 ) )
        {
            playPauseButton.setBackgroundResource( R.drawable.ic_av_pause );
        }
        else if ( ( playbackState == 3 ) || ( playbackState == 1 ) || ( playbackState == -79000 ) || ( playbackState == -79006 ) || ( playbackState == -79010 ) || ( playbackState == -79007 ) )
        {
            playPauseButton.setBackgroundResource( R.drawable.ic_av_play );
        }
        else
        {
            playPauseButton.setVisibility( View.GONE );
            if ( progressBar == null )
            {
                return;
            }

            progressBar.setVisibility( View.VISIBLE );
        }
    }

    /**
     * context is refreshed from the view here, and the height declared in the layout is taken as
     * the expanded height before any collapse changes it.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        context = getContext();
        expandedHeight = getLayoutParams().height;
    }

    /**
     * The order matters: unbinding needs context and audioService, so it runs before
     * clearReferences nulls them. The Cast callback is unregistered so the client stops calling
     * into a detached view.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        unbindAudio();

        if ( remoteMediaClient != null )
        {
            remoteMediaClient.unregisterCallback( castCallback );
        }

        clearReferences();
    }

    /**
     * The station artwork is brought to the front and shown whenever it is set.
     */
    public void setIcon( int icon )
    {
        if ( miniArtwork != null )
        {
            miniArtwork.setImageResource( icon );
            miniArtwork.bringToFront();
            miniArtwork.setVisibility( View.VISIBLE );
        }
    }

    /**
     * url must be non-null, since it is converted to a string before loading. The image is handed
     * to the loader, and the view is shown regardless of how loading goes.
     */
    public void setIcon( Uri url )
    {
        if ( imageLoader != null )
        {
            imageLoader.displayImage( miniArtwork, url.toString() );
        }

        if ( miniArtwork != null )
        {
            miniArtwork.bringToFront();
            miniArtwork.setVisibility( View.VISIBLE );
        }
    }

    /**
     * media must be non-null, because its MediaInfo is built straight away to refresh the text and
     * artwork.
     */
    public void setMedia( MediaItem2 media )
    {
        if ( this.media != null )
        {
            this.media = null;
        }

        this.media = media;
        updateMetadata( media.toMediaInfo() );
    }

    /**
     * The metadata artwork is loaded but kept invisible; it only appears when toggleArtwork swaps
     * it in.
     */
    public void setMetadataIcon( int icon )
    {
        if ( metadataArtwork != null )
        {
            metadataArtwork.setImageResource( icon );
            metadataArtwork.setVisibility( View.INVISIBLE );
        }
    }

    public void setMetadataIcon( String url )
    {
        if ( imageLoader != null )
        {
            imageLoader.displayImage( metadataArtwork, url );
        }

        if ( metadataArtwork != null )
        {
            metadataArtwork.setVisibility( View.INVISIBLE );
        }
    }

    public void setProduct( JSONObject product )
    {
        this.product = product;
    }

    public void setSource( MediaCategory source )
    {
        this.source = source;
    }

    public void setStreamType( int streamType )
    {
        this.streamType = streamType;
    }

    /**
     * Throws NullPointerException after detach, because clearReferences nulls subtitleView.
     */
    public void setSubTitle( String text )
    {
        subtitleView.setText( text );
    }

    /**
     * The device is held weakly; a null device still replaces the previous target with an empty
     * reference.
     */
    public void setTargetDevice( CastDeviceInfo device )
    {
        this.targetDevice = new WeakReference<>( device );

        if ( device != null )
        {
            // For a Chromecast, the current Cast session's client becomes remoteMediaClient and
            // gets castCallback, so remote status drives updateState. With no session the previous
            // client, if any, stays in place.
            if ( device.getType() == CastDeviceInfo.DeviceType.CHROMECAST )
            {
                // context must be non-null here, so this only works before detach.
                CastSession session = CastContext.getSharedInstance( context ).getSessionManager().getCurrentCastSession();
                if ( session == null )
                {
                    return;
                }

                remoteMediaClient = session.getRemoteMediaClient();
                remoteMediaClient.registerCallback( castCallback );
            }
            else
            {
                if ( remoteMediaClient == null )
                {
                    return;
                }

                remoteMediaClient.registerCallback( ( RemoteMediaClient.Callback ) null );
            }
        }
    }

    public void setTeaser( JSONObject teaser )
    {
        this.teaser = teaser;
    }

    public void setTitle( String text )
    {
        titleView.setText( text );
    }

    /**
     * Volume changes apply only to the local service; without a bound service the call is ignored.
     */
    public void adjustVolume( int direction )
    {
        if ( audioService != null )
        {
            audioService.adjustVolume( direction );
        }
    }
}
