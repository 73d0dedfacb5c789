/*
 * Starts a fresh test server, launches the intro screen, checks that its version label begins with
 * v1.0, then lets five seconds of looper time pass and expects the permission or the login screen
 * to have been started.
 */
package com.melbetro.saferi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
	@Test
	public void startsShowsVersionAndMovesOn() throws Exception {
		TestServer.start(RuntimeEnvironment.getApplication());
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertTrue(((TextView)intro.findViewById(R.id.txt_ver)).getText().toString().startsWith("v1.0"));
		// Five seconds of virtual time lets any delayed start posted by the intro screen run
		// before the next intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertNotNull(next);
		assertTrue(next.getComponent().getClassName().endsWith("PermActivity") || next.getComponent().getClassName().endsWith("LoginActivity"));
	}
}
