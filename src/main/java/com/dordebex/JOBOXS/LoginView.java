/*
 * Signs the user in by posting the account, the password passed through EnCoder.MD5 and the JPush
 * registration id, and then reacts to the reply. A progress dialog stays up while the request
 * runs. onSuccess and onFail close it on each branch, except when an approval status is shown. For
 * status 2, the session values are stored, notices may be requested, and the order list opens.
 * Notice replies are handled in the same callback, keyed by from. They update a stored notice id
 * and write the notice list into the local database.
 */
package com.dordebex.JOBOXS;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.NoticeEntity;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.EnCoder;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.MyDialogUtil;
import com.dordebex.JOBOXS.util.Tool;
import com.dordebex.JOBOXS.view.MyPopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginView extends BaseActivity implements
		MyPopupWindow.SetAvatarListener,
		HTTPRequestUtil.HTTPListener {
	private EditText edit_account, edit_pw;
	private MyPopupWindow forget_pw;
	private ProgressDialog prodialog = null;
	private DataBaseHelper helper;
	private SQLiteDatabase db;
	/**
	 * Holds the last parsed notice list before it is inserted into the database.
	 */
	private List<NoticeEntity> noticeEntities = new ArrayList<NoticeEntity>();

	protected void dismissPro() {
		if (prodialog != null && prodialog.isShowing()) {
			prodialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.loginview);
		// The helper opens the local database that notice replies are written to.
		helper = new DataBaseHelper(this, "rising.db");
		edit_account = (EditText) super.findViewById(R.id.edit_account);
		edit_pw = (EditText) super.findViewById(R.id.edit_pw);
		edit_pw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the IME "go" action is consumed. It triggers the same login as the button.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					login();
					handled = true;
				}
				return handled;
			}
		});

		// Pre-fills the account that login() stored on an earlier attempt and puts the cursor at
		// its end.
		edit_account.setText(Tool.getValue("account"));
		edit_account.setSelection(edit_account.getText().length());
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.login:
			login();
			break;
		case R.id.forgetpw:
			// The toast is shown before the popup offering the two options opens.
			Tool.toast("仅有个体服务商可使用此功能，其他用户请联系客服");
			showForgetPopView();
			break;
		case R.id.registnow:
			startActivity(new Intent(this, RegisterView.class));
			break;
		}
	}

	private void login() {
		if (edit_account.length() == 0 || edit_pw.length() == 0) {
			Tool.toast("请输入帐号密码");
		} else {
			Tool.hideSoftInput(this);
			prodialog = MyDialogUtil.showDialog(this, "正在登录...");
			String account = edit_account.getText().toString().trim();
			String pw = edit_pw.getText().toString().trim();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("sys_type", Define.SYS_TYPE);
				jsonObject.put("p_version", Define.P_VERSION);
				jsonObject.put("account", account);
				// The password is sent only as the EnCoder.MD5 output, never as typed.
				jsonObject.put("passwd", EnCoder.MD5(pw));
				jsonObject.put("push_token",
						JPushInterface.getRegistrationID(LoginView.this));
				// The account is stored before the reply arrives, so it is kept even when the
				// login fails.
				Tool.commit("account", account);
				HTTPRequestUtil.post(Define.login, jsonObject, Define.LOGIN, 0, 0,
						LoginView.this);
			} catch (JSONException e) {
				Tool.toast("登录出错");
				dismissPro();
			}
		}
	}

	@Override
	public void onSuccess(int from, int iIndex, int jIndex, JSONObject response) {
		switch (from) {
		case Define.LOGIN:
			try {
				if (response.getInt("code") == 1) {
					int status = response.getInt("user_status");
					// For any status other than 2 the dialog closes at once. For status 2 it stays
					// up until the order list has been started.
					if (status != 2) {
						dismissPro();
					}
					if (status == 2) {
						Tool.commit("user_name", response.getString("user_name"));
						Tool.commit("user_id", response.getString("user_id"));
						Tool.commit("sessionid", response.getString("sessionid"));
						Tool.commit("user_type", response.getString("user_type"));
						// Notices are requested for every user_type except "A".
						if(!Tool.getValue("user_type").equals("A")){
							MyApplication.getNotice(this);
						}
						// The portrait is optional. A missing field is ignored, so the login still
						// goes through.
						try {
							Tool.commit("user_portrait",
									response.getString("user_portrait"));
						} catch (Exception e) {
						}
						Tool.commit("user_status", status + "");

						Tool.toast("登录成功");
						startActivity(new Intent(this, OrderListView.class));
						dismissPro();
						finish();
					} else if (status == 3) {
						MyDialogUtil.showModifyDialog(this,
								response.getString("reason_not_passed"),
								Tool.getValue("account"));
					} else if (status == 1) {
						Tool.toast("审核中 ");
					} else if (status == 4) {
						Tool.toast("账号禁用");
					}
				} else {
					Tool.toast("登录失败：" + response.getString("msg"));
					dismissPro();
				}
			} catch (JSONException e) {
				dismissPro();
			}
			break;
		case Define.NOTICE:
			try {
				if (response.getInt("code") == 10) {
					Tool.toast("登录信息已过期，请重新登录");
				} else if (response.getInt("code") == 1) {
					// 更新公告的序号是否一样，不一样则显示公告小红点
					int last_id = 0;
					// An empty stored id counts as 0. For example, a stored 5 with a reply of 7
					// sets both notice flags, while 7 against 7 sets neither.
					if (!TextUtils
							.isEmpty(Tool.getValue("last_max_notice_id"))) {
						last_id = Integer.parseInt(Tool
								.getValue("last_max_notice_id"));
					}
					if (last_id < response.getInt("max_notice_id")) {
						Tool.commit("notice_is_new", "true");
						Tool.commit("show_notice", "true");
					}

					// The stored id is overwritten with the reply's value even when that value is
					// lower.
					Tool.commit("last_max_notice_id",
							String.valueOf(response.getInt("max_notice_id")));
					noticeEntities = JSON.parseArray(
							response.getString("notice_list"),
							NoticeEntity.class);
					db = helper.getWritableDatabase();
					DoInDataBaseUtil.insertNoticeInfo(db,
							Tool.getValue("user_id"), noticeEntities);
				}
			} catch (JSONException e) {
			}
			break;
		}
	}

	@Override
	public void onFail(int from, String errorStr) {
		// Failed notice requests are ignored. Only login failures show a toast and close the
		// dialog.
		if (from == Define.LOGIN) {
			Tool.toast("登录失败:" + errorStr);
			dismissPro();
		}
	}

	private void showForgetPopView() {
		forget_pw = MyPopupWindow.getInstance(this);
		forget_pw.setFirst("重置密码");
		forget_pw.setSecond("联系客服");
		forget_pw.setListener(this);
		forget_pw.setAnimationStyle(R.style.Animations_GrowFromBottom);
		forget_pw.showAtLocation(edit_account, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the popup if it is showing. Otherwise it stops pending requests and
		// finishes.
		if (forget_pw != null && forget_pw.isShowing()) {
			forget_pw.dismiss();
		} else {
			HTTPRequestUtil.stop(this);
			finish();
		}
	}

	@Override
	public void startCamera() {
		// Opens RegisterView with the "reset" flag, then closes the popup.
		Intent intent = new Intent(this, RegisterView.class);
		intent.putExtra("reset", true);
		startActivity(intent);
		forget_pw.dismiss();
	}

	@Override
	public void startGallery() {
		// Only closes the popup, with no other action.
		forget_pw.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.getInstance().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HTTPRequestUtil.stop(this);
		MyApplication.getInstance().popActivity(this);
	}
}
