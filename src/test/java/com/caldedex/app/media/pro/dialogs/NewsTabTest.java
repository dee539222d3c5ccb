/*
 * Robolectric tests for the news page of the media pager, covering four paths: a loaded list with
 * cached thumbnails whose rows open the article in a browser intent, the storage permission panel
 * and its request and result handling, the loader's "No internet connection" and "An error
 * occurred" states with their reload button, and an empty feed shown as an error. Views are looked
 * up under the news page's own container because the same panel and loader ids also occur on other
 * tabs. Tests that expect content grant storage before launch, and the backend fake is stopped or
 * given a document to force the failure paths.
 */
package com.caldedex.app.media.pro.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldedex.app.HostTest;
import com.caldedex.app.cache.ImageFileCache;
import com.caldedex.app.media.pro.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NewsTabTest extends HostTest {

	/**
	 * Read and write storage are granted together; the page's own request asks for the read
	 * permission first.
	 */
	private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Scopes lookups to the news page's container, since the permission panel and loader ids also
	 * occur on other pages of the pager.
	 */
	private static View newsPage(Activity activity) {
		return ((View) activity.findViewById(R.id.id_gWebNewsView).getParent());
	}

	@Test
	public void listsTheNewsWithThumbnailsAndOpensATappedStory() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		Activity activity = launchApp().get();
		RecyclerView list = newsPage(activity).findViewById(R.id.id_gWebNewsRecyclerView);
		// Waiting for a laid-out child as well as three items makes sure findViewByPosition(0)
		// returns a row rather than null.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && list.getChildCount() > 0);
		View row = list.getLayoutManager().findViewByPosition(0);
		// Thumbnails arrive after the text, so the check waits until the first row's image view
		// holds a drawable.
		waitFor(() -> ((ImageView) row.findViewById(R.id.id_gWebNewsImageView)).getDrawable() != null);

		assertEquals("Port expansion opens to traffic", ((TextView) row.findViewById(R.id.id_gWebNewsTitleView)).getText().toString());
		// The thumbnail's address is the configured server URL plus the image path, and the image
		// cache must hold a file for it on disk.
		assertTrue(ImageFileCache.getInstance().getFile(backendUrl(activity) + "/images/news.png", true).exists());
		tapRow(list, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString().endsWith("/articles/port-expansion"));
	}

	@Test
	public void asksForStorageAndLoadsOnlyWhenGranted() throws Exception {
		Activity activity = launchApp().get();
		View page = newsPage(activity);
		View panel = page.findViewById(R.id.id_gWebPermissionRequestLayout);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals("Storage permission needed", ((TextView) panel.findViewById(R.id.id_gWebPermissionRequestLabel)).getText().toString());

		panel.findViewById(R.id.id_gWebPermissionRequestButton).performClick();
		// The panel button asks for the read permission first, under request code 210, which the
		// results below must match.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(210, shadowOf(activity).getLastRequestedPermission().requestCode);
		((android.support.v4.view.ViewPager) activity.findViewById(R.id.id_gWebMediaViewPager)).setCurrentItem(1);
		// A denial delivered while the news page is selected leaves the permission panel showing.
		activity.onRequestPermissionsResult(210, new String[] {STORAGE[0]}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(View.VISIBLE, panel.getVisibility());

		((android.support.v4.view.ViewPager) activity.findViewById(R.id.id_gWebMediaViewPager)).setCurrentItem(1);
		// The shadow application is granted the permissions too, so any re-check of the granted
		// state agrees with the result passed in.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(210, new String[] {STORAGE[0]}, new int[] {PackageManager.PERMISSION_GRANTED});
		RecyclerView list = page.findViewById(R.id.id_gWebNewsRecyclerView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void showsWhyItCannotLoadWithAReloadButton() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the offline case, which the loader reports as "No internet
		// connection" with a reload button.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity activity = launchApp().get();
		View page = newsPage(activity);
		TextView status = page.findViewById(R.id.id_gWebLoaderStatus);
		waitFor(() -> "No internet connection".equals(status.getText().toString()));
		assertEquals(View.VISIBLE, page.findViewById(R.id.id_gWebLoaderReloadButton).getVisibility());

		shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		// The network is back, but the backend is stopped, so the reload fails with the generic
		// error text instead of the offline one.
		backend.stop();
		page.findViewById(R.id.id_gWebLoaderReloadButton).performClick();
		waitFor(() -> "An error occurred".equals(status.getText().toString()));
		assertEquals(View.VISIBLE, page.findViewById(R.id.id_gWebLoaderReloadButton).getVisibility());
	}

	@Test
	public void anEmptyFeedOffersAReload() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// A feed whose result array is empty counts as a failure, giving the same error text and
		// reload button as a dead server.
		backend.setDocument("news", "{\"result\":[]}");
		View page = newsPage(launchApp().get());

		waitFor(() -> "An error occurred".equals(((TextView) page.findViewById(R.id.id_gWebLoaderStatus)).getText().toString()));
		assertEquals(View.VISIBLE, page.findViewById(R.id.id_gWebLoaderReloadButton).getVisibility());
	}

	private static String backendUrl(Context context) {
		// Reads the server URL the app keeps in its default preferences under "server_url", or
		// null if none is set.
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", null);
	}
}
