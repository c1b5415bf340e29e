/*
 * Calls each static PkgCtrl helper from a game activity that is created up to resume, and checks
 * the answers against Robolectric's package manager, settings, account manager and preferences.
 * Under test are two package checks, launching by class name or by a VIEW URI bound to a package,
 * device and app values, and a stored Hash ID that the account lookup fills only while it is
 * empty. Robolectric resets that state between tests, so each test starts with no Hash ID, no
 * accounts and unset settings.
 */
package com.vellafen.spmoja008;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PkgCtrl's static calls, made from the game's activity as its scripts make them. */
@RunWith(RobolectricTestRunner.class)
public class PkgCtrlTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity.
	 */
	private final Activity game = Robolectric.setupActivity(UnityPlayerProxyActivity.class);

	@Test
	public void installedPackageIsFoundByBothChecks() {
		PackageInfo other = new PackageInfo();
		other.packageName = "jp.example.other";
		// Registering the package in the shadow package manager is what lets both checks find it.
		shadowOf(game.getPackageManager()).installPackage(other);
		assertTrue(PkgCtrl.CheckPackage(game, "jp.example.other"));
		assertTrue(PkgCtrl.CheckPackage2(game, "jp.example.other"));
	}

	@Test
	public void missingPackageIsNotFoundByEitherCheck() {
		assertFalse(PkgCtrl.CheckPackage(game, "jp.example.missing"));
		assertFalse(PkgCtrl.CheckPackage2(game, "jp.example.missing"));
	}

	@Test
	public void callPackageStartsTheApp() {
		assertTrue(PkgCtrl.CallPackage(game, "jp.example.other", "jp.example.other.Main"));
		assertEquals("jp.example.other.Main", shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		assertTrue(PkgCtrl.CallPackage2(game, "jp.example.other", "other://page"));
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("other://page"), view.getData());
		assertEquals("jp.example.other", view.getPackage());
		// The flags are compared as a whole, so any extra flag on the intent fails this.
		assertEquals(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
	}

	@Test
	public void callThatCannotStartAnswersFalse() {
		// With checkActivities on, starting an activity that nothing resolves throws, and both
		// calls must answer false instead of letting that escape.
		shadowOf(game.getApplication()).checkActivities(true);
		assertFalse(PkgCtrl.CallPackage(game, "jp.example.missing", "jp.example.missing.Main"));
		assertFalse(PkgCtrl.CallPackage2(game, "jp.example.missing", "missing://page"));
	}

	@Test
	public void deviceAndAppInfo() {
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
		Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		assertEquals("android-id", PkgCtrl.GetAndroidID(game));
		assertEquals("1.0", PkgCtrl.GetAppVer(game));
		assertEquals(1, PkgCtrl.GetAppVerCode(game));
		assertEquals(1, PkgCtrl.GetScreenRotation(game));
	}

	@Test
	public void unsetRotationIsMinusOne() {
		// With ACCELEROMETER_ROTATION never written, the helper answers -1.
		assertEquals(-1, PkgCtrl.GetScreenRotation(game));
	}

	@Test
	public void hashIdIsStoredAndCleared() {
		// An empty string, not null, stands for no stored Hash ID.
		assertEquals("", PkgCtrl.GetSpmojaHashID(game));
		PkgCtrl.SetSpmojaHashID(game, "hash");
		assertEquals("hash", PkgCtrl.GetSpmojaHashID(game));
		PkgCtrl.ClearSpmojaHashID(game);
		assertEquals("", PkgCtrl.GetSpmojaHashID(game));
	}

	/**
	 * The foreign account comes first to prove the type filter; taro is added before jiro, so taro
	 * is the first match.
	 */
	private void addAccounts() {
		shadowOf(AccountManager.get(game)).addAccount(new Account("someone", "com.example"));
		shadowOf(AccountManager.get(game)).addAccount(new Account("taro", PkgCtrl.AM_ACCOUNT_TYPE));
		shadowOf(AccountManager.get(game)).addAccount(new Account("jiro", PkgCtrl.AM_ACCOUNT_TYPE));
	}

	@Test
	public void accountNameIsFirstAccountOfTypeAndBecomesHashId() {
		addAccounts();
		// With no stored Hash ID, the account name is also saved as the Hash ID.
		assertEquals("taro", PkgCtrl.GetAccountName(game));
		assertEquals("taro", PkgCtrl.GetSpmojaHashID(game));
	}

	@Test
	public void accountNameKeepsStoredHashId() {
		addAccounts();
		// A Hash ID already stored must win over the account name.
		PkgCtrl.SetSpmojaHashID(game, "stored");
		assertEquals("taro", PkgCtrl.GetAccountName(game));
		assertEquals("stored", PkgCtrl.GetSpmojaHashID(game));
	}
}
