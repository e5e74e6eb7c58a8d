/*
 * Collects a new password and a verification code for the number passed in the "phone" extra, and
 * hands both back to the caller as the activity result instead of submitting them itself. The only
 * network call is the code request: getCode posts the number, and this activity, as listener, gets
 * the reply, where code 1 shows a confirmation and anything else goes through onFail with the
 * server's msg. The activity joins the application's activity stack on resume and leaves it on
 * destroy, after stopping its pending requests.
 */
package com.dordebex.JOBOXS;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.ui.EditLayout;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyInfoView extends BaseActivity implements HTTPRequestUtil.HTTPListener
{
	private EditLayout phone;
	private EditLayout password;
	private EditLayout verifyCode;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.modify_infoview);
		phone = (EditLayout)super.findViewById(R.id.phone);
		password = (EditLayout)super.findViewById(R.id.password);
		verifyCode = (EditLayout)super.findViewById(R.id.verifyCode);
		phone.setText(getIntent().getStringExtra("phone"));
		// Places the cursor after the prefilled number so editing starts from its end.
		phone.setSelection(phone.getText().length());
	}
	public void click(View v)
	{
		switch (v.getId())
		{
		case R.id.commit:
			// Both fields must be non-empty, and the first empty one stops the commit with a
			// toast. Only when both are filled is the result set and the screen finished.
			String pw = this.password.getText();
			if(pw.equals(""))
			{
				Tool.toast("请输入密码");
				
			}else
			{
				String code = this.verifyCode.getText();
				if(code.equals(""))
				{
					Tool.toast("请输入验证码");
			    }else
			    {
			    	Intent intent =  new Intent();
			    	intent.putExtra("password", pw);
			    	intent.putExtra("code", code);
			    	this.setResult(Activity.RESULT_OK, intent);
			    	finish();
			    }
			}
			
			break;
		case R.id.getCode:
			String ph = phone.getText();
			// A number is accepted only when it is exactly 11 characters long, so the length test
			// alone would also reject the empty string.
			if(ph.equals("")|| ph.length()!=11)
			{
				Tool.toast("请输入正确的手机号");
				
			}else
			{
				getCode(ph);
			}
			break;
		default:
			break;
		}
	}
	private void getCode(String phone){
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phone_num", phone);
			HTTPRequestUtil.post(Define.getValidateCode, jsonObject, Define.GETVALIDATECODE, 0, 0, this);
		} catch (JSONException e) {
			Tool.toast("获取验证码失败");
		}
	}
	@Override
	public void onSuccess(int from, int iIndex, int jIndex, JSONObject response)
	{
		if(response.optInt("code") == 1)
		{
			Tool.toast("验证码正在发送，请查收。");
		}else
		{
			onFail(from, response.optString("msg"));
		}
	}
	@Override
	public void onFail(int from, String errorStr)
	{
		Tool.toast("获取验证码失败:" + errorStr);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		MyApplication.getInstance().pushActivity(this);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		HTTPRequestUtil.stop(this);
		MyApplication.getInstance().popActivity(this);
	}
	
}
