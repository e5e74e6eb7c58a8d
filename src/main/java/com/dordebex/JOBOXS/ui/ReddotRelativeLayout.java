/*
 * Builds a settings-style row with a title, a value shown as text or as a circular photo, a right
 * arrow and a bottom line, all set up from styleable and raw boolean layout attributes. The
 * title's compound drawables hold the left icon and, through setVisible and setGone, an optional
 * dot on the right. After construction, setters change the title, value, photo, line and line
 * count.
 */
package com.dordebex.JOBOXS.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.util.PhotoUtil;

public class ReddotRelativeLayout extends RelativeLayout {

	private TextView tabview;
	private TextView tabData;
	/**
	 * Kept so that setVisible and setGone keep the left icon while they add or remove the dot.
	 */
	private int leftSrcId = 0;

	public ReddotRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.reddottext, this);
		tabview = (TextView) findViewById(R.id.tabText);
		tabData = (TextView) findViewById(R.id.tabData);
		// A value of 0 means unset.
		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.ReddotRelativeLayout);
		if (typed != null) {
			leftSrcId = typed.getResourceId(R.styleable.ReddotRelativeLayout_leftSrc, 0);
			if (leftSrcId != 0) {
				// This draws the left icon with no dot. With no icon set, the title gets no
				// compound drawables at all.
				setGone();
			}
			int color = typed.getResourceId(R.styleable.ReddotRelativeLayout_TextColor, 0);
			if (color != 0) {
				// The attribute is a string resource holding colour text such as "#585858".
				// Malformed text makes Color.parseColor throw IllegalArgumentException.
				tabview.setTextColor(Color.parseColor(context.getString(color)));
			}

			int textId = typed.getResourceId(R.styleable.ReddotRelativeLayout_Text, 0);
			if (textId != 0) {
				tabview.setText(context.getResources().getString(textId));
			}
			color = typed.getResourceId(R.styleable.ReddotRelativeLayout_dataColor, 0);
			if (color != 0) {
				tabData.setTextColor(Color.parseColor(context.getString(color)));
			}
			// getDimension already returns pixels, so COMPLEX_UNIT_PX stops the size from being
			// scaled a second time.
			float size = typed.getDimension(R.styleable.ReddotRelativeLayout_dataSize, 0);
			if (size != 0) {
				tabData.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
			boolean showPhoto = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/com.dordebex.JOBOXS", "showPhoto", false);
			// The photo and the value text take turns: exactly one of them is visible.
			if (showPhoto) {
				findViewById(R.id.tabData).setVisibility(View.GONE);
				findViewById(R.id.editPhoto).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.editPhoto).setVisibility(View.GONE);
				findViewById(R.id.tabData).setVisibility(View.VISIBLE);
			}
			boolean hideArrow = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/com.dordebex.JOBOXS", "hideArrow", false);
			if (hideArrow) {
				// INVISIBLE keeps the arrow's space in the layout, unlike GONE.
				findViewById(R.id.rightArrow).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
			}
			// This runs after hideArrow. goneArrow wins; otherwise the arrow keeps hideArrow's state.
			boolean goneArrow = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/com.dordebex.JOBOXS", "goneArrow", false);
			if (goneArrow) {
				findViewById(R.id.rightArrow).setVisibility(View.GONE);
			} else if (!hideArrow) {
				findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
			}
			color = typed.getResourceId(R.styleable.ReddotRelativeLayout_lineColor, 0);
			if (color != 0) {
				findViewById(R.id.line).setBackgroundColor(Color.parseColor(context.getString(color)));
			}
			boolean showLine = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/com.dordebex.JOBOXS", "showLine", false);
			// The bottom line is hidden unless showLine is true.
			if (showLine) {
				showLine();
			} else {
				hideLine();
			}
			typed.recycle();
		}
	}	

	public void setSingle(boolean single) {
		tabData.setSingleLine(single);
		if (!single) {
			// In multi-line mode the value wraps to at most two lines.
			tabData.setMaxLines(2);
		}
	}

	public void setText(String string) {
		tabview.setText(string);
	}

	public String getText() {
		return tabview.getText().toString().trim();
	}

	public void setVisible() {
		// Keeps the left icon and adds the dot drawable on the right. A leftSrcId of 0 means no
		// left icon.
		tabview.setCompoundDrawablesWithIntrinsicBounds(leftSrcId, 0, R.drawable.customerlist_newstips, 0);
	}

	public void setGone() {
		tabview.setCompoundDrawablesWithIntrinsicBounds(leftSrcId, 0, 0, 0);
	}

	public void setPhoto(String path) {
		ImageView image = (ImageView) findViewById(R.id.editPhoto);
		// Loads the image from the path into the photo view with PhotoUtil's circle options built
		// around the default avatar. The view is visible only when showPhoto was set.
		ImageLoader.getInstance().displayImage(path, image, PhotoUtil.getCircleOptions(R.drawable.new_default_avatar));
	}

	public void setData(String data) {
		tabData.setText(data);
	}

	public String getData() {
		// Returns the value text trimmed, not the title.
		return tabData.getText().toString().trim();
	}

	public void hideLine() {
		findViewById(R.id.line).setVisibility(View.GONE);
	}

	public void showLine() {
		findViewById(R.id.line).setVisibility(View.VISIBLE);
	}


}
