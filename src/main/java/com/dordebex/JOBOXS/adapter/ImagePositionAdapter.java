/*
 * Binds one grid cell per ImagePosition: a background image, a caption, and a foreground that
 * shows the position's first photo if it has one. For user types C and D, the foreground starts as
 * an add-photo icon when can_upload_new_pos is true and is transparent otherwise; for other users
 * it is cleared. An empty position cancels any pending load into the foreground and hides the
 * status overlay. Otherwise the first ImageEntity's small photo is loaded, with a review-status
 * overlay for users other than A and E.
 */
package com.dordebex.JOBOXS.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.entity.ImagePosition;
import com.dordebex.JOBOXS.util.PhotoUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.util.List;

@SuppressLint("NewApi")
public class ImagePositionAdapter extends BaseAdapter {

	private Context context;
	private List<ImagePosition> imagePositions;
	private boolean can_upload_new_pos;
	private FrameLayout.LayoutParams lp;

	public ImagePositionAdapter(Activity context,
			List<ImagePosition> imagePositions, boolean can_upload_new_pos) {
		super();
		this.context = context;
		this.imagePositions = imagePositions;
		this.can_upload_new_pos = can_upload_new_pos;
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Same square sizing as ImageAdapter: (screen width - 12) / 3 px, applied to the
		// background, foreground and status layers so they overlap exactly.
		lp = new FrameLayout.LayoutParams((dm.widthPixels - 12) / 3,
				(dm.widthPixels - 12) / 3);
	}

	@Override
	public int getCount() {
		return imagePositions.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View
					.inflate(context, R.layout.item_imageposition, null);
			viewHolder = new ViewHolder();
			viewHolder.bg = (ImageView) convertView
					.findViewById(R.id.item_imageposition_bg);
			viewHolder.iv = (ImageView) convertView
					.findViewById(R.id.item_imageposition_iv);
			viewHolder.tv = (TextView) convertView
					.findViewById(R.id.item_imageposition_tv);
			viewHolder.iv_status = (ImageView) convertView
					.findViewById(R.id.item_imageposition_status);
			viewHolder.bg.setLayoutParams(lp);
			viewHolder.iv.setLayoutParams(lp);
			viewHolder.iv_status.setLayoutParams(lp);
			convertView.setTag(viewHolder);
		}

		DisplayImageOptions options = PhotoUtil
				.getNormalOptions(R.color.searchViewLine);
		ImageLoader.getInstance().displayImage(
				imagePositions.get(position).getBackgound(), viewHolder.bg,
				options);
		// The foreground is reset on every bind so a recycled cell does not keep another
		// position's photo before the new load or the empty branch runs.
		if (Tool.getValue("user_type").equals("C")
				|| Tool.getValue("user_type").equals("D")) {
			if (can_upload_new_pos) {
				viewHolder.iv.setImageResource(R.drawable.photo_add_sel);
			} else {
				viewHolder.iv.setImageResource(android.R.color.transparent);
			}
		} else {
			viewHolder.iv.setImageBitmap(null);

		}
		
		if (imagePositions.get(position).isEmpty()) {
			// Cancels a load started for this recycled view's earlier position, so that load
			// cannot finish into an empty cell.
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.iv);
			viewHolder.iv_status.setVisibility(View.GONE);
		}else {
			// Only the first ImageEntity of a position sets the thumbnail and its status.
			String imageUrl = imagePositions.get(position).getImageEntities().get(0).getSmall_photo();
			if (Tool.getValue("user_type").equals("A") || Tool.getValue("user_type").equals("E")) {
				viewHolder.iv_status.setVisibility(View.GONE);
			}else{
				// Statuses 1 and 3 show the pass mark, 2 and 4 show the reject mark, and any other
				// value hides the overlay.
				switch (imagePositions.get(position).getImageEntities().get(0).getPhoto_status()) {
				case 0://非日程师节点图片
					viewHolder.iv_status.setVisibility(View.GONE);
					break;
				case 1://门店经理已通过
					viewHolder.iv_status.setVisibility(View.VISIBLE);
					viewHolder.iv_status.setImageResource(R.drawable.photo_access);
					break;
				case 2://门店经理已退回
					viewHolder.iv_status.setVisibility(View.VISIBLE);
					viewHolder.iv_status.setImageResource(R.drawable.photo_reject);
					break;
				case 3://管理员已通过
					viewHolder.iv_status.setVisibility(View.VISIBLE);
					viewHolder.iv_status.setImageResource(R.drawable.photo_access);
					break;
				case 4://管理员已退回
					viewHolder.iv_status.setVisibility(View.VISIBLE);
					viewHolder.iv_status.setImageResource(R.drawable.photo_reject);
					break;
				default:
					viewHolder.iv_status.setVisibility(View.GONE);
					break;
				}
			}
			if (!imageUrl.contains("http")) {
				imageUrl = "file://" + imageUrl;
			}
			ImageLoader.getInstance().displayImage(imageUrl, viewHolder.iv, options);
		}
		
		viewHolder.tv.setText(imagePositions.get(position).getPosition());
		return convertView;
	}

	class ViewHolder {
		ImageView bg;
		ImageView iv;
		TextView tv;
		ImageView iv_status;
	}
}
