package com.vellafen.spmoja008;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends Activity {
	
	String m_startURL = "";
	
	//ヘッダ用
	String m_X_Platform;
	String m_X_Model;
	String m_X_Device_Id;
	String m_AppliId;

	/**
	 * Has no default; it stays null until saved state, an extra or a hash_id cookie sets it.
	 */
	String m_X_Hash_Id;
	
	WebView m_wv = null;
	
    /* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Must come before setContentView, which is called once the WebView is built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		// Saved state takes priority over the intent, so a hash id picked up from cookies survives
		// recreation.
		Intent intent = getIntent();
		
		//HTTPヘッダの構成に必要な引数を取得
		if (null != savedInstanceState) {
			m_startURL = savedInstanceState.getString("StartURL");
			m_X_Platform = savedInstanceState.getString("X-Platform");
			m_X_Model = savedInstanceState.getString("X-Model");
			m_X_Device_Id = savedInstanceState.getString("X-Device-Id");
			m_AppliId = savedInstanceState.getString("AppliId");
			m_X_Hash_Id = savedInstanceState.getString("X-Hash-Id");
		}
		else if (null != intent) {
			//遷移後のURLを取得
			m_startURL = intent.getStringExtra("StartURL");
			m_X_Platform = intent.getStringExtra("X-Platform");
			m_X_Model = intent.getStringExtra("X-Model");
			m_X_Device_Id = intent.getStringExtra("X-Device-Id");
			m_AppliId = intent.getStringExtra("AppliId");
			m_X_Hash_Id = intent.getStringExtra("X-Hash-Id");
			
		}
		// Missing values fall back to the API level as text (e.g. "30"), Build.MODEL, ANDROID_ID
		// and app id "1".
		if(m_X_Platform == null){
			m_X_Platform = Build.VERSION.SDK_INT + "";
		}
		if(m_X_Model == null){
			m_X_Model = Build.MODEL;
		}
		if(m_X_Device_Id == null){
			ContentResolver cr = getContentResolver();
			m_X_Device_Id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
		}
		if(m_AppliId == null){
			m_AppliId = "1";
		}
		
		//WebViewを表示する
		m_wv = new WebView(this);
		// MATCH_PARENT exists from API 8 (FROYO); older devices use FILL_PARENT, which means the
		// same fill-the-parent size.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			setContentView(m_wv,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			setContentView(m_wv,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		WebSettings settings = m_wv.getSettings();
		settings.setJavaScriptEnabled(true);
		// Plugins are enabled through setPluginState from API 8 and through the older boolean
		// setter below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			settings.setPluginState(PluginState.ON);
		} else {
			settings.setPluginsEnabled(true);
		}
		settings.setBuiltInZoomControls(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);  // JavaScriptのwindow.open使用許可

        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NORMAL);
        // CacheSizeは少なめに設定
        settings.setAppCacheMaxSize(1024 * 1024 * 1);
		
		// Also removing cached files on disk makes each start load pages fresh rather than from
		// the 1 MiB app cache.
		m_wv.clearCache(true);
		
		m_wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		m_wv.setVerticalScrollbarOverlay(true);
		m_wv.setHorizontalScrollBarEnabled(false);
		
		//WebViewClientを設定
		m_wv.setWebViewClient(new WebViewClient() {
		
			//ページ遷移時に本メソッドが呼ばれる
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = true;
				//android httpでスキーマを指定（例：native）
				if(-1 != url.indexOf("native://closeWebView")){
					finish();  //WebViewを閉じる
					ret = true;  //閉じるURLは読み込まない
				}else if(url.indexOf("mailto:") == 0){
					// ret stays true after a mailto link so the page stays put; a failing start is
					// caught and printed.
					Intent i = new Intent(Intent.ACTION_SENDTO ,Uri.parse(url));
					try{
						startActivity(i);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else if(!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(m_startURL).getHost())){
					//開始URLと別のホストにはヘッダを付加せずに遷移する
					ret = false;
				}else{
					//ページ遷移時にヘッダを付加する
				    Map<String, String> m = new HashMap<String, String>();
				    m.put("X-Platform", m_X_Platform);
				    m.put("X-Model", m_X_Model);
				    m.put("X-Device-Id", m_X_Device_Id);
				    m.put("X-App-Id", m_AppliId);
				    m.put("X-Hash-Id", m_X_Hash_Id);

				    // For example, "spmoja008 (Android 30; ja-jp; ABC-1 )" for API 30 and model
				    // "ABC-1".
				    String UserAgent = "spmoja008 (Android "+android.os.Build.VERSION.SDK_INT+"; ja-jp; "+android.os.Build.MODEL+" )";
				    m.put("User-Agent", UserAgent);
					
				    view.loadUrl(url, m);
				}

				return ret;
			}
			
			//ページに認証の確認があったときにコールされる
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				//これがtrueなら自動でBasic認証を行う
				if(handler.useHttpAuthUsernamePassword() && view != null)
				{
					//ID、パスワードを取得する
					String[] authInfos = view.getHttpAuthUsernamePassword(host.lastIndexOf(":") >= 0 ? host.substring(0, host.lastIndexOf(":")) : host, realm);
					// Credentials are looked up by realm and by host with its port cut at the last
					// colon, so "host:8443" gives "host". Only a two-element pair is used;
					// otherwise default handling follows.
					if(authInfos != null && authInfos.length == 2){
						handler.proceed(authInfos[0], authInfos[1]);
						return;
					}
				}
				
				//falseの場合はデフォルトの動作を行う
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url){
				
				super.onPageFinished(view, url);
				
				//ページ遷移が完了したときに”cookie” を取得します
				CookieManager manager = CookieManager.getInstance();
				if(manager != null)
				{
					//URLのcookieを取得
					String cookie = manager.getCookie(url);
					if(cookie != null)
					{
						// From "a=1; hash_id=xy" each trimmed entry is split at "=", giving
						// hash_id "xy". Entries like "flag" or "hash_id=" have fewer than two
						// parts and are skipped, and "hash_id=x=y" yields only "x".
						String [] param = cookie.split(";");
						for(String entry : param)
						{
							String [] temp = entry.trim().split("=");
							if(temp.length >= 2)
							{
								temp[0] = temp[0].trim();
								temp[1] = temp[1].trim();
								if("hash_id".equals(temp[0]))
								{
									m_X_Hash_Id = temp[1];
									// Persisting lets other code read the value via
									// PkgCtrl.GetSpmojaHashID; later same-host requests already
									// use the updated field.
									PkgCtrl.SetSpmojaHashID(WebViewActivity.this, temp[1]);
								}
							}
						}
					}
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
				super.onReceivedSslError(view, handler, error);
			}

		});
		
		m_wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress){
				super.onProgressChanged(view, progress);
				// Scales 0–100 to the window progress range 0–10000, e.g. 60 becomes 6000.
				WebViewActivity.this.setProgress(progress * 100);
			}
		});
		
		//ヘッダ付きでリクエスト
	    Map<String, String> m = new HashMap<String, String>();
	    m.put("X-Platform", m_X_Platform);
	    m.put("X-Model",m_X_Model);
	    m.put("X-Device-Id", m_X_Device_Id);
	    m.put("X-App-Id",m_AppliId);
	    m.put("X-Hash-Id",m_X_Hash_Id);
	    
	    String UserAgent = "spmoja008 (Android "+android.os.Build.VERSION.SDK_INT+"; ja-jp; "+android.os.Build.MODEL+" )";
	    m.put("User-Agent", UserAgent);
	    
		// The initial request sends the same headers that the same-host branch adds.
		m_wv.loadUrl(m_startURL, m);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (null != m_wv) {
			// Web Viewの再開
			try {
				// WebView.onResume is called by reflection; any exception is printed and ignored.
				Class.forName("android.webkit.WebView")
						.getMethod("onResume", (Class[]) null)
						.invoke(m_wv, (Object[]) null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (null != m_wv) {
			// Web Viewの休止
			try {
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
						.invoke(m_wv, (Object[]) null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// The WebView is torn down only when the activity is finishing; setting m_wv to null
			// makes onResume skip it.
			if (isFinishing()) {
				m_wv.stopLoading();
				m_wv.destroy();
				m_wv = null;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override   
	protected void onSaveInstanceState(Bundle outState) {   
		super.onSaveInstanceState(outState);
		// Keys mirror those read in onCreate; the app id uses the key "AppliId" here rather than
		// the X-App-Id header name.
		outState.putString("StartURL",m_startURL);
		outState.putString("X-Platform", m_X_Platform);
		outState.putString("X-Model",m_X_Model);
		outState.putString("X-Device-Id", m_X_Device_Id);
		outState.putString("AppliId",m_AppliId);
		outState.putString("X-Hash-Id",m_X_Hash_Id);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret;
		// Back on key release finishes the activity rather than navigating the WebView history.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				//WebViewを閉じる
				finish();
				ret = true;
				break;

			default:
				ret = super.onKeyUp(keyCode, event);
				break;
		}

		return ret;
	}
	
}
