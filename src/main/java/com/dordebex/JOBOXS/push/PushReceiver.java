/*
 * Handles JPush broadcasts, but only while a session id is stored. When a notification arrives, it
 * saves the payload, title and notification id through Tool.commit, sends the ALERTNOTICE
 * broadcast and raises the badge by one. When the user opens a notification, it saves the payload
 * again, starts OrderListView if needed, starts the intent from MyDialogUtil.startNotifyIntent,
 * lowers the badge, and asks MyApplication to pop the activities other than OrderListView.
 */
package com.dordebex.JOBOXS.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.dordebex.JOBOXS.MyApplication;
import com.dordebex.JOBOXS.OrderListView;
import com.dordebex.JOBOXS.util.MyDialogUtil;
import com.dordebex.JOBOXS.util.Tool;

import org.json.JSONException;

/**
 * 自定义接收器
 */
public class PushReceiver extends BroadcastReceiver {
	public static final String ALERTNOTICE = "alert_notice";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if(Tool.getValue("sessionid").equals("")){
			return ;
		}
	    Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Tool.commit("showAlertNotice", "");
	        Tool.commit("AlertNotice", bundle.getString(JPushInterface.EXTRA_EXTRA));
	        Tool.commit("AlertNoticeTitle", bundle.getString(JPushInterface.EXTRA_ALERT));
	        // Bundle.getInt yields 0 when the id extra is absent, so "0" is stored in that case.
	        Tool.commit("NoticeId", String.valueOf(bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID)));
	        //通知事件处理
	        context.sendBroadcast(new Intent(ALERTNOTICE));
	        Tool.addBadge(1);	
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			try {
				Tool.commit("AlertNotice",
		                bundle.getString(JPushInterface.EXTRA_EXTRA));
				// Started only when absent, so opening several notifications does not stack copies
				// of the list screen.
				if(!MyApplication.getInstance().containActivity(OrderListView.class)){
					Intent i = new Intent(context, OrderListView.class);  //自定义打开的界面
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(i);
					}
				// startNotifyIntent can throw JSONException; the badge is then not lowered and no
				// activities are popped.
				Intent intent1=MyDialogUtil.startNotifyIntent();
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent1);	
								Tool.subBadge();
									MyApplication.getInstance().popActivityExceptOne(OrderListView.class);
				
			} catch (JSONException e) {
				 e.printStackTrace();
			}
		}
	}
}
