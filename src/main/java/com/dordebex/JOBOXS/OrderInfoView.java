/*
 * Shows one order's details in three tabs (process, photo, evaluate) and keeps a pager and three
 * tab buttons in step. The three tab buttons, the pager's pages and switch_id all share the
 * indexes 0 to 2, and changeSwitch moves the highlight whenever the page changes. onCreate reads
 * the order and the starting tab from the intent, builds the pages, then posts a GETORDERINFO
 * request. onSuccess fills the text fields and hands display to ViewHandler, which also passes the
 * follower id to the photo and evaluate pages. The call dialog dials whatever onSuccess stored in
 * call.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.OrderEntity;
import com.dordebex.JOBOXS.entity.OrderInfo;
import com.dordebex.JOBOXS.fragment.BaseFragment;
import com.dordebex.JOBOXS.fragment.EvaluateFragment;
import com.dordebex.JOBOXS.fragment.PhotoFragment;
import com.dordebex.JOBOXS.fragment.ProcessFragment;
import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;
import com.dordebex.JOBOXS.view.DrawableCenterTextView;
import com.dordebex.JOBOXS.view.MyTextView;
import com.dordebex.JOBOXS.view.MyViewPager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情页
 */
@SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class OrderInfoView extends BaseFragmentActivity implements
		View.OnTouchListener, TitleView.OnTitleLeftButtonClickListener,
		HTTPRequestUtil.HTTPListener {
	// Indexed like the pager pages: 0 process, 1 photo, 2 evaluate, so switch_id indexes both.
	private DrawableCenterTextView[] btns;
	private ProcessFragment processFragment;
	private PhotoFragment photoFragment;
	private EvaluateFragment evaluateFragment;
	private MyViewPager viewpager;
	private MyTextView projName, projLine, projAddr, proj_phone;
	private TitleView titleview;
	// 0,1,2
	private int switch_id = 0;
	// Read from the "orderEntity" extra and dereferenced straight away in onCreate, so the
	// starting intent must carry it.
	private OrderEntity entity;
	// All start empty and are filled only by a successful load; while call is still empty, the
	// phonecall button opens no dialog.
	private String name = "", line = "", addr = "", phone = "", call = "",
			rising_follower_id = "";
	// Set while onTouch or click runs and cleared again before each returns.
	private boolean isClick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.orderinfoview);
		titleview = (TitleView) super.findViewById(R.id.titleview);
		projName = (MyTextView) super.findViewById(R.id.projName);
		projLine = (MyTextView) super.findViewById(R.id.projLine);
		projAddr = (MyTextView) super.findViewById(R.id.projAddr);
		proj_phone = (MyTextView) super.findViewById(R.id.proj_phone);

		btns = new DrawableCenterTextView[3];
		btns[0] = (DrawableCenterTextView) super.findViewById(R.id.process);
		btns[1] = (DrawableCenterTextView) super.findViewById(R.id.photo);
		btns[2] = (DrawableCenterTextView) super.findViewById(R.id.evaluate);

		viewpager = (MyViewPager) super.findViewById(R.id.viewpager);

		titleview.setLeftBtnListener(this);

		for (int i = 0; i < btns.length; i++) {
			btns[i].setOnTouchListener(this);
		}

		entity = (OrderEntity) this.getIntent().getSerializableExtra(
				"orderEntity");
		// Used directly as an index into btns, so it must be 0 to 2; without the extra the process
		// tab opens.
		switch_id = this.getIntent().getIntExtra("pos", 0);

		processFragment = new ProcessFragment();
		photoFragment = new PhotoFragment();
		evaluateFragment = new EvaluateFragment();

		// One bundle is shared by all three pages, and each reads the same order_num from it.
		Bundle bundle = new Bundle();
		bundle.putString("order_num", entity.getOrder_ID());
		processFragment.setArguments(bundle);
		photoFragment.setArguments(bundle);
		evaluateFragment.setArguments(bundle);
		// After the activity is recreated the pager shows the pages the fragment manager restored,
		// so the fields take those instead.
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof ProcessFragment) {
				processFragment = (ProcessFragment) f;
			} else if (f instanceof PhotoFragment) {
				photoFragment = (PhotoFragment) f;
			} else if (f instanceof EvaluateFragment) {
				evaluateFragment = (EvaluateFragment) f;
			}
		}

		viewpager.setAdapter(new FragmentPagerAdapter(
				super.getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				BaseFragment fragment = null;
				switch (position) {
				case 0:
					fragment = processFragment;
					break;
				case 1:
					fragment = photoFragment;
					break;
				case 2:
					fragment = evaluateFragment;
					break;
				}

				return fragment;
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		// With a limit of 3 and only 3 pages, every page stays created once built.
		viewpager.setOffscreenPageLimit(3);
		// Highlighted by hand because the listener is added only afterwards, so setCurrentItem
		// here does not reach changeSwitch.
		btns[switch_id].setSelected(true);
		viewpager.setCurrentItem(switch_id);
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab highlight following swipes as well as button presses.
				changeSwitch(position);

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		try {
			// The reply returns through onSuccess or onFail with from set to GETORDERINFO.
			JSONObject jo = new JSONObject();
			jo.put("p_version", Define.P_VERSION);
			jo.put("user_id", Tool.getValue("user_id"));
			jo.put("sessionid", Tool.getValue("sessionid"));
			jo.put("order_num", entity.getOrder_ID());
			HTTPRequestUtil.post(Define.getOrderInfo,
					jo, Define.GETORDERINFO, 0, 0, this);
		} catch (JSONException e) {
		}
	}

	@Override
	public void onSuccess(int from, int i, int j, JSONObject result) {
		// The whole reply is mapped onto OrderInfo; code 10 shows the expired-login toast, 1 fills
		// the fields, and any other code is ignored.
		OrderInfo info = JSON.parseObject(result.toString(), OrderInfo.class);
		if (info.getCode() == 10) {
			Tool.toast("登录信息已过期，请重新登录");
		} else if (info.getCode() == 1) {
			name = info.getProject_name();
			line = info.getProduct_line();
			addr = info.getStore_address();
			// A "B" user sees the service provider, anyone else the follower; a name N and number
			// P give the text "N P", while only P goes to call.
			if (Tool.getValue("user_type").equals("B")) {
				phone = info.getService_provider_name() + " "
						+ info.getService_provider_phone_num();
				call = info.getService_provider_phone_num();
			} else {
				phone = info.getRising_follower_name() + " "
						+ info.getRising_follower_phone_num();
				call = info.getRising_follower_phone_num();
			}
			rising_follower_id = info.getRising_follower_id();
			// Sent only after every field is set, since the handler reads the fields, not the
			// message.
			new ViewHandler(this).sendEmptyMessage(1);
		}
	}

	@Override
	public void onFail(int from, String errorStr) {
		Tool.toast(errorStr);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!isClick) {
			isClick = true;
			int page = 0;
			// An unknown id leaves page at 0.
			switch (v.getId()) {
			case R.id.process:
				page = 0;
				break;
			case R.id.photo:
				page = 1;
				break;
			case R.id.evaluate:
				page = 2;
				break;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				changeSwitch(page);

				break;
			default:
				break;
			}

			isClick = false;
			return false;
		}
		return true;
	}

	// page must be 0 to 2. The old button is cleared before the new one is set, so exactly one tab
	// stays highlighted.
	private void changeSwitch(int page) {
		btns[switch_id].setSelected(false);
		btns[page].setSelected(true);
		switch_id = page;
	}

	// A page of -1 means the press does not move the pager, as with the phonecall and execute
	// buttons.
	public void click(View v) {
		if (!isClick) {
			isClick = true;
			int page = -1;
			switch (v.getId()) {
			case R.id.phonecall:
				if (!call.equals("")) {
					showPhoneCallDialog();
				}
				break;
			case R.id.process:
				page = 0;
				break;
			case R.id.photo:
				page = 1;
				break;
			case R.id.evaluate:
				page = 2;
				break;
			case R.id.execute:
				Intent intent = new Intent(OrderInfoView.this,
						ExecuteOrder.class);
				intent.putExtra("order_num", entity.getOrder_ID());
				// Started through processFragment, so result code 112 is delivered to that
				// fragment rather than to this activity.
				processFragment.startActivityForResult(intent, 112);
				break;
			}
			if (page > -1) {
				changeViewPager(page);
			}
			isClick = false;
		}

	}

	private void changeViewPager(int page) {
		// Jumps without animation; the pager's onPageSelected then calls changeSwitch.
		viewpager.setCurrentItem(page, false);
	}

	private void showPhoneCallDialog() {

		// Reuses the regist_editview layout as a confirm box: the title becomes the contact label
		// and the text field shows the number, disabled.
		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.regist_editview);
		dialog.show();
		// Any touch that reaches the root layout closes the dialog; returning false leaves the
		// event unconsumed.
		dialog.findViewById(R.id.regist_editview).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (v.getId() != R.id.regist_edit) {
							dialog.dismiss();
						}
						return false;
					}
				});
		((TextView) dialog.findViewById(R.id.edit_title)).setText("联系客服");
		EditText et = (EditText) dialog.findViewById(R.id.edit_info);
		et.setText(call);
		et.setEnabled(false);

		TextView cancel = (TextView) dialog.findViewById(R.id.edit_cancel);
		TextView submit = (TextView) dialog.findViewById(R.id.edit_yes);
		submit.setText("确定");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calling();
				dialog.dismiss();
			}
		});
	}

	/**
	 * 电话接口
	 */
	protected void calling() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		// ACTION_CALL dials at once, without a dialer step, and needs the CALL_PHONE permission.
		intent.setData(Uri.parse("tel:" + call));
		startActivity(intent);
	}

	@Override
	public void onLeftButtonClick(View v) {
		finish();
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

	// Holds the activity weakly so a pending message does not keep a finished activity alive;
	// msg.what is not checked.
	static class ViewHandler extends Handler {
		private WeakReference<OrderInfoView> activity;

		public ViewHandler(OrderInfoView activity) {
			this.activity = new WeakReference<OrderInfoView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			OrderInfoView act = activity.get();
			act.projName.setText(act.name);
			act.projLine.setText(act.line);
			act.projAddr.setText(act.addr);
			act.proj_phone.setText(act.phone);
			// Lets links inside the contact text respond to taps.
			act.proj_phone.setMovementMethod(LinkMovementMethod.getInstance());
			act.photoFragment.setFollowID(act.rising_follower_id);
			act.evaluateFragment.setFollowID(act.rising_follower_id);
		}
	}
}
