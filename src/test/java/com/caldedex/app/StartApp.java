package com.caldedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldedex.app.images.ServerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.ReplacementBackend;

/**
 * The app's start in its host (README: "Start the app"). Robolectric creates GApplication; this
 * starts the replacement backend, points the app's server setting at it, tells Robolectric's media
 * player of the backend's streams, starts the manifest's launcher activity as a tap on the icon
 * would, runs the main looper until the first page has loaded and the radio plays, then prints
 * the visible screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ReplacementBackend backend = new ReplacementBackend();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ServerApi.SERVER_URL_KEY, backend.start()).commit();
		HostTest.registerStreams();

		Activity activity = HostTest.launchApp().get();
		final View screen = activity.getWindow().getDecorView();
		HostTest.waitFor(() -> findText(screen, "Harbour FM") && HostTest.service.get().isPlaying());

		StringBuilder out = new StringBuilder("---- screen ----\n");
		dump(screen, out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) dump(dialog.getWindow().getDecorView(), out.append("---- dialog ----\n"));
		if (ShadowToast.getTextOfLatestToast() != null) out.append("---- message ----\n").append(ShadowToast.getTextOfLatestToast()).append('\n');
		System.out.println(out);

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		FileOutputStream png = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("screenshot: " + file.getAbsolutePath());
		backend.stop();
	}

	private static boolean findText(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (findText(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	private static void dump(View view, StringBuilder out) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
