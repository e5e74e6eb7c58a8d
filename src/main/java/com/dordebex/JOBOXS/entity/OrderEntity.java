/*
 * Serializable summary of one work order for list display, filled from a server JSON object by
 * parseJSON. Accessor names differ from the fields they reach: getOrder_ID reads order_num,
 * getProj_name reads project_name, getShop_name reads store_name, getProd_line reads product_line,
 * getStatus reads order_status and getIcon reads small_photo.
 */
package com.dordebex.JOBOXS.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 头像
	 */
	private String small_photo = "";

	/**
	 * 工单编号
	 */
	private String order_num = "";

	/**
	 * 项目名称
	 */
	private String project_name = "";

	/**
	 * 店铺名称
	 */
	private String store_name = "";

	/**
	 * 产品线
	 */
	private String product_line = "";
	/**
	 * 工单状态
	 */
	private String order_status = "";
	/**
	 * 改变时间戳
	 */
	private long change_time_stamp;

	/**
	 * 红点
	 */
	private boolean isRedTip = false;

	public String getIcon() {
		return small_photo;
	}

	public void setIcon(String icon) {
		this.small_photo = icon;
	}

	public boolean isRedTip() {
		return isRedTip;
	}

	public void setRedTip(boolean isRedTip) {
		this.isRedTip = isRedTip;
	}

	public String getOrder_ID() {
		return order_num;
	}

	public void setOrder_ID(String order_ID) {
		this.order_num = order_ID;
	}

	public String getProj_name() {
		return project_name;
	}

	public void setProj_name(String proj_name) {
		this.project_name = proj_name;
	}

	public String getShop_name() {
		return store_name;
	}

	public void setShop_name(String shop_name) {
		this.store_name = shop_name;
	}

	public String getProd_line() {
		return product_line;
	}

	public void setProd_line(String prod_line) {
		this.product_line = prod_line;
	}

	public String getStatus() {
		return order_status;
	}

	public void setStatus(String status) {
		this.order_status = status;
	}

	public long getChange_time_stamp() {
		return change_time_stamp;
	}

	public void setChange_time_stamp(long change_time_stamp) {
		this.change_time_stamp = change_time_stamp;
	}

	public void parseJSON(OrderEntity entity, JSONObject jsonObject)
			throws JSONException {
		// The required keys are read first. A missing one throws JSONException out of the method,
		// leaving the entity partly filled and the red tip unset.
		entity.setChange_time_stamp(jsonObject.getLong("change_time_stamp"));
		entity.setOrder_ID(jsonObject.getString("order_num"));
		entity.setProd_line(jsonObject.getString("product_line"));
		entity.setProj_name(jsonObject.getString("project_name"));
		entity.setShop_name(jsonObject.getString("store_name"));
		entity.setStatus(jsonObject.getString("order_status"));
		// small_photo is optional. If it is missing, only a stack trace is printed and the icon
		// keeps its previous value, which is "" on a new entity.
		try {
			entity.setIcon(jsonObject.getString("small_photo"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every successfully parsed order is marked with the red tip; only entities built without
		// parseJSON start with it false.
		entity.setRedTip(true);
	}

}
