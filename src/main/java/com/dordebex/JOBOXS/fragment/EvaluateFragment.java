/*
 * Shows one or two order rating panels, picked by the user type read through Tool.getValue, and
 * submits the current user's rating for the order. onCreateView adds each panel as a child
 * fragment that shares the order_num argument and reports back through isEvaluate, which shows or
 * hides the commit layout. A click reads the entity from the panel matching the user type and
 * posts it with the session fields; onSuccess and onFail close the progress dialog that the click
 * opened. For B users the commit layout appears only if setFollowID has stored their id before a
 * panel reports that no evaluation exists.
 */
package com.dordebex.JOBOXS.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.EvaluateEntity;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.MyDialogUtil;
import com.dordebex.JOBOXS.util.Tool;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateFragment extends BaseFragment implements EvaluateView.IsEvaluateListener,HTTPRequestUtil.HTTPListener, View.OnClickListener{

	private View view;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private EvaluateView guest;
	private EvaluateView rising;
	private FrameLayout guest_evaluate;
	private FrameLayout rising_evaluate;
	private Button commitEvaluate;
	private View land_line;
	/**
	 * Compared with the stored user_id in isEvaluate, so it must be set through setFollowID before
	 * the panels finish loading.
	 */
	private String rising_follower_id="";//存放当前订单响应者ID
	private ProgressDialog dialog;
	
	public EvaluateFragment(){
		fm=null;
		ft=null;
		dialog=null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.evaluate_view, container,false);

		initEvaluateView();//初始化评价面板
		initCommit();//初始化提交评价控件
		
		return view;
	}

	private void initEvaluateView() {
		land_line = view.findViewById(R.id.land_line);//横线
		guest_evaluate = (FrameLayout) view.findViewById(R.id.guest_evaluate);//客户评价
		rising_evaluate = (FrameLayout) view.findViewById(R.id.rising_evaluate);//日先评价
		
		// One Bundle instance is given to both panels; this fragment's own arguments must already
		// contain order_num.
		Bundle bundle=new Bundle();//跟随订单编号
		bundle.putString("order_num", getArguments().getString("order_num"));
		// C and D users get only the rising panel and A users only the guest panel, while every
		// other type, B included, gets both, each filling its own FrameLayout.
		if (Tool.getValue("user_type").equals("D")||Tool.getValue("user_type").equals("C")) {
			guest_evaluate.setVisibility(View.GONE);
			land_line.setVisibility(View.GONE);
			rising=new EvaluateView();//添加日先评价

		}else if(Tool.getValue("user_type").equals("A")){
			rising_evaluate.setVisibility(View.GONE);
			land_line.setVisibility(View.GONE);
			guest=new EvaluateView();//添加客户评价
		}else{
			guest=new EvaluateView();//添加客户评价
			rising=new EvaluateView();//添加日先评价
		}

		fm=getChildFragmentManager();
		if(guest!=null){
			guest.setListener(this);//设置监听器
			guest.setArguments(bundle);//绑定订单参数
			// Each panel is committed in its own transaction so that either can be added without
			// the other.
			ft=fm.beginTransaction();
			ft.replace(R.id.guest_evaluate, guest);
			ft.commit();
		}
		if(rising!=null){
			rising.setListener(this);//设置监听器
			rising.setArguments(bundle);//绑定订单参数
			// Must run before the transaction, because the panel reads this flag in onCreateView
			// to pick its label and its JSON key.
			rising.setOtherEditView();
			ft=fm.beginTransaction();
			ft.replace(R.id.rising_evaluate, rising);
			ft.commit();
		}
	}

	private void initCommit() {
		commitEvaluate=(Button) view.findViewById(R.id.commitEvaluate);
		commitEvaluate.setOnClickListener(this);
	}
	
	@Override//IsEvaluateListener接口方法
	public void isEvaluate(boolean isEvaluate) {
		// Either panel may call this; for user types other than A and B a false value leaves the
		// layout unchanged.
		if(isEvaluate){//已评价>>隐藏评价按钮
			view.findViewById(R.id.commitLayout).setVisibility(View.GONE);
		}else{//未评价>>显示评价按钮
			if(Tool.getValue("user_type").equals("A")){
				view.findViewById(R.id.commitLayout).setVisibility(View.VISIBLE);
			}else if(Tool.getValue("user_type").equals("B")){
				//B类用户只有为当前订单响应者时可以评价
				if(Tool.getValue("user_id").equals(rising_follower_id)){
					view.findViewById(R.id.commitLayout).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override//OnClickListener接口方法
	public void onClick(View v) {
		EvaluateEntity entity=null;
		
		// C and D users can see the rising panel but never submit; A submits the guest panel and
		// every other type the rising panel, which initEvaluateView always creates for them.
		if(Tool.getValue("user_type").equals("C")||Tool.getValue("user_type").equals("D")){
			return;
		}else if(Tool.getValue("user_type").equals("A")){
			entity=guest.getEntity();
		}else{
			entity=rising.getEntity();
		}
		
		// getEntity returns null when any of the three scores is zero, e.g. quality 4, delivery 5,
		// service 0.
		if(entity==null){
			Tool.toast("星级评价不能为零");
			return;
		}
		
		dialog=MyDialogUtil.showDialog(getActivity(), "正在评论订单");
		JSONObject json=new JSONObject();
		try {
			json.put("p_version", Define.P_VERSION);
			json.put("user_id", Tool.getValue("user_id"));
			json.put("sessionid", Tool.getValue("sessionid"));
			json.put("order_num", getArguments().getString("order_num"));
			json.put("quality_score", entity.getQuality_score());
			json.put("delivery_score", entity.getDelivery_score());
			json.put("service_score", entity.getService_score());
			json.put("evaluation_content", entity.getEvaluation_content());
			
			HTTPRequestUtil.post(Define.evaluate, json, Define.EVALUATE, 0, 0, this);
		} catch (JSONException e) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	@Override
	public void onSuccess(int link_id, int position, int sub_id, JSONObject json) {
		try {
			if (json.getInt("code") == 10) {// 登录信息已过期
				Tool.toast("登录信息已过期，请重新登录");
			} else if (json.getInt("code") == 1) {// 提交成功
				Tool.toast("提交成功！");
				// On success the button is hidden and the panel the user edited is locked; for
				// types other than A and B no panel is locked.
				isEvaluate(true);
				if(Tool.getValue("user_type").equals("A")){
					guest.setDisenable();
				}else if(Tool.getValue("user_type").equals("B")){
					rising.setDisenable();
				}
			} else {// 提交失败
				Tool.toast("提交失败：" + json.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onFail(int link_id, String msg) {
		Tool.toast("提交失败:" + msg);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void setFollowID(String follower_id) {//设置当前订单的响应者ID
		this.rising_follower_id=follower_id;
	}
	
	@Override
	public void onDestroyView() {
		HTTPRequestUtil.stop(getActivity());
		super.onDestroyView();
	}
	
	
}
