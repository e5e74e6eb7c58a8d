/*
 * Static helpers shared by the app: soft keyboard show and hide, a preference store reached
 * through the application instance, one reused toast, date and dp conversions, a network check,
 * raw file reading and a launcher badge count. The badge methods keep their running total as a
 * string under "pushBadge" in that store and push the same number to Badges. clearData reads the
 * values it must keep before the store is wiped, then writes them back.
 */
package com.dordebex.JOBOXS.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dordebex.JOBOXS.MyApplication;
import com.dordebex.JOBOXS.badge.Badges;
import com.dordebex.JOBOXS.badge.BadgesNotSupportedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class Tool {

	/**
	 * Created once with the application context and afterwards only given new text, so a later
	 * message replaces the visible one instead of queueing behind it.
	 */
	private static Toast toast = null;

	/**隐藏输入软键盘*/
	public static void hideSoftInput(Activity act){
		// A missing or closing activity is ignored, and so is an activity with no focused view,
		// because the window token and target view come from the focused view.
		if(act==null||act.isFinishing()){
			return;
		}
		View focus = act.getCurrentFocus();
		if(focus==null){
			return;
		}
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0); 
	}
	
	/**显示输入软键盘*/
	public static void showSoftInput(Activity act){
		if(act==null||act.isFinishing()){
			return;
		}
		View focus = act.getCurrentFocus();
		if(focus==null){
			return;
		}
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(focus,0);
	}
	
	/**往share中提交数据*/
	public static void commit(String key, String value){
		if(MyApplication.getInstance()!=null){
			LocalSharePreferences.commit(MyApplication.getInstance(), key, value);
		}
	}
	
	/**获取share中的值,防空指针*/
	public static String getValue(String key){
		// When the application instance is null this returns "" instead of null, so callers can
		// call equals on the result.
		return MyApplication.getInstance()==null?""
				:LocalSharePreferences.getValue(MyApplication.getInstance(), key);
	}

	/**复用同一个toast,同一时间只显示一条toast*/
	public static void toast(String msg){
		if(MyApplication.getInstance()!=null){
			if(toast==null){
				toast = Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT);
			}else{
				toast.setText(msg);
			}
			toast.show();
		}
	}
	
	/**将秒级时间戳转换为日期格式:yyyy/MM/dd*/
	public static String changeTimeStamp(long timeStamp){
		// Seconds become milliseconds for Date: 86400 becomes 86400000, one day after the epoch,
		// formatted in the device's default time zone.
		long time = timeStamp * 1000l;
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		return sdf.format(date);
	}
	
	/**清除用户数据,保留账号、推送token和最后一次通知id*/
	public static void clearData(Context context) {
		// last_max_notice_id is kept only when notice_is_new is exactly "false"; in every other
		// case it is written back as "".
		String account = getValue("account");
		String channelId = getValue("push_token");
		String last_max_notice_id = "";
		String isNew = getValue("notice_is_new");
		if(isNew.equals("false")){
			last_max_notice_id = getValue("last_max_notice_id");
		}
		LocalSharePreferences.clear(context);//清空缓存
		// Runs after the wipe and commits "" to pushBadge, so the badge counter starts empty; the
		// kept values are written after both steps.
		Tool.clearBadge();//清空系统消息数
		commit("account", account);
		commit("push_token", channelId);
		commit("last_max_notice_id", last_max_notice_id);//保存最后一次通知id
		DataBaseHelper dataBaseHelper = new DataBaseHelper(context, "rising.db");
		dataBaseHelper.delete(context,"rising.db");//删除数据库
	}
	
	/**网络连接判断*/
	public static boolean isNetworkAvailable(Context context){
		// Returns true at the first network in CONNECTED state, and false when the service or the
		// list is null or none is connected.
		ConnectivityManager mgr=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(mgr!=null){
			NetworkInfo[] info=mgr.getAllNetworkInfo();
			if(info!=null){
				for(int i=0;i<info.length; i++){
					if(info[i].getState()==NetworkInfo.State.CONNECTED){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**dp转px*/
	public static int dip2px(Context context, float dipValue){
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 3dp at density
		// 1.5 gives 4.5 + 0.5 = 5.0, so 5.
		return (int) (dipValue*scale + 0.5f);
	}
	
	/**以ISO-8859-1编码读取文件内容*/
	public static String InputStreamTOString(Context context, String path) throws Exception{  
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(path));
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
			byte[] data = new byte[4096];  
			int count = -1;  
			// Copies 4096-byte chunks until read returns -1 at the end of the file; the finally
			// block closes the stream even when reading throws.
			while((count = in.read(data)) > 0){  
				outStream.write(data, 0, count);  
			}  
			// ISO-8859-1 maps each byte to exactly one char, so every byte value comes through
			// unchanged.
			return new String(outStream.toByteArray(),"ISO-8859-1");  
		}finally{
			if(in!=null){
				in.close();
			}
		}
	}

	/**
	 * 只要有新消息就调用,属性值自动加count
	 * */
	public static void addBadge(int count) {
		try {
			// A count of zero or less changes nothing; an empty stored value counts as zero, so ""
			// plus 3 stores "3" and a later 2 stores "5".
			if (count > 0) {
				String num = getValue("pushBadge");
				if (num.equals("")) {
					num = String.valueOf(count);
				} else {
					num = String.valueOf(Integer.parseInt(num) + count);
				}
				commit("pushBadge", num);
				// The total is committed before this call, so it is kept even when the launcher
				// throws BadgesNotSupportedException.
				Badges.setBadge(MyApplication.getInstance(),
						Integer.parseInt(num));
			}
		} catch (BadgesNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用户查看了消息调用此方法,属性值自动减1
	 * */
	public static void subBadge() {
		try {
			String num = getValue("pushBadge");
			// An empty counter, as left by clearBadge, is not decremented; "5" becomes "4".
			if (!num.equals("")) {
				num = String.valueOf(Integer.parseInt(num) - 1);
				commit("pushBadge", num);
				Badges.setBadge(MyApplication.getInstance(),
						Integer.parseInt(num));
			}
		} catch (BadgesNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**清空系统消息数*/
	public static void clearBadge() {
		try {
			// Stores "" rather than "0", which addBadge reads as zero and subBadge skips.
			commit("pushBadge", "");
			Badges.setBadge(MyApplication.getInstance(), 0);
		} catch (BadgesNotSupportedException e) {
			e.printStackTrace();
		}
	}
}
