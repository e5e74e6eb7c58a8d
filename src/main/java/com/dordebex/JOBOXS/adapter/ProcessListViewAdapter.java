/*
 * Shows a timeline of process stages with one row per key, where keys fixes the order and map
 * supplies each key's ProcessEntity list. getView colors the first row with the highlight colors
 * and hides the connector line on the last row. It then joins each entity that has a finish time
 * into two parallel multi-line texts: step text in process_text2 and times in process_text3. When
 * an entity carries execute details, the phone number inside the time text becomes a tel: link,
 * and LinkMovementMethod makes it tappable.
 */
package com.dordebex.JOBOXS.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.entity.ProcessEntity;

import java.util.List;
import java.util.Map;

public class ProcessListViewAdapter extends BaseAdapter {
	/**
	 * getView reads the entries through keys.get(position), so every key in keys must exist in
	 * this map.
	 */
	private Map<String, List<ProcessEntity>> map;
	private List<String> keys;
	private LayoutInflater inflater;
	private Context context;

	public ProcessListViewAdapter(Context context,
			Map<String, List<ProcessEntity>> map, List<String> keys) {
		this.context = context;
		this.map = map;
		this.keys = keys;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The row count comes from the map, but rows are indexed through keys, so keys must hold
		// at least map.size() entries.
		return map.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; row data is reachable only through map and keys.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView =  inflater.inflate(R.layout.process_listview_item, parent,
					false);
			holder = new ViewHolder();
			holder.prog_item=(LinearLayout) convertView.findViewById(R.id.prog_item);
			holder.process_text = (TextView) convertView
					.findViewById(R.id.process_text);
			holder.process_text2 = (TextView) convertView
					.findViewById(R.id.process_text2);
			holder.process_text3 = (TextView) convertView
					.findViewById(R.id.process_text3);
			holder.prog_line = (View) convertView.findViewById(R.id.prog_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Row 0 gets the highlight colors, and every other row is set back explicitly, because a
		// recycled view may still carry row 0's colors.
		if(position==0){
			// getString yields the color resource in text form, which Color.parseColor turns back
			// into a color int.
			holder.prog_item.setBackgroundColor(Color.parseColor(context.getString(R.color.slide_lineColor)));
			holder.process_text.setTextColor(Color.parseColor(context.getString(R.color.progressColor)));
			holder.process_text2.setTextColor(Color.parseColor(context.getString(R.color.progressColor)));
			holder.process_text3.setTextColor(Color.parseColor(context.getString(R.color.progressColor)));
	    }else {
	    	holder.prog_item.setBackgroundColor(Color.parseColor(context.getString(R.color.main_bottom_nColor)));
			holder.process_text.setTextColor(Color.parseColor(context.getString(R.color.orderTimeColor)));
			holder.process_text2.setTextColor(Color.parseColor(context.getString(R.color.orderTimeColor)));
			holder.process_text3.setTextColor(Color.parseColor(context.getString(R.color.orderTimeColor)));
		}
		// Only the row at the last index of keys hides its connector line; the else branch
		// restores it on recycled views.
		if(position==(keys.size()-1)){
	    	holder.prog_line.setVisibility(View.GONE);
	    }else {
	    	holder.prog_line.setVisibility(View.VISIBLE);
		}
		List<ProcessEntity> list = map.get(keys.get(position));
		holder.process_text.setText(keys.get(position));
		String step="";
		String time="";
		String tel="";
		boolean hasExecute=false;
		// An entity with an empty finish time is skipped entirely and adds neither a step line nor
		// a time line.
		for (int i = 0; i < list.size(); i++) {
			if(!list.get(i).getFinishTime().equals("")){
				// Completed entities contribute their status text, and all others contribute their
				// step text.
				if (list.get(i).getIs_completed()==1) {
					step = step + list.get(i).getStatus();
				} else {
					step = step + list.get(i).getStep();
				}
				time = time + list.get(i).getFinishTime();
	
				// Each execute block adds two lines to both columns so the step and time lines
				// stay side by side: the supervisor name beside the phone, and a label beside
				// prog_comTime. tel keeps the phone of the last such entity.
				if (list.get(i).isHasExecute()) {
					hasExecute=true;
					step = step+"\n工程监理："+list.get(i).getProg_name();
					time = time + "\n" + list.get(i).getProg_Phone();
					step = step + "\n预计完工时间";
					time = time + "\n" + list.get(i).getProg_comTime();
					tel = list.get(i).getProg_Phone();
				}
				if(i<list.size()-1){
					step=step+"\n";
					time=time+"\n";
				}
			}
		}
		if (!step.equals("")) {
			holder.process_text2.setText(step);
			// A phone equal to the text "null" is treated as absent, and the time is then shown
			// without a link.
			if (hasExecute&&!tel.equals("null")) {
				// make the supervisor's phone number a clickable tel: link
				SpannableString ss=new SpannableString(time);
				// The span covers the first place tel appears within the joined time text.
				int start=time.indexOf(tel);
				ss.setSpan(new URLSpan("tel:" + tel), start, start+tel.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE); 
				holder.process_text3.setText(ss);
			} else {
				holder.process_text3.setText(time);
			}
			   holder.process_text3.setMovementMethod(LinkMovementMethod.getInstance()); 			
		} else {
			// Both texts are cleared so that a recycled row does not keep the previous row's
			// lines.
			holder.process_text2.setText("");
			holder.process_text3.setText("");
		}

		return convertView;
	}

	class ViewHolder {
		LinearLayout prog_item;
		TextView process_text;
		TextView process_text2;
		TextView process_text3;
		View prog_line;
	}

}
