/*
 * Renders orders held in a map, in the order given by a key list, where keys.get(position) picks
 * each row's entry. With from 1, entries are cast to OrderEntity and show an icon, shop, project,
 * line, status and formatted change time, with a red dot when fromMain is true and isRedTip is
 * set. With from 2, entries are cast to AcceptableEntity and show shop, order type, address, price
 * in yuan and deadline. The row count comes from the map size, so keys must hold at least as many
 * entries as the map. refresh swaps in both collections and redraws the list.
 */
package com.dordebex.JOBOXS.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.entity.AcceptableEntity;
import com.dordebex.JOBOXS.entity.OrderEntity;
import com.dordebex.JOBOXS.util.PhotoUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.util.List;
import java.util.Map;

public class OrderListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Values must match from: OrderEntity when from is 1, AcceptableEntity when from is 2, or the
	 * casts in getView throw.
	 */
	private Map<String, Object> orders;
	private List<String> keys;
	private int from;
	private boolean fromMain = true;

	// from 1 订单列表 2可付单

	public OrderListAdapter(Context context, Map<String, Object> orders,
			List<String> keys, int from, boolean fromMain) {
		this.fromMain = fromMain;
		this.from = from;
		this.context = context;
		this.orders = orders;
		this.keys = keys;
	}

	/**
	 * Replaces both references rather than copying into the old ones, so later changes must be
	 * made to the collections passed in here.
	 */
	public void refresh(Map<String, Object> orders, List<String> keys) {
		this.orders = orders;
		this.keys = keys;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Counts map entries, not keys. A key list longer than the map shows only its first
		// orders.size() keys.
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(context, R.layout.item_orderlist, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.order_photo);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.order_name);
			viewHolder.project = (TextView) convertView
					.findViewById(R.id.order_proj);
			viewHolder.line = (TextView) convertView
					.findViewById(R.id.order_line);
			viewHolder.state = (TextView) convertView
					.findViewById(R.id.orderStatusOrPrice);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.orderTime);
			viewHolder.dotPoint = (ImageView) convertView
					.findViewById(R.id.dotPoint);
			convertView.setTag(viewHolder);
		}
		// For any from other than 1 or 2, no field is set, and a recycled row keeps its old text.
		if (from == 1) {
			OrderEntity entity = (OrderEntity) orders.get(keys.get(position));
			ImageLoader
					.getInstance()
					.displayImage(
							entity.getIcon(),
							viewHolder.icon,
							PhotoUtil
									.getCircleOptions(R.drawable.order_default_pic));
			viewHolder.name.setText(entity.getShop_name());
			viewHolder.project.setText(entity.getProj_name());
			viewHolder.line.setText(entity.getProd_line());
			viewHolder.state.setText(entity.getStatus());
			viewHolder.time.setText(Tool.changeTimeStamp(entity
					.getChange_time_stamp()));
			// The dot is shown or hidden on every bind so a recycled row does not carry a dot to
			// another order.
			if (fromMain && entity.isRedTip()) {
				viewHolder.dotPoint.setVisibility(View.VISIBLE);
			} else {
				viewHolder.dotPoint.setVisibility(View.GONE);
			}
		} else if (from == 2) {
			AcceptableEntity entity = (AcceptableEntity) orders.get(keys
					.get(position));
			viewHolder.name.setText(entity.getShop_name());
			viewHolder.project.setText(entity.getOrder_type());
			viewHolder.line.setText(entity.getShop_addr());
			// Price and deadline text is built here from the raw entity values; for example, a
			// price of 200 shows as "200元".
			viewHolder.state.setText(entity.getPrice() + "元");
			viewHolder.time.setText("工期:" + entity.getNeedTime() + "前");
		}

		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView name, project, line, state, time;
		ImageView dotPoint;
	}
}
