package com.vellafen.spmoja008;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both screens hold their own copy of the web view code, so the shared rules run on each. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivitiesTest {
	private static final List<Class<? extends Activity>> SCREENS = List.of(WebViewActivity.class, NewWebViewActivity.class);
	private static final String URL = "http://localhost:8080/top";
	/**
	 * The expected agent uses the SDK level and model that Robolectric reports, so it matches
	 * whatever Build the test runs with.
	 */
	private static final String USER_AGENT = "spmoja008 (Android " + Build.VERSION.SDK_INT + "; ja-jp; " + Build.MODEL + " )";

	/**
	 * The app id travels as the extra AppliId, yet is expected back as the header X-App-Id.
	 */
	private static Intent extras(Class<? extends Activity> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("StartURL", URL)
				.putExtra("X-Platform", "p").putExtra("X-Model", "m").putExtra("X-Device-Id", "d")
				.putExtra("AppliId", "a").putExtra("X-Hash-Id", "h");
	}

	/**
	 * Maps are compared whole, so a screen that sends any extra header or leaves one out fails;
	 * hash may be null because HashMap holds null values.
	 */
	private static Map<String, String> headers(String platform, String model, String device, String app, String hash) {
		Map<String, String> m = new HashMap<>();
		m.put("X-Platform", platform);
		m.put("X-Model", model);
		m.put("X-Device-Id", device);
		m.put("X-App-Id", app);
		m.put("X-Hash-Id", hash);
		m.put("User-Agent", USER_AGENT);
		return m;
	}

	/** WebViewActivity holds its own WebView; NewWebViewActivity's comes from its layout. */
	private static WebView webView(Activity screen) {
		// NewWebViewActivity's view is found by the id name webView, looked up at runtime.
		return screen instanceof WebViewActivity ? ((WebViewActivity) screen).m_wv
				: screen.findViewById(screen.getResources().getIdentifier("webView", "id", screen.getPackageName()));
	}

	private static WebView open(Class<? extends Activity> screen) {
		return webView(Robolectric.buildActivity(screen, extras(screen)).setup().get());
	}

	private static WebViewClient client(WebView wv) {
		return shadowOf(wv).getWebViewClient();
	}

	/**
	 * The client is given the screen's own web view, whose context is the activity.
	 */
	private static Activity activityOf(WebView wv) {
		return (Activity) wv.getContext();
	}

	@Test
	public void webViewActivityLoadsStartUrlWithHeaders() {
		WebView wv = open(WebViewActivity.class);
		assertEquals(URL, shadowOf(wv).getLastLoadedUrl());
		assertEquals(headers("p", "m", "d", "a", "h"), shadowOf(wv).getLastAdditionalHttpHeaders());
	}

	@Test
	public void newWebViewActivityShowsLayoutAndItsButtonCloses() {
		Activity screen = Robolectric.buildActivity(NewWebViewActivity.class, extras(NewWebViewActivity.class)).setup().get();
		assertEquals(URL, shadowOf(webView(screen)).getLastLoadedUrl());

		Button back = screen.findViewById(screen.getResources().getIdentifier("button", "id", screen.getPackageName()));
		assertEquals("戻る", back.getText().toString());
		assertFalse(screen.isFinishing());
		back.performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void missingExtrasTakeDefaults() {
		// A known ANDROID_ID makes the default device id predictable.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
		for (Class<? extends Activity> screen : SCREENS) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("StartURL", URL);
			WebView wv = webView(Robolectric.buildActivity(screen, intent).setup().get());
			// Without extras the expected defaults are the SDK level as text, Build.MODEL, the
			// ANDROID_ID, app id 1 and a null Hash ID header.
			assertEquals(screen.getName(), headers(Build.VERSION.SDK_INT + "", Build.MODEL, "android-id", "1", null),
					shadowOf(wv).getLastAdditionalHttpHeaders());
		}
	}

	@Test
	public void savedStateBringsUrlAndHeadersBack() {
		for (Class<? extends Activity> screen : SCREENS) {
			Bundle state = new Bundle();
			Robolectric.buildActivity(screen, extras(screen)).setup().saveInstanceState(state);
			// The second screen gets an empty Intent, so the URL and headers can only come back
			// from the saved bundle.
			WebView wv = webView(Robolectric.buildActivity(screen, new Intent()).setup(state).get());
			assertEquals(screen.getName(), URL, shadowOf(wv).getLastLoadedUrl());
			assertEquals(screen.getName(), headers("p", "m", "d", "a", "h"), shadowOf(wv).getLastAdditionalHttpHeaders());
		}
	}

	@Test
	public void backKeyCloses() {
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = Robolectric.buildActivity(screen, extras(screen)).setup().get();
			// onKeyUp must report the back key as handled, and finish the screen.
			assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
			assertTrue(screen.getName(), activity.isFinishing());
		}
	}

	@Test
	public void linksAreLoadedWithHeaders() {
		for (Class<? extends Activity> screen : SCREENS) {
			WebView wv = open(screen);
			// True means the client loaded the link itself, through loadUrl with the headers.
			assertTrue(client(wv).shouldOverrideUrlLoading(wv, "http://localhost:8080/next"));
			assertEquals(screen.getName(), "http://localhost:8080/next", shadowOf(wv).getLastLoadedUrl());
			assertEquals(screen.getName(), headers("p", "m", "d", "a", "h"), shadowOf(wv).getLastAdditionalHttpHeaders());

			// another host: the web view loads it itself, without the headers
			assertFalse(client(wv).shouldOverrideUrlLoading(wv, "https://other.example.com/"));
			assertEquals(screen.getName(), "http://localhost:8080/next", shadowOf(wv).getLastLoadedUrl());
		}
	}

	@Test
	public void closeLinkClosesAndMailtoOpensMailApp() {
		for (Class<? extends Activity> screen : SCREENS) {
			WebView wv = open(screen);
			Activity activity = activityOf(wv);
			// mailto is handled by starting ACTION_SENDTO with the same URI, while the page and
			// the screen stay as they were.
			assertTrue(client(wv).shouldOverrideUrlLoading(wv, "mailto:info@example.com"));
			Intent mail = shadowOf(activity).getNextStartedActivity();
			assertEquals(screen.getName(), Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto:info@example.com", mail.getDataString());
			assertEquals(URL, shadowOf(wv).getLastLoadedUrl());
			assertFalse(activity.isFinishing());

			// This link must finish the screen rather than load anything.
			assertTrue(client(wv).shouldOverrideUrlLoading(wv, "native://closeWebView"));
			assertTrue(screen.getName(), activity.isFinishing());
		}
	}

	/** The engine's page-load callbacks run the page's onPageFinished, which reads the cookies. */
	private static void loadPage(WebView wv, String url) {
		// This makes the shadow run the client's page-start and page-finished callbacks on the
		// next loadUrl, which the override below causes.
		shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
		client(wv).shouldOverrideUrlLoading(wv, url);
		// Idling runs anything the callbacks posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hashIdCookieBecomesHeaderAndIsStored() {
		for (Class<? extends Activity> screen : SCREENS) {
			WebView wv = open(screen);
			String page = "http://localhost:8080/" + screen.getSimpleName();
			// CookieManager is one shared instance, so each screen gets its own page and value to
			// keep the loop's results apart.
			CookieManager.getInstance().setCookie(page, "hash_id=" + screen.getSimpleName());
			loadPage(wv, page);
			assertEquals(screen.getSimpleName(), PkgCtrl.GetSpmojaHashID(activityOf(wv)));

			client(wv).shouldOverrideUrlLoading(wv, "http://localhost:8080/next");
			// Links loaded after the cookie was read carry its value as the Hash ID header.
			assertEquals(screen.getName(), screen.getSimpleName(), shadowOf(wv).getLastAdditionalHttpHeaders().get("X-Hash-Id"));
		}
	}

	@Test
	public void pageWithoutHashIdKeepsStoredId() {
		for (Class<? extends Activity> screen : SCREENS) {
			WebView wv = open(screen);
			PkgCtrl.SetSpmojaHashID(activityOf(wv), "stored");
			String page = "http://localhost:8080/" + screen.getSimpleName();
			CookieManager.getInstance().setCookie(page, "session=1");
			loadPage(wv, page);
			assertEquals(screen.getName(), "stored", PkgCtrl.GetSpmojaHashID(activityOf(wv)));
			// A page without hash_id changes neither the stored ID nor the header from the extras,
			// still h.
			assertEquals("h", shadowOf(wv).getLastAdditionalHttpHeaders().get("X-Hash-Id"));
		}
	}

	/** The engine's part: a web view that holds credentials for one host and realm, and a handler that records the answer. */
	private static class Auth extends HttpAuthHandler {
		/**
		 * Username and password passed to proceed, or null if proceed never ran.
		 */
		String[] proceeded;
		boolean cancelled;

		@Override
		public boolean useHttpAuthUsernamePassword() {
			// True tells the client it may answer from stored credentials.
			return true;
		}

		@Override
		public void proceed(String username, String password) {
			proceeded = new String[] {username, password};
		}

		@Override
		public void cancel() {
			cancelled = true;
		}
	}

	private static Auth authenticate(Class<? extends Activity> screen, String host, String realm) {
		// Only the host example.com with realm members has credentials, user and pass; every other
		// pair gets null.
		WebView engine = new WebView(RuntimeEnvironment.getApplication()) {
			@Override
			public String[] getHttpAuthUsernamePassword(String h, String r) {
				return "example.com".equals(h) && "members".equals(r) ? new String[] {"user", "pass"} : null;
			}
		};
		Auth handler = new Auth();
		// The engine is passed as the view, so credentials come from its override and not from the
		// screen's web view.
		client(open(screen)).onReceivedHttpAuthRequest(engine, handler, host, realm);
		return handler;
	}

	@Test
	public void httpAuthAnswersWithStoredCredentials() {
		for (Class<? extends Activity> screen : SCREENS) {
			assertArrayEquals(screen.getName(), new String[] {"user", "pass"}, authenticate(screen, "example.com", "members").proceeded);
		}
	}

	@Test
	public void httpAuthCutsPortAndCancelsWithoutCredentials() {
		for (Class<? extends Activity> screen : SCREENS) {
			// example.com:8443 still finds the credentials, so the client must drop the port
			// before the lookup.
			assertArrayEquals(screen.getName(), new String[] {"user", "pass"}, authenticate(screen, "example.com:8443", "members").proceeded);
			// The realm other has no credentials, so the request must be cancelled without calling
			// proceed.
			Auth none = authenticate(screen, "example.com", "other");
			assertNull(none.proceeded);
			assertTrue(screen.getName(), none.cancelled);
		}
	}
}
