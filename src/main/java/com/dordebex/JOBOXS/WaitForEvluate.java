/*
 * Shows a pull-to-refresh list of orders awaiting evaluation. The list starts from the map and key
 * list carried by a TransObject in the launching Intent, and is reloaded from the server when the
 * user pulls down. The activity and its OrderListAdapter hold the same map and key list, so
 * getEvaluateList clears them, onSuccess refills them, and each change is followed by
 * notifyDataSetChanged. Tapping a row opens OrderInfoView with that row's OrderEntity. The
 * activity registers itself with MyApplication on resume, and on destroy it stops its pending
 * requests and unregisters.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dordebex.JOBOXS.adapter.OrderListAdapter;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.OrderEntity;
import com.dordebex.JOBOXS.entity.TransObject;
import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitForEvluate extends BaseActivity implements
		AdapterView.OnItemClickListener, HTTPRequestUtil.HTTPListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private TitleView notice_titleview;
	private Map<String, Object> list;
	private PullToRefreshListView listView;
	private OrderListAdapter adapter;
	private List<String> keys;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		// The notice layout also holds another list, notice_lv, which is hidden so that only the
		// waitlist view shows.
		super.findViewById(R.id.notice_lv).setVisibility(View.GONE);

		notice_titleview = (TitleView) super.findViewById(R.id.notice_titleview);
		listView = (PullToRefreshListView) super.findViewById(R.id.waitlist);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("加载更多...");
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(this);
		notice_titleview.setItemTitle("待评价列表");
		// The launching Intent must carry a "transObject" extra; without it transObject is null
		// and the getList call below throws.
		TransObject transObject = (TransObject) getIntent().getSerializableExtra(
				"transObject");
		list = new HashMap<String, Object>();
		list = transObject.getList();
		keys = transObject.getKeys();
		// from = 1 makes the adapter cast each map value to OrderEntity, and fromMain = false
		// keeps the red dot hidden on every row.
		adapter = new OrderListAdapter(getApplicationContext(), list, keys, 1,
				false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, OrderInfoView.class);
		// Positions from this list count one row ahead of the data, so position 1 maps to
		// keys.get(0).
		intent.putExtra("orderEntity",
				(OrderEntity) (list.get(keys.get(position - 1))));
		startActivity(intent);
	}

	/**
	 * Empties the shared collections before posting the WAITEVALUATE request, so the response fills
	 * empty lists rather than appending to old ones. The adapter is notified of the emptying at once
	 * and of the new rows once onSuccess runs.
	 */
	private void getEvaluateList() {
		JSONObject object = new JSONObject();
		try {
			object.put("p_version", Define.P_VERSION);
			object.put("user_id", Tool.getValue("user_id"));
			object.put("sessionid", Tool.getValue("sessionid"));
			list.clear();
			keys.clear();
			adapter.notifyDataSetChanged();
			HTTPRequestUtil.post(Define.waitEvaluate, object,
					Define.WAITEVALUATE, 0, 0, this);
		} catch (JSONException e) {
			// If building the JSON fails, no request is sent and the spinner stops here.
			listView.onRefreshComplete();
		}
		// Watchdog that runs 5 seconds after each request whether or not the server has answered:
		// it ends any refresh still showing and stops this listener's requests.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (listView.isRefreshing())
					listView.onRefreshComplete();
				HTTPRequestUtil.stop(WaitForEvluate.this);
			}
		}, 5000);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getEvaluateList();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onSuccess(int from, int iIndex, int jIndex, JSONObject result) {
		try {
			// Only the WAITEVALUATE response is handled; any other from value is ignored and
			// leaves the spinner to the 5-second watchdog.
			switch (from) {
			case Define.WAITEVALUATE:
				JSONArray array = result.getJSONArray("order_basic_list");
				for (int i = 0; i < array.length(); i++) {
					OrderEntity entity = new OrderEntity();
					entity.parseJSON(entity, array.getJSONObject(i));
					// Entries are keyed by order ID. An ID that appears twice in the array
					// replaces the earlier map entry but is added to keys a second time.
					list.put(entity.getOrder_ID(), entity);
					keys.add(entity.getOrder_ID());
				}
				adapter.notifyDataSetChanged();
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (listView.isRefreshing())
							listView.onRefreshComplete();
					}
				}, 500);
				break;
			}
		} catch (JSONException e) {
			// A missing or malformed "order_basic_list" goes through onFail, which shows the
			// message and ends the refresh.
			onFail(from, "数据解析失败");
		}
	}

	@Override
	public void onFail(int from, String errorStr) {
		Tool.toast(errorStr);
		// The refresh end is posted to the list's queue so it runs on the UI thread.
		listView.post(new Runnable() {
			@Override
			public void run() {
				if (listView.isRefreshing())
					listView.onRefreshComplete();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.getInstance().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops outstanding requests so no callback reaches this activity after it is gone.
		HTTPRequestUtil.stop(this);
		MyApplication.getInstance().popActivity(this);
	}
}
