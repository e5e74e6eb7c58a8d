/*
 * Pairs a tab label with a badge TextView that shows a number. The badge text is written by setNum
 * and parsed back by getNum, and setVisible shows or hides the badge alone.
 */
package com.dordebex.JOBOXS.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordebex.JOBOXS.R;

public class RedRelativeLayout extends RelativeLayout {

	private TextView tab;
	private TextView red;

	public RedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.redtext, this);
		tab = (TextView) findViewById(R.id.tab);
		red = (TextView) findViewById(R.id.red);
	}

	public void setStyle() {
		tab.setTextColor(Color.parseColor("#585858"));
		// A plain float size is taken in sp.
		tab.setTextSize(16);
	}

	public void setCenter() {
		LayoutParams params = (LayoutParams) tab.getLayoutParams();
		// Centers the label horizontally inside this layout.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		tab.setLayoutParams(params);
	}

	public void setText(String string) {
		tab.setText(string);
	}

	public void setNum(int num) {
		red.setText(String.valueOf(num));
	}
	
	public int getNum(){
		// An empty badge counts as 0. Any other text must parse as an int, or Integer.parseInt
		// throws NumberFormatException.
		return red.length()==0?0:Integer.parseInt(red.getText().toString().trim());
	}

	public void setVisible(int visibility) {
		// Takes a View visibility constant (VISIBLE, INVISIBLE or GONE).
		red.setVisibility(visibility);
	}
}
