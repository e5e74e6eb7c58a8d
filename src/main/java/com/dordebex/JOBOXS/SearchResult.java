/*
 * Shows paged work-order query results for filter criteria passed in the intent. getOrderList
 * fills the shared jsonObject, using skip as the start index and asking for 50 orders per page.
 * onSuccess appends each order to orderList, keyed by ID, with keys keeping display order, and
 * then advances skip. A pull-down empties the lists and reloads from zero, and a pull-up fetches
 * the next page. isClick stops requests from overlapping and is cleared on every reply path.
 */
package com.dordebex.JOBOXS;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dordebex.JOBOXS.adapter.OrderListAdapter;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.OrderEntity;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工单查询结果
 */
public class SearchResult extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener, HTTPRequestUtil.HTTPListener
{
	private String keyword;
	private String key_project;
	private String key_line;
	private String key_province;
	private String key_city;
	private String key_step1;
	private String key_step2;
	/**
	 * Reused for every page; the filters never change after onCreate, so only start_index differs
	 * between calls.
	 */
	private JSONObject jsonObject = new JSONObject();
	private OrderListAdapter orderAdapter;
	private PullToRefreshListView listView;
	/**
	 * A repeated order ID replaces the map entry but adds another key, so both rows show the
	 * latest entity.
	 */
	private Map<String, Object> orderList = new HashMap<String, Object>();
	private List<String> keys = new ArrayList<String>();
	/**
	 * Count of orders loaded so far, sent as start_index; after two full pages it is 100.
	 */
	private int skip = 0;
	private int status_step1 = -1;
	private int status_step2 = -1;
	/**
	 * True while a query is in flight; it also briefly guards item clicks.
	 */
	private boolean isClick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.searchresult);
		listView = (PullToRefreshListView) super.findViewById(R.id.searchresult_lv);
		keyword = getIntent().getStringExtra("keyword");
		key_project = getIntent().getStringExtra("project_name");
		key_line = getIntent().getStringExtra("product_line");
		key_province = getIntent().getStringExtra("province");
		key_city = getIntent().getStringExtra("city");
		key_step1 = getIntent().getStringExtra("step1");
		key_step2 = getIntent().getStringExtra("step2");
		// A missing extra gives 0, and each status is sent only when its step name is non-empty.
		status_step1 = getIntent().getIntExtra("step1_status", 0);
		status_step2 = getIntent().getIntExtra("step2_status", 0);
		orderAdapter = new OrderListAdapter(this, orderList, keys, 1, false);
		listView.setAdapter(orderAdapter);
		// BOTH enables pull-down reload and pull-up paging; the label set next is for the bottom
		// (pull-up) layout.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getLoadingLayoutProxy(false, true).setPullLabel("加载更多...");
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		getOrderList();
	}

	private void getOrderList()
	{
		// A pull during a pending request only ends the refresh indicator, so no duplicate page is
		// requested.
		if (isClick)
		{
			listView.onRefreshComplete();
			return;
		}
		isClick = true;
		try
		{
			jsonObject.put("p_version", Define.P_VERSION);
			jsonObject.put("user_id", Tool.getValue("user_id"));
			jsonObject.put("sessionid", Tool.getValue("sessionid"));
			jsonObject.put("is_ongoing", 0);
			jsonObject.put("start_index", skip);
			jsonObject.put("count_limit", 50);
			if (!TextUtils.isEmpty(keyword))
			{
				jsonObject.put("keyword", keyword);
			}
			if (!TextUtils.isEmpty(key_project))
			{
				jsonObject.put("project_name", key_project);
			}
			if (!TextUtils.isEmpty(key_line))
			{
				jsonObject.put("product_line", key_line);
			}
			if (!TextUtils.isEmpty(key_province))
			{
				jsonObject.put("province", key_province);
			}
			if (!TextUtils.isEmpty(key_city))
			{
				jsonObject.put("city", key_city);
			}
			if (!TextUtils.isEmpty(key_step1))
			{
				jsonObject.put("step1", key_step1);
				jsonObject.put("step1_status", status_step1);
			}
			if (!TextUtils.isEmpty(key_step2))
			{
				jsonObject.put("step2", key_step2);
				jsonObject.put("step2_status", status_step2);
			}
			HTTPRequestUtil.post(Define.query, jsonObject, Define.QUERY, 0, 0, this);
		}
		catch (JSONException e)
		{
			// The flag is cleared so that a later pull can retry, since no request was sent.
			isClick = false;
		}
	}

	@Override
	public void onSuccess(int from, int iIndex, int jIndex, JSONObject response)
	{
		try
		{
			// Code 10 is reported as an expired login; no rows are added and skip stays as it was.
			if (response.getInt("code") == 10)
			{
				Tool.toast("登录信息已过期，请重新登录");
				isClick = false;
				listView.onRefreshComplete();
				return;
			}
			if (response.getInt("code") != 1)
			{
				isClick = false;
				listView.onRefreshComplete();
				return;
			}
			JSONArray array = response.getJSONArray("order_basic_list");
			for (int i = 0; i < array.length(); i++)
			{
				OrderEntity orderEntity = new OrderEntity();
				orderEntity.parseJSON(orderEntity, array.getJSONObject(i));
				orderList.put(orderEntity.getOrder_ID(), orderEntity);
				keys.add(orderEntity.getOrder_ID());
			}
			// skip grows by the rows actually received, so a final short page of 20 after one full
			// page gives 70.
			skip += array.length();
			orderAdapter.notifyDataSetChanged();
			// The indicator stays visible for 500 ms after the rows are shown.
			listView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					listView.onRefreshComplete();
				}
			}, 500);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Reached even after a parse error, so rows added before the error stay in the lists.
		isClick = false;
	}

	@Override
	public void onFail(int from, String errorStr)
	{
		isClick = false;
		Tool.toast(errorStr);
		listView.onRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (isClick)
		{
			return;
		}
		isClick = true;
		Intent intent = new Intent(this, OrderInfoView.class);
		// The list view counts its header row, so position 1 maps to keys index 0.
		intent.putExtra("orderEntity", (OrderEntity) orderList.get(keys.get(position - 1)));
		startActivity(intent);
		isClick = false;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// The lists are emptied before the request; if a request is already pending, getOrderList
		// returns at once and the list stays empty until the next pull.
		skip = 0;
		orderList.clear();
		keys.clear();
		orderAdapter.notifyDataSetChanged();
		getOrderList();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// Requests the next page, starting from the current skip.
		getOrderList();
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
		// Stops requests for this listener, as in the other screens, before the activity leaves
		// the application's stack.
		HTTPRequestUtil.stop(this);
		MyApplication.getInstance().popActivity(this);
	}
}
