/*
 * Serializable form field holding a name, a value, a type and a required flag, so it can be passed
 * between screens as a Serializable extra. The two strings start as empty strings rather than
 * null. Getters and setters do no checking.
 */
package com.dordebex.JOBOXS.entity;

import java.io.Serializable;

public class FormDataEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 字段名称
	 */
	private String column_name = "";
	/**
	 * 字段值
	 */
	private String column_value = "";
	/**
	 * 字段类型：1文本，2日期选择，3只读时间
	 */
	private int column_type;
	/**
	 * 是否必填，1为必填
	 */
	private int is_required;

	public String getColumn_name() {
		return column_name;
	}

	public void setColumn_name(String column_name) {
		this.column_name = column_name;
	}

	public String getColumn_value() {
		return column_value;
	}

	public void setColumn_value(String column_value) {
		this.column_value = column_value;
	}

	public void setColumn_type(int column_type) {
		this.column_type = column_type;
	}

	public int getIs_required() {
		return is_required;
	}

	public void setIs_required(int is_required) {
		this.is_required = is_required;
	}

}
