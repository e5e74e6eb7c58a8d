/*
 * Shows a four-row form for an order's execution step, checks that every row has a value, and
 * posts the rows to the server. The rows are FormDataEntity objects built here and shown through
 * ExecuteOrderAdapter. The adapter's edits are pulled back into them before the check. The title
 * bar's right button starts the post, and onSuccess or onFail receive the reply. On success a flag
 * stored under the order number is set and RESULT_OK goes back to the caller.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dordebex.JOBOXS.adapter.ExecuteOrderAdapter;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.FormDataEntity;
import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.MyDialogUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ExecuteOrder extends BaseActivity implements
		HTTPRequestUtil.HTTPListener {
	private ListView listView;
	private TitleView titleView;
	/**
	 * The row labels. Their order fixes each row's column type in onCreate.
	 */
	private String[] names = new String[] { "进场时间", "预计完工时间", "工程监理", "监理电话" };
	private String order_num;
	private ExecuteOrderAdapter adapter;
	private List<FormDataEntity> dataEntities;
	private ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.executeorder);
		listView = (ListView) findViewById(R.id.executeorder_listview);
		titleView = (TitleView) findViewById(R.id.executeorder_titleview);
		order_num = getIntent().getStringExtra("order_num");

		dataEntities = new ArrayList<FormDataEntity>();
		// A single timestamp seeds both the first row's value and the adapter, so both start from
		// the same time.
		long time = System.currentTimeMillis();
		for (int i = 0; i < names.length; i++) {
			FormDataEntity entity = new FormDataEntity();
			entity.setColumn_name(names[i]);
			entity.setIs_required(1);
			// Row 0 gets type 3 and the current time as "yyyy-MM-dd HH:mm", for example 2000-01-01
			// 08:30. Row 1 gets type 2, and rows 2 and 3 get type 1. Every row is required.
			if (i == 0) {
				entity.setColumn_type(3);
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				Date curDate = new Date(time);
				entity.setColumn_value(formatter.format(curDate));
			} else if (i == 1) {
				entity.setColumn_type(2);
			} else {
				entity.setColumn_type(1);
			}
			dataEntities.add(entity);
		}

		adapter = new ExecuteOrderAdapter(ExecuteOrder.this, dataEntities, time);
		listView.setAdapter(adapter);

		titleView.setRightBtnListener(new TitleView.OnTitleRightButtonClickListener() {
			@Override
			public void onRightButtonClick(View view) {
				if (isChecked()) {
					Tool.hideSoftInput(ExecuteOrder.this);
					dialog = MyDialogUtil.showDialog(ExecuteOrder.this,
							"正在提交执行步骤的表单数据");
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("p_version", Define.P_VERSION);
						jsonObject.put("user_id", Tool.getValue("user_id"));
						jsonObject.put("sessionid", Tool.getValue("sessionid"));
						jsonObject.put("order_num", order_num);
						jsonObject.put("step_name", "进场");
						JSONObject formData = new JSONObject();
						// form_data maps each row label to its value. JSONObject.put would let a
						// repeated label overwrite the earlier one.
						for (int i = 0; i < dataEntities.size(); i++) {
							formData.put(dataEntities.get(i).getColumn_name(),
									dataEntities.get(i).getColumn_value());
						}
						jsonObject.put("form_data", formData);
						HTTPRequestUtil.post(Define.execute,
								jsonObject, Define.EXECUTE, 0, 0, ExecuteOrder.this);
					} catch (JSONException e) {
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();
					}

				}
			}
		});
	}

	@Override
	public void onSuccess(int from, int iIndex, int jIndex, JSONObject response) {
		try {
			// Only code 1 stores the flag and returns RESULT_OK. Codes 107 and 11 close the screen
			// without a result, and any other code only shows a toast.
			if (response.getInt("code") == 10) {
				Tool.toast("登录信息已过期，请重新登录");
			} else if (response.getInt("code") == 1) {
				Tool.toast("执行步骤成功");
				Tool.commit(order_num, "true");
				setResult(RESULT_OK);
				finish();
			} else if (response.getInt("code") == 107) {
				Tool.toast("订单还不能执行该步骤");
				finish();
			} else if (response.getInt("code") == 11) {
				Tool.toast(response.getString("msg"));
				finish();
			} else {
				Tool.toast("执行步骤失败");
			}
		} catch (JSONException e) {
			Tool.toast("执行步骤失败");
		}
		// The progress dialog is closed on every path, including after finish().
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onFail(int from, String errorStr) {
		Tool.toast("执行步骤失败:" + errorStr);
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	private boolean isChecked() {
		// The adapter refreshes from the list view first, so the check sees what the user typed.
		adapter.refresh(listView);
		for (int i = 0; i < dataEntities.size(); i++) {
			if (dataEntities.get(i).getColumn_value().equals("")
					&& dataEntities.get(i).getIs_required() == 1) {
				Tool.toast(dataEntities.get(i).getColumn_name() + "不能为空");
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.getInstance().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending requests for this listener are stopped so that no reply arrives after the
		// activity is gone.
		HTTPRequestUtil.stop(this);
		MyApplication.getInstance().popActivity(this);
	}
}
