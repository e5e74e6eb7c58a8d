/*
 * Shows the app's alert and progress dialogs. showNoticeDialog turns a pending push message saved
 * in preferences (AlertNotice as JSON, AlertNoticeTitle as its text) into an order-update dialog
 * whose positive button opens the order screen, and startNotifyIntent builds that screen's Intent
 * and marks the message as used. One static field holds the notice dialog, so only one is on
 * screen at a time. showDialog returns a progress dialog for its caller to dismiss, and
 * showModifyDialog offers to open the user-info editor for an account.
 */
package com.dordebex.JOBOXS.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Window;

import cn.jpush.android.api.JPushInterface;

import com.dordebex.JOBOXS.EditUserInfoView;
import com.dordebex.JOBOXS.MyApplication;
import com.dordebex.JOBOXS.OrderInfoView;
import com.dordebex.JOBOXS.OrderListView;
import com.dordebex.JOBOXS.entity.OrderEntity;
import com.dordebex.JOBOXS.entity.PersonInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDialogUtil {


    /**
     * Returns without showing anything when showAlertNotice is "true" or no message is pending;
     * throws JSONException when the stored message lacks msg_type or order_num or is not valid
     * JSON.
     */
    public static void showNoticeDialog(final Activity activity) throws JSONException {
        String showAlert = LocalSharePreferences.getValue(activity, "showAlertNotice");
        final String msg = LocalSharePreferences.getValue(activity, "AlertNotice");
        if(showAlert.equals("true")||msg.equals("")){
            return;
        }
        // The Intent is built before the dialog appears, so the message is marked used at once:
        // cancelling still discards it, and a later call returns early.
        final Intent intent = startNotifyIntent();
        // An older notice dialog still on screen is closed first, so the new one replaces it.
        if(dialog!=null&&dialog.isShowing()){
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
            dialog=null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("订单更新");
        builder.setMessage(LocalSharePreferences.getValue(activity, "AlertNoticeTitle"));
        builder.setPositiveButton("点击查看", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(intent);
                dialog.dismiss();
                MyApplication.getInstance().popActivityExceptOne(OrderListView.class);
                // Integer.parseInt throws NumberFormatException if the stored NoticeId is not a
                // whole number.
                JPushInterface.clearNotificationById(activity, Integer.parseInt(Tool.getValue("NoticeId")));
                Tool.subBadge();
                // Clearing the static field stops the next call from dismissing a dialog that is
                // already gone.
                MyDialogUtil.dialog=null;
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MyDialogUtil.dialog=null;
            }
        });
        dialog=builder.create();
        dialog.show();
    }

    public static Intent startNotifyIntent() throws JSONException {
        String msg = LocalSharePreferences.getValue(MyApplication.getInstance(), "AlertNotice");
        // Both keys are reset before parsing, so a message that fails to parse is discarded too.
        LocalSharePreferences.commit(MyApplication.getInstance(), "AlertNotice", "");
        LocalSharePreferences.commit(MyApplication.getInstance(), "showAlertNotice", "true");
        final JSONObject json = new JSONObject(msg);
        int pos = 0;
        // Chooses the tab index sent as "pos": ORDER_NEW_PHOTO and ORDER_CHECK_PHOTO give 1,
        // ORDER_EVALUATE gives 2, and any other type keeps 0.
        switch (json.getString("msg_type")) {
            case "ORDER_NEW_PHOTO":
                pos = 1;
                break;
            case "ORDER_CHECK_SERVICE_PROVIDER":
                break;
            case "ORDER_CHECK_PHOTO":
                pos = 1;
                break;
            case "ORDER_NEW_STATUS":
                break;
            case "ORDER_EVALUATE":
                pos = 2;
                break;
            default:
                break;
        }
        // Only the order number is set, so OrderInfoView receives no other order details from
        // here.
        OrderEntity order = new OrderEntity();
        order.setOrder_ID(json.getString("order_num"));
        Intent intent = new Intent(MyApplication.getInstance(), OrderInfoView.class);
        intent.putExtra("pos", pos);
        intent.putExtra("orderEntity", order);
        return intent;
    }

    /**
     * The back button can cancel it but touches outside cannot; the caller owns the returned
     * dialog and dismisses it.
     */
    public static ProgressDialog showDialog(Context context,String msg){
        ProgressDialog myDialog = new ProgressDialog(context);
        myDialog.setMessage(msg);
        // Window features must be requested before the dialog's content is set, which show does,
        // so this call has to come before show.
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.setCancelable(true);
        myDialog.show();
        return myDialog;
    }

    public static void showModifyDialog(final Activity activity, String msg,final String account){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PersonInfo.getInstance(activity);
                // Opens EditUserInfoView with regist false, unpass true and the given account.
                Intent intent = new Intent(activity,EditUserInfoView.class);
                intent.putExtra("regist", false);
                intent.putExtra("unpass", true);
                intent.putExtra("account", account);
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    /**
     * Holds the notice dialog now on screen, or null; one reference shared by every activity that
     * calls showNoticeDialog.
     */
    private static AlertDialog dialog=null;
}
