/*
 * Static helpers that take an Activity: they check whether a package is installed, start another
 * app's activity by class name or by VIEW URL, read device and app information, and keep a hash id
 * string in the default shared preferences. Failures are caught and turned into false, "" or -1
 * rather than thrown. GetAccountName reads the first account of type AM_ACCOUNT_TYPE and seeds the
 * stored hash id with its name only when none is stored, while the web view activities overwrite
 * that value from a hash_id cookie.
 */
package com.vellafen.spmoja008;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import java.util.List;

public class PkgCtrl {
	/**
	 * Account type queried by GetAccountName.
	 */
	static final String AM_ACCOUNT_TYPE = "jp.or.opmoja";
	
	/**
	 * 指定したアプリケーションがインストールされているか確認する。(パッケージ名で判断)
	 * @param activity
	 * @param sQualifiedPkgName
	 * @return trueならインストールされている。
	 */
	public static boolean CheckPackage(Activity activity, String sQualifiedPkgName) {
		
		boolean installFlag = false;
		final PackageManager pm = activity.getPackageManager();

		try {
			// A missing package throws NameNotFoundException, which is printed and yields false.
			final PackageInfo info = pm.getPackageInfo(sQualifiedPkgName, 0);
			if (info != null && sQualifiedPkgName.equals(info.packageName) ) {
				installFlag = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return installFlag;
	}
	
	/**
	 * パッケージインストールチェック（インストール済み一覧から検索）
	 * @param activity
	 * @param sQualifiedPkgName
	 * @return trueならインストールされている。
	 */
	public static boolean CheckPackage2(Activity activity, String sQualifiedPkgName) {
		
		boolean installFlag = false;
		final PackageManager pm = activity.getPackageManager();
		// Scans the whole installed list and stops at the first exact name match; an empty list
		// gives false.
		List<PackageInfo> packageList = pm.getInstalledPackages(0);
		for(int i = 0; i < packageList.size(); ++i) {
			final PackageInfo info = packageList.get(i);
			if (sQualifiedPkgName.equals(info.packageName)) {
				installFlag = true;
				// 判定が取れればループを抜ける
				break;
			}
		}
		return installFlag;
	}
	
	
	/**
	 * 指定したアプリケーションを呼び出す。(パッケージ名とクラス名で指定)
	 * @param activity
	 * @param sQualifiedPkgName
	 * @param sClassNameOfCallee
	 * @return trueなら呼び出しに成功した。
	 */
	public static boolean CallPackage(Activity activity, String sQualifiedPkgName, String sClassNameOfCallee) {
		
		boolean callFlag = false;

		Intent intent = new Intent();
		// Explicit component by package and class. A true result only means startActivity did not
		// throw; for example, an unknown class returns false.
		intent.setClassName(sQualifiedPkgName, sClassNameOfCallee);

		try {
			activity.startActivity(intent);
			callFlag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callFlag;
	}
	
	/**
	 * パッケージを呼び出す。(Intent.ACTION_VIEW)
	 * @param activity
	 * @param packageName
	 * @param urlStr
	 */
	public static boolean CallPackage2(Activity activity, String packageName, String urlStr) {
		boolean callFlag = false;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
		// setPackage limits resolution to that one package, and the flags start it in a new task.
		intent.setPackage(packageName);
		intent.setFlags( Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
			callFlag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callFlag;
	}
	
	
	/**
	 * デバイスIDを取得する
	 * @param activity
	 * @return
	 */
	public static String GetAndroidID(Activity activity) {
		ContentResolver cr = activity.getContentResolver(); // ContentResolverを取得する
		return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID); // ANDROID_IDを取得
	}
	
	/**
	 * アプリのバージョンを返す。
	 * @param activity
	 * @return
	 */
	public static String GetAppVer(Activity activity) {
		String appVer = "";
		try {
			// Returns "" when the app's own package cannot be found.
			appVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (NameNotFoundException e) {
			
		}
		return appVer;
	}
	
	/**
	 * アプリのバージョンコードを返す。
	 * @param activity
	 * @return
	 */
	public static int GetAppVerCode(Activity activity) {
		// A value of -1 means the version code could not be read.
		int appVerCode = -1;
		try {
			appVerCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (NameNotFoundException e) {
			
		}
		return appVerCode;
	}
	
	/**
	 * 自動回転の設定を返す。
	 * @return OFF:0(または-1) / ON:1
	 */
	public static int GetScreenRotation(Activity activity) {
		// ACCELEROMETER_ROTATION is 1 when auto-rotate is on and 0 when it is off; -1 remains when
		// the setting does not exist.
		int screenRotation = -1;
		try {
			screenRotation = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (SettingNotFoundException e) {
			
		}
		return screenRotation;
	}
	
	
	/**
	 * Key in the default shared preferences, which is a different file from the package-named one
	 * used for scheme flags in IntentReceiveActivity.
	 */
	public static final String PREF_SPMOJA_HASH_ID = "spmoja_hash_id";
	/**
	 * プログラム内部に保持しているHashIDを取得する
	 * @return
	 */
	public static String GetSpmojaHashID(Activity activity)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		// A missing key yields "".
		String id = "";
		
		try
		{
			//保存したデータを取得
			id = preferences.getString(PREF_SPMOJA_HASH_ID, "");
		}
		catch(Exception e)
		{
		}
		
		return id;
	}

	/**
	 * プログラム内部にHashIDを保持させる
	 * @param id
	 */
	public static void SetSpmojaHashID(Activity activity, String id)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		SharedPreferences.Editor editor = preferences.edit();
		
		//編集を保存
		editor.putString(PREF_SPMOJA_HASH_ID, id);
		// commit writes synchronously, so a GetSpmojaHashID call that follows sees the value.
		editor.commit();
	}
	
	/**
	 * プログラム内部に保持しているHashIDを消去する
	 */
	public static void ClearSpmojaHashID(Activity activity)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		SharedPreferences.Editor editor = preferences.edit();
		
		//編集を保存
		editor.remove(PREF_SPMOJA_HASH_ID);
		// After removal, GetSpmojaHashID returns "".
		editor.commit();
	}
	
	public static String GetAccountName(Activity activity)
	{
		String ret = "";
    	AccountManager mgr = AccountManager.get(activity);
    	
    	Account acc[] = null;
    	
    	//アカウントマネージャーが操作できるか検査
    	if(mgr != null)
    	{
    		//アカウント取得
    		acc = mgr.getAccountsByType(AM_ACCOUNT_TYPE);
    		//アカウント取得できているかチェック
    		if(acc != null && acc.length > 0)
    		{
    			// Only the first account of the type is used; if there is none, ret stays "".
    			ret = acc[0].name;
    		}
    	}
    	
    	//アカウント名を取得できているかチェック
    	if(ret != null && ret.length() > 0)
    	{
    		//IDを取得し、チェック
    		String id = GetSpmojaHashID(activity);
    		// Seeds the stored id with the account name only when it is empty: with "abc" stored
    		// and account "u1", "abc" is kept.
    		if(id== null || id.length() <= 0)
    		{
    			//IDに保存
        		SetSpmojaHashID(activity, ret);
    		}
    	}
    	
    	return ret;
	}
}
