/*
 * Loads an order's progress and lists its steps grouped by process name, with the overall
 * percentage on a seek bar mirrored by a disabled arrow bar. getProgress posts the request, and
 * onSuccess rebuilds key and map, which the adapter shares, then schedules the UI update on the
 * list view. can_show_excute starts true. It is cleared when the order's stored flag is "true",
 * when a completed executable step arrives, or when an activity returns OK. showExcute combines it
 * with the user type to show or hide the execute bar.
 */
package com.dordebex.JOBOXS.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.adapter.ProcessListViewAdapter;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.ProcessEntity;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.LocalSharePreferences;
import com.dordebex.JOBOXS.util.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessFragment extends BaseFragment implements HTTPRequestUtil.HTTPListener {
	private View view;
	private ProcessListViewAdapter adapter;
	private ListView processList;
	private SeekBar progressBar;
	/**
	 * 运行状态条的移动滑块
	 */
	private SeekBar seekBar_arrow;
	/**
	 * 步骤值的存储(步骤名称，步骤完成情况)
	 */
	private Map<String, List<ProcessEntity>> map;
	/**
	 * 步骤值的存储(步骤名称)
	 */
	private List<String> key;
	/**
	 * 是否显示执行栏
	 */
	private boolean can_show_excute;

	public ProcessFragment() {
		can_show_excute = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.process_listview, container, false);
		progressBar = (SeekBar) view.findViewById(R.id.progressBar);
		seekBar_arrow = (SeekBar) view.findViewById(R.id.seekBar_arrow);
		processList = (ListView) view.findViewById(R.id.processList);
		// The order number itself is the lookup key; onSuccess commits "true" under that same key
		// through LocalSharePreferences.
		if (Tool.getValue(getArguments().getString("order_num")).equals("true")) {	//该订单的执行步骤已完成时不显示执行栏
			can_show_excute = false;
		}
		
		// The arrow bar is display-only and is driven by progressBar's listener below.
		seekBar_arrow.setEnabled(false);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			/**
			 * 监听滑动，设置运动状态条滑块移动
			 */
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekBar_arrow.setProgress(progress);
				seekBar_arrow.setVisibility(View.VISIBLE);
			}
		});
		/**
		 * 存放解析出来的订单步骤名称相关信息
		 */
		map = new HashMap<String, List<ProcessEntity>>();
		key = new ArrayList<String>();
		// The adapter keeps references to map and key, so refilling them and notifying is enough
		// to refresh the list.
		adapter = new ProcessListViewAdapter(getActivity(), map, key);
		processList.setAdapter(adapter);
		getProgress();
		return view;
	}
	
	/**
	 * 根据用户类型显示或隐藏执行栏
	 */
	private void showExcute() {
		if (Tool.getValue("user_type").equals("A") || Tool.getValue("user_type").equals("B")) {		//用户类型为A或B时不显示执行栏
			view.findViewById(R.id.executeLayout).setVisibility(View.GONE);
		} else {
			if (can_show_excute) {											//是否显示得图标
				view.findViewById(R.id.executeLayout).setVisibility(View.VISIBLE);
			} else {														//否则不显示
				view.findViewById(R.id.executeLayout).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result triggers this, whatever the requestCode; the bar stays hidden until the
		// reload's showExcute decides again.
		if (resultCode == Activity.RESULT_OK) {
			can_show_excute = false;
			view.findViewById(R.id.executeLayout).setVisibility(View.GONE);	//执行完之后就会刷新订单步骤，所以订单的步骤在执行上不显示，等加载的数据全部出来后自动执行判断是否显示步骤单元个符号
			getProgress();
		}
	}
	
	/**
	 * 调用http服务，获取进度条
	 */
	public void getProgress() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("p_version", Define.P_VERSION);
			jsonObject.put("user_id", Tool.getValue("user_id"));
			jsonObject.put("sessionid", Tool.getValue("sessionid"));
			jsonObject.put("order_num", getArguments().getString("order_num"));
			HTTPRequestUtil.post(Define.getProgress, jsonObject, Define.GETPROGRESS, 0, 0, this);
		} catch (JSONException e) {
			
		}
	}

	@Override
	public void onSuccess(int from, int groupID, int childID, JSONObject result) {
		try {
			if (result.getInt("code") == 10) {
				Tool.toast("登录信息已过期，请重新登录");
			} else {
				if (result.getInt("code") == 1) {
					final double progress = result.getDouble("finished_percent");
					JSONArray array = result.getJSONArray("order_progress_list");
					// A reload after an execute starts the groups afresh.
					key.clear();
					map.clear();
					// A new group starts only when process_name differs from the previous item's.
					// New names and entities are inserted at index 0, so the latest group and
					// entry come first. Example: names A, A, B give key [B, A] and map A=[a2, a1],
					// B=[b1].
					for (int i = 0; i < array.length(); i++) {
						if (i == 0) {												//第一个步骤可以认为是新步骤，不存在覆盖问题
							key.add(0,array.getJSONObject(i).getString("process_name"));
							map.put(array.getJSONObject(i).getString("process_name"), new ArrayList<ProcessEntity>());
						} else {
							if (!array.getJSONObject(i).getString("process_name").equals(array.getJSONObject(i - 1).getString("process_name"))) {	//相同的步骤就不获取步骤名称
								key.add(0, array.getJSONObject(i).getString("process_name"));
								map.put(array.getJSONObject(i).getString("process_name"), new ArrayList<ProcessEntity>());
							}
						}
						ProcessEntity entity = new ProcessEntity();
						entity.setOrder_num(getArguments().getString("order_num"));
						entity.parseJSON(entity, array.getJSONObject(i));
						// A completed executable step records the order as done, so later openings
						// start with the execute bar hidden.
						if (entity.isHasExecute() && entity.getIs_completed() == 1) {
							LocalSharePreferences.commit(getActivity(), getArguments().getString("order_num"), "true");
							can_show_excute = false;
						}
						map.get(array.getJSONObject(i).getString("process_name")).add(0, entity);
						// The loop stops at the first incomplete step. That step stays listed
						// unless it cannot be executed yet and its process matches the newest
						// group name, in which case it is removed again.
						if (entity.getIs_completed() != 0) {							//已完成则继续，未完成则退出循环
							continue;
						} else {
							if (entity.getCan_executed() == 0 && key.get(0).equals(entity.getProcess())) {	//没有到达某个步骤
								map.get(array.getJSONObject(i).getString("process_name")).remove(0);
							}
							break;
						}
					}
					// View.post runs the refresh on the UI thread through the list view's message
					// queue.
					processList.post(new Runnable() {
						
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							// The value is multiplied by 100 and truncated, so 0.375 becomes 37;
							// the listener then moves the arrow to the same value.
							progressBar.setProgress((int) (progress * 100));
							showExcute();
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFail(int from, String result) {
		Tool.toast("获取订单进度失败:" + result);
	}
	
	@Override
	public void onDestroyView() {
		// Stops this activity's pending requests before the view is torn down.
		HTTPRequestUtil.stop(getActivity());
		super.onDestroyView();
	}

}
