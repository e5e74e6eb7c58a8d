/*
 * Lets the user pick a province and a city from a wheel in a dialog, type a detailed address, and
 * hand all three back to the calling activity. The caller passes the current values and an int
 * array of city-array resource ids through the intent extras. The province's position, proIndex,
 * is the state shared by the click handler and the dialog's confirm handler. It decides whether a
 * city can be chosen and which city array fills the wheel. The title bar's right button returns
 * the result only when all three fields are filled.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.Tool;
import com.dordebex.JOBOXS.view.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddressActicity extends BaseActivity implements
		View.OnClickListener {
	private TitleView titleview;
	private LinearLayout setProvince, setCity;
	private EditText addrInfo;
	private TextView textProvince, textCity;
	/**
	 * Resource ids of the per-province city string arrays, read from the launching intent and
	 * indexed by proIndex when the city wheel is filled.
	 */
	private int[] city = null;
	private List<String> province;
	/**
	 * Position of the chosen province in province_item, or -1 when none is set.
	 */
	private int proIndex = -1;
	private Dialog dialog = null;
	private String myProvince = "";
	private String myCity = "";
	private String myAddr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_address);
		titleview = (TitleView) super.findViewById(R.id.titleview);
		setProvince = (LinearLayout) super.findViewById(R.id.set_province);
		setCity = (LinearLayout) super.findViewById(R.id.set_city);
		textProvince = (TextView) super.findViewById(R.id.regist_province);
		textCity = (TextView) super.findViewById(R.id.regist_city);
		addrInfo = (EditText) super.findViewById(R.id.addrInfo);

		titleview.setRightBtnListener(new TitleView.OnTitleRightButtonClickListener() {
			@Override
			public void onRightButtonClick(View view) {
				// All three fields must be non-empty. Province and city are trimmed before being
				// returned, while the address goes back exactly as typed.
				if (textProvince.length() == 0 || textCity.length() == 0
						|| addrInfo.length() == 0) {
					Tool.toast("请完整填写省市和详细地址");
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(addrInfo.getWindowToken(), 0);
					Intent intent = new Intent();
					intent.putExtra("myProvince", textProvince.getText()
							.toString().trim());
					intent.putExtra("myCity", textCity.getText().toString()
							.trim());
					intent.putExtra("myAddr", addrInfo.getText().toString());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		setProvince.setOnClickListener(this);
		setCity.setOnClickListener(this);
		city = getIntent().getIntArrayExtra("city");
		myProvince = getIntent().getStringExtra("myProvince");
		myCity = getIntent().getStringExtra("myCity");
		myAddr = getIntent().getStringExtra("myAddr");
		String[] data = getResources().getStringArray(R.array.province_item);
		province = new ArrayList<String>(Arrays.asList(data));
		// indexOf gives -1 when the passed province is null or not in the list. That keeps the
		// city picker closed until a province is confirmed in the dialog.
		proIndex = province.indexOf(myProvince);
		textProvince.setText(myProvince);
		textCity.setText(myCity);
		addrInfo.setText(myAddr);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.set_province:
			showDialog(1, "选择省份");
			break;
		case R.id.set_city:

			// With -1 or one of the listed indexes no city wheel opens. For the listed indexes the
			// confirm handler has already copied the province text into the city field.
			if (proIndex == -1 || proIndex == 1 || proIndex == 2 || proIndex == 3
					|| proIndex == 23 || proIndex == 28 || proIndex == 29) {
				Tool.toast("没有城市可以选择");
			} else {
				showDialog(2, "选择城市");
			}
			break;
		}
	}

	/**
	 * from picks the wheel's data: 1 loads province_item, 2 loads the city array at proIndex.
	 */
	private void showDialog(final int from, String title) {
		// One Dialog is built lazily and reused. Its listeners are reassigned on every call, so
		// the confirm handler always sees the current from and wheelview.
		if (dialog == null) {
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.regist_editview);
		}
		dialog.show();
		dialog.findViewById(R.id.regist_editview).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					@SuppressLint("ClickableViewAccessibility")
					public boolean onTouch(View v, MotionEvent event) {
						if (v.getId() != R.id.regist_edit) {
							dialog.dismiss();
						}
						return false;
					}
				});

		TextView edit_title = (TextView) dialog.findViewById(R.id.edit_title);
		edit_title.setOnClickListener(null);
		edit_title.setText(title);
		dialog.findViewById(R.id.edit_info).setVisibility(View.GONE);
		final WheelView wheelview = (WheelView) dialog
				.findViewById(R.id.wheelview);
		wheelview.setVisibility(View.VISIBLE);

		if (from == 1) {
			String[] data = getResources().getStringArray(R.array.province_item);
			wheelview.setData(new ArrayList<String>(Arrays.asList(data)));
		} else if (from == 2) {
			String[] data = getResources().getStringArray(city[proIndex]);
			wheelview.setData(new ArrayList<String>(Arrays.asList(data)));
		}
		// The wheel always opens on its first entry rather than on the value already shown.
		wheelview.setDefault(0);
		dialog.findViewById(R.id.edit_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.edit_yes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (from == 1) {
							// Confirming a different province clears the city. For example, moving
							// from index 5 to 7 blanks it, while confirming the same index again
							// keeps it.
							if (wheelview.getSelected() != proIndex) {
								textCity.setText("");
							}
							proIndex = wheelview.getSelected();
							textProvince.setText(wheelview.getSelectedText());
							if (proIndex == 1
									|| proIndex == 2
									|| proIndex == 3
									|| proIndex == 23
									|| proIndex == 28
									|| proIndex == 29) {
								textCity.setText(wheelview.getSelectedText());
							}
						} else if (from == 2) {
							textCity.setText(wheelview.getSelectedText());
						}
						dialog.dismiss();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers with MyApplication on every resume. onDestroy removes it again.
		MyApplication.getInstance().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().popActivity(this);
	}
}
