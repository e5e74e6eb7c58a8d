/*
 * Carries orders between screens as a map keyed by order id, plus a separate key list that keeps
 * their order. Serializing it works only if the map, the list and every stored value are
 * themselves Serializable.
 */
package com.dordebex.JOBOXS.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 页面间传递待评价工单
 */
public class TransObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 工单，以工单编号为键
	 */
	private Map<String, Object> list;
	/**
	 * 工单编号，保持列表顺序
	 */
	private List<String> keys;

	public Map<String, Object> getList() {
		return list;
	}

	public void setList(Map<String, Object> list) {
		this.list = list;
	}

	public List<String> getKeys() {
		return keys;
	}

	public void setKeys(List<String> keys) {
		this.keys = keys;
	}

}
