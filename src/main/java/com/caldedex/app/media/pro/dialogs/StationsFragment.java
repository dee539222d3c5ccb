/*
 * Shows radio stations as a featured grid above a full list, filled from a JSON copy cached in
 * shared preferences and from a network feed fetched on a background task. Playback goes either to
 * a connected Cast receiver or to the activity's mini controller. onCreate builds the two backing
 * lists and their adapters, onCreateView binds the views, and onResume either restores the lists
 * held by the media tab fragment or calls loadStations. All parsed JSON goes through
 * handleStationsResponse, which refills both lists in place and hands them to that tab fragment.
 * After a load, a random featured station is queued unless a Cast session is connected.
 */
package com.caldedex.app.media.pro.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.listener.RecyclerTouchListener;
import com.caldedex.app.managers.AudioSettings;
import com.caldedex.app.managers.TabManager;
import com.caldedex.app.images.ServerApi;
import com.caldedex.app.media.pro.MediaCategory;
import com.caldedex.app.media.pro.MediaItem2;
import com.caldedex.app.media.pro.ItemSource;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.RadioStation;
import com.caldedex.app.media.pro.activity.MainActivity;
import com.caldedex.app.media.pro.adapters.FeaturedAdapter;
import com.caldedex.app.media.pro.adapters.StationsAdapter;
import com.caldedex.app.media.pro.controller.MiniController;
import com.caldedex.app.view.FixedPaddingDecoration;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationsFragment extends Fragment 
{
	public StationsFragment()
	{
		super();
	}
	
// Private Objects
	
	private boolean fromCache = false;
	
	/**
	 * Choose the featured grid's column count in setupFeaturedList; set in onCreate and refreshed
	 * in onConfigurationChanged.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private boolean largeScreen = false, portrait = false;
	
	private FeaturedAdapter featuredAdapter;

	private MainActivity activity;
	/**
	 * Media tab fragment found by tag in onCreate. It receives both lists through setItems and
	 * setSecondaryItems, which onResume reads back, and it supplies the remote device. playStation
	 * returns at once while it is null.
	 */
	private MediaViewPagerFragment castFragment;
	private MiniController miniController;
	private ProgressBar progressBar;
	private StationsAdapter stationsAdapter;
	private RecyclerView featuredRecycler, stationsRecycler;
	private LinearLayout loaderView, stationsView;
	private List<RadioStation> featuredStations, stations;
	private TextView statusText;
	private SharedPreferences preferences;

	/**
	 * Millisecond time of the last accepted item click. It is shared by both recycler views, so a
	 * tap on either list blocks the other too; 0 means no click yet, which skips the wait.
	 */
	private long lastClickTime = 0;
	
	private View rootView;
	
	private ImageButton reloadButton;
	
	// region Helper Methods

	@SuppressWarnings("unused")
	private RadioStation pickRandomStation(List<RadioStation> stations)
	{
		if (stations == null || stations.size() <= 0) return null;

		List<RadioStation> result = new ArrayList<>();
		result.addAll(stations);
		Collections.shuffle(result);

		return result.get(0);
	}
	
	/**
	 * Every state hides the station container and shows the loader. The spinner appears only for
	 * Loading and RegisteringDevice, and the reload button only for the three error states. The
	 * text starts as the generic error string, so a state without its own case still shows it.
	 * Nothing changes while views are unbound.
	 */
	private void showState(ViewState state)
	{
		if (loaderView != null) 
		{
			int progressVisible = View.GONE, buttonVisible = View.GONE, loadingState = R.string.error_occurred;
			
			switch (state)
			{
				case Loading: progressVisible = View.VISIBLE; loadingState = R.string.fetching; break;
				case Error: loadingState = R.string.error_occurred; buttonVisible = View.VISIBLE; break;
				case ErrorInternet: loadingState = R.string.no_internet_connection; buttonVisible = View.VISIBLE; break;
				case ErrorRegistration: loadingState = R.string.your_device_could_not_be_registered_at_this_time; buttonVisible = View.VISIBLE; break;
				case RegisteringDevice: loadingState = R.string.registering; progressVisible = View.VISIBLE; break;
			}
			
			if (progressBar != null) progressBar.setVisibility(progressVisible);
			if (reloadButton != null) reloadButton.setVisibility(buttonVisible);
			if (statusText != null) statusText.setText(loadingState);
			
			loaderView.setVisibility(View.VISIBLE);
		}
		
		if (stationsView != null)
		{
			stationsView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sends media to the current Cast session after pointing the mini controller at the remote
	 * device. If the receiver is playing, paused or buffering an item of the same media type whose
	 * title matches ignoring case, it calls play() only in some player states and then returns, so
	 * the stream is not restarted. Otherwise it loads with autoplay. Any exception is swallowed,
	 * leaving the loading subtitle in place.
	 */
	private void castMedia(MediaItem2 media)
	{
		if (media == null || activity == null || castFragment == null) return;
		
		CastSession session;
		
		long newPosition = 0;
		
		MediaInfo newMedia = media.toMediaInfo();

		CastContext cast = CastContext.getSharedInstance(activity);

		session = cast.getSessionManager().getCurrentCastSession();

		// No current session: return before the mini controller is touched.
		if (session == null) return;

		if (miniController != null)
		{
			miniController.setSource(MediaCategory.TV);
			miniController.setTargetDevice(castFragment.getRemoteDevice());
			miniController.showSubtitle(getResources().getString(R.string.loading));
			miniController.updateMetadata(media.toMediaInfo());
			miniController.applySource();
		}
		
		try
		{
			RemoteMediaClient remoteClient = session.getRemoteMediaClient();

			if (remoteClient.isPlaying() || remoteClient.isPaused() || remoteClient.isBuffering())
			{
				MediaInfo existingMedia = session.getRemoteMediaClient().getMediaInfo();

				if (existingMedia != null)
				{
					MediaMetadata existingMeta = existingMedia.getMetadata();

					int existingMediaType = existingMeta.getMediaType();

					int newMediaType = newMedia.getMetadata().getMediaType();

					int lastStatus = remoteClient.getIdleReason();

					// Only a movie-type item on the receiver passes its stream position on; a
					// different new item then starts at that offset, and in every other case it
					// starts at 0.
					if (existingMediaType == MediaMetadata.MEDIA_TYPE_MOVIE)
					{
						newPosition = remoteClient.getApproximateStreamPosition();
					}

					if (existingMediaType == newMediaType)
					{
						String existingTitle = existingMeta.getString(MediaMetadata.KEY_TITLE);
						String newTitle = newMedia.getMetadata().getString(MediaMetadata.KEY_TITLE);

						// same title already on the receiver: resume it instead of loading again
						if (existingTitle != null && existingTitle.equalsIgnoreCase(newTitle))
						{
							int castStatus = remoteClient.getPlayerState();

							if (castStatus == 3 || (castStatus == 1 && lastStatus != 4))
							{
								remoteClient.play();
							}

							return;
						}
					}
				}
			}

			// Reached when nothing is active on the receiver, it has no media info, or the media
			// types or titles differ.
			MediaLoadOptions.Builder request = new MediaLoadOptions.Builder();

			request.setAutoplay(true);
			request.setPlayPosition(newPosition);

			remoteClient.load(newMedia, request.build());
		}
		catch (Exception ignored)
		{

		}
	}
	
	/**
	 * Expects an object with a "list" array (all stations) and a "featured" array. Each array that
	 * is present replaces its list in place, and the adapters built on those same list instances
	 * redraw after notifyDataSetChanged. The loader gives way to the station view only if at least
	 * one list was refilled, so an object with neither array leaves the screen as it was. A null
	 * object shows the error state.
	 */
	private void handleStationsResponse(JSONObject result)
	{
		if (result == null)
		{
			showState(ViewState.Error);
		}
		else
		{
			boolean updated = false;
			
			JSONArray featured = result.optJSONArray("featured");
			
			JSONArray feed = result.optJSONArray("list");
			
			if (feed != null)
			{
				if (stations != null)
				{
					// Cleared rather than replaced, because stationsAdapter was built in onCreate
					// on this exact list instance.
					stations.clear();
					
					int feedLength = feed.length();
					
					for (int index = 0; index < feedLength; index++)
					{
						JSONObject feedObject = feed.optJSONObject(index);
						
						RadioStation feedItem = new RadioStation(feedObject);
						
						stations.add(feedItem);
					}
					
					if (stationsAdapter != null) stationsAdapter.notifyDataSetChanged();
					
					if (castFragment != null) castFragment.setSecondaryItems(stations);
					
					updated = true;
				}
			}
			
			if (featured != null)
			{
				if (featuredStations != null)
				{
					featuredStations.clear();
					
					int featuredLength = featured.length();
					
					for (int index = 0; index < featuredLength; index++ )
					{
						JSONObject featuredObject = featured.optJSONObject(index);
						
						RadioStation featuredItem = new RadioStation(featuredObject);
						
						featuredStations.add(featuredItem);
					}
					
					if (featuredAdapter != null) featuredAdapter.notifyDataSetChanged();
					
					if (castFragment != null) castFragment.setItems(featuredStations);
					
					updated = true;
				}
			}
			
			if (updated) 
			{
				loaderView.setVisibility(LinearLayout.GONE);
				stationsView.setVisibility(LinearLayout.VISIBLE);
			}
		}
	}
	
	/**
	 * Builds the featured grid with 4 columns, dropped to 2 only on a small screen in portrait.
	 * For example, largeScreen false and portrait true gives 2, while a large screen in portrait
	 * keeps 4. Each item gets a FixedPaddingDecoration of 20 on every side from Lollipop on, and 0
	 * below it. This needs featuredAdapter from onCreate and an inflated rootView.
	 */
	private void setupFeaturedList()
	{
		if (rootView == null) return;

		featuredRecycler = rootView.findViewById(R.id.id_featuredRecyclerView);
		
		featuredRecycler.setHasFixedSize(true);
		featuredRecycler.setNestedScrollingEnabled(false);
		
		int spans = 4;
		
		if (largeScreen == false)
		{
			if (portrait)
			{
				spans = 2;
			}
		}
		
		Rect padding = new Rect();
		
		int topMargin = 0, bottomMargin = 0, rightMargin = 0, leftMargin = 0;
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			topMargin = bottomMargin = rightMargin = leftMargin = 20;
		}
		
		padding.top = topMargin;
		padding.bottom = bottomMargin;
		padding.right = rightMargin;
		padding.left = leftMargin;
		
		android.support.v7.widget.GridLayoutManager layoutManager = new android.support.v7.widget.GridLayoutManager(activity, spans);
		
		featuredRecycler.setLayoutManager(layoutManager);
		
		featuredRecycler.setAdapter(featuredAdapter);
		
		FixedPaddingDecoration gridPaddingDecoration = new FixedPaddingDecoration(activity, padding);

		featuredRecycler.addItemDecoration(gridPaddingDecoration);
		
		featuredRecycler.addOnItemTouchListener(new RecyclerTouchListener(activity, new RecyclerTouchListener.ItemClickListener()
		{
			@Override
			public void onItemClick(View view, int position)
			{
				if (featuredStations == null) return;
				
				long nowTime = System.currentTimeMillis();
				
				// Whole seconds, truncated. With the last click at 10,000 ms, a click at 13,900
				// gives 3 and is dropped, and one at 14,000 gives 4 and passes, so the real gap
				// needed is just under 4 seconds.
				int elapsed = (int) ((nowTime - lastClickTime) / 1000L);
				
				// ignore clicks within 3 seconds of the previous one
				if (lastClickTime > 0 && elapsed <= 3)
				{
					return;
				}
				
				lastClickTime = System.currentTimeMillis();
				
				// position indexes the featured list, but playStation then looks the station up by
				// id in the full list. A featured station therefore plays only if a station with
				// the same id is also in stations.
				RadioStation selected = featuredStations.get(position);
				
				if (selected == null) return;
				
				playStation(selected);
			}
		}));
	}
	
	/**
	 * Binds the loader (spinner, reload button and status text), the station container and both
	 * recycler views from the inflated layout. It runs on every inflation, and because the
	 * instance is retained, the same adapters and lists are attached to the new views, so the data
	 * survives a rebuild. A failure to tint the spinner leaves its default color.
	 */
	private void setupViews()
	{
		if (rootView == null) return;

		loaderView = rootView.findViewById(R.id.id_gWebLoaderView);

		progressBar = loaderView.findViewById(R.id.id_gwebLoadingProgress);

		reloadButton = loaderView.findViewById(R.id.id_gwebReloadButton);

		statusText = loaderView.findViewById(R.id.id_gwebLoadingStatus);
		
		stationsView = rootView.findViewById(R.id.id_gWebStationsView);
		
		try
		{
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), android.graphics.PorterDuff.Mode.SRC_IN);
		}
		catch (Exception ignore)
		{

		}
		
		reloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Shows Loading, then reruns loadStations, which returns at once if the full list
				// already has entries.
				reloadStations();
			}
		});

		setupFeaturedList();
		
		stationsRecycler = rootView.findViewById(R.id.id_stationsRecyclerView);
		
		stationsRecycler.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(activity));
		
		stationsRecycler.setAdapter(stationsAdapter);
		
		stationsRecycler.addOnItemTouchListener(new RecyclerTouchListener(activity, new RecyclerTouchListener.ItemClickListener()
		{
			@Override
			public void onItemClick(View view, int position)
			{
				if (stations == null) return;
				
				long nowTime = System.currentTimeMillis();
				
				int elapsed = (int) ((nowTime - lastClickTime) / 1000L);
				
				// ignore clicks within 3 seconds of the previous one
				if (lastClickTime > 0 && elapsed <= 3)
				{
					return;
				}
				
				lastClickTime = System.currentTimeMillis();
				
				// Same debounce as the featured grid, but here position indexes stations directly.
				RadioStation selected = stations.get(position);
				
				if (selected == null) return;
				
				playStation(selected);
				
			}
		}));
		
		stationsRecycler.setNestedScrollingEnabled(false);
		
		stationsRecycler.setHasFixedSize(true);
	}
	
	// endregion

	// region Remote Asynchronous Tasks

	private static class StationsFetchTask extends AsyncTask
	{
		/**
		 * Weak references keep a running fetch from holding the fragment or the preferences alive;
		 * both are cleared after delivery.
		 */
		private WeakReference<StationsFragment> fragmentRef;
		private WeakReference<SharedPreferences> prefsRef;

		private StationsFetchTask(StationsFragment fragment, SharedPreferences preferences)
		{
			super();
			this.fragmentRef = new WeakReference<>(fragment);
			this.prefsRef = new WeakReference<>(preferences);
		}

		/**
		 * Fetches the radio feed through ServerApi. When the response has a "result" object, that
		 * object's text is stored under "cache_stations", the same key and shape loadStations
		 * reads back. Any failure returns whatever was fetched so far, possibly null, which the
		 * fragment turns into the error state.
		 */
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject result = null;

			try
			{
				ServerApi api = ServerApi.getInstance();

				if (api == null) return null;

				result = api.getRadioFeed();

				try
				{
					if (result != null && prefsRef != null)
					{
						JSONObject dataObject = result.optJSONObject("result");
						if (dataObject != null)
						{
							SharedPreferences prefs = prefsRef.get();

							if (prefs != null)
							{
								prefs.edit().putString("cache_stations", dataObject.toString()).apply();
							}
						}
					}
				}
				catch (Exception ignored) { }
			}
			catch (Exception ignore) { }

			return result;
		}

		/**
		 * Called from onPostExecute on the main thread. The response is dropped if the fragment is
		 * gone or no longer added.
		 */
		protected void deliverResult(JSONObject result)
		{
			if (fragmentRef != null)
			{
				StationsFragment fragment = fragmentRef.get();

				// The response is dropped when the fragment has been collected or isAdded() is false.
				if (fragment != null && fragment.isAdded())
				{
					fragment.onStationsLoaded(result);
				}
			}
			fragmentRef = null;
			prefsRef = null;
		}

		/**
		 * Raw AsyncTask bridge. The executor is given new Void[0], whose runtime type is Void[],
		 * so the cast succeeds and the typed overload does the work.
		 */
		@Override
		protected Object doInBackground(Object[] objects)
		{
			return doInBackground((Void[]) objects);
		}

		@Override
		protected void onPostExecute(Object object)
		{
			deliverResult((JSONObject) object);
		}
	}

	/**
	 * Ignored entirely after a cache hit. Otherwise the "result" member is read as a string and
	 * parsed again. A missing member yields an empty string, which JSONObject rejects; that
	 * JSONException, like a null response, falls through to the error state. On success a random
	 * featured station is queued.
	 */
	private void onStationsLoaded(JSONObject response)
	{
		if(this.fromCache) return;
		if (response != null)
		{
			try
			{
                JSONObject json = new JSONObject(response.optString("result"));
				this.handleStationsResponse(json);

				// autoplay random station
				if( this.featuredStations!= null && featuredStations.size() > 0) {
					RadioStation station = this.pickRandomStation(this.featuredStations);
					if (null != station) {
						this.queueStation(station);
					}
				}
				return;
			}
			catch (JSONException ignored) { }
		}

		showState(ViewState.Error);
	}

	// endregion

	// region Private Methods
	
	/**
	 * Cleanup resources
	 */
	private void clearViews()
	{
		// After this, any method that null-checks these fields does nothing; it is called from
		// onDestroy.
		this.activity      = null;
		this.stationsRecycler    = null;
		this.stationsAdapter     = null;
		this.featuredRecycler      = null;
		this.featuredAdapter     = null;
		this.featuredStations = null;
		this.loaderView 	 = null;
		this.miniController = null;
		this.castFragment = null;
		this.progressBar    = null;
		this.stations       = null;
		this.reloadButton   = null;
		this.rootView       = null;
		this.stationsView   = null;
		this.statusText     = null;
	}
	
	/**
	 * Handles loading stations on a background thread
	 */
	private void loadStations()
	{
		// Skips everything when the full list already has entries. A non-empty cached string sets
		// fromCache before parsing, so even a cache that fails to parse suppresses later network
		// results and error screens. The network fetch still runs after a cache hit and refreshes
		// the stored copy for next time. Without a DeviceRegistrar or without network, the error
		// state appears only when no cache was used.
		if (stations != null && stations.size() > 0)
		{
			return;
		}
		
		// try cache first
		
		if (preferences != null)
		{
			String cachedStationsJson = preferences.getString("cache_stations", null);
			
			if (cachedStationsJson != null && cachedStationsJson.isEmpty() == false)
			{
				fromCache = true;
				
				try
				{
					JSONObject cachedStationsObject = new JSONObject(cachedStationsJson);
					
					handleStationsResponse(cachedStationsObject);
					
					// autoplay featured station
					
					if (featuredStations != null && featuredStations.size() > 0)
					{
						RadioStation featuredStation = pickRandomStation(featuredStations);
						
						if (featuredStation != null)
						{
							queueStation(featuredStation);
						}
						
						// Runs only when the cache produced featured stations;
						// handleStationsResponse has already done the same if either list was
						// filled.
						loaderView.setVisibility(View.GONE);
						stationsView.setVisibility(View.VISIBLE);
					}
				}
				catch (JSONException ignored)
				{
					
				}
			}
		}
		
		// continue with network fetch
		
		DeviceRegistrar registrar = DeviceRegistrar.getInstance();
		
		if (registrar == null)
		{
			if( !fromCache ) {
				showState(ViewState.Error);
				if (miniController != null) {
					miniController.showSubtitle(getResources().getString(R.string.media_could_not_connect));
				}
			}
			return;
		}
		
		boolean networkAvailable = registrar.isNetworkAvailable();
		
		if( networkAvailable )
		{
			// The task gets the preferences so it can write a fresh cache; its result arrives in
			// onStationsLoaded.
			StationsFetchTask stationsTask = new StationsFetchTask(this, preferences);
			stationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else if( !fromCache )
		{
			this.showState(ViewState.ErrorInternet);
		}
	}
	
	// endregion
	
	// region Fragment Overrides

	/**
	 * Creates and binds instances of views
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A failed inflation is swallowed, and the previous rootView is returned instead, which is
		// null on first creation.
		try
		{
			if (inflater != null)
			{
				rootView = inflater.inflate(R.layout.g_media_stations_list_view, container, false);

				this.setupViews();
			}
		}
		catch (InflateException ignored) { }
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Both attach overloads keep the activity and its mini controller only when the host is a
		// MainActivity; otherwise the fields stay as they were and playback calls return early.
		super.onAttach(activity);
		if (activity instanceof MainActivity)
		{
			this.activity = (MainActivity) activity;
			this.miniController = this.activity.getMiniController();
		}
	}
	
	/**
	 * Stores a reference to the current context
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if (context instanceof MainActivity)
		{
			this.activity = (MainActivity) context;
			this.miniController = this.activity.getMiniController();
		}
	}
	
	/**
	 * Obtains a reference to the application state and sets up data store for view
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Because setRetainInstance(true) is set, this runs once per instance, so the lists,
		// adapters and preference handle outlive view rebuilds. With an activity, it reads the
		// forced-portrait flag and finds the media tab fragment by the tag "tag-<Tab.MEDIA
		// ordinal>-fragment"; for example, ordinal 2 gives "tag-2-fragment". Without an activity,
		// it uses the current orientation and castFragment stays null.
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(false);
		
		setRetainInstance(true);
		
		largeScreen = getResources().getBoolean(R.bool.is_large_screen);
		
		if (activity != null)
		{
			portrait = activity.forcedPortrait;

			int checkTabIdentifier = TabManager.Tab.MEDIA.ordinal();

			String tagName = String.valueOf(checkTabIdentifier) + "-fragment";

			String tabTag = "tag-" + tagName;

			Fragment tabFragment = activity.getSupportFragmentManager().findFragmentByTag(tabTag);

			if( tabFragment instanceof MediaViewPagerFragment )
			{
				castFragment = (MediaViewPagerFragment) tabFragment;
			}
		}
		else
		{
			portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		}
		
		// data source for featured stations recycler view
		
		featuredStations = new ArrayList<>();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		// data source for recycler view
		
		stations = new ArrayList<>();
		
		// recycler view cell adapter
		
		stationsAdapter = new StationsAdapter(activity, stations);
		
		// Both adapters wrap the very list instances that handleStationsResponse and onResume
		// later clear and refill.
		featuredAdapter = new FeaturedAdapter(activity, featuredStations);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Releases resources
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		clearViews();
	}

	// endregion
	
	private enum ViewState
	{
		Error, 
		ErrorInternet, 
		ErrorRegistration, 
		Loading,
		RegisteringDevice
	}
	
	// region Public Methods
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Updates the layout flags only; the grid uses them the next time setupFeaturedList runs.
		super.onConfigurationChanged(newConfig);
		Resources resourcesObject = getResources();
		largeScreen = resourcesObject.getBoolean(R.bool.is_large_screen);
		portrait = resourcesObject.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	// plays clicked media item
	 
	public void playStation(RadioStation station)
	{
		// Needs the mini controller, the full list and castFragment. The station is found by id in
		// stations only, counting its index: with ids [a, b, c], station b gives index 1. If there
		// is no match, it returns after showing the loading subtitle.
		if( (miniController == null) || (stations == null) || (station == null)) return;
		if( castFragment == null ) return;
		
		miniController.showSubtitle(getResources().getString(R.string.loading));
		
		RadioStation targetStation = null;
		
		int targetIndex = 0;
		
		for (RadioStation existingStation : stations )
		{
			if (existingStation.getId().equals(station.getId()))
			{
				targetStation = existingStation;
				break;
			}
			targetIndex++;
		}
		
		if (targetStation == null)
		{
			return;
		}
		
		// Reuses the mini controller's current item when it has one, overwriting its source,
		// position, station, queue and type. The queue is a new list, so later refills of stations
		// leave it unchanged.
		MediaItem2 media = miniController.getMedia();
		
		if( media == null ) media = new MediaItem2();
		
		media.setItemSource(ItemSource.UNKNOWN.ordinal());
		media.setPosition(targetIndex);
		media.setRadioStation(targetStation);
		media.setRadioStations(new ArrayList<RadioStation>(this.stations));
		media.setMediaType(MediaItem2.MediaType.RADIO.ordinal());
		
		if (activity != null)
		{
			CastContext cast = CastContext.getSharedInstance(activity);

			CastSession session = cast.getSessionManager().getCurrentCastSession();

			// With a connected Cast session, playback goes to the receiver; otherwise the mini
			// controller is configured for local radio audio.
			if (session != null && session.isConnected())
			{
				castMedia(media);
				
				return;
			}
		}

		miniController.setSource(MediaCategory.RADIO);
		miniController.updateMetadata(media.toMediaInfo());
		miniController.setTargetDevice(castFragment.getRemoteDevice());

		miniController.configure(MediaCategory.RADIO, AudioSettings.AudioMode.AUDIO);
	}

	/**
	 * Prepares autoplay. The queue is the full list when it has entries, otherwise the featured
	 * list, and the index is the first id match or 0. It returns with nothing queued while a Cast
	 * session is connected, leaving the receiver's media alone. Unlike playStation, it always
	 * builds a fresh item and hands it over with setMedia.
	 */
	private void queueStation(RadioStation station) {
		if( station == null) return;
		List<RadioStation> queued = new ArrayList<>();
		int targetIndex = 0;
		if( this.stations != null && this.stations.size()> 0) {
			queued.addAll(this.stations);
		} else if( this.featuredStations != null && this.featuredStations.size() > 0) {
			queued.addAll(this.featuredStations);
		}
		if( queued.size() > 0 ) {
			for ( int index = 0; index<queued.size();index++ ) {
				RadioStation iStation = queued.get(index);
				if( iStation.getId().equals(station.getId())) {
					targetIndex = index;
					break;
				}
			}
		}

		if( activity != null) {
			CastContext cast = CastContext.getSharedInstance(activity);
			CastSession session = cast.getSessionManager().getCurrentCastSession();
			if ( session != null && session.isConnected() ) {
				return;
			}
		}

		MediaItem2 mediaItem = new MediaItem2();
		mediaItem.setItemSource(ItemSource.FROM_EXTERNAL.ordinal());
		mediaItem.setPosition(targetIndex);
		mediaItem.setRadioStation(station);
		mediaItem.setRadioStations(queued);
		mediaItem.setMediaType(MediaItem2.MediaType.RADIO.ordinal());

		if( this.miniController != null ) {
			this.miniController.showSubtitle(getResources().getString(R.string.loading));
			this.miniController.setMedia(mediaItem);
			this.miniController.configure(MediaCategory.RADIO, AudioSettings.AudioMode.AUDIO);
		}
	}
	
	public void reloadStations()
	{
		showState(ViewState.Loading);
		this.loadStations();
	}
	
	// endregion
	
	// region Fragment lifecycle methods
	
	@Override
	public void onResume()
	{
		// Prefers the lists held by castFragment. The loader is hidden and loading skipped only
		// when the full list comes back non-empty; otherwise loadStations runs, including when
		// only featured stations were restored.
		super.onResume();

		if (castFragment != null)
		{
			List<RadioStation> featuredStationsFromTV = castFragment.getItems();
			List<RadioStation> stationsFromTV = castFragment.getSecondaryItems();

			if (featuredStations != null && featuredStationsFromTV != null && featuredStationsFromTV.size() > 0)
			{
				featuredStations.clear();
				featuredStations.addAll(featuredStationsFromTV);
				if (featuredAdapter != null) featuredAdapter.notifyDataSetChanged();
			}

			if (stations != null && stationsFromTV != null && stationsFromTV.size() > 0)
			{
				stations.clear();
				stations.addAll(stationsFromTV);
				if (stationsAdapter != null) stationsAdapter.notifyDataSetChanged();
				
				if (stations.size() > 0)
				{
					loaderView.setVisibility(LinearLayout.GONE);
					stationsView.setVisibility(LinearLayout.VISIBLE);
					
					return;
				}
			}
		}

		loadStations();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	// endregion
}
