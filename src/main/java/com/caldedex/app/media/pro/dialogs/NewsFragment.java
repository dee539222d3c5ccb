package com.caldedex.app.media.pro.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.listener.RecyclerTouchListener;
import com.caldedex.app.images.ServerApi;
import com.caldedex.app.media.pro.MediaItem;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.activity.MainActivity;
import com.caldedex.app.media.pro.adapters.NewsAdapter;
import com.caldedex.app.media.pro.controller.MiniController;
import com.caldedex.app.view.FixedPaddingDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
    /**
     * The activity instance
     */
    private MainActivity activity;
    /**
     * The missing permission request view
     */
    private LinearLayout permissionView;
    /**
     * News view
     */
    private LinearLayout newsView;
    /**
     * The loading view
     */
    private LinearLayout loaderView;
    /**
     * The progress bar in the {@link #loaderView}
     */
    private ProgressBar progressBar;
    /**
     * The reload button in the {@link #loaderView}
     */
    private ImageButton reloadButton;
    /**
     * Text in the {@link #loaderView}
     */
    private TextView statusText;
    /**
     * The root view
     */
    private View rootView;
    /**
     * The recyclerView that will display the items
     */
    private RecyclerView recyclerView;
    /**
     * The adapter for the {@link #recyclerView}
     */
    private NewsAdapter newsAdapter;
    /**
     * The list of items to display in the recycler view
     */
    private List<MediaItem> newsItems;
    /**
     * The media controller that we should use
     */
    private MiniController controller;
    /**
     * Indicates that a loading operation is in progress
     */
    private boolean loading = false;
    /**
     * Indicates that we are using a large screen
     */
    private boolean largeScreen = false;
    /**
     * Indicates that we are currently on portrait mode.
     */
    private boolean portrait = false;

    /**
     * Shows a permission request depending on the {@link MediaViewPagerFragment.PermissionType}
     *
     * @param type The type to request
     */
    private void showPermissionRequest(MediaViewPagerFragment.PermissionType type) {
        String buttonText;
        String labelText;
        String noticeText;
        View.OnClickListener listener;

        listener = null;
        labelText = "";
        noticeText = "";
        buttonText = getString(R.string.allow);

        // The phone types cannot be granted here. They show a not-supported notice with an OK
        // button that does nothing.
        if (type == MediaViewPagerFragment.PermissionType.TYPE_PHONE || type == MediaViewPagerFragment.PermissionType.REQUIRE_SIM_CARD) {
            labelText = getString(R.string.not_supported);
            noticeText = getString(R.string.phone_emt_not_supported);
            buttonText = getString(R.string.ok);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens here
                }
            };
        } else if (type == MediaViewPagerFragment.PermissionType.READ_PHONE_STATE) {
            labelText = getString(R.string.permission_head_phone);
            noticeText = getString(R.string.permission_phone);
            buttonText = getString(R.string.allow);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, TvStationsFragment.READ_PHONE_STATE_REQUEST_CODE);
                }
            };
        } else if (type == MediaViewPagerFragment.PermissionType.READ_EXTERNAL_STORAGE) {
            labelText = getString(R.string.permission_head_storage);
            noticeText = getString(R.string.permission_storage);
            buttonText = getString(R.string.allow);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, TvStationsFragment.READ_EXTERNAL_STORAGE_REQUEST_CODE);
                }
            };
        } else if (type == MediaViewPagerFragment.PermissionType.WRITE_EXTERNAL_STORAGE) {
            labelText = getString(R.string.permission_head_storage_write);
            noticeText = getString(R.string.permission_storage_write);
            buttonText = getString(R.string.allow);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, TvStationsFragment.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                }
            };
        } else if (type == MediaViewPagerFragment.PermissionType.TYPE_RECEIVE_SMS) {
            labelText = getString(R.string.permission_head_sms);
            noticeText = getString(R.string.permission_sms);
            buttonText = getString(R.string.allow);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECEIVE_SMS}, TvStationsFragment.READ_SMS_REQUEST_CODE);
                }
            };
        }

        // Show the request, if view has been created
        if (rootView != null) {
            // permissionView is looked up here because initViews never sets it.
            permissionView = rootView.findViewById(R.id.id_gWebPermissionRequestLayout);

            TextView label = permissionView.findViewById(R.id.id_gWebPermissionRequestLabel);
            TextView notice = permissionView.findViewById(R.id.id_gWebPermissionRequestNotice);
            Button button = permissionView.findViewById(R.id.id_gWebPermissionRequestButton);

            label.setText(labelText);
            notice.setText(noticeText);

            if (button != null) {
                button.setText(buttonText);
                button.setOnClickListener(listener);
            }

            // Show the layout and hide the loader view and the news view
            if (permissionView != null)
                permissionView.setVisibility(View.VISIBLE);

            if (loaderView != null)
                loaderView.setVisibility(View.GONE);

            if (newsView != null)
                newsView.setVisibility(View.GONE);
        }
    }

    /**
     * Show a state in the UI. This will show the loading view
     *
     * @param state The state
     */
    private void showState(LoadState state) {
        // Without a loader view no state is shown, but the news and permission views are still
        // hidden.
        if (loaderView != null) {
            int progressVisibility;
            int reloadVisibility;
            int stateText;

            progressVisibility = View.GONE;
            reloadVisibility = View.GONE;
            // The error text is the default for any state not matched below.
            stateText = R.string.error_occurred;

            if (state == LoadState.Loading) {
                progressVisibility = View.VISIBLE;
                stateText = R.string.fetching;
            } else if (state == LoadState.RegisteringDevice) {
                progressVisibility = View.VISIBLE;
                stateText = R.string.registering;
            } else if (state == LoadState.ErrorRegistration) {
                reloadVisibility = View.VISIBLE;
                stateText = R.string.your_device_could_not_be_registered_at_this_time;
            } else if (state == LoadState.ErrorInternet) {
                reloadVisibility = View.VISIBLE;
                stateText = R.string.no_internet_connection;
            } else if (state == LoadState.Error) {
                reloadVisibility = View.VISIBLE;
                stateText = R.string.error_occurred;
            }

            // Sometime the activity may get destroyed such that these may become null
            if (progressBar != null)
                progressBar.setVisibility(progressVisibility);

            if (reloadButton != null)
                reloadButton.setVisibility(reloadVisibility);

            if (statusText != null)
                statusText.setText(stateText);

            loaderView.setVisibility(View.VISIBLE);
        }


        if (newsView != null)
            newsView.setVisibility(View.GONE);

        if (permissionView != null)
            permissionView.setVisibility(View.GONE);
    }

    /**
     * Invoked after the data has been loaded
     *
     * @param response The data server retrieved
     */
    private void onDataLoaded(JSONObject response) {
        // Cleared before parsing, so the reload button can start a new task after an error.
        // loadNews refuses to start a second task while this is true.
        loading = false;

        if (response != null)
            parseNews(response);
        else
            showState(LoadState.Error);
    }

    /**
     * Hides the loading view and the permission view if there are news items.
     *
     * @param loadData Whether the news view should be made visible
     */
    private void showNews(boolean loadData) {
        // Does nothing for a null or empty list. When loadData is false, all three views end up
        // hidden.
        if (newsItems != null && newsItems.size() > 0) {
            if (loaderView != null)
                loaderView.setVisibility(View.GONE);

            if (permissionView != null)
                permissionView.setVisibility(View.GONE);

            if (newsView != null)
                newsView.setVisibility(loadData ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Initializes the views and adds listeners.
     */
    private void initViews() {
        if (rootView != null) {
            loaderView = rootView.findViewById(R.id.id_gWebLoaderView);
            progressBar = loaderView.findViewById(R.id.id_gWebLoaderProgress);
            reloadButton = loaderView.findViewById(R.id.id_gWebLoaderReloadButton);
            statusText = loaderView.findViewById(R.id.id_gWebLoaderStatus);
            newsView = rootView.findViewById(R.id.id_gWebNewsView);

            // A failure while tinting the progress bar is ignored, so the rest of the view setup
            // still runs.
            try {
                progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            } catch (Exception ignore) {
            }

            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadNews();
                }
            });

            // GridLayoutManager extends LinearLayoutManager, so either one fits here. Large
            // screens get 4 columns.
            LinearLayoutManager manager = largeScreen ? new GridLayoutManager(activity, 4) : new LinearLayoutManager(activity);
            Rect rect = new Rect();

            int extraSemiImportantSpace = 50;
            int systemSpace = 20;
            int left;
            int right;
            int top;
            int bottom;

            // Padding handed to FixedPaddingDecoration. On Lollipop and later, portrait gets left
            // and right 50 with top and bottom 20, and landscape gets 20 on every side. Earlier
            // versions get 0 on every side.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                top = systemSpace;
                right = 0;
                left = 0;
                bottom = systemSpace;

                if (this.portrait) {
                    left = extraSemiImportantSpace;
                    right = extraSemiImportantSpace;
                } else {
                    left = systemSpace;
                    right = systemSpace;
                }
            } else {
                top = 0;
                right = 0;
                left = 0;
                bottom = 0;
            }

            rect.top = top;
            rect.right = right;
            rect.left = left;
            rect.bottom = bottom;

            // Find the recycler view and attach the adapter
            recyclerView = rootView.findViewById(R.id.id_gWebNewsRecyclerView);
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(newsAdapter);

            recyclerView.addItemDecoration(new FixedPaddingDecoration(activity, rect));
            recyclerView.addOnItemTouchListener(new RecyclerTouchListener(activity, new RecyclerTouchListener.ItemClickListener() {
                @Override
                public void onItemClick(View view, int index) {
                    // Clicks that arrive after releaseViews are ignored.
                    if (newsItems == null)
                        return;

                    MediaItem item = newsItems.get(index);

                    if (item != null) {
                        // If no app can open the item URL, the click is silently ignored.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignore) {
                        }
                    }
                }
            }));
        }
    }

    /**
     * Parse news items into the adapter
     *
     * @param object The json object containing the parameters
     */
    private void parseNews(JSONObject object) {
        if (object == null) {
            showState(LoadState.Error);
            return;
        }

        // A response without a "result" array is treated as an error.
        JSONArray array = object.optJSONArray("result");

        if (array == null) {
            showState(LoadState.Error);
            return;
        }

        // The list is null only after releaseViews, when there is nowhere to show the items.
        if (newsItems == null) {
            showState(LoadState.Error);
            return;
        }

        // The list is refilled in place and never replaced. If the array is empty the list stays
        // empty, and the error state offers a reload.
        newsItems.clear();

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            newsItems.add(new MediaItem(item));
        }

        if (newsAdapter != null)
            newsAdapter.notifyDataSetChanged();

        if (newsItems.isEmpty())
            showState(LoadState.Error);

        showNews(true);
    }

    /**
     * Checks the storage permissions and returns true only if they are granted. Otherwise the request for the
     * missing permission is shown.
     *
     * @return True if the permission is granted
     */
    private boolean checkStoragePermission() {
        int readPermission = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both permissions are needed before returning true
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            showPermissionRequest(MediaViewPagerFragment.PermissionType.READ_EXTERNAL_STORAGE);
            return false;
        } else if (writePermission != PackageManager.PERMISSION_GRANTED) {
            showPermissionRequest(MediaViewPagerFragment.PermissionType.WRITE_EXTERNAL_STORAGE);
            return false;
        }

        return true;
    }

    /**
     * Releases all references
     */
    private void releaseViews() {
        activity = null;
        newsItems = null;
        recyclerView = null;
        newsAdapter = null;
        loaderView = null;
        controller = null;
        newsView = null;
        permissionView = null;
        progressBar = null;
        reloadButton = null;
        rootView = null;
        statusText = null;
    }

    /**
     * Creates the task which downloads news feed
     */
    private void loadNews() {
        // A non-empty list is reused as it is. A new fetch only happens while the list is empty,
        // because the list is only refilled by parseNews.
        if (newsItems != null && newsItems.size() > 0) {
            if (newsAdapter != null)
                newsAdapter.notifyDataSetChanged();

            showNews(true);
            return;
        }

        DeviceRegistrar deviceRegistrar = DeviceRegistrar.getInstance();

        // The device registrar may not be available
        if (deviceRegistrar == null) {
            showState(LoadState.Error);

            if (controller != null)
                controller.showSubtitle(getResources().getString(R.string.media_could_not_connect));

            return;
        }

        if (deviceRegistrar.isNetworkAvailable()) {
            // Only one NewsLoadTask runs at a time. The flag is set before the task starts and is
            // cleared in onDataLoaded, or when the result finds the fragment detached.
            if (loading)
                return;

            loading = true;

            showState(LoadState.Loading);
            new NewsLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
            showState(LoadState.ErrorInternet);
        }
    }

    // Inflates the layout and sets up its views
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewgroup, Bundle bundle) {
        // If inflation fails, rootView keeps its previous value and initViews is skipped.
        try {
            if (layoutInflater != null) {
                rootView = layoutInflater.inflate(R.layout.g_media_news_layout, viewgroup, false);
                initViews();
            }
        } catch (InflateException exception) {
        }

        return rootView;
    }

    // Handles the result of a permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request codes, read and write, are handled here. The SMS and the phone
        // codes fall through with no action.
        switch (requestCode) {
            case TvStationsFragment.READ_EXTERNAL_STORAGE_REQUEST_CODE:
            case TvStationsFragment.WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // Each request asks for a single permission, so exactly one result is expected. On
                // a grant, both permissions are checked again, and the news loads only when
                // neither is missing. On a denial, the request view is shown again.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!checkStoragePermission())
                        break;
                } else {
                    checkStoragePermission();
                    break;
                }

                loadNews();
                break;
        }
    }

    // Attached to an activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MainActivity) {
            this.activity = (MainActivity) activity;
            controller = this.activity.getMiniController();
        }
    }

    // Attached to a context
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
            controller = activity.getMiniController();
        }
    }

    // Sets up the screen flags, the item list and the adapter
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        setRetainInstance(true);

        largeScreen = getResources().getBoolean(R.bool.is_large_screen);
        // An activity forced to portrait counts as portrait; otherwise the configuration decides.
        // onConfigurationChanged uses the configuration only.
        portrait = (activity != null && activity.forcedPortrait) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        newsItems = new ArrayList<>();
        newsAdapter = new NewsAdapter(activity, newsItems);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When it is in portrait or landscape, the views want to get destroyed and re-created
        // So we have to update those views
        loaderView = null;
        newsView = null;
        progressBar = null;
        recyclerView = null;
        reloadButton = null;
        rootView = null;
        statusText = null;

        Resources resources = getResources();
        largeScreen = resources.getBoolean(R.bool.is_large_screen);
        portrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        ViewGroup parent = (ViewGroup) getView();

        // Without a parent or an activity, the view fields stay null. The null checks in the view
        // helpers then make them do nothing.
        if (parent == null || activity == null)
            return;

        // Clear the view first so the new view can be added
        parent.removeAllViewsInLayout();
        parent.addView(onCreateView((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE), parent, null));

        // Runtime permission checks only apply from API 23 (M) onward. Earlier versions go
        // straight to loading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkStoragePermission())
                return;
        }

        loadNews();
    }

    // Loads the news once the storage permissions are granted
    @Override
    public void onResume() {
        super.onResume();

        // Same permission gate as in onConfigurationChanged. Loading starts only once both storage
        // permissions are held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkStoragePermission())
                return;
        }

        loadNews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Releases the held references
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, activity, the list and all views are null. Later calls go through their null
        // checks.
        releaseViews();
    }

    /**
     * Static, and holding the fragment only through a weak reference, so a pending download does
     * not keep a destroyed fragment alive. The result is handed over only while that reference is
     * still live and isAdded() returns true.
     */
    private static class NewsLoadTask extends AsyncTask<Void, Void, JSONObject> {
        private WeakReference<NewsFragment> fragmentRef;

        private NewsLoadTask(NewsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;

            // Any exception, or a missing ServerApi instance, leaves the response null.
            // onDataLoaded turns that into the Error state.
            try {
                ServerApi serverApi = ServerApi.getInstance();

                if (serverApi != null)
                    response = serverApi.getNewsFeed();
            } catch (Exception ignore) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (fragmentRef != null) {
                NewsFragment fragment = fragmentRef.get();

                if (fragment != null && fragment.isAdded())
                    fragment.onDataLoaded(response);
                else if (fragment != null)
                    fragment.loading = false;

                //  So we don't block the GC
                fragmentRef = null;
            }
        }
    }

    /**
     * Only Loading and RegisteringDevice show the progress bar. The three error states show the
     * reload button instead.
     */
    private enum LoadState {
        Error,
        ErrorInternet,
        ErrorRegistration,
        Loading,
        RegisteringDevice
    }
}
