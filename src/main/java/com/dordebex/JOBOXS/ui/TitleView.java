/*
 * Inflates the title bar layout into itself and fills texts and icons from XML attributes. It then
 * wires the two touch areas: the left one calls its listener or falls back to onBackPressed, and
 * the right one calls its listener only. updateRight runs at the end of construction and after
 * each setRightTextView, so the right area's visibility follows its content. The listeners can be
 * set or replaced at any time, because each click reads the current field.
 */
package com.dordebex.JOBOXS.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordebex.JOBOXS.R;

/**
 * 标题栏：左按钮、标题、右按钮。文字和图标可在布局中用item_title、item_title_left、
 * item_title_right、left_src、right_src设置。
 */
public class TitleView extends RelativeLayout {

	private TextView tv_title, tv_left, tv_right;
	private ImageView iv_left, iv_right;
	private RelativeLayout rl_left, rl_right;
	private OnTitleLeftButtonClickListener leftListener;
	private OnTitleRightButtonClickListener rightListener;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.titleview, this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_left = (TextView) findViewById(R.id.tv_left);
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);

		// Attributes come from the app's TextView and ImageView styleables; each TypedArray is
		// recycled before the next is obtained.
		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.TextView);
		// A missing item_title gives null, which leaves the title empty. A missing
		// item_title_right likewise empties the right text, which lets updateRight hide the right
		// button when it has no icon.
		tv_title.setText(typed.getString(R.styleable.TextView_item_title));
		// Without item_title_left the text of the titleview layout stays.
		if (typed.hasValue(R.styleable.TextView_item_title_left)) {
			tv_left.setText(typed.getString(R.styleable.TextView_item_title_left));
		}
		tv_right.setText(typed.getString(R.styleable.TextView_item_title_right));
		typed.recycle();
		// An icon given here replaces the one in the titleview layout.
		typed = context.obtainStyledAttributes(attrs, R.styleable.ImageView);
		Drawable left = typed.getDrawable(R.styleable.ImageView_left_src);
		if (left != null) {
			iv_left.setImageDrawable(left);
		}
		Drawable right = typed.getDrawable(R.styleable.ImageView_right_src);
		if (right != null) {
			iv_right.setImageDrawable(right);
		}
		typed.recycle();

		// Without a listener the left button goes back, like the back key.
		rl_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fallback casts the view's context to Activity, so the view must be created
				// with an Activity context; any other context throws ClassCastException on the
				// tap.
				if (leftListener != null) {
					leftListener.onLeftButtonClick(v);
				} else {
					((Activity) getContext()).onBackPressed();
				}
			}
		});
		rl_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no right listener the tap does nothing.
				if (rightListener != null) {
					rightListener.onRightButtonClick(v);
				}
			}
		});
		// Runs after the attributes are applied, so a right slot with neither text nor icon starts
		// hidden.
		updateRight();
	}

	public void setItemTitle(String title) {
		tv_title.setText(title);
	}

	/**
	 * Passing null or empty text hides the right button unless it has an icon; any non-empty text
	 * shows it again.
	 */
	public void setRightTextView(String text) {
		tv_right.setText(text);
		updateRight();
	}

	public void setLeftBtnListener(OnTitleLeftButtonClickListener listener) {
		this.leftListener = listener;
	}

	public void setRightBtnListener(OnTitleRightButtonClickListener listener) {
		this.rightListener = listener;
	}

	/**
	 * The right button is hidden, and takes no taps, while it has neither text nor icon.
	 */
	private void updateRight() {
		// INVISIBLE, rather than GONE, keeps the area's space in the layout.
		if (tv_right.length() == 0 && iv_right.getDrawable() == null) {
			rl_right.setVisibility(View.INVISIBLE);
		} else {
			rl_right.setVisibility(View.VISIBLE);
		}
	}

	public interface OnTitleLeftButtonClickListener {
		void onLeftButtonClick(View v);
	}

	public interface OnTitleRightButtonClickListener {
		void onRightButtonClick(View v);
	}
}
