/*
 * Ties push-notice display to the time a screen is in front. The notice receiver is registered in
 * onResume and removed in onPause, so a broadcast reaches only the foreground screen. JPush is
 * told of each resume and pause.
 */
package com.dordebex.JOBOXS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.jpush.android.api.JPushInterface;

import com.dordebex.JOBOXS.push.PushReceiver;
import com.dordebex.JOBOXS.util.MyDialogUtil;

import org.json.JSONException;

/**
 * Base of the plain screens. While a screen is in front it shows the order-update dialog for a
 * push notice, both one stored before it came to the front and one that arrives meanwhile. Each
 * subclass pushes and pops itself on MyApplication's stack.
 */
public class BaseActivity extends Activity {

	private BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showNotice();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		registerReceiver(noticeReceiver, new IntentFilter(PushReceiver.ALERTNOTICE));
		showNotice();
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		unregisterReceiver(noticeReceiver);
	}

	/**
	 * A JSONException from the notice data is only printed, so a bad notice leaves the screen
	 * running instead of crashing it.
	 */
	private void showNotice() {
		try {
			MyDialogUtil.showNoticeDialog(this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
