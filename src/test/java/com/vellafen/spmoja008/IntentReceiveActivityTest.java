/*
 * Robolectric checks that a browsable VIEW link with the spmoja008 scheme resolves to
 * IntentReceiveActivity, which counts the scheme in the app's private preferences and, once the
 * main looper runs 10 ms on, starts UnityPlayerProxyActivity and finishes. openLink confirms the
 * manifest route before it builds the activity, so a broken intent filter fails in the helper
 * rather than in the assertions.
 */
package com.vellafen.spmoja008;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayerProxyActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest {

	private Activity openLink(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		// resolveActivity answers null when no filter matches, so a wrong filter ends here with an
		// exception.
		assertEquals(IntentReceiveActivity.class.getName(), found.activityInfo.name);
		// setup() would draw the window, whose frames run the clock past the 10 ms hand-over
		return Robolectric.buildActivity(IntentReceiveActivity.class, view).create().start().resume().get();
	}

	@Test
	public void linkRecordsSchemeThenHandsOverToUnity() {
		Activity activity = openLink("spmoja008://open");
		// The key is the scheme name, and the default 0 means it was never recorded, so 1 shows
		// exactly one open was counted.
		assertEquals(1, activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getInt("spmoja008", 0));
		// The hand-over is delayed, so nothing may start before the clock moves.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Moving the clock exactly 10 ms must be enough to run the delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnityPlayerProxyActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyDoesNothing() {
		Activity activity = openLink("spmoja008://open");
		// The activity must ignore back instead of finishing.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}
}
