/*
 * Serializable holder for an order evaluation: quality, delivery and service scores, all starting
 * at 0, and content text starting as "". The setters apply no range check, so any int is stored as
 * given, and a score of 0 cannot be told apart from one that was never set.
 */
package com.dordebex.JOBOXS.entity;

import java.io.Serializable;

public class EvaluateEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 施工质量评分
	 */
	private int quality_score = 0;
	/**
	 * 施工进度评分
	 */
	private int delivery_score = 0;
	/**
	 * 服务质量评分
	 */
	private int service_score = 0;
	/**
	 * 评价内容
	 */
	private String evaluation_content = "";

	public int getQuality_score() {
		return quality_score;
	}

	public void setQuality_score(int quality_score) {
		this.quality_score = quality_score;
	}

	public int getDelivery_score() {
		return delivery_score;
	}

	public void setDelivery_score(int delivery_score) {
		this.delivery_score = delivery_score;
	}

	public int getService_score() {
		return service_score;
	}

	public void setService_score(int service_score) {
		this.service_score = service_score;
	}

	public String getEvaluation_content() {
		return evaluation_content;
	}

	public void setEvaluation_content(String evaluation_content) {
		this.evaluation_content = evaluation_content;
	}

}
