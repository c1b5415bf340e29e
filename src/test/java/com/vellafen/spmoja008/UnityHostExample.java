package com.vellafen.spmoja008;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerProxyActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android opens the app's link, then the Unity game's scripts open WebViewActivity.
 * Robolectric stands for Android, the stand-in in stubs/ for Unity's player.
 * Run: mvn -q test -Dtest=UnityHostExample [-Dlink=spmoja008://start] [-Durl=http://localhost:8080/]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		// 1. Android opens the link with the activity that the manifest names for its scheme
		Uri link = Uri.parse(System.getProperty("link", "spmoja008://start"));
		Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		if (found == null) {
			System.out.println("1. link " + link + ": no activity is registered for it");
			return;
		}
		view.setClassName(found.activityInfo.packageName, found.activityInfo.name);
		Class<? extends Activity> opened = Class.forName(found.activityInfo.name).asSubclass(Activity.class);
		Activity receiver = Robolectric.buildActivity(opened, view).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent handedOver = shadowOf(receiver).getNextStartedActivity();
		int recorded = receiver.getSharedPreferences(receiver.getPackageName(), Context.MODE_PRIVATE).getInt(link.getScheme(), 0);
		System.out.println("1. link " + link + " opened " + found.activityInfo.name + ", which handed over to "
				+ (handedOver == null ? "nothing" : handedOver.getComponent().getClassName())
				+ "; recorded " + link.getScheme() + " = " + recorded);

		// 2. the game opens the web view with its URL and the stored Hash ID
		Activity game = Robolectric.buildActivity(UnityPlayerProxyActivity.class, handedOver).setup().get();
		game.startActivity(new Intent(game, WebViewActivity.class)
				.putExtra("StartURL", System.getProperty("url", "http://localhost:8080/"))
				.putExtra("X-Hash-Id", PkgCtrl.GetSpmojaHashID(game)));
		WebView wv = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get().m_wv;
		System.out.println("2. WebViewActivity loaded " + shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).getLastAdditionalHttpHeaders().forEach((name, value) -> System.out.println("   " + name + ": " + value));
		System.out.println("   PkgCtrl.GetAppVer: " + PkgCtrl.GetAppVer(game));
	}
}
