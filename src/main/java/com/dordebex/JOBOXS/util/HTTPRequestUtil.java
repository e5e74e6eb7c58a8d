/*
 * Sends JSON POST requests to the server through one shared static AsyncHttpClient and reports
 * each outcome to a caller-supplied HTTPListener. post builds the body and URL and hands the
 * request off; the response handler maps every failure, a null body and a JSON array body to
 * onFail, and only a JSON object to onSuccess. The from, iIndex and jIndex values pass through
 * untouched, so one listener can tell its requests apart. setPool and stop act on the same shared
 * client and so affect every caller.
 */
package com.dordebex.JOBOXS.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dordebex.JOBOXS.MyApplication;
import com.dordebex.JOBOXS.config.Define;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPRequestUtil {

	private static AsyncHttpClient client = new AsyncHttpClient();
	
	public static void setPool(int num){
		// Gives the shared client a fixed pool of num threads, which caps how many requests run at
		// the same time.
		client.setThreadPool(Executors.newFixedThreadPool(num));
	}
	
	public static void post(String url, JSONObject json, final int from,
							final int iIndex, final int jIndex, final HTTPListener listener){
		try {
			StringEntity entity = new StringEntity(json.toString(), "utf-8");
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));//设置请求头
			long timestamp=System.currentTimeMillis();
			// The current time in milliseconds is appended right after the path; for example, url
			// "x?t=" at time 1234 becomes Define.RISING_URL + "x?t=1234", so repeated requests get
			// different URLs.
			String tempURL=Define.RISING_URL+url+String.valueOf(timestamp);
			// Every request is registered under the application instance rather than a caller's
			// context, so stop cancels them only when it is given that same instance.
			client.post(MyApplication.getInstance(), tempURL, entity, "application/json", new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
									  String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString,
							throwable);
					// All three onFailure overloads send the same message, whatever the status
					// code or error body.
					listener.onFail(from, "网络不畅，请求失败");
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
									  Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					listener.onFail(from, "网络不畅，请求失败");
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
									  Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					listener.onFail(from, "网络不畅，请求失败");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					if(response == null){
						listener.onFail(from, "获取数据为空");
					}else{
						listener.onSuccess(from, iIndex, jIndex, response);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONArray response) {
					super.onSuccess(statusCode, headers, response);
					// A JSON array reply counts as a failure, so listeners only ever receive a
					// JSONObject in onSuccess.
					listener.onFail(from, "获取数据为空");
				}

			});
		} catch (UnsupportedEncodingException e) {
			// The listener gets onFail straight away, on the calling thread, and no request is
			// sent.
			listener.onFail(from, "不支持编码异常");
		}
	}

	public static void stop(Context context){
		// true also interrupts requests that are already running.
		client.cancelRequests(context, true);
	}

	public interface HTTPListener{
		void onSuccess(int from, int iIndex, int jIndex, JSONObject json);
		void onFail(int from, String msg);
	}
}
