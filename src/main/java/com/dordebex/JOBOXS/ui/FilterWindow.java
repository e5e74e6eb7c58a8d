/*
 * Shows a full-screen popup that lists the types from a string-array resource, where the user can
 * pick more than one. The caller's chosen_types list is shared: it presets the checks and the
 * summary label when the popup is built, commit rebuilds it in place, and it goes to the
 * Activity's OnTypeChangeListener on every dismissal. Tapping a row toggles its checkbox, type_map
 * and the ListView check state together, and it adds the type's name to the label or removes it.
 */
package com.dordebex.JOBOXS.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.adapter.MultiChooseListViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FilterWindow extends PopupWindow {

	/**
	 * Kept as an Activity because showPopupWindow needs its WindowManager and the constructor
	 * casts it to the listener.
	 */
	private Activity context;
	private ArrayList<String> types;
	/**
	 * This is the caller's own list, changed in place by commit, so the caller sees the new choice
	 * through its own reference.
	 */
	private ArrayList<String> chosen_types;
	private ListView listView;
	/**
	 * Maps a row position to its checked flag. The same map goes to the adapter, so toggles made
	 * here reach the rows it draws.
	 */
	private Map<Integer, Boolean> type_map = new HashMap<Integer, Boolean>();
	private OnTypeChangeListener listener;
	private TextView searchAcceptText;
	private MultiChooseListViewAdapter adapter ;
	
	public FilterWindow(ArrayList<String> chosen_types, Activity context) {
		this.context = context;
		this.chosen_types = chosen_types;

		View view = View.inflate(context, R.layout.filterwindow, null);
		searchAcceptText = (TextView) view.findViewById(R.id.searchAcceptText);
		listView = (ListView) view.findViewById(R.id.filterwindow_lv);
		// Positions in this list are the indexes used by type_map, the ListView checks and commit.
		types = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.types)));
		for (int i = 0; i < types.size(); i++) {
			if (this.chosen_types.contains(types.get(i))) {
				// Removes the fixed prompt string before the first chosen name is added. Later
				// passes find nothing to remove, so chosen types A and B give a label that ends in
				// "A B ".
				searchAcceptText.setText(searchAcceptText.getText().toString().replace("筛选条件", ""));
				searchAcceptText.setText(searchAcceptText.getText().toString()
						+ types.get(i) + " ");
				type_map.put(i, true);
				// At this point the list has no adapter and no choice mode, so the loop below sets
				// these checks again.
				listView.setItemChecked(i, true);
			} else {
				type_map.put(i, false);
				listView.setItemChecked(i, false);
			}
		}
		setContentView(view);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		// A non-null background lets a touch outside the popup close it, together with
		// setOutsideTouchable.
		this.setBackgroundDrawable(new BitmapDrawable());
		adapter = new MultiChooseListViewAdapter(context, types, type_map);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Sets the checks again now that CHOICE_MODE_MULTIPLE is active. ListView ignores
		// setItemChecked while the choice mode is none.
		for (int i = 0; i < types.size();i++) {
			if (this.chosen_types.contains(types.get(i))) {
				listView.setItemChecked(i, true);
			}else {
				listView.setItemChecked(i, false);
			}
		}
		// The Activity must implement OnTypeChangeListener, otherwise this cast throws
		// ClassCastException.
		listener = (OnTypeChangeListener) context;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				searchAcceptText.setText(searchAcceptText.getText().toString().replace("筛选条件", ""));
				CheckBox checkbox = (CheckBox) itemView.findViewById(R.id.checked);
				checkbox.toggle();
				// The checkbox is read after the toggle, so the map and the list both get the new
				// state.
				type_map.put(position, checkbox.isChecked());
				listView.setItemChecked(position, checkbox.isChecked());
				if (checkbox.isChecked()) {
					if (searchAcceptText.length() == 0) {
						// Newly checked names are put at the front. With "A " showing, checking B
						// gives "B A ".
						searchAcceptText.setText(types.get(position) +" ");
					}else {
						searchAcceptText.setText(types.get(position)+" "+searchAcceptText.getText().toString());
					}
				}else {
					// Unchecking removes the name and its trailing space from the label.
					searchAcceptText.setText(searchAcceptText.getText().toString().replace(types.get(position)+" ", ""));
				}
			}

		});

		view.findViewById(R.id.filterwindow_bg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FilterWindow.this.dismiss();
					}

				});
		
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Runs on every dismissal, whether from commit, a background tap or
				// showPopupWindow, and always passes the same list object. That list changes only
				// when commit ran first.
				listener.onTypeChange(chosen_types);
			}			
		});
	}

	public void showPopupWindow(View parent) {
		// The call opens or closes the popup. When it opens, it is sized to the full display
		// metrics and anchored to the top.
		if (!this.isShowing()) {
			int[] location = new int[2];
			parent.getLocationOnScreen(location);
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			this.setWidth(dm.widthPixels);
			this.setHeight(dm.heightPixels);
			this.showAtLocation(parent, Gravity.TOP, 0, 0);
		} else {
			this.dismiss();
		}
	}

	public void commit() {
		chosen_types.clear();
		// Each checked id is used as a position in types, so the adapter's item ids must equal row
		// positions. dismiss then hands the rebuilt list to the listener.
		long[] ids = listView.getCheckedItemIds();
		for (int i = 0; i < ids.length; i++){
			chosen_types.add(types.get((int)ids[i]));
		}
		dismiss();
	}

	public interface OnTypeChangeListener {
		public void onTypeChange(ArrayList<String> types);
	}
}
