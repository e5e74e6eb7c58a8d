package com.dordebex.JOBOXS.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.entity.ImageEntity;
import com.dordebex.JOBOXS.util.PhotoUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ImageEntity> imageEntities;
	private FrameLayout.LayoutParams lp;

	public ImageAdapter(Activity context, List<ImageEntity> imageEntities) {
		this.inflater = LayoutInflater.from(context);
		this.imageEntities = imageEntities;
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Splits the screen width minus 12 px of gaps into three squares; a 1080 px screen gives
		// (1080 - 12) / 3 = 356 px.
		lp = new FrameLayout.LayoutParams((dm.widthPixels - 12) / 3,
				(dm.widthPixels - 12) / 3);
	}

	class ViewHolder {
		ImageView iv;
		ImageView image_check;
	}

	@Override
	public int getCount() {
		// Caps the grid at three cells, so entities past index 2 are never shown.
		return imageEntities.size() <= 3 ? imageEntities.size() : 3;
	}

	@Override
	public Object getItem(int position) {
		return imageEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.item_image, parent, false);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.item_image_iv);
			holder.image_check=(ImageView)convertView.findViewById(R.id.image_check);
			holder.iv.setLayoutParams(lp);
			holder.image_check.setLayoutParams(lp);
			convertView.setTag(holder);
		}
		String imageUrl = imageEntities.get(position).getSmall_photo();
		// A path that contains "http" is used as it is. Any other non-empty path is treated as a
		// local file, and an empty path stays empty.
		if (!imageUrl.contains("http") && !imageUrl.equals("")) {
			imageUrl = "file://" + imageUrl;
		}
		DisplayImageOptions options = PhotoUtil.getNormalOptions(R.color.searchViewLine);
		ImageLoader.getInstance().displayImage(imageUrl, holder.iv, options);

		// The placeholder is set after the load call, so an empty path always ends with the
		// add-photo image.
		if (imageUrl.equals("")) {
			holder.iv.setImageResource(R.drawable.photo_add_sel);
		}
		if (Tool.getValue("user_type").equals("A") || Tool.getValue("user_type").equals("E")) {
			holder.image_check.setVisibility(View.GONE);
		}else{
			// Statuses 1 and 3 share the pass mark, 2 and 4 share the reject mark, and 0 or any
			// other value hides the overlay.
			switch (imageEntities.get(position).getPhoto_status()) {
			case 0://非日程师节点图片
				holder.image_check.setVisibility(View.GONE);
				break;
			case 1://门店经理已通过
				holder.image_check.setVisibility(View.VISIBLE);
				holder.image_check.setImageResource(R.drawable.photo_access);
				break;
			case 2://门店经理已退回
				holder.image_check.setVisibility(View.VISIBLE);
				holder.image_check.setImageResource(R.drawable.photo_reject);
				break;
			case 3://管理员已通过
				holder.image_check.setVisibility(View.VISIBLE);
				holder.image_check.setImageResource(R.drawable.photo_access);
				break;
			case 4://管理员已退回
				holder.image_check.setVisibility(View.VISIBLE);
				holder.image_check.setImageResource(R.drawable.photo_reject);
				break;
			default:
				holder.image_check.setVisibility(View.GONE);
				break;
			}
		}
		return convertView;
	}
}
