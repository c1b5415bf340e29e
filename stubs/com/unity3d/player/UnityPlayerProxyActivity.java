// Stand-in for Unity's player activity, which the Unity engine brings in the real game.
// The engine is not rebuilt here: this plain Activity only lets IntentReceiveActivity hand over to it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity {
}
