/*
 * Centres a TextView's left drawable and its text together as one horizontal block by shifting the
 * canvas before the TextView draws.
 */
package com.dordebex.JOBOXS.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 左侧图标和文字作为一个整体水平居中
 */
public class DrawableCenterTextView extends TextView {

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The body is drawn from the left edge and shifted in onDraw, so the text must not be
		// centred a second time.
		if (getCompoundDrawables()[0] != null) {
			setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable left = getCompoundDrawables()[0];
		if (left != null) {
			float bodyWidth = left.getIntrinsicWidth() + getCompoundDrawablePadding()
					+ getPaint().measureText(getText().toString());
			// Splits the spare width evenly, less the left padding that drawing already starts
			// after: width 200, icon 24, drawable padding 8, text 80 and left padding 10 give (200
			// - 112) / 2 - 10 = 34.
			canvas.translate((getWidth() - bodyWidth) / 2 - getPaddingLeft(), 0);
		}
		super.onDraw(canvas);
	}
}
