/*
 * Lists an order's form fields as label and value rows, and gives rows fixed roles by position.
 * Row 0's text field is disabled. Row 1 shows a date button, which opens a DatePickerDialog and
 * writes the chosen date as yyyy-MM-dd into the entity only when it falls at least an hour after
 * time. Text typed in rows 2 and up is not saved as the user types, so refresh(ListView) must be
 * called before the entities are read, to copy the visible EditText contents back.
 */
package com.dordebex.JOBOXS.adapter;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.entity.FormDataEntity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ExecuteOrderAdapter extends BaseAdapter {

	private Context context;
	private List<FormDataEntity> dataEntities;
	/**
	 * Reference timestamp in milliseconds that every picked date is measured against.
	 */
	private long time;

	public ExecuteOrderAdapter(Context context,
			List<FormDataEntity> dataEntities, long time) {
		super();
		this.context = context;
		this.dataEntities = dataEntities;
		this.time = time;
	}

	@Override
	public int getCount() {
		return dataEntities.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(context, R.layout.item_executeorder,
					null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.itemexecuteorder_name);
			viewHolder.content = (EditText) convertView
					.findViewById(R.id.itemexecuteorder_content);
			viewHolder.item_comtime = (Button) convertView
					.findViewById(R.id.item_comtime);
			convertView.setTag(viewHolder);
		}
		
		viewHolder.name.setText(dataEntities.get(position).getColumn_name());

		// The enabled state is set on every bind, so a recycled row 0 view does not stay disabled
		// at another position.
		if (position == 0) {
			viewHolder.content.setEnabled(false);
		} else {
			viewHolder.content.setEnabled(true);
		}
		
		if (position == 1) {
			viewHolder.item_comtime.setVisibility(View.VISIBLE);
			viewHolder.item_comtime.setText(dataEntities.get(position)
					.getColumn_value());
		} else {
			viewHolder.item_comtime.setVisibility(View.GONE);
			viewHolder.content.setText(dataEntities.get(position)
					.getColumn_value());
		}
		
		// A click listener is attached on every bind, but the button is only visible on row 1.
		// position is captured as final, so the listener writes to the row it was bound for.
		viewHolder.item_comtime.setOnClickListener(new View.OnClickListener() {

			@Override

			public void onClick(View v) {

				Calendar mycalendar = Calendar.getInstance(Locale.CHINA);

				int Year = mycalendar.get(Calendar.YEAR);

				// Calendar months are zero-based, as DatePickerDialog and Calendar.set expect, so
				// the value passes through without change.
				int Month = mycalendar.get(Calendar.MONTH);

				int Day = mycalendar.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dpd = new DatePickerDialog(context,
						new DatePickerDialog.OnDateSetListener() {

							@SuppressLint("SimpleDateFormat")
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								Calendar cl = Calendar.getInstance();
								// Only the date fields are set, so cl keeps the current time of
								// day. With time equal to now, picking today gives 0 hours and is
								// rejected, while picking tomorrow gives 24 and is accepted.
								cl.set(year, monthOfYear, dayOfMonth);
								// Integer division truncates, so a date 59 minutes ahead gives 0
								// and is rejected, and any earlier date gives a negative number.
								long hours = (cl.getTimeInMillis() - time)
										/ (1000 * 60 * 60);
								if (hours < 1) {
									Toast.makeText(context,
											"预计完工时间不能小于当前时间一小时内", Toast.LENGTH_LONG).show();

								} else {

									SimpleDateFormat sf = new SimpleDateFormat(
											"yyyy-MM-dd");
									String submitDate = sf.format(cl.getTime());

									dataEntities.get(position).setColumn_value(
											submitDate);
									// Redraws the rows so the button shows the new date taken from
									// the entity.
									ExecuteOrderAdapter.this
											.notifyDataSetChanged();
								}
							}

						}, Year, Month, Day);

				dpd.show();

			}

		});
		return convertView;
	}

	class ViewHolder {
		TextView name;
		EditText content;
		Button item_comtime;
	}

	/**
	 * 提交数据前,刷新数据 下标为2之前不用提交
	 */
	public void refresh(ListView listview) {
		// Copies typed text back into the entities for rows 2 and up. Rows 0 and 1 are skipped,
		// and row 1 is filled by the picker. getChildAt counts visible children, so the first
		// visible position is taken off. A row off screen or an empty field keeps the stored value.
		for (int i = 2; i < dataEntities.size(); i++) {
			View view = listview.getChildAt(i - listview.getFirstVisiblePosition());
			ViewHolder viewHolder = view == null ? null : (ViewHolder) view.getTag();
			if (viewHolder != null && viewHolder.content.length() > 0) {
				dataEntities.get(i).setColumn_value(
						viewHolder.content.getText().toString().trim());
			}
		}
	}

}
