/*
 * Shows one side's evaluation of an order as three RatingBars and a text field, and lets the
 * matching user edit it. onCreateView queues a lock of the inputs, creates a fresh entity and
 * requests the saved evaluation; onSuccess copies the returned scores into the entity and queues a
 * refresh that writes them to the widgets and, when allowed, unlocks them and tells the listener.
 * Rating changes write whole-number scores into the same entity, which the parent reads through
 * getEntity. setListener and setOtherEditView have to be called before the view is created.
 */
package com.dordebex.JOBOXS.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.EvaluateEntity;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateView extends BaseFragment implements RatingBar.OnRatingBarChangeListener,HTTPRequestUtil.HTTPListener{
	private View view;
	private RatingBar quality;
	private RatingBar delivery;
	private RatingBar service;
	private EvaluateEntity entity;
	private IsEvaluateListener listener;
	private EditText edit_evaluate;
	private boolean isRising=false;//是否为日先评价面板
	/**
	 * Replaced by evaluation_status from the server; only the value 2 lets the refresh unlock the
	 * inputs.
	 */
	private int status=1;//评价状态位，为2时可评价
	
	public EvaluateView(){

	}
	
	public interface IsEvaluateListener{//定义评论更新接口
		public void isEvaluate(boolean flag);//设置提交按钮是否可见
	}
	
	/**
	 * Valid only after onCreateView has created the entity; it copies the current text in, then
	 * returns the entity only if all three scores are above zero, otherwise null.
	 */
	public EvaluateEntity getEntity(){
		entity.setEvaluation_content(edit_evaluate.getText().toString());
		if(entity.getDelivery_score()>0 && entity.getQuality_score()>0 && entity.getService_score()>0){
			return entity;
		}else{
			return null;
		}
	}
	
	public void setListener(IsEvaluateListener listener){
		this.listener=listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.evaluate_listview, container, false);
		TextView evaluate_text=(TextView) view.findViewById(R.id.evaluateFrom);
		edit_evaluate=(EditText) view.findViewById(R.id.edit_evaluate);
		quality=(RatingBar) view.findViewById(R.id.quality);
		delivery=(RatingBar) view.findViewById(R.id.delivery);
		service=(RatingBar) view.findViewById(R.id.service);
		
		if(isRising){
			evaluate_text.setText("日先评价");
		}else{
			evaluate_text.setText("客户评价");
		}
		
		// Queued through the Handler, so the inputs are locked after onCreateView returns and
		// before a reply can unlock them.
		new ViewHandler(this).sendEmptyMessage(2);

		// Created before the listeners are attached because onRatingChanged writes into it.
		entity=new EvaluateEntity();
		quality.setOnRatingBarChangeListener(this);
		delivery.setOnRatingBarChangeListener(this);
		service.setOnRatingBarChangeListener(this);
		getEvaluate();//获取评价内容

		return view;
	}
	
	protected void getEvaluate() {
		try{
			JSONObject json = new JSONObject();
			json.put("p_version", Define.P_VERSION);
			json.put("user_id", Tool.getValue("user_id"));
			json.put("sessionid", Tool.getValue("sessionid"));
			json.put("order_num", getArguments().getString("order_num"));
			HTTPRequestUtil.post(Define.getEvaluate, json, Define.GETEVALUATE, 0, 0, this);
		}catch(JSONException e){
			Tool.toast("获取订单评价传参失败");
		}
	}

	@Override
	public void onSuccess(int link_id, int position, int sub_id, JSONObject json) {
		try {
			if(json.getInt("code") == 10){//登录信息已过期
				Tool.toast("登录信息已过期，请重新登录");
			}else if(json.getInt("code") == 1){//获取成功
				status=json.getInt("evaluation_status");//获取当前评价状态
				JSONObject evaJson=null;
				// The rising panel falls back to customer_evaluation when rising_evaluation is
				// missing or not an object.
				if(isRising){
					try{
						evaJson=json.getJSONObject("rising_evaluation");
					}catch(Exception e){
						evaJson=json.getJSONObject("customer_evaluation");
					}
				}else{
					evaJson=json.getJSONObject("customer_evaluation");
				}
				
				entity.setDelivery_score(evaJson.getInt("delivery_score"));
				entity.setEvaluation_content(evaJson.getString("evaluation_content"));
				entity.setQuality_score(evaJson.getInt("quality_score"));
				entity.setService_score(evaJson.getInt("service_score"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent even when the code is not 1 or parsing failed, so the widgets then show whatever
		// the entity already holds.
		new ViewHandler(this).sendEmptyMessage(1);
	}

	@Override
	public void onFail(int link_id, String msg) {
		Tool.toast(msg);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		HTTPRequestUtil.stop(getActivity());
	}

	public void setOtherEditView() {
		isRising=true;//标记为日先评价
	}

	public void setDisenable() {
		new ViewHandler(this).sendEmptyMessage(2);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,boolean fromUser) {
		switch(ratingBar.getId()){
		case R.id.quality:
			entity.setQuality_score((int)rating);
			break;
		case R.id.delivery:
			entity.setDelivery_score((int)rating);
			break;
		case R.id.service:
			entity.setService_score((int)rating);
			break;
		}
	}
	
	/**
	 * Holds the fragment weakly so that queued messages do not keep it alive.
	 */
	static class ViewHandler extends Handler{
		private WeakReference<EvaluateView> fragment;
		
		public ViewHandler(EvaluateView fragment) {
			this.fragment=new WeakReference<EvaluateView>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			EvaluateView frag=fragment.get();
			switch(msg.what){
			case 1:
				//设置评价内容
				frag.edit_evaluate.setText(frag.entity.getEvaluation_content());
				frag.quality.setRating(frag.entity.getQuality_score());
				frag.delivery.setRating(frag.entity.getDelivery_score());
				frag.service.setRating(frag.entity.getService_score());
				//状态位为2时，B类用户的日先评价或A类用户的客户评价可编辑，并显示评价按钮
				switch(frag.status){
				case 2:
					if((Tool.getValue("user_type").equals("B") && frag.isRising) || (Tool.getValue("user_type").equals("A") && !frag.isRising)){
						frag.listener.isEvaluate(false);//显示评价按钮
						//设置可编辑
						frag.edit_evaluate.setEnabled(true);
						frag.quality.setIsIndicator(false);
						frag.delivery.setIsIndicator(false);
						frag.service.setIsIndicator(false);
					}
					break;
				}
				break;
			// Making the bars indicators stops the user from changing them, and the text field is
			// disabled.
			case 2:
				//设置不可编辑
				frag.edit_evaluate.setEnabled(false);
				frag.quality.setIsIndicator(true);
				frag.delivery.setIsIndicator(true);
				frag.service.setIsIndicator(true);
				break;
			}
		}
	}
}
