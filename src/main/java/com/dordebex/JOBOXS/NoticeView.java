/*
 * Lists either stored notices or photo guides, chosen by the boolean "notice" extra. In notice
 * mode the list is read once from the local database for the stored user id, and pull-to-refresh
 * is off. Otherwise getPhotoGuides posts the session and the "order_num" extra, and onSuccess
 * appends one PhotoEntity per returned item to list. Pulling down clears the list and fetches
 * again, setting refresh so that the reply ends the indicator. Tapping a row opens NoticeActivity
 * for a notice or PhotoGuide for a guide, and the "photo" extra changes only the title.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dordebex.JOBOXS.adapter.NoticeAdapter;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.NoticeEntity;
import com.dordebex.JOBOXS.entity.PhotoEntity;
import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class NoticeView extends BaseActivity implements AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener2<ListView>,HTTPRequestUtil.HTTPListener{
	private TitleView title;
	private PullToRefreshListView listView;
	private List<NoticeEntity> noticeEntities;
	private List<PhotoEntity> list;
	private NoticeAdapter noticeAdapter;
    private boolean refresh = false;
    private SQLiteDatabase db;
	private DataBaseHelper helper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		// The helper stays open for the activity's whole life and is closed in onDestroy, while
		// the database itself is opened only in notice mode.
		helper=new DataBaseHelper(this,"rising.db");
        title=(TitleView)super.findViewById(R.id.notice_titleview);
        listView=(PullToRefreshListView)findViewById(R.id.notice_lv);
        if(getIntent().getBooleanExtra("photo", false)){
        	title.setItemTitle("拍照指引");
        }
        listView.setOnItemClickListener(this);
        if(getIntent().getBooleanExtra("notice", false)){
        	listView.setMode(PullToRefreshBase.Mode.DISABLED);
           
        	db=helper.getWritableDatabase();
        	noticeEntities=DoInDataBaseUtil.getNoticeInfo(db, Tool.getValue("user_id"));
        	noticeAdapter=new NoticeAdapter(this, noticeEntities);
			listView.setAdapter(noticeAdapter);
        	
        }else{
        	listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        	listView.setOnRefreshListener(this);
        	list=new ArrayList<PhotoEntity>();
            // This constructor, with the extra 1, works from PhotoEntity items. The adapter shares
            // list, so later changes appear after notifyDataSetChanged.
            noticeAdapter=new NoticeAdapter(this,list,1);
            listView.setAdapter(noticeAdapter);
            getPhotoGuides();
        }
	}
	private void getPhotoGuides(){
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("p_version", Define.P_VERSION);
			jsonObject.put("user_id", Tool.getValue("user_id"));
			jsonObject.put("sessionid", Tool.getValue("sessionid"));
			jsonObject.put("order_num", getIntent().getStringExtra("order_num"));
			HTTPRequestUtil.post(Define.getPhotoGuide, jsonObject, Define.GETPHOTOGUIDE, 0, 0, this);
		} catch (JSONException e) {
			Tool.toast("获取照片指引传参失败");
		}
	}

	@Override
	public void onSuccess(int from,int iIndex, int jIndex, JSONObject response) {
		try {
			// Code 10 means an expired login and shows a message. Any code other than 1 ends a
			// pull's refresh indicator at once.
			if(response.getInt("code")==10){
				Tool.toast("登录信息已过期，请重新登录");
				listView.onRefreshComplete();
			}
			else if(response.getInt("code")==1){
				JSONArray array=response.getJSONArray("order_photo_dir_list");
				// A missing photo_guide only shows a toast and leaves that entry without a guide.
				// A missing step_name or photo_type_name throws to the outer catch and stops the
				// loop.
				for (int i = 0; i < array.length(); i++) {
					PhotoEntity photoEntity=new PhotoEntity();
					try {
						photoEntity.setPhoto_guide(array.getJSONObject(i).getString("photo_guide"));	
						} catch (Exception e){
						Tool.toast("没有拍照指引");
					}
		           photoEntity.setStep_name(array.getJSONObject(i).getString("step_name"));
		           photoEntity.setPhoto_type_name(array.getJSONObject(i).getString("photo_type_name"));
		           list.add(photoEntity);
		        }
		        noticeAdapter.notifyDataSetChanged();
		        // The indicator is ended after 500 ms, and only when the request came from a pull,
		        // so the first load leaves the flag untouched.
		        listView.postDelayed(new Runnable(){
		        	@Override
		        	public void run() {
		        		if (refresh&&!getIntent().getBooleanExtra("notice", false)) {
		        			refresh = false;
		        			listView.onRefreshComplete();
		        		}
		        	}
		        }, 500);
			}else{
				listView.onRefreshComplete();
			}
		} catch (JSONException e) {
			Tool.toast("获取照片指引数据解析失败");
		}
		
	}

	@Override
	public void onFail(int from, String errorStr) {
		Tool.toast("获取照片指引失败");
		listView.onRefreshComplete();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(getIntent().getBooleanExtra("notice", false)){
			Intent intent=new Intent(this,NoticeActivity.class);
			// List positions are offset by one from the data, so the first row, at position 1,
			// maps to index 0.
			intent.putExtra("notice", noticeEntities.get(position-1));
			startActivity(intent);
		}else{
			Intent intent = new Intent(this,PhotoGuide.class);
			intent.putExtra("photoguide", list.get(position-1).getPhoto_guide());
			intent.putExtra("browseGuide", true);
			startActivity(intent);
		}
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (!getIntent().getBooleanExtra("notice", false)) {
			// Clearing before the request keeps repeated pulls from adding duplicates to the
			// earlier results.
			list.clear();
			noticeAdapter.notifyDataSetChanged();
			refresh = true;
			getPhotoGuides();
		}
		
	}
	/**
	 * Left empty because the mode allows pulls only from the start.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		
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
		helper.close();
		MyApplication.getInstance().popActivity(this);
	}
}
