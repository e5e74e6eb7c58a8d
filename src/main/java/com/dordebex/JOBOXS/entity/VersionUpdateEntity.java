/*
 * Holds one version-check answer: the has_new flag, the numeric version code, name, change log,
 * package address and publish time. Fields are plain get/set pairs with no checks. Strings start
 * null and the ints start at 0, so an unset has_new reads as no new version.
 */
package com.dordebex.JOBOXS.entity;

public class VersionUpdateEntity {

	/**
	 * 是否有新版本，1为有
	 */
	private int has_new;
	/**
	 * 版本号
	 */
	private int version_code;
	/**
	 * 版本名称
	 */
	private String version_name;
	/**
	 * 更新说明
	 */
	private String update_log;
	/**
	 * 安装包地址
	 */
	private String apk_url;
	/**
	 * 发布时间
	 */
	private String publish_time;

	public int getHas_new() {
		return has_new;
	}

	public void setHas_new(int has_new) {
		this.has_new = has_new;
	}

	public int getVersion_code() {
		return version_code;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}

	public String getVersion_name() {
		return version_name;
	}

	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}

	public String getUpdate_log() {
		return update_log;
	}

	public void setUpdate_log(String update_log) {
		this.update_log = update_log;
	}

	public String getApk_url() {
		return apk_url;
	}

	public void setApk_url(String apk_url) {
		this.apk_url = apk_url;
	}

	public String getPublish_time() {
		return publish_time;
	}

	public void setPublish_time(String publish_time) {
		this.publish_time = publish_time;
	}

}
