/*
 * Serializable announcement record with an id, title, content and publish time, so it can be
 * passed as a Serializable extra. Fields are plain get/set pairs with no checks, and the strings
 * start null.
 */
package com.dordebex.JOBOXS.entity;

import java.io.Serializable;

public class NoticeEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 公告编号
	 */
	private int notice_id;
	/**
	 * 标题
	 */
	private String title;
	/**
	 * 内容
	 */
	private String content;
	/**
	 * 发布时间
	 */
	private String publish_time;

	public int getNotice_id() {
		return notice_id;
	}

	public void setNotice_id(int notice_id) {
		this.notice_id = notice_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPublish_time() {
		return publish_time;
	}

	public void setPublish_time(String publish_time) {
		this.publish_time = publish_time;
	}

}
