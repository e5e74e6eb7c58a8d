/*
 * Groups the photos taken for one shooting position, together with a sample-image address
 * (backgound) and an int state. PASS, FAIL and UNDEAL give 0, 1 and 2 as review values, but they
 * are not final and can be reassigned.
 */
package com.dordebex.JOBOXS.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImagePosition implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 审核通过
	 */
	public static int PASS = 0;
	/**
	 * 审核不通过
	 */
	public static int FAIL = 1;
	/**
	 * 待审核
	 */
	public static int UNDEAL = 2;

	/**
	 * 拍摄部位
	 */
	private String position = "";

	/**
	 * 背景
	 */
	private String backgound = "";

	/**
	 * 图片集合
	 */
	private List<ImageEntity> imageEntities = new ArrayList<ImageEntity>();

	/**
	 * state starts at 0, the same value as PASS, until setState is called.
	 */
	private int state;

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getBackgound() {
		return backgound;
	}

	/**
	 * 示例图地址
	 */
	public void setBackgound(String backgound) {
		this.backgound = backgound;
	}

	/**
	 * Returns the live list, not a copy; PhotoEntity.parseJSON adds cached database entries
	 * through it. setImageEntities ignores null, so this never returns null.
	 */
	public List<ImageEntity> getImageEntities() {
		return imageEntities;
	}

	public void addImageEntity(ImageEntity imageEntity) {
		imageEntities.add(imageEntity);
	}

	public void addImageEntity(int position, ImageEntity imageEntity) {
		imageEntities.add(position, imageEntity);
	}

	public void setImageEntities(List<ImageEntity> imageEntities) {
		if (imageEntities != null) {
			this.imageEntities = imageEntities;
		}

	}

	public boolean isEmpty() {
		return imageEntities.isEmpty();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
