/*
 * Serializable holder for one acceptable work order. Every string field starts as "", so a field
 * stays non-null unless a setter passes null. parseJSON copies six server keys into it.
 */
package com.dordebex.JOBOXS.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptableEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 头像
	 */
	private String icon = "";

	/**
	 * 工单编号
	 */
	private String accept_ID = "";

	/**
	 * 店铺名称
	 */
	private String shop_name = "";

	/**
	 * 店铺地址
	 */
	private String shop_addr = "";

	/**
	 * 工单类型
	 */
	private String order_type = "";

	/**
	 * 价格
	 */
	private String price = "";

	/**
	 * 所需时间
	 */
	private String needTime = "";

	/**
	 * 完工标准
	 */
	private String doneStandard = "";

	/**
	 * 客户姓名
	 */
	private String customer_name = "";

	/**
	 * 客户电话
	 */
	private String customer_phone_num = "";

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCustomer_name() {
		return customer_name;
	}

	public void setCustomer_name(String customer_name) {
		this.customer_name = customer_name;
	}

	public String getCustomer_phone_num() {
		return customer_phone_num;
	}

	public void setCustomer_phone_num(String customer_phone_num) {
		this.customer_phone_num = customer_phone_num;
	}

	public String getAccept_ID() {
		return accept_ID;
	}

	public void setAccept_ID(String accept_ID) {
		this.accept_ID = accept_ID;
	}

	public String getShop_name() {
		return shop_name;
	}

	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}

	public String getOrder_type() {
		return order_type;
	}

	public void setOrder_type(String order_type) {
		this.order_type = order_type;
	}

	public String getShop_addr() {
		return shop_addr;
	}

	public void setShop_addr(String shop_addr) {
		this.shop_addr = shop_addr;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getNeedTime() {
		return needTime;
	}

	public void setNeedTime(String needTime) {
		this.needTime = needTime;
	}

	/**
	 * The getter and setter spelled "Dong" read and write doneStandard. parseJSON never sets this
	 * field, so it stays "" unless set here.
	 */
	public String getDongStandard() {
		return doneStandard;
	}

	public void setDongStandard(String dongStandard) {
		this.doneStandard = dongStandard;
	}

	/**
	 * Fills the entity argument rather than this, so callers may pass this or another instance.
	 * Each getString throws JSONException when its key is missing, leaving earlier fields set and
	 * later ones unchanged. JSON keys differ from field names: for example, order_num fills
	 * accept_ID and required_completion_time fills needTime.
	 */
	public void parseJSON(AcceptableEntity entity, JSONObject jsonObject)
			throws JSONException {
		entity.setAccept_ID(jsonObject.getString("order_num"));
		entity.setShop_name(jsonObject.getString("store_name"));
		entity.setShop_addr(jsonObject.getString("store_address"));
		entity.setOrder_type(jsonObject.getString("order_type"));
		entity.setPrice(jsonObject.getString("order_price"));
		entity.setNeedTime(jsonObject.getString("required_completion_time"));
	}

}
