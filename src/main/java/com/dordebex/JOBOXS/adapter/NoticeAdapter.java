/*
 * One adapter serves two row types: notices, shown as title and publish time, and photos, shown as
 * step name and photo type name. The constructor used sets from and fills only one of the two
 * lists, and from then decides both the row count and the text. The second constructor therefore
 * needs a nonzero from; with 0 it would read the notice list, which stays null.
 */
package com.dordebex.JOBOXS.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.entity.NoticeEntity;
import com.dordebex.JOBOXS.entity.PhotoEntity;

import java.util.List;

public class NoticeAdapter extends BaseAdapter {

	private Context context;
	private List<NoticeEntity> noticeEntities;
	private List<PhotoEntity> photos;
	/**
	 * 0 selects noticeEntities; any other value selects photos.
	 */
	private int from; 

	public NoticeAdapter(Context context, List<NoticeEntity> noticeEntities) {
		from = 0;
		this.context = context;
		this.noticeEntities = noticeEntities;
	}
	
	public NoticeAdapter(Context context,List<PhotoEntity> photos,int from){ 
		this.from = from;
		this.context = context;
		this.photos = photos; 
	}
	@Override
	public int getCount() {
		
		// Counts whichever list from selects; the other list is null.
		return from==0?noticeEntities.size():photos.size();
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
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_notice, null);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.item_notice_title);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.item_notice_time);

			convertView.setTag(viewHolder);
		}
		// The divider is hidden on row 0 so lines appear only between rows, and it is set again on
		// every bind because views are recycled.
		if (position==0) {
			convertView.findViewById(R.id.noticeLine).setVisibility(View.GONE);
		}else{
			convertView.findViewById(R.id.noticeLine).setVisibility(View.VISIBLE);
		}
	
		if (from == 0) {
			viewHolder.title.setText(noticeEntities.get(position).getTitle());
			viewHolder.time.setText(noticeEntities.get(position)
					.getPublish_time());
		}else {
			viewHolder.title.setText(photos.get(position).getStep_name());
			viewHolder.time.setText(photos.get(position).getPhoto_type_name());
		}

		return convertView;
	}

	class ViewHolder {
		TextView title, time;
	}
}
