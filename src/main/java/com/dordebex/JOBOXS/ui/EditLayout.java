/*
 * Wraps an inflated EditText and sets it up once from layout attributes: a left icon and a hint
 * come from the ReddotRelativeLayout styleable, and two raw boolean attributes show or hide the
 * code button and the underline. After construction, callers use the setters to change the icon,
 * hint, input type or cursor, and getText to read the trimmed input.
 */
package com.dordebex.JOBOXS.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dordebex.JOBOXS.R;

public class EditLayout extends RelativeLayout {
	
	private EditText edit;
	private int leftSrcId = 0;

	public EditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.layout_edit, this);
		edit = (EditText) findViewById(R.id.edit);
		// A value of 0 means unset, and that step is skipped.
		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.ReddotRelativeLayout);
		if (typed != null) {
			leftSrcId = typed.getResourceId(R.styleable.ReddotRelativeLayout_leftSrc, 0);
			if (leftSrcId != 0) {
				edit.setCompoundDrawablesWithIntrinsicBounds(leftSrcId, 0, 0, 0);
			}
			
			int hintId = typed.getResourceId(R.styleable.ReddotRelativeLayout_Text, 0);
			if (hintId != 0) {
				edit.setHint(hintId);
			}
			
			// This and showLine are read straight from the AttributeSet, not from the TypedArray,
			// so each defaults to false and its view is set GONE unless the XML sets it true.
			boolean showVerify = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/com.dordebex.JOBOXS", "showVerify", false);
			if (showVerify) {
				findViewById(R.id.getCode).setVisibility(View.VISIBLE);
			}else {
				findViewById(R.id.getCode).setVisibility(View.GONE);
			}
			
			boolean showLine = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/com.dordebex.JOBOXS", "showLine", false);
			if (showLine) {
				findViewById(R.id.editLine).setVisibility(View.VISIBLE);
			}else {
				findViewById(R.id.editLine).setVisibility(View.GONE);
			}
			// The TypedArray must not be read after this call, so every styleable read comes
			// before it.
			typed.recycle();
		}
	}

	public String getText() {
		// Text is trimmed, so "  abc " comes back as "abc" and blank input as an empty string.
		return edit.getText().toString().trim();
	}

	public void setText(String text) {
		edit.setText(text);
		// Setting text from code also makes the field read-only, and nothing in this class enables
		// it again.
		edit.setEnabled(false);
	}

	public void setHint(int resId) {
		edit.setHint(resId);
	}

	public void setDrawableLeft(int resId) {
		leftSrcId = resId;
		// A resId of 0 is stored, but the icon already on the field stays in place.
		if (leftSrcId != 0) {
			edit.setCompoundDrawablesWithIntrinsicBounds(leftSrcId, 0, 0, 0);
		}
	}

	public void setPhoneType() {
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public void setEmailType() {
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);		
	}

	public void setSelection(int pos) {
		// pos must lie within the current text length, otherwise EditText throws
		// IndexOutOfBoundsException.
		edit.setSelection(pos);
	}
}
