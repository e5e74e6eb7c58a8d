/*
 * Splash screen that chooses the next screen. After 500 ms a handler opens LoginView when no
 * user_name is stored, otherwise OrderListView, but only once the JPush registration ID is
 * non-empty; until then it posts its message again. For a stored user it also starts a background
 * thread that calls MyApplication.getNotice with this activity when the network is up and
 * user_type is not "A". onSuccess handles the NOTICE response by updating the stored notice
 * markers and writing the notice list into rising.db.
 */
package com.dordebex.JOBOXS;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.NoticeEntity;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SlashView
 * @Description: 欢迎界面
 */
public class SlashView extends Activity implements HTTPRequestUtil.HTTPListener {

	private DataBaseHelper helper;

	private SQLiteDatabase db;

	/**
	 * Holds the activity through a WeakReference, so a pending message does not keep the activity
	 * reachable.
	 */
	static class SlashHandler extends Handler {
		private WeakReference<SlashView> mActivity;

		public SlashHandler(SlashView activity) {
			mActivity = new WeakReference<SlashView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SlashView activity = mActivity.get();
			// A collected activity ends the retries.
			if (activity == null) {
				return;
			}
			// An empty registration ID sends the same message again with no delay, so the jump
			// waits until registration yields an ID.
			if (JPushInterface.getRegistrationID(activity).equals("")) {
				this.sendEmptyMessage(msg.what);
			} else {
				activity.startActivity(msg.what);
			}
		}
	};

	/**
	 * 1 opens the login screen and 2 the order list; for any value, the splash then finishes.
	 */
	public void startActivity(int what) {
		switch (what) {
		case 1:
			startActivity(new Intent(this, LoginView.class));
			break;
		case 2:
			startActivity(new Intent(SlashView.this, OrderListView.class));
			break;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.slash);

		helper = new DataBaseHelper(this, "rising.db");

		Tool.clearBadge();

		// 利用Handler延迟跳转
		if (Tool.getValue("user_name").equals("")) {
			new SlashHandler(this).sendEmptyMessageDelayed(1, 500);
		} else {
			new SlashHandler(this).sendEmptyMessageDelayed(2, 500);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Looper.prepare gives this worker thread a message queue for any Handler
					// created during getNotice; Looper.loop then keeps the thread serving that
					// queue.
					Looper.prepare();
					if (Tool.isNetworkAvailable(getApplicationContext())) {
						if (!Tool.getValue("user_type").equals("A")) {
							MyApplication.getNotice(SlashView.this);
						}
					}
					Looper.loop();
				}
			}).start();
		}
	}

	@Override
	public void onSuccess(int from, int i, int j, JSONObject response) {
		switch (from) {
		case Define.NOTICE:
			try {
				if (response.getInt("code") == 10) {
					Tool.toast("登录信息已过期，请重新登录");
				} else if (response.getInt("code") == 1) {
					int id = 0;
					// With no stored id, 0 is the baseline, so any positive max_notice_id marks
					// notices as new.
					if (!TextUtils.isEmpty(Tool.getValue("last_max_notice_id"))) {
						id = Integer.parseInt(Tool.getValue("last_max_notice_id"));
					}
					if (id < response.getInt("max_notice_id")) {
						Tool.commit("notice_is_new", "true");
						Tool.commit("show_notice", "true");
					}
					// Stored even when lower: for example, stored 5 and max 8 sets both flags and
					// stores 8, while max 3 sets neither and stores 3.
					Tool.commit("last_max_notice_id", String.valueOf(response.getInt("max_notice_id")));
					List<NoticeEntity> data = JSON.parseArray(response.getString("notice_list"), NoticeEntity.class);
					// The notices are written under the stored user_id.
					db = helper.getWritableDatabase();
					DoInDataBaseUtil.insertNoticeInfo(db, Tool.getValue("user_id"), data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFail(int from, String strError) {
		Tool.toast(strError);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush's resume and pause hooks are paired across onResume and onPause.
		JPushInterface.onResume(this);
		MyApplication.getInstance().pushActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HTTPRequestUtil.stop(this);
		MyApplication.getInstance().popActivity(this);
	}
}
