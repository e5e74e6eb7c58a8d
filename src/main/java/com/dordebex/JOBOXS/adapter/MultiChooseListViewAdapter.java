/*
 * Binds a list of names to check-box rows whose state comes from a map the caller passes in and
 * keeps. Changes the caller makes to that map show after the list is redrawn. Row ids equal
 * positions.
 */
package com.dordebex.JOBOXS.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.dordebex.JOBOXS.R;

import java.util.List;
import java.util.Map;

/**
 * Multi-choice rows: the row's CheckBox shows the name and the state kept in the map under the
 * row position (a missing entry is unchecked).
 */
public class MultiChooseListViewAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;
	private Map<Integer, Boolean> map;

	public MultiChooseListViewAdapter(Context context, List<String> list, Map<Integer, Boolean> map) {
		this.context = context;
		this.list = list;
		this.map = map;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The id is the position, and ids are stable, so ListView.getCheckedItemIds() gives positions.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so text and state are set again on every call; otherwise a reused row
		// would keep another position's state.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.multichooselistview_item, null);
		}
		CheckBox checked = (CheckBox) convertView.findViewById(R.id.checked);
		// The list's item click toggles the box, so the box itself must not take the tap.
		checked.setFocusable(false);
		checked.setClickable(false);
		checked.setText(list.get(position));
		// Boolean.TRUE.equals treats a missing key and a stored false alike, and avoids unboxing a
		// null value.
		checked.setChecked(Boolean.TRUE.equals(map.get(position)));
		return convertView;
	}
}
