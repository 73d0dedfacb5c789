/*
 * Inflates every layout file in the app's layout folder inside a FragmentActivity that uses the
 * app's theme, and fails on the first layout that has no resource id or cannot be inflated.
 */
package com.melbetro.saferi;

import static org.junit.Assert.*;

import android.view.LayoutInflater;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/** Every layout of src/main/res inflates in the app's theme, map fragments and custom views included. */
	@Test
	public void everyLayoutInflates() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
		activity.setTheme(R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(activity);
		String[] layouts = new File("src/main/res/layout").list();
		// More than 60 entries shows the relative path found the real layout folder, which it can
		// only do when the test runs from the module directory.
		assertTrue(layouts.length > 60);
		for (String file : layouts) {
			String name = file.replace(".xml", "");
			int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
			// getIdentifier returns 0 for an unknown name, and the layout name is used as the
			// failure message.
			assertNotEquals(name, 0, id);
			assertNotNull(name, inflater.inflate(id, null));
		}
	}
}
