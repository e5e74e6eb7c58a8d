/*
 * Adds nothing to TextView beyond the inflating constructor, giving the detail text its own class.
 */
package com.dordebex.JOBOXS.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 工单详情中的文字
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
