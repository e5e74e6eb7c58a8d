/*
 * Order search form: the user types a keyword and picks a project, a product line, two step names
 * each marked done or not done, a province and a city, and then searchOrder sends all of them to
 * SearchResult. Every picker shares one Dialog that holds a WheelView. click sends each row to
 * showEditDialog, which gets the options through getData. Province and city options come at once
 * from string-array resources, while projects, lines and step names are requested from the server
 * and shown only when onSuccess receives them. The confirm and cancel listeners write the chosen
 * position, text and status back into the matching fields and row labels.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.ui.ReddotRelativeLayout;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;
import com.dordebex.JOBOXS.view.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SearchView
 * @Description: 订单查询页面
 */
public class SearchView extends BaseActivity implements HTTPRequestUtil.HTTPListener {

	private EditText edt_key;

	private ReddotRelativeLayout set_province, set_city, set_project, set_line, set_step1, set_step2;

	/**
	 * Chosen filter values; each stays null until its picker is confirmed, and searchOrder passes
	 * a null value through unchanged.
	 */
	private String key_province, key_city, key_projName, key_projLine, key_step1, key_step2;

	/**
	 * -1 means no status was chosen, 0 is set by the cancel button (未完成) and 1 by the confirm
	 * button (完成).
	 */
	private int status_step1 = -1, status_step2 = -1;

	private Dialog dialog = null;

	private WheelView wheelview = null;

	/**
	 * Option lists for the wheel; getData replaces projects, lines, step1s and step2s with empty
	 * lists before each request, and onSuccess fills them.
	 */
	private ArrayList<String> provinces = null, cities = null, projects = null, lines = null, step1s = null, step2s = null;

	/**
	 * Wheel indexes of the last confirmed choices, used as the wheel's default when a picker opens
	 * again.
	 */
	private int province_pos = 0, city_pos = 0, project_pos = 0, line_pos = 0, step1_pos = 0, step2_pos = 0;
	
	/**
	 * Rebuilt by getData(5) with one false entry for each city index.
	 */
	private Map<Integer, Boolean> city_map;

