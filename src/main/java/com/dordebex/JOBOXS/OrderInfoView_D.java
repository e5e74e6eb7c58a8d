/*
 * Fills the detail rows from the AcceptableEntity passed in the intent, then requests the order's
 * contact. On success the follower's name and number go into the entity and into user_info as
 * "name number". The call button later splits that text to get the number to dial. The apply
 * button asks for confirmation in a dialog before posting APPLYORDER. Every request sends the same
 * four fields, with the entity's Accept_ID as order_num.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.AcceptableEntity;
import com.dordebex.JOBOXS.entity.OrderInfo;
import com.dordebex.JOBOXS.ui.ReddotRelativeLayout;
import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail page for an order open for acceptance. Request GETORDERINFO loads the contact and
 * APPLYORDER applies to accept; both report through the same onSuccess/onFail, told apart by from.
 */
@SuppressLint("HandlerLeak")
public class OrderInfoView_D extends BaseActivity implements HTTPRequestUtil.HTTPListener {
	/**
	 * Read from the intent in onCreate and used at once, so the extra must be present.
	 */
	private AcceptableEntity entity;
	private TextView user_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.orderinfoview_d);
		user_info = (TextView) super.findViewById(R.id.user_info);

		entity = (AcceptableEntity) this.getIntent().getSerializableExtra(
				"accptableEntity");
		TitleView titleview = (TitleView) super.findViewById(R.id.titleview);
		titleview.setItemTitle(entity.getShop_name());

		ReddotRelativeLayout shopAddr = (ReddotRelativeLayout) super
				.findViewById(R.id.shopAddr);
		ReddotRelativeLayout wordType = (ReddotRelativeLayout) super
				.findViewById(R.id.wordType);
		ReddotRelativeLayout photoGuide = (ReddotRelativeLayout) super
				.findViewById(R.id.photoGuide);
		ReddotRelativeLayout comTime = (ReddotRelativeLayout) super
				.findViewById(R.id.comTime);
		ReddotRelativeLayout orderPrice = (ReddotRelativeLayout) super
				.findViewById(R.id.orderPrice);
		shopAddr.setData(entity.getShop_addr());
		shopAddr.setSingle(false);
		wordType.setData(entity.getOrder_type());
		photoGuide.setData("拍照指引");
		comTime.setData(entity.getNeedTime());
		// A price of 50 is shown as "50元".
		orderPrice.setData(entity.getPrice() + "元");
		JSONObject jo = new JSONObject();
		try {
			jo.put("p_version", Define.P_VERSION);
			jo.put("user_id", Tool.getValue("user_id"));
			jo.put("sessionid", Tool.getValue("sessionid"));
			jo.put("order_num", entity.getAccept_ID());
			HTTPRequestUtil.post(Define.getOrderInfo,
					jo, Define.GETORDERINFO, 0, 0, this);
		} catch (JSONException e) {
			Tool.toast("订单详情请求参数提供错误");
		}

	}

	@Override
	public void onSuccess(int from, int i, int j, JSONObject result) {
		try {
			// Code 10 is checked before from, so an expired login gets the same toast for both
			// requests. A missing code throws JSONException, which ends in onFail with the
			// parse-failure text.
			if (result.getInt("code") == 10) {
				Tool.toast("登录信息已过期，请重新登录");
			} else {
				switch (from) {
				case Define.GETORDERINFO:
					OrderInfo info = JSON.parseObject(result.toString(),
							OrderInfo.class);
					// Any other code goes to onFail, which shows the detail-failure prefix
					// followed by "请求失败".
					if (info.getCode() == 1) {
						entity.setCustomer_name(info.getRising_follower_name());
						entity.setCustomer_phone_num(info
								.getRising_follower_phone_num());
						// This text is the only source the call button reads the number from.
						user_info.setText(entity.getCustomer_name() + " "
								+ entity.getCustomer_phone_num());
					} else {
						onFail(from, "请求失败");
					}
					break;
				case Define.APPLYORDER:
					// Code 1 with result 1 is success and code 1 with any other result a plain
					// failure; other codes show the server's msg, and a missing msg field goes to
					// the catch.
					if (result.getInt("code") == 1) {
						if (result.getInt("result") == 1) {
							Tool.toast("申请接单成功");
						} else {
							Tool.toast("申请接单失败");
						}
					} else {
						Tool.toast("申请接单失败：" + result.getString("msg"));
					}
					break;
				}
			}
		} catch (JSONException e) {
			onFail(from, "数据解析失败");
		}
	}

	@Override
	public void onFail(int from, String errorStr) {
		// Any from other than GETORDERINFO is reported as an accept failure.
		if (from == Define.GETORDERINFO) {
			Tool.toast("获取订单详情失败:" + errorStr);
		} else {
			Tool.toast("申请接单失败:" + errorStr);
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.user_apply:
			new AlertDialog.Builder(this)
					.setTitle("申请接单？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									JSONObject jo = new JSONObject();
									// Only the positive button sends the request; its reply
									// arrives in onSuccess with from set to APPLYORDER.
									try {
										jo.put("p_version", Define.P_VERSION);
										jo.put("user_id",
												Tool.getValue("user_id"));
										jo.put("sessionid",
												Tool.getValue("sessionid"));
										jo.put("order_num",
												entity.getAccept_ID());
										HTTPRequestUtil
												.post(Define.applyOrder,
														jo, Define.APPLYORDER, 0, 0,
														OrderInfoView_D.this);
									} catch (JSONException e) {
										Tool.toast("申请接单失败");
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			break;
		case R.id.user_call:
			// For example "N 13800000000" splits into ["N", "13800000000"], and the last part is
			// dialled.
			String data[] = user_info.getText().toString().trim().split(" ");
			// Fewer than two parts means no number has loaded yet, so nothing is dialled. The number
			// is the last part, since the name may itself hold a space.
			if (data.length >= 2) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + data[data.length - 1]));
				startActivity(intent);
			}
			break;
		case R.id.photoGuide:
			// Opens NoticeView, not PhotoGuide, with photo set and this order's id.
			Intent intent2 = new Intent(this, NoticeView.class);
			intent2.putExtra("photo", true);
			intent2.putExtra("order_num",
					entity.getAccept_ID());
			startActivity(intent2);
			break;
		}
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
