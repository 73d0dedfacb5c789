/*
 * Drives the app's screens for inspection rather than asserting anything. It points the app at the
 * chosen server and builds the intro screen from the package's launch intent. It then waits for
 * the current screen to start another, builds that one from its intent and dumps it with show. At
 * most three screens are walked, and the walk stops early when none follows.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's run command: starts the manifest's launcher activity as a device would (the
 * application first), with the server setting pointed at -Dsaferi.server (host:port), follows the
 * screens it opens, prints their texts and saves their pictures under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void run() throws Exception {
		// The property must be host:port; without a colon, server[1] throws.
		String[] server = System.getProperty("saferi.server", "127.0.0.1:9700").split(":");
		TestServer.pointApp(RuntimeEnvironment.getApplication(), server[0], Integer.parseInt(server[1]));
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melbetro.saferi");
		Activity activity = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
		for (int screen = 1; activity != null && screen <= 3; screen++) {
			show(activity, screen);
			Intent next = null;
			// Up to 100 polls, each giving 100 ms of looper time and 50 ms of real sleep for
			// background work to post back: at most 10 s virtual and 5 s real per screen.
			for (int i = 0; i < 100 && next == null; i++) {
				shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				next = shadowOf(activity).getNextStartedActivity();
			}
			activity = next == null ? null : (Activity)Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	static void show(Activity activity, int screen) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// A view not yet laid out has zero size; the 1-pixel minimum keeps createBitmap from
		// rejecting it.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + screen + "_" + activity.getClass().getSimpleName() + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void printTexts(View view) {
		// A hidden view's subtree is skipped, so only what the screen shows is printed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) System.out.println("  " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) printTexts(((ViewGroup)view).getChildAt(i));
	}
}