	private TextView dialog_ok, dialog_cancle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchview);

		edt_key = (EditText) super.findViewById(R.id.edt_key);
		set_province = (ReddotRelativeLayout) findViewById(R.id.searchview_setprovince);
		set_city = (ReddotRelativeLayout) findViewById(R.id.searchview_setcity);
		set_project = (ReddotRelativeLayout) findViewById(R.id.searchview_setproject);
		set_line = (ReddotRelativeLayout) findViewById(R.id.searchview_setline);
		set_step1 = (ReddotRelativeLayout) findViewById(R.id.searchview_setstep1);
		set_step2 = (ReddotRelativeLayout) findViewById(R.id.searchview_setstep2);

		// The dialog and the views looked up from it are reused by every picker for the life of
		// the activity.
		if (dialog == null) {
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.regist_editview);
		}
		wheelview = (WheelView) dialog.findViewById(R.id.wheelview);
		dialog_ok = (TextView) dialog.findViewById(R.id.edit_yes);
		dialog_cancle = (TextView) dialog.findViewById(R.id.edit_cancel);
		dialog_ok.setText("确认");

		// The keyboard's search action runs the same search as the commit button; returning true
		// consumes the action.
		edt_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchOrder();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * 搜索订单
	 */
	protected void searchOrder() {
		// Trimmed, so a keyword made only of spaces is sent as an empty string.
		String keyword = edt_key.getText().toString().trim();

		Intent intent = new Intent(this, SearchResult.class);
		intent.putExtra("keyword", keyword);
		intent.putExtra("project_name", key_projName);
		intent.putExtra("product_line", key_projLine);
		intent.putExtra("province", key_province);
		intent.putExtra("city", key_city);
		intent.putExtra("step1", key_step1);
		// Both statuses are always sent, as -1 when that step was never picked.
		intent.putExtra("step1_status", status_step1);
		intent.putExtra("step2", key_step2);
		intent.putExtra("step2_status", status_step2);
		startActivity(intent);
	}

	@SuppressLint("ClickableViewAccessibility") 
	private void showEditDialog(String title, int id) {
		// Keeps the soft keyboard hidden, since input comes only from the wheel.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		LinearLayout regist_editview = (LinearLayout) dialog
				.findViewById(R.id.regist_editview);
		// Touching the dialog's root layout dismisses it unless that view's id equals
		// R.id.regist_edit; returning false leaves the touch unconsumed.
		regist_editview.setOnTouchListener(new View.OnTouchListener() {
			@Override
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

		// The select-all row, multi-choice list and text field are part of the shared layout, but
		// no picker here uses them, so each open hides and resets them.
		LinearLayout chooseAll = (LinearLayout) dialog.findViewById(R.id.chooseAll);
		chooseAll.setVisibility(View.GONE);
		TextView text_all = (TextView) dialog.findViewById(R.id.text_all);
		text_all.setText("全选");
		CheckBox checked_all = (CheckBox) dialog.findViewById(R.id.checked_all);
		checked_all.setChecked(false);

		EditText edit = (EditText) dialog.findViewById(R.id.edit_info);
		ListView multichoose = (ListView) dialog.findViewById(R.id.multichoose);
		multichoose.setVisibility(View.GONE);
		edit.setVisibility(View.GONE);

		/**
		 * case0: 项目名称 case1: 产品线 case2: 节点状态1 case3: 节点状态2 case4: 省 case5: 市
		 */
		switch (id) {
		// Cases 0 to 3 only start the request, and onSuccess shows the dialog later. For the step
		// pickers the buttons are relabelled, so cancel means not done and confirm means done.
		case 0:
			dialog_ok.setText("确认");
			dialog_cancle.setText("取消");
			getData(id);
			break;
		case 1:
			dialog_ok.setText("确认");
			dialog_cancle.setText("取消");
			getData(id);
			break;
		case 2:
			dialog_ok.setText("完成");
			dialog_cancle.setText("未完成");
			getData(id);
			break;
		case 3:
			dialog_ok.setText("完成");
			dialog_cancle.setText("未完成");
			getData(id);
			break;
		// Province and city lists are local, so the dialog is shown at once and the wheel is
		// filled from getData's return value.
		case 4:
			dialog_ok.setText("确认");
			dialog_cancle.setText("取消");
			dialog.show();
			wheelview.setVisibility(View.VISIBLE);
			wheelview.setData(getData(id));
			wheelview.setDefault(province_pos);
			break;
		case 5:
			dialog_ok.setText("确认");
			dialog_cancle.setText("取消");
			dialog.show();
			wheelview.setVisibility(View.VISIBLE);
			wheelview.setData(getData(id));
			wheelview.setDefault(city_pos);
			break;
		}
		// Both listeners are replaced on every call, so they act on the id of the picker opened
		// last. For ids 0, 1, 4 and 5, cancel only dismisses; for the step pickers it records the
		// selection with status 0.
		dialog_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (id) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					step1_pos = wheelview.getSelected();
					key_step1 = wheelview.getSelectedText();
					status_step1 = 0;
					set_step1.setData(key_step1 + "(未完成)");
					break;
				case 3:
					step2_pos = wheelview.getSelected();
					key_step2 = wheelview.getSelectedText();
					status_step2 = 0;
					set_step2.setData(key_step2 + "(未完成)");
					break;
				case 4:
					break;
				case 5:
					break;
				}
				dialog.dismiss();
			}
		});
		// Confirm copies the wheel's selected index and text into the matching fields and row
		// label.
		dialog_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (id) {
				case 0:
					// Another project's product lines differ, so the line picked before goes.
					if (!wheelview.getSelectedText().equals(key_projName)) {
						line_pos = 0;
						key_projLine = null;
						set_line.setData("");
					}
					project_pos = wheelview.getSelected();
					key_projName = wheelview.getSelectedText();
					set_project.setData(key_projName);
					break;
				case 1:
					line_pos = wheelview.getSelected();
					key_projLine = wheelview.getSelectedText();
					set_line.setData(key_projLine);
					break;
				case 2:
					step1_pos = wheelview.getSelected();
					key_step1 = wheelview.getSelectedText();
					status_step1 = 1;
					set_step1.setData(key_step1 + "(完成)");
					break;
				case 3:
					step2_pos = wheelview.getSelected();
					key_step2 = wheelview.getSelectedText();
					status_step2 = 1;
					set_step2.setData(key_step2 + "(完成)");
					break;
				case 4:
					// Another province has other cities, so the city picked before goes.
					if (province_pos != wheelview.getSelected()) {
						city_pos = 0;
						key_city = null;
						set_city.setData("");
					}
					province_pos = wheelview.getSelected();
					key_province = wheelview.getSelectedText();
					set_province.setData(key_province);
					break;
				case 5:
					city_pos = wheelview.getSelected();
					key_city = wheelview.getSelectedText();
					set_city.setData(key_city);
					break;
				}
				dialog.dismiss();
			}
		});
	}

	@SuppressLint("UseSparseArrays") 
	private ArrayList<String> getData(int id) {
		// Session fields used by every request; for ids 4 and 5 they are built but not sent.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("p_version", Define.P_VERSION);
			jsonObject.put("user_id", Tool.getValue("user_id"));
			jsonObject.put("sessionid", Tool.getValue("sessionid"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Stays null for ids 0 to 3, whose results arrive asynchronously; callers use the return
		// value only for ids 4 and 5.
		ArrayList<String> res = null;

		/**
		 * case0: 项目名称 case1: 产品线 case2: 节点状态1 case3: 节点状态2 case4: 省 case5: 市
		 */
		switch (id) {
		case 0:
			// A fresh empty list is made before the request, so onSuccess appends to it instead of
			// to earlier results.
			projects = new ArrayList<String>();
			HTTPRequestUtil.post(Define.getProjName, jsonObject, Define.GETPROJNAME,
					0, 0, this);
			break;
		case 1:
			lines = new ArrayList<String>();
			try {
				// Product lines are requested for the project name chosen at the moment.
				jsonObject.put("project_name", key_projName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HTTPRequestUtil.post(Define.getProjLine, jsonObject, Define.GETPROJLINE,
					0, 0, this);
			break;
		case 2:
			step1s = new ArrayList<String>();
			HTTPRequestUtil.post(Define.getStepName, jsonObject, Define.GETSTEPNAME, 0,
					0, this);
			break;
		// Same endpoint as step 1 but a different request code, so onSuccess can tell which wheel
		// to fill.
		case 3:
			step2s = new ArrayList<String>();
			HTTPRequestUtil.post(Define.getStepName, jsonObject, Define.GETSTEPNAME2, 0,
					0, this);
			break;
		case 4:
			// Province names are loaded once and cached.
			if (null == provinces) {
				String[] p = getResources().getStringArray(R.array.province_item);
				provinces = new ArrayList<String>(Arrays.asList(p));
			}
			res = provinces;
			break;
		case 5:
			// Define.city is indexed by the confirmed province position, so the city list follows
			// province_pos; for example, province_pos 0 reads the array at Define.city[0]. The
			// list is rebuilt on every call.
			String[] c = getResources().getStringArray(Define.city[province_pos]);
			cities = new ArrayList<String>(Arrays.asList(c));
			
			city_map = new HashMap<Integer, Boolean>();
			for(int i = 0; i < cities.size(); i++) {
				city_map.put(i, false);
			}
			
			res = cities;
			break;
		}

		return res;
	}

	@Override
	public void onSuccess(int from, int i, int j, JSONObject response) {
		try {
			// Code 10 only shows the expired-session toast; codes other than 10 and 1 are ignored.
			if (response.getInt("code") == 10) {
				Tool.toast("登录信息已过期，请重新登录");
			} else if (response.getInt("code") == 1) {
				// from is the request code passed to HTTPRequestUtil.post in getData. Each case
				// appends the returned names to the list getData just emptied, then shows the
				// dialog with the previous choice preselected.
				switch (from) {
				case Define.GETPROJNAME:
					JSONArray projectNames = response.getJSONArray("project_name_list");
					for (int k = 0; k < projectNames.length(); k++) {
						projects.add(projectNames.getString(k));
					}
					dialog.show();
					wheelview.setVisibility(View.VISIBLE);
					wheelview.setData(projects);
					wheelview.setDefault(project_pos);
					break;
				case Define.GETSTEPNAME:
					JSONArray step1Names = response.getJSONArray("step_name_list");
					for (int k = 0; k < step1Names.length(); k++) {
						step1s.add(step1Names.getString(k));
					}
					dialog.show();
					wheelview.setVisibility(View.VISIBLE);
					wheelview.setData(step1s);
					wheelview.setDefault(step1_pos);
					break;
				case Define.GETSTEPNAME2:
					JSONArray step2Names = response.getJSONArray("step_name_list");
					for (int k = 0; k < step2Names.length(); k++) {
						step2s.add(step2Names.getString(k));
					}
					dialog.show();
					wheelview.setVisibility(View.VISIBLE);
					wheelview.setData(step2s);
					wheelview.setDefault(step2_pos);
					break;
				case Define.GETPROJLINE:
					JSONArray lineNames = response.getJSONArray("product_line_list");
					for (int k = 0; k < lineNames.length(); k++) {
						lines.add(lineNames.getString(k));
					}
					dialog.show();
					wheelview.setVisibility(View.VISIBLE);
					wheelview.setData(lines);
					wheelview.setDefault(line_pos);
					break;
				}
			}
		} catch (JSONException e) {
			// A missing key or a wrong type in the response shows a parse-failure toast, and the
			// dialog stays closed.
			Tool.toast("数据解析失败");
		}
	}

	@Override
	public void onFail(int from, String strError) {
		Tool.toast(strError);
	}

	@Override
	public void onBackPressed() {
		finish();
		// overridePendingTransition comes right after finish so that it applies to this exit.
		overridePendingTransition(R.anim.animation_2, R.anim.animation_1);
		super.onBackPressed();
	}

	/**
	 * 点击事件
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.tv_cancle:
			onBackPressed();
			break;
		case R.id.searchview_setproject:
			showEditDialog("项目名称", 0);
			break;
		case R.id.searchview_setline:
			// The product-line picker opens only after a project list with at least one entry has
			// been fetched, since lines are requested by project name.
			if (projects != null && projects.size() != 0)
				showEditDialog("产品线", 1);
			break;
		case R.id.searchview_setprovince:
			showEditDialog("省/直辖市/自治区", 4);
			break;
		case R.id.searchview_setcity:
			// getData(5) loads the cities for the current province. If that array has exactly one
			// entry, no picker opens; when the picker does open, showEditDialog loads the list
			// again.
			if (getData(5).size() != 1)
				showEditDialog("市", 5);
			break;
		case R.id.searchview_setstep1:
			showEditDialog("节点状态1", 2);
			break;
		case R.id.searchview_setstep2:
			showEditDialog("节点状态2", 3);
			break;
		case R.id.searchview_commit:
			searchOrder();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on the application's activity stack here and removed in onDestroy.
		MyApplication.getInstance().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hands this listener to HTTPRequestUtil.stop before the activity leaves the stack.
		HTTPRequestUtil.stop(this);
		MyApplication.getInstance().popActivity(this);
	}

}
