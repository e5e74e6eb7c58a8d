/*
 * Plain holder for one order's details, all as strings: project, product line, store address, the
 * service provider's name and phone, and the follower's id, name and phone. It also has an int
 * code. There is no logic and there are no defaults, so unset strings are null and code is 0. It
 * does not implement Serializable, unlike NoticeEntity and TransObject, so it cannot go into an
 * Intent as a Serializable extra.
 */
package com.dordebex.JOBOXS.entity;

public class OrderInfo {

	private int code;
	/**
	 * 项目名称
	 */
	private String project_name;
	/**
	 * 产品线
	 */
	private String product_line;
	/**
	 * 店铺地址
	 */
	private String store_address;
	/**
	 * 服务商名称
	 */
	private String service_provider_name;
	/**
	 * 服务商电话
	 */
	private String service_provider_phone_num;
	/**
	 * 跟进人编号
	 */
	private String rising_follower_id;
	/**
	 * 跟进人名称
	 */
	private String rising_follower_name;
	/**
	 * 跟进人电话
	 */
	private String rising_follower_phone_num;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getProject_name() {
		return project_name;
	}

	public void setProject_name(String project_name) {
		this.project_name = project_name;
	}

	public String getProduct_line() {
		return product_line;
	}

	public void setProduct_line(String product_line) {
		this.product_line = product_line;
	}

	public String getStore_address() {
		return store_address;
	}

	public void setStore_address(String store_address) {
		this.store_address = store_address;
	}

	public String getService_provider_name() {
		return service_provider_name;
	}

	public void setService_provider_name(String service_provider_name) {
		this.service_provider_name = service_provider_name;
	}

	public String getService_provider_phone_num() {
		return service_provider_phone_num;
	}

	public void setService_provider_phone_num(String service_provider_phone_num) {
		this.service_provider_phone_num = service_provider_phone_num;
	}

	/**
	 * The follower id is a String, not an int like NoticeEntity's id, so it is kept exactly as
	 * given.
	 */
	public String getRising_follower_id() {
		return rising_follower_id;
	}

	public void setRising_follower_id(String rising_follower_id) {
		this.rising_follower_id = rising_follower_id;
	}

	public String getRising_follower_name() {
		return rising_follower_name;
	}

	public void setRising_follower_name(String rising_follower_name) {
		this.rising_follower_name = rising_follower_name;
	}

	public String getRising_follower_phone_num() {
		return rising_follower_phone_num;
	}

	public void setRising_follower_phone_num(String rising_follower_phone_num) {
		this.rising_follower_phone_num = rising_follower_phone_num;
	}

}
