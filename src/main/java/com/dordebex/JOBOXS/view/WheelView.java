/*
 * A vertical picker that draws strings around a centre band and lets the user drag or fling them,
 * always settling with one item inside the band. Its only scroll state is offset in pixels: drags
 * change it directly, a Scroller animates it after release, and computeScroll copies each animated
 * value back before redrawing. onDraw and getSelected both find the item by rounding offset to the
 * nearest row height.
 */
package com.dordebex.JOBOXS.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.dordebex.JOBOXS.R;

import java.util.ArrayList;

/**
 * 滚轮单选：拖动或快速滑动后停在某一项，中间两条线之间的为选中项
 */
public class WheelView extends View {

	private ArrayList<String> data = new ArrayList<String>();
	private int normalTextColor, selectedTextColor, lineColor;
	private float normalTextSize, selectedTextSize, lineHeight;
	/**
	 * 每一项的高度
	 */
	private int unitHeight;
	/**
	 * 可见的项数
	 */
	private int itemNumber;
	/**
	 * When false, touches go to View's own handling and the wheel cannot be moved by hand;
	 * setDefault still works.
	 */
	private boolean isEnable;
	/**
	 * 滚动距离，第i项居中时为i * unitHeight
	 */
	private float offset = 0;
	private float lastY;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Scroller scroller;
	private VelocityTracker tracker;
	/**
	 * Fling speeds in pixels per second from ViewConfiguration: slower releases snap instead,
	 * faster ones are capped.
	 */
	private int minVelocity, maxVelocity;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Each attribute has a default: 14sp and 17sp text, 40dp rows, five visible rows and a 1dp
		// line.
		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
		normalTextColor = typed.getColor(R.styleable.WheelView_normalTextColor, 0xff999999);
		normalTextSize = typed.getDimension(R.styleable.WheelView_normalTextSize, 14 * dm.scaledDensity);
		selectedTextColor = typed.getColor(R.styleable.WheelView_selectedTextColor, 0xff333333);
		selectedTextSize = typed.getDimension(R.styleable.WheelView_selectedTextSize, 17 * dm.scaledDensity);
		unitHeight = typed.getDimensionPixelSize(R.styleable.WheelView_unitHight, (int) (40 * dm.density));
		itemNumber = typed.getInt(R.styleable.WheelView_itemNumber, 5);
		lineColor = typed.getColor(R.styleable.WheelView_lineColor, 0xffdddddd);
		lineHeight = typed.getDimension(R.styleable.WheelView_lineHeight, dm.density);
		isEnable = typed.getBoolean(R.styleable.WheelView_isEnable, true);
		typed.recycle();
		paint.setTextAlign(Paint.Align.CENTER);
		scroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		minVelocity = config.getScaledMinimumFlingVelocity();
		maxVelocity = config.getScaledMaximumFlingVelocity();
	}

	/**设置数据，选中第一项*/
	public void setData(ArrayList<String> data) {
		// The caller's list is copied, and any running animation is stopped so it cannot move over
		// the new data.
		this.data = new ArrayList<String>(data);
		scroller.forceFinished(true);
		offset = 0;
		invalidate();
	}

	/**选中第index项，超出范围时不变*/
	public void setDefault(int index) {
		if (index < 0 || index >= data.size()) {
			return;
		}
		scroller.forceFinished(true);
		offset = index * unitHeight;
		invalidate();
	}

	/**选中项的位置，滚动中为将要停下的项；没有数据时为0*/
	public int getSelected() {
		// While a fling or snap runs, its final Y already sits on an item, so this is the item it
		// will stop at.
		return indexAt(scroller.isFinished() ? offset : scroller.getFinalY());
	}

	/**选中项的文字，没有数据时为""*/
	public String getSelectedText() {
		return data.isEmpty() ? "" : data.get(getSelected());
	}

	private int indexAt(float y) {
		// Rounds to the nearest item, then clamps into range: 130 / 40 = 3.25 gives 3; with no
		// data the upper bound -1 loses to 0, so 0 comes back.
		int index = Math.round(y / unitHeight);
		return Math.max(0, Math.min(data.size() - 1, index));
	}

	private float clamp(float y) {
		// Keeps drags between the first and last item; with empty data the upper bound is negative
		// and the result is 0.
		return Math.max(0, Math.min((data.size() - 1) * unitHeight, y));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = unitHeight * itemNumber + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		int selected = indexAt(offset);
		for (int i = 0; i < data.size(); i++) {
			// Item i sits i rows below the centre, shifted up by offset, so the item at offset /
			// unitHeight lands on centreY.
			float y = centerY + i * unitHeight - offset;
			if (y < -unitHeight || y > getHeight() + unitHeight) {
				continue;
			}
			paint.setColor(i == selected ? selectedTextColor : normalTextColor);
			paint.setTextSize(i == selected ? selectedTextSize : normalTextSize);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Ascent is negative, so subtracting half of ascent + descent lowers the baseline
			// until the glyphs' middle is on y.
			canvas.drawText(data.get(i), centerX, y - (fm.ascent + fm.descent) / 2, paint);
		}
		paint.setColor(lineColor);
		float top = centerY - unitHeight / 2f;
		float bottom = centerY + unitHeight / 2f;
		// The two lines sit just outside the selected band, one above its top and one below its
		// bottom, each lineHeight thick.
		canvas.drawRect(0, top - lineHeight, getWidth(), top, paint);
		canvas.drawRect(0, bottom, getWidth(), bottom + lineHeight, paint);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnable || data.isEmpty()) {
			return super.onTouchEvent(event);
		}
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touching a moving wheel stops it where it is; computeScroll has already copied that
			// position into offset.
			scroller.forceFinished(true);
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger up lowers event y and raises offset, bringing later items to the
			// centre.
			offset = clamp(offset + lastY - event.getY());
			lastY = event.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracker.computeCurrentVelocity(1000, maxVelocity);
			int velocity = (int) tracker.getYVelocity();
			tracker.recycle();
			tracker = null;
			// A fling keeps its speed but ends exactly on an item; a slow release snaps to the
			// nearest one.
			if (Math.abs(velocity) > minVelocity) {
				// Positive y velocity lowers offset, hence the minus sign; the fling is bounded to
				// the first and last item and its end is then moved to the nearest item.
				scroller.fling(0, (int) offset, 0, -velocity, 0, 0, 0, (data.size() - 1) * unitHeight);
				scroller.setFinalY(indexAt(scroller.getFinalY()) * unitHeight);
			} else {
				// Snaps by the distance to the nearest item: offset 130 with 40px rows scrolls -10
				// to 120.
				scroller.startScroll(0, (int) offset, 0, indexAt(offset) * unitHeight - (int) offset);
			}
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			offset = scroller.getCurrY();
			invalidate();
		}
	}
}
