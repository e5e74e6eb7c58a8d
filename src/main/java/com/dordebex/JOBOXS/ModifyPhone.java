/*
 * Changes the account's phone number after the old and the new number are each confirmed by a
 * code. Either code button posts a validate-code request through getCode, and the commit button
 * checks the four inputs and posts a reset request with the stored session values. Both requests
 * report to the same onSuccess and onFail, so the commited flag tells them apart: while it is
 * true, a reply is handled as the reset result, otherwise as a code request. A successful reset
 * returns the number in the "new_phone" extra and closes the screen.
 */
package com.dordebex.JOBOXS;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.ui.EditLayout;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPhone extends BaseActivity implements HTTPRequestUtil.HTTPListener
{
	private EditLayout oldPhone;
	private EditLayout newCode;
	private EditLayout oldCode;
	private EditText newPhone;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.modify_phone);
		oldPhone = (EditLayout)super.findViewById(R.id.oldPhone);
		oldCode = (EditLayout)super.findViewById(R.id.oldCode);
		newPhone = (EditText)super.findViewById(R.id.newPhone);
		newCode = (EditLayout)super.findViewById(R.id.newCode);
		oldPhone.setText(getIntent().getStringExtra("phone"));
	}
	/**
	 * Set just before the reset request is posted, and cleared by each reset outcome: success,
	 * code 105, any other code through onFail, or a parse failure.
	 */
	private boolean commited = false;
	/**
	 * The new number sent with the pending reset; the result returns it.
	 */
	private String sentPhone = "";
	public void click(View v)
	{
		// While a reset is pending, every click is ignored, including the code buttons.
		if(commited){
			return;
		}else{
			commited = false;
		}
		switch (v.getId())
		{
		case R.id.commit:
			String oldp = oldPhone.getText();
			String newp = newPhone.getText().toString().trim();
			String oldc = oldCode.getText();
			String newc = newCode.getText();
			// The checks run in the order old number, new number, old code, new code, and only the
			// first failure shows a toast. Both numbers must be exactly 11 characters long.
			if(oldp.equals("")|| oldp.length()!=11)
			{
				Tool.toast("请输入旧手机号码");
			}else if(newp.equals("")|| newp.length()!=11)
			{
				Tool.toast("请输入新手机号码");
			}else if(oldc.equals(""))
			{
				Tool.toast("请输入旧手机验证码");
			}else if(newc.equals(""))
			{
				Tool.toast("请输入新手机验证码");
			}else{
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("p_version", Define.P_VERSION);
					jsonObject.put("user_id", Tool.getValue("user_id"));
					jsonObject.put("sessionid", Tool.getValue("sessionid"));
					jsonObject.put("validate_code", oldc);
					jsonObject.put("validate_code_new", newc);
					jsonObject.put("phone_num", newp);
					// The flag and sentPhone are set before posting, so the reply, whenever it
					// arrives, is matched to this reset.
					commited = true;
					sentPhone = newp;
					HTTPRequestUtil.post(Define.resetPhone, jsonObject, Define.RESETPHONE, 0, 0, this);
				} catch (JSONException e) {
					Tool.toast("手机号修改失败");
				}
			}
			
			break;
		case R.id.getCode:
			//获取原手机号
			String phone = oldPhone.getText();
			getCode(phone);
			break;
		case R.id.getNewCode:
			//获取新手机号
			String newNumber = newPhone.getText().toString().trim();
			if(newNumber.equals("")|| newNumber.length()!=11)
			{
				Tool.toast("请输入新手机号码");
			}else{
				getCode(newNumber);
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
		try
		{
			if(response.getInt("code")==1){
				if(commited){
					commited = false;
					Tool.toast("成功修改手机号");
					Intent intent = new Intent();
					// The number returned is the one that was sent, even if the field changed since.
					intent.putExtra("new_phone", sentPhone);
					this.setResult(Activity.RESULT_OK, intent);
					finish();
				}else{
					Tool.toast("验证码正在发送，请查收。");
				}
				
			}else if(response.getInt("code")==105){
				if(commited){
					commited = false;
					Tool.toast("验证码错误");
				}
			}else{
				onFail(from, "请求失败");
			}
		}
		catch (JSONException e)
		{
			onFail(from, "解析出错，请联系开发人员");
		}
	}
	@Override
	public void onFail(int from, String errorStr)
	{
		if(commited){
			commited = false;
			Tool.toast("手机号修改失败:" + errorStr);
		}else{
			Tool.toast("获取验证码失败:" + errorStr);
		}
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
