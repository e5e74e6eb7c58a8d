/*
 * Adapts a list of PhotoEntity items into rows that each show a type name and, unless from is 1, a
 * square thumbnail. The constructor computes one shared LayoutParams from the screen width.
 * getView applies it only to newly inflated rows and reuses views through a ViewHolder kept in the
 * view tag. The thumbnail is the first non-empty photo found across an entity's image groups,
 * loaded through the shared ImageLoader. Otherwise it is the first group's background, or a plain
 * color when there are no groups.
 */
package com.dordebex.JOBOXS.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.entity.PhotoEntity;
import com.dordebex.JOBOXS.util.PhotoUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.util.List;

public class PhotoListViewAdapter extends BaseAdapter{
	private List<PhotoEntity> list;
	/**
	 * When 1, rows are text-only with the image hidden; any other value shows thumbnails.
	 */
	private int from;
	private LayoutInflater inflater;
	/**
	 * One params instance is shared by every row's ImageView, so all cells get the same size
	 * computed once.
	 */
	private RelativeLayout.LayoutParams params;
	public PhotoListViewAdapter(Activity context,List<PhotoEntity> list,int from){
		this.list=list;
		this.from=from;
		inflater=LayoutInflater.from(context);
		DisplayMetrics dm=new DisplayMetrics();
		// Example: on a 1080 px wide screen where Tool.dip2px returns 192 for 64, each side is
		// (1080-192)/3 = 296 px.
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// three square thumbnails per row
		params=new RelativeLayout.LayoutParams((dm.widthPixels-Tool.dip2px(context, 64))/3,(dm.widthPixels-Tool.dip2px(context, 64))/3);
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh inflation sets up the holder and layout params; a recycled view already
		// carries both in its tag.
		if (convertView == null) {
			convertView =  inflater.inflate(R.layout.photo_listview_item, parent,
					false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.photo_image);
			holder.photo_text = (TextView) convertView
					.findViewById(R.id.photo_text);
			holder.image.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.photo_text.setText(list.get(position).getPhoto_type_name());
        if(from==1){
        	holder.image.setVisibility(View.GONE);
        	holder.photo_text.setGravity(Gravity.CENTER_VERTICAL);
		}else {
			// A new options object is built on every call, using the same color resource that the
			// empty-state branch shows.
			DisplayImageOptions options = PhotoUtil.getNormalOptions(R.color.searchViewLine);
			if(list.get(position).getImages().size()>0){
				boolean show=false; 
				// show the first available photo, otherwise fall back to the background
				for (int i = 0; i < list.get(position).getImages().size(); i++) {
					if(list.get(position).getImages().get(i).getImageEntities().size()>0){
						// Only the first image entity of each group is checked; an empty photo
						// string moves the search on to the next group.
						if (!list.get(position).getImages().get(i).getImageEntities().get(0).getPhoto().equals("")) {
				               String str=list.get(position).getImages().get(i).getImageEntities().get(0).getPhoto();
				               if (str.contains("http")) {
				            	   ImageLoader.getInstance().displayImage(str,holder.image, options);
							  }else {
								  ImageLoader.getInstance().displayImage("file://" + str, holder.image, options);
							  }
				               show=true;
				               break;
								
						}
					}
				}	
				// Reached when no group had a usable first photo; getImages() is non-empty in this
				// branch, so get(0) is in range.
				if (!show) {
					ImageLoader.getInstance().displayImage(list.get(position).getImages().get(0).getBackgound(), holder.image, options);
				}
							
			}else {
	          // With no image groups the color resource is set directly instead of going through
	          // the loader.
	          holder.image.setImageResource(R.color.searchViewLine);
			}
		}
		return convertView;
	}
	class ViewHolder {
		ImageView image;
		TextView photo_text;
	}

}
