/*
 * Behaves exactly as ViewPager; only the inflating constructor is declared, so layouts can name
 * this class.
 */
package com.dordebex.JOBOXS.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 工单详情的页面切换
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
