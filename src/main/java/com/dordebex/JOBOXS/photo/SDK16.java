/*
 * Runs View.postOnAnimation, which requires API level 16 or later.
 */
package com.dordebex.JOBOXS.photo;

import android.annotation.TargetApi;
import android.view.View;

//作用：4.1（API 16）及以上系统调用 View.postOnAnimation
@TargetApi(16)
public class SDK16 {
	public static void postOnAnimation(View view, Runnable r) {
		view.postOnAnimation(r);
	}
}
