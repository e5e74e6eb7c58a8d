/*
 * Keeps string settings in the private "rising" preferences file: commit writes one key
 * synchronously, getValue reads one with "" as the fallback, and clear wipes the whole file. Each
 * method does nothing with a null context.
 */
package com.dordebex.JOBOXS.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSharePreferences {

	//提交数据
	public static boolean commit(Context context, String key, String value){
		// Returns false only when context is null, otherwise true after the write.
		if(context!=null){
			SharedPreferences preferences = context.getSharedPreferences("rising", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
			return true;
		}else{
			return false;
		}
		
	}
	//获取数据
	public static String getValue(Context context, String key){
		if(context==null){
			return "";
		}
		SharedPreferences preferences = context.getSharedPreferences("rising", Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}
	//清空
	public static void clear(Context context){
		if(context!=null){
			SharedPreferences preferences = context.getSharedPreferences("rising", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		}
	}
}
