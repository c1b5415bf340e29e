/*
 * Records the URI scheme that launched this activity as a flag in app-private preferences, then
 * hands off to UnityPlayerProxyActivity. onCreate parks the instance in a static field and posts a
 * delayed message. The static handler uses that field to start the next activity, finish this one
 * and clear the field, so a repeated message does nothing. Back presses are ignored while this
 * happens.
 */
package com.vellafen.spmoja008;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayerProxyActivity;

public class IntentReceiveActivity extends Activity{
	private static Activity mThisActivity;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	//起動に使われたスキームを受信済みとして記録する
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String scheme = getIntent().getData().getScheme();
        editor.putInt(scheme , 1);
        editor.commit();
    	
    	IntentReceiveActivity.mThisActivity = this;
    	IntentReceiveActivity.mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
	}
	
	private static Handler mMoveActivityHandler = new Handler() {
		public void handleMessage(Message msg){
			if(IntentReceiveActivity.mThisActivity != null){
				Intent tmpIntent = new Intent(IntentReceiveActivity.mThisActivity.getApplication(), UnityPlayerProxyActivity.class );
				IntentReceiveActivity.mThisActivity.startActivity(tmpIntent);
				IntentReceiveActivity.mThisActivity.finish();
				IntentReceiveActivity.mThisActivity = null;
			}
		}
	};
	
	//バックボタンを無効化する
	@Override
	public void onBackPressed() {
	}
}
