/*
 * Shows a pull-to-refresh list of either the user's orders or the orders they can accept, chosen
 * by setAccept before the view is built. Each load builds a POST body through getOrderList or
 * getAcceptList, and the reply comes back through onSuccess or onFail with the start index as its
 * tag. Index 0 replaces the list and any other index appends to it. For orders, each reply is
 * compared with the orders saved in the local database to set red tips and a count. That count is
 * reported to the host activity through OrderChangeListener, lowered on item clicks and may be
 * overwritten by changeRed.
 */
package com.dordebex.JOBOXS.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dordebex.JOBOXS.LoginView;
import com.dordebex.JOBOXS.NoticeView;
import com.dordebex.JOBOXS.OrderInfoView;
import com.dordebex.JOBOXS.OrderInfoView_D;
import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.adapter.OrderListAdapter;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.AcceptableEntity;
import com.dordebex.JOBOXS.entity.NoticeEntity;
import com.dordebex.JOBOXS.entity.OrderEntity;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener,HTTPRequestUtil.HTTPListener{
	private View view;
	private PullToRefreshListView listview;
	/**
	 * Holds entries keyed by order or accept ID; display order comes from keys, since the HashMap
	 * has no order.
	 */
	private Map<String, Object> orderList;
	private OrderListAdapter orderAdapter;
	private SQLiteDatabase db;
	private DataBaseHelper helper;
	private OrderChangeListener listener;
	/**
	 * Holds IDs in arrival order, so a list position maps to an entity through keys and then
	 * orderList.
	 */
	private List<String> keys = new ArrayList<String>();
	/**
	 * Counts entries shown with a red tip across all loaded pages; index 0 resets it and each
	 * click on a red-tipped order lowers it by one.
	 */
	private int count = 0;
	/**
	 * 是否调用 本列表器检查是否需要显示公告
	 */
	private static boolean show = false;
	/**
	 * Static, so across all instances only the first expired-session reply leads to LoginView;
	 * onCreateView clears it.
	 */
	private static boolean goLogin = false;
	private boolean isAccept = false;
	/**
	 * Sent as is_ongoing; it also sets the boolean passed to setCount (true only when it is 1).
	 */
	private int going = 0;
	public void setAccept(boolean isAccept) {
		this.isAccept = isAccept;
	}
	public void setGoing(int going) {
		this.going = going;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (OrderChangeListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.main_listview, container,false);
		
		helper = new DataBaseHelper(getActivity(),"rising.db");
		
		listview = (PullToRefreshListView) view.findViewById(R.id.orderlist_lv);
		listview.getLoadingLayoutProxy(false, true).setPullLabel("加载更多...");
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		listview.setOnRefreshListener(this);
		listview.setOnItemClickListener(this);
		// Clearing both static flags lets a fresh view show the notice dialog and redirect to
		// login once again.
		OrderFragment.show = false;
		OrderFragment.goLogin = false;
		// Only the adapter mode differs (2 for acceptable orders, 1 for orders); both branches
		// share the same map and keys.
		if(isAccept){
			orderList = new HashMap<String, Object>();
			orderAdapter = new OrderListAdapter(getActivity(), orderList,keys,2,true);
			listview.setAdapter(orderAdapter);
		}else{
			orderList = new HashMap<String, Object>();
			orderAdapter = new OrderListAdapter(getActivity(), orderList,keys,1,true);
			listview.setAdapter(orderAdapter);
		}
		listview.setRefreshing();
		getData(0);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(isAccept){
			view.findViewById(R.id.searchOrder).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.searchAccept).setVisibility(View.VISIBLE);
		}else{
			view.findViewById(R.id.searchAccept).setVisibility(View.GONE);
			view.findViewById(R.id.searchOrder).setVisibility(View.VISIBLE);
		}		
	}
	private JSONArray array = null;
	/**
	 * Joins the chosen types with "、" for the label, so ["a","b"] shows "a、b". It keeps them in
	 * array, so later getData calls reuse the same filter, then reloads from index 0.
	 */
	public void onTypeChange(ArrayList<String> chosen_types){
		String str = "";
		array = new JSONArray();
		for(int i = 0;i < chosen_types.size();i++){
			array.put(chosen_types.get(i));
			if(i == 0){
				str = chosen_types.get(i);
			}else{
				str = str + "、" +chosen_types.get(i);
			}
		}
		TextView searchAccept = (TextView) view.findViewById(R.id.searchAcceptText);
		if(chosen_types.size() == 0){
			searchAccept.setText("点击添加");
		}else{
			searchAccept.setText(str);
		}
		getAcceptList(0, array);
	}
	
	/**
	 * index is both the start_index sent to the server and the tag that onSuccess uses to decide
	 * between replacing and appending.
	 */
	private void getData(int index){
		if(!Tool.isNetworkAvailable(getActivity())){
			Tool.toast("请检查网络条件");
			if (listview.isRefreshing())
				listview.onRefreshComplete();
		}else{
			if(isAccept)
				getAcceptList(index,array);
			else
				getOrderList(index);
			// Five seconds after any request, the refresh spinner is ended and the requests are
			// stopped, whether or not a reply has arrived.
			listview.postDelayed(new Runnable() {  
				public void run() {
					if (listview.isRefreshing())
						listview.onRefreshComplete();
					HTTPRequestUtil.stop(getActivity());
				}  
			}, 5000);
		}
	}

	/** 获取订单列表  POST数据 **/
	private void getOrderList(int index){
		try {
			JSONObject data = new JSONObject();
			data.put("p_version", Define.P_VERSION);
			data.put("user_id", Tool.getValue("user_id"));
			data.put("sessionid", Tool.getValue("sessionid"));
			data.put("is_ongoing", going);
			data.put("start_index", index);
			data.put("count_limit", 50);
			// Passing index as the request tag brings it back as onSuccess's first argument.
			HTTPRequestUtil.post(Define.query, data, index, 0, 0, this);
			
		} catch (JSONException e) {
			Tool.toast("请求参数传递出错，请重试");
			listview.onRefreshComplete();
		}
	}
	private void getAcceptList(int index,JSONArray array){
		if(array == null)
			array = new JSONArray();
		try {
			JSONObject data = new JSONObject();
			data.put("p_version", Define.P_VERSION);
			data.put("user_id", Tool.getValue("user_id"));
			data.put("sessionid", Tool.getValue("sessionid"));
			data.put("start_index", index);
			data.put("count_limit", 50);
			// With no chosen types the filter key is left out of the request entirely.
			if(array.length() > 0)
				data.put("order_type_list", array);
			HTTPRequestUtil.post(Define.queryAcceptOrder, data, index, 0, 0, this);
		} catch (JSONException e) {
			Tool.toast("请求参数传递出错，请重试");
			listview.onRefreshComplete();
		}
	}
	@Override
	public void onSuccess(int index, int iIndex, int jIndex, JSONObject jsoninfo) {
		try {
			// The notice dialog is tried on the first reply whose code is not 10; static show
			// keeps it to one attempt until onDestroyView or onCreateView clears it.
			if(jsoninfo.getInt("code") != 10 && !show){
				show = true;
				showNoticeDialog();
			}
			// Code 10 clears stored data, stops requests, opens LoginView and finishes the
			// activity, with no list update.
			if(jsoninfo.getInt("code") == 10){
				Tool.toast("登录信息已过期，请重新登录");
				if(!goLogin){
					goLogin = true;
					Tool.clearData(getActivity());
					HTTPRequestUtil.stop(getActivity());
					startActivity(new Intent(getActivity(),LoginView.class));
					getActivity().finish();
				}
				return;
			}
			// Only code 1 touches the list; any other code apart from 10 leaves it unchanged.
			if(jsoninfo.getInt("code") == 1){
				JSONArray orderlistArray = null;
				try{
					if(isAccept)
						orderlistArray = jsoninfo.getJSONArray("wait_accept_order_basic_list");
					else
						orderlistArray = jsoninfo.getJSONArray("order_basic_list");
				}catch (Exception e) {
					
				}
				if (orderlistArray != null) {
					// Index 0 replaces the map, keys and red-tip count. Any other index appends,
					// so a second page of 50 after a first page of 50 ends with keys size 100.
					if (index == 0) {
						if (orderList != null) {
							orderList.clear();
						} else {
							orderList = new HashMap<String, Object>();
						}
						keys.clear();
						count = 0;
					}
					for (int i = 0; i < orderlistArray.length(); i++) {
						if(isAccept){
							AcceptableEntity entity = new AcceptableEntity();
							entity.parseJSON(entity, orderlistArray.getJSONObject(i));
							orderList.put(entity.getAccept_ID(), entity);
							keys.add(entity.getAccept_ID());
						}else{
							OrderEntity entity = new OrderEntity();
							entity.parseJSON(entity, orderlistArray.getJSONObject(i));
							orderList.put(entity.getOrder_ID(), entity);
							keys.add(entity.getOrder_ID());
						}
					}
					if(isAccept){
						orderAdapter.refresh(orderList, keys);
					}else{
						// 获取原有的订单
						db = helper.getWritableDatabase();
						Map<String, OrderEntity> oldOrders = DoInDataBaseUtil.getOrderInfo(db, Tool.getValue("user_id"));
						if (orderlistArray.length() > 0) {
							// Only the newly appended tail is checked. With keys size 100 and 50
							// in this reply, i runs from 50 to 99.
							for(int i = keys.size()-orderlistArray.length(); i < keys.size(); i++ ){	// 判断是否需要显示新消息图标
								OrderEntity oe = (OrderEntity) orderList.get(keys.get(i));
								OrderEntity order = oldOrders.get(oe.getOrder_ID());
								// An order is new to the user if it is missing from the saved
								// orders or its change timestamp differs from the saved one.
								if(order == null || order.getChange_time_stamp() != oe.getChange_time_stamp()){
									count ++;
									oe.setRedTip(true);
									
								}else{
									oe.setRedTip(false);
								}
							}
						}
						// The tag is 0 for a list load and the order ID is empty; clickItem sends
						// tag 1 with the clicked ID.
						if(going == 1)
							listener.setCount(true, count, 0, "");
						else
							listener.setCount(false, count, 0, "");
						orderAdapter.refresh(orderList, keys);
					}
					// The spinner is stopped after a short delay rather than at once.
					listview.postDelayed(new Runnable() {  
						public void run() {
							if (listview.isRefreshing())
								listview.onRefreshComplete();
						}  
					}, 500);
				}
			}
		} catch (JSONException e) {
			Tool.toast("解析出错");
		}
	}
	@Override
	public void onFail(int index, String err) {
		Tool.toast("获取列表失败:"+err);
		listview.post(new Runnable() {
			
			@Override
			public void run() {
				if (listview.isRefreshing())
					listview.onRefreshComplete();
			}
		});
	}
	
	private boolean isClick = false;
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, final int position,
			long id) {
		if(!isClick){
			isClick = true;
			HTTPRequestUtil.stop(getActivity());
			// clickItem reads the list and count that each reply changes, so it runs on the UI
			// thread with that reply
			clickItem(position);
		}
	}
	/**
	 * Runs when isClick has just been set, and clears it at the end, so a click that arrives while
	 * one is being handled is ignored.
	 */
	protected void clickItem(final int position) {
		Intent intent = null;
		if(isAccept){
			intent = new Intent(getActivity(),OrderInfoView_D.class);
			// The position is shifted by one before it indexes keys, so the first data row is
			// expected at position 1, and position 3 reads keys[2].
			intent.putExtra("accptableEntity",(AcceptableEntity)orderList.get(keys.get(position - 1)));
		}else{
			intent = new Intent(getActivity(),OrderInfoView.class);
			intent.putExtra("orderEntity",(OrderEntity)orderList.get(keys.get(position - 1)));
		}
			
		if(intent != null){
			startActivity(intent);
			if(!isAccept){
				final OrderEntity entity = (OrderEntity)orderList.get(keys.get(position - 1));
				if(entity.isRedTip()){
					// The count drops at once, but setCount, clearing the tip and the adapter
					// update are posted to the list. The database row is written right away, so
					// the next load no longer sees this order as changed.
					count --;
					listview.post(new Runnable() {
						
						@Override
						public void run() {
							if(going == 1){
								listener.setCount(true, count, 1, entity.getOrder_ID());
							}else{
								listener.setCount(false, count, 1, entity.getOrder_ID());
							}
							entity.setRedTip(false);
							orderAdapter.notifyDataSetChanged();
						}
					});
					db = helper.getWritableDatabase();
					DoInDataBaseUtil.insertOrderInfo(db, Tool.getValue("user_id"), 0, entity);
				}
			}
		}
		isClick = false;
	}
	
	
	private void showNoticeDialog(){
		// Shown only when the stored flag is "true" and user_type is not "A". The flag is then set
		// to "false", so the dialog appears once until something sets it back.
		if(Tool.getValue("show_notice").equals("true") && !Tool.getValue("user_type").equals("A")){
			Tool.commit("show_notice", "false");
			db = helper.getWritableDatabase();
			List<NoticeEntity> list = DoInDataBaseUtil.getNoticeInfo(db, Tool.getValue("user_id"));
			String show_string = "";
			// At most the first three notice titles are listed, each numbered and on its own line.
			for(int i = 0;i < list.size() && i < 3;i++){
				show_string = show_string+(i+1)+"、"+list.get(i).getTitle()+"\n";
			}
			new AlertDialog.Builder(getActivity())
			.setTitle("您有最新公告，是否查看？")
			.setMessage(show_string)
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					Intent intent = new Intent(getActivity(),NoticeView.class);
					intent.putExtra("notice", true);
					startActivity(intent);
					Tool.commit("notice_is_new", "false");
				}
			}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					
				}
			}).show();
		}
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getData(0);
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Paging uses the number of distinct entries held as the next start_index, so after 50
		// entries the next request starts at 50.
		getData(orderList.size());
	}
	
	/**
	 * Lets the host replace the count and clear one order's tip; the adapter is not refreshed
	 * here.
	 */
	public void changeRed(String orderId,int count){
		this.count = count;
		if(orderList != null && orderList.get(orderId) != null)
			((OrderEntity)orderList.get(orderId)).setRedTip(false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		HTTPRequestUtil.stop(getActivity());
		// Resetting show lets the next view created try the notice dialog again.
		OrderFragment.show = false;
	}
	/** 定义订单数量变化监听器 **/
	public interface OrderChangeListener{
		// 参数为现在的未接订单数量
		abstract void setCount(boolean flag,int count,int tag,String orderId);
	}
	/**
	 * colorId must name a string resource that holds a color string, because the color is read
	 * with Color.parseColor.
	 */
	public void changeSearchBarColor(int colorId){
		view.findViewById(R.id.searchBar).setBackgroundColor(Color.parseColor(getActivity().getResources().getString(colorId)));
	}

	

}
