/*
 * One screen serves three flows, chosen by the boolean intent extras "reset" and "modify":
 * registration, forgotten-password reset and password change. onCreate sets the visible fields and
 * labels for the chosen flow. click validates the input and then either posts a request through
 * HTTPRequestUtil or, when registering, passes the collected data on to EditUserInfoView and
 * PersonInfo. Replies come back through onSuccess or onFail, keyed by the Define request constant.
 * An EXIT broadcast finishes the screen, and onDestroy unregisters the receiver, stops requests
 * and clears PersonInfo.
 */
package com.dordebex.JOBOXS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.PersonInfo;
import com.dordebex.JOBOXS.ui.EditLayout;
import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.EnCoder;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册 / 忘记密码 / 修改密码界面
 */
public class RegisterView extends BaseActivity implements HTTPRequestUtil.HTTPListener
{
	/**
	 * Action of the broadcast that finishes this screen; it is registered with receiver in
	 * onCreate.
	 */
	public static final String EXIT = "regist_exit";
	/**
	 * Used with String.matches, so the whole text must fit the pattern; it is checked only in the
	 * registration flow and only for non-empty input.
	 */
	String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	private EditLayout phone = null;
	private EditLayout oldpw = null;
	private EditLayout newpw = null;
	private EditLayout submitpw = null;
	private EditLayout email = null;
	private EditLayout verifyCode;
	/**
	 * Read once in onCreate; if both extras are true, the modify labels are applied last, but
	 * click checks reset first and sends the reset request.
	 */
	private boolean reset = false;
	private boolean modify = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.registerview);
		TitleView title = (TitleView) super.findViewById(R.id.registerview_titleview);
		phone = (EditLayout) super.findViewById(R.id.phone);
		oldpw = (EditLayout) super.findViewById(R.id.oldpw);
		newpw = (EditLayout) super.findViewById(R.id.newpw);
		submitpw = (EditLayout) super.findViewById(R.id.submitpw);
		email = (EditLayout) super.findViewById(R.id.email);
		verifyCode = (EditLayout) super.findViewById(R.id.verifyCode);
		TextView regist_next = (TextView) super.findViewById(R.id.regist_next);
		PersonInfo.getInstance(this);
		phone.setPhoneType();
		verifyCode.setPhoneType();
		email.setEmailType();
		reset = getIntent().getBooleanExtra("reset", false);
		if (reset)
		{
			title.setItemTitle("忘记密码");
			phone.setHint(R.string.nameAndPhone);
			email.setVisibility(View.GONE);
			regist_next.setText("确定提交");
		}
		modify = getIntent().getBooleanExtra("modify", false);
		if (modify)
		{
			title.setItemTitle("修改密码");
			phone.setHint(R.string.nameAndPhone);
			oldpw.setVisibility(View.VISIBLE);
			email.setVisibility(View.GONE);
			newpw.setHint(R.string.newpw);
			newpw.setDrawableLeft(R.drawable.changepassword_icon_newpass);
			regist_next.setText("确定提交");
		}
		// Paired with unregisterReceiver in onDestroy; every path that creates this screen must
		// reach that call.
		registerReceiver(receiver, new IntentFilter(EXIT));
	}

	/**
	 * 获取验证码与提交按钮的点击处理
	 */
	public void click(View v)
	{
		String number = phone.getText();
		// Both buttons require exactly 11 characters, so for example a 10-digit entry shows the
		// toast below and sends nothing.
		if (!number.equals("") && number.length() == 11)
		{
			switch (v.getId())
			{
				case R.id.getCode:
				{
					try
					{
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("phone_num", number);
						// The reply reaches onSuccess or onFail with from set to GETVALIDATECODE;
						// the two zero indexes are not read by either callback.
						HTTPRequestUtil.post(Define.getValidateCode, jsonObject, Define.GETVALIDATECODE, 0, 0,
								this);
					}
					catch (JSONException e)
					{
						Tool.toast("获取验证码传参失败");
					}
				}
					break;
				case R.id.regist_next:
				{
					String pw = newpw.getText();
					String subpw = submitpw.getText();
					String emailText = email.getText();
					String code = verifyCode.getText();
					// The checks run in this order, so two empty password fields report emptiness
					// rather than a mismatch, and a missing code is reported before a mismatch.
					if (pw.equals("") || subpw.equals(""))
					{
						Tool.toast("两次密码输入不能为空");
						return;
					}
					if (code.equals(""))
					{
						Tool.toast("验证码不能为空.");
						return;
					}
					if (!pw.equals(subpw))
					{
						Tool.toast("两次输入的密码不一致,请重新输入.");
						return;
					}
					if (reset)
					{
						JSONObject jsonObject = new JSONObject();
						try
						{
							jsonObject.put("account", number);
							jsonObject.put("validate_code", code);
							// Only the EnCoder.MD5 result of the password goes into the request;
							// the typed text is never sent.
							jsonObject.put("passwd", EnCoder.MD5(pw));
							HTTPRequestUtil.post(Define.resetPwd, jsonObject, Define.RESETPPWD, 0, 0, this);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						return;
					}
					else if (modify)
					{
						JSONObject jsonObject = new JSONObject();
						try
						{
							// The change request identifies the user through user_id and sessionid
							// stored via Tool, and also sends the old password through
							// EnCoder.MD5.
							jsonObject.put("user_id", Tool.getValue("user_id"));
							jsonObject.put("sessionid", Tool.getValue("sessionid"));
							jsonObject.put("validate_code", code);
							jsonObject.put("passwd", EnCoder.MD5(pw));
							jsonObject.put("original_passwd", EnCoder.MD5(oldpw.getText()));
							HTTPRequestUtil.post(Define.changePwd, jsonObject, Define.CHANGEPWD, 0, 0, this);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						return;
					}
					else
					{
						// An empty email is accepted; only a non-empty one must match regex.
						if (emailText != null && !emailText.equals("") && !emailText.matches(regex))
						{
							Tool.toast("请输入正确格式的电子邮箱.");
							return;
						}
						else
						{
							// Registration posts nothing here: the data travels as extras and is
							// also stored in the PersonInfo instance, which onDestroy clears.
							Intent intent = new Intent(this, EditUserInfoView.class);
							intent.putExtra("regist", true);
							intent.putExtra("phone", number);
							intent.putExtra("email", emailText);
							intent.putExtra("security", code);
							intent.putExtra("password", EnCoder.MD5(pw));
							PersonInfo.getInstance(this).setPhone(number);
							PersonInfo.getInstance(this).setEmail(emailText);
							PersonInfo.getInstance(this).setSecurityCode(code);
							PersonInfo.getInstance(this).setPassword(EnCoder.MD5(pw));
							startActivity(intent);
						}
						return;
					}
				}
				// Clicks from any other view id do nothing.
				default:
					return;
			}
		}
		else
		{
			Tool.toast("请输入手机号码.");
		}
	}

	@Override
	public void onSuccess(int from, int iIndex, int jIndex, JSONObject response)
	{
		try
		{
			// Only code 1 counts as success; any other code forwards the server's "msg" to onFail,
			// and a missing "code" or "msg" ends in the parse-failure message.
			if (response.getInt("code") == 1)
			{
				switch (from)
				{
					case Define.GETVALIDATECODE:
						Tool.toast("验证码正在发送，请查收。");
						break;
					case Define.RESETPPWD:
						Tool.toast("成功重置密码");
						// Reset and change close the screen only on success, so a failed attempt
						// leaves the entered values for another try.
						finish();
						break;
					case Define.CHANGEPWD:
						Tool.toast("成功修改密码");
						finish();
						break;
					default:
						break;
				}
			}
			else
			{
				onFail(from, response.getString("msg"));
			}
		}
		catch (JSONException e)
		{
			onFail(from, "数据解析失败");
		}
	}

	@Override
	public void onFail(int from, String errorStr)
	{
		// Each request type gets its own message prefix; any other from value is ignored without a
		// toast.
		switch (from)
		{
			case Define.GETVALIDATECODE:
				Tool.toast("获取验证码失败:" + errorStr);
				break;
			case Define.RESETPPWD:
				Tool.toast("重置密码失败:" + errorStr);
				break;
			case Define.CHANGEPWD:
				Tool.toast("修改密码失败:" + errorStr);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The push runs on every resume, while the matching popActivity runs only in onDestroy.
		MyApplication.getInstance().pushActivity(this);
	}

	/**
	 * Any broadcast with the EXIT action finishes this screen, whatever extras the intent carries.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MyApplication.getInstance().popActivity(this);
		// HTTPRequestUtil.stop is called with this activity, the listener passed to every post
		// above.
		HTTPRequestUtil.stop(this);
		PersonInfo.clear();
		unregisterReceiver(receiver);
	}
}
