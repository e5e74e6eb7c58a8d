/*
 * Builds a bar of two tabs, left and right, from RedRelativeLayout buttons that each carry a badge
 * count. Touching a tab down moves the highlight and records it in pos; lifting the touch reports
 * pos to the TabClickListener. canChangeColor can freeze the highlight while pos still follows
 * touches.
 */
package com.dordebex.JOBOXS.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dordebex.JOBOXS.R;

@SuppressLint("ClickableViewAccessibility")
public class RedLinearLayout extends LinearLayout implements View.OnTouchListener {

	/**
	 * Always holds two buttons: index 0 is the left tab and index 1 is the right tab.
	 */
	private RedRelativeLayout[] btns;
	private TabClickListener listener = null;
	private int pos = 0;
	/**
	 * When false, setSelected only records the index and leaves every highlight as it is.
	 */
	private boolean canChange = true;

	public RedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.redtext_bottom, this);
		btns = new RedRelativeLayout[2];
		btns[0] = (RedRelativeLayout) findViewById(R.id.left);
		btns[1] = (RedRelativeLayout) findViewById(R.id.right);
		btns[0].setCenter();
		btns[1].setCenter();
		btns[0].setOnTouchListener(this);
		btns[1].setOnTouchListener(this);
		// The left tab starts selected, to match pos = 0.
		btns[pos].setSelected(true);
	}

	public void setListener(TabClickListener listener) {
		this.listener = listener;
	}

	public void canChangeColor(boolean can) {
		canChange = can;
	}

	public void showLine() {
		findViewById(R.id.tabLine).setVisibility(View.VISIBLE);
	}

	public void hideLine() {
		findViewById(R.id.tabLine).setVisibility(View.GONE);
	}

	public void setLeftText(String name) {
		btns[0].setText(name);
	}

	public void setRightText(String name) {
		btns[1].setText(name);
	}

	public void setLeftRed(int num) {
		btns[0].setNum(num);
	}

	public int getLeftRed() {
		return btns[0].getNum();
	}

	public void setRightRed(int num) {
		btns[1].setNum(num);
	}

	public int getRightRed() {
		return btns[1].getNum();
	}

	public void setLeftVisible(int visibility) {
		btns[0].setVisible(visibility);
	}

	public void setRightVisible(int visibility) {
		btns[1].setVisible(visibility);
	}

	public void setSelected(int index) {
		// index must be 0 or 1. pos is updated even when the highlight is frozen. For example,
		// with canChange false, selecting 1 leaves tab 0 lit while pos becomes 1; a later
		// selection then un-highlights tab 1, not tab 0.
		if (canChange) {
			btns[pos].setSelected(false);
			btns[index].setSelected(true);
		}
		pos = index;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch on any view other than the two tabs leaves the selection unchanged.
			int index = -1;
			switch (v.getId()) {
			case R.id.left:
				index = 0;
				break;
			case R.id.right:
				index = 1;
				break;
			default:
				break;
			}
			if (index != -1) {
				setSelected(index);
			}
			break;
		case MotionEvent.ACTION_UP:
			// This reports pos as set on touch down. A listener must be set before a touch ends,
			// or this throws NullPointerException.
			listener.clickTab(pos);
			break;
		default:
			break;
		}
		// Returning true consumes every event, so the tab buttons' own touch and click handling
		// never runs.
		return true;
	}

	public interface TabClickListener {
		public void clickTab(int index);
	}
}
