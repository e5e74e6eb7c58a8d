/*
 * Holds the application-wide instance, sets up push, image caching, crash reporting and the HTTP
 * pool at startup, and tracks open activities in a static stack. onCreate stores the instance that
 * getInstance returns, then creates the image disk-cache folder on external storage if it is
 * absent. Activities push themselves on resume and pop themselves on destroy, so the top of the
 * stack is the most recently resumed one, and popActivityExceptOne relies on that order. The two
 * static helpers build request bodies from Define constants and stored values and post them to a
 * caller-supplied listener.
 */
package com.dordebex.JOBOXS;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pgyersdk.crash.PgyCrashManager;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.io.File;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application
{
	private static MyApplication myApplication;
	public static MyApplication getInstance()
	{
		return myApplication;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set first, since activities reach the stack only through getInstance.
		myApplication = this;
		if(activities!=null){
			activities.clear();
		}
		//极光推送初始化
		JPushInterface.init(this);
		//缓存图片存放地址
		String path = Environment.getExternalStorageDirectory() + "/rising/cathe/";
		File file = new File(path);
		if (!file.exists())
		{
			file.mkdirs();
		}
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.diskCache(new UnlimitedDiskCache(file)).build();
		ImageLoader.getInstance().init(configuration);
		//错误日志
		PgyCrashManager.register(this);
		HTTPRequestUtil.setPool(50);
	}
	/***
	 * 获取版本号
	 */
	public static void getVersion(final HTTPRequestUtil.HTTPListener listener)
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("p_version", Define.P_VERSION);
			jsonObject.put("sys_type", Define.SYS_TYPE);
			int version_code = Define.VERSION_CODE;
			// A stored version_code replaces Define.VERSION_CODE in the request, and with none
			// stored the constant is sent.
			if(!TextUtils.isEmpty(Tool.getValue("version_code"))){
				version_code = Integer.parseInt(Tool.getValue("version_code"));
			}
			jsonObject.put("version_code", version_code);
			HTTPRequestUtil.post(Define.version, jsonObject, Define.VERSION, 0, 0, listener);
		}
		catch (JSONException e)
		{
			Tool.toast("网络请求传参失败，请重试");
		}
	}
	/**
	 * 获取公告
	 */
	public static void getNotice(final HTTPRequestUtil.HTTPListener listener)
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("p_version", Define.P_VERSION);
			jsonObject.put("user_id", Tool.getValue("user_id"));
			jsonObject.put("sessionid", Tool.getValue("sessionid"));
			// With no stored last_max_notice_id the request asks from 0.
			int num = 0;
			if(!TextUtils.isEmpty(Tool.getValue("last_max_notice_id"))){
				num = Integer.parseInt(Tool.getValue("last_max_notice_id"));
			}
			jsonObject.put("last_max_notice_id",num);
			HTTPRequestUtil.post(Define.notice, jsonObject, Define.NOTICE, 0, 0, listener);
		}
		catch (JSONException e)
		{
			Tool.toast("网络请求传参失败，请重试");
		}
	}
	private static Stack<Activity> activities;

	public void popActivity(Activity activity)
	{
		if (activity != null)
		{
			// Popping also finishes the activity, so this both closes a screen and drops it from
			// the stack.
			activity.finish();
			if (activities != null)
			{
				activities.remove(activity);
			}
		}
	}

	public void popActivityExceptOne(Class<?> cls)
	{
		if (activities != null)
		{
			// Pops from the top until an activity of class cls is on top, and if none is present
			// every activity is popped. popActivity removes each entry, so the loop advances, and
			// a null entry ends it. For example, with A, B, C pushed in that order and cls of B's
			// class, only C is finished.
			while (!activities.isEmpty())
			{
				Activity activity = activities.lastElement();
				if (activity != null)
				{
					if (activity.getClass().equals(cls))
					{
						break;
					}
					popActivity(activity);
				}
				else
				{
					break;
				}
			}

		}
	}

	/**
	 * The stack is created lazily. An activity that resumes again moves to the top, so each one
	 * has a single entry.
	 */
	public void pushActivity(Activity activity)
	{
		if (activities == null)
		{
			activities = new Stack<Activity>();
		}
		activities.remove(activity);
		activities.add(activity);
	}

	public boolean containActivity(Class<?> cls)
	{
		if (activities != null)
		{
			for (Activity activity : activities)
			{
				if (activity.getClass().equals(cls))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void clearActivities()
	{
		activities.clear();
		activities = null;
	}
}
