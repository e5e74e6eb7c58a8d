/*
 * Keeps the registration draft across screens in one process-wide object. Every screen reads and
 * writes the instance returned by getInstance. clear() drops it, so the next call starts with
 * empty fields, no province and empty selection maps. The province position and the city
 * selections are linked, because changing the province empties the city map and resets cityInit;
 * the type map and typeInit are independent of it. The maps are handed out live, so callers'
 * changes write straight into the draft.
 */
package com.dordebex.JOBOXS.entity;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册资料草稿，进程内单例，clear()后重新创建
 */
public class PersonInfo {

	/**
	 * Null until the first getInstance and again after clear(). Both methods synchronize on the
	 * class, so two threads cannot each create a draft.
	 */
	private static PersonInfo instance;

	private String phone = "";
	private String email = "";
	/**
	 * 真实姓名
	 */
	private String username = "";
	/**
	 * 身份证号
	 */
	private String cardId = "";
	/**
	 * 邮寄地址
	 */
	private String address = "";
	private String alipay = "";
	/**
	 * 收款人
	 */
	private String receiveName = "";
	private String serviceProvince = "";
	private String serviceCity = "";
	private String serviceExperience = "";
	private String serviceType = "";
	private String education = "";
	/**
	 * 头像，本地图片为file://开头
	 */
	private String avatar = "";
	/**
	 * 身份证正面照
	 */
	private String cardForePhoto = "";
	/**
	 * 身份证反面照
	 */
	private String cardBackPhoto = "";
	/**
	 * 密码(MD5)
	 */
	private String password = "";
	/**
	 * 验证码
	 */
	private String securityCode = "";
	/**
	 * 服务省份位置，-1为未选择
	 */
	private int provincePos = -1;
	/**
	 * 学历位置
	 */
	private int eduPos = 0;
	/**
	 * 服务城市选中状态，以列表位置为键
	 */
	private Map<Integer, Boolean> cityMap;
	/**
	 * 服务类型选中状态，以列表位置为键
	 */
	private Map<Integer, Boolean> typeMap;
	/**
	 * Record whether the city and type maps have been seeded. Only setProvincePos resets cityInit;
	 * typeInit goes back to false only through a new instance after clear().
	 */
	private boolean cityInit = false;
	private boolean typeInit = false;

	/**
	 * The suppression covers HashMap with Integer keys; the fields are typed java.util.Map, which
	 * SparseArray does not implement.
	 */
	@SuppressLint("UseSparseArrays")
	private PersonInfo() {
		cityMap = new HashMap<Integer, Boolean>();
		typeMap = new HashMap<Integer, Boolean>();
	}

	/**
	 * The context is not used; every caller gets the same instance whatever it passes.
	 */
	public static synchronized PersonInfo getInstance(Context context) {
		if (instance == null) {
			instance = new PersonInfo();
		}
		return instance;
	}

	/**
	 * Objects that still hold the old draft keep it; only later getInstance calls see a fresh one.
	 */
	public static synchronized void clear() {
		instance = null;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAlipay() {
		return alipay;
	}

	public void setAlipay(String alipay) {
		this.alipay = alipay;
	}

	public String getReceiveName() {
		return receiveName;
	}

	public void setReceiveName(String receiveName) {
		this.receiveName = receiveName;
	}

	public String getServiceProvince() {
		return serviceProvince;
	}

	public void setServiceProvince(String serviceProvince) {
		this.serviceProvince = serviceProvince;
	}

	public String getServiceCity() {
		return serviceCity;
	}

	public void setServiceCity(String serviceCity) {
		this.serviceCity = serviceCity;
	}

	public String getServiceExperience() {
		return serviceExperience;
	}

	public void setServiceExperience(String serviceExperience) {
		this.serviceExperience = serviceExperience;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getCardForePhoto() {
		return cardForePhoto;
	}

	public void setCardForePhoto(String cardForePhoto) {
		this.cardForePhoto = cardForePhoto;
	}

	public String getCardBackPhoto() {
		return cardBackPhoto;
	}

	public void setCardBackPhoto(String cardBackPhoto) {
		this.cardBackPhoto = cardBackPhoto;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public int getProvincePos() {
		return provincePos;
	}

	/**
	 * The city rows belong to the province, so choosing another province drops the city choices
	 * and lets the city list be seeded again.
	 */
	public void setProvincePos(int provincePos) {
		// Choosing the same position again keeps the cities. Moving from 3 to 5, or from the
		// unselected -1 to 0, empties cityMap.
		if (provincePos != this.provincePos) {
			cityMap.clear();
			cityInit = false;
		}
		this.provincePos = provincePos;
	}

	public int getEduPos() {
		return eduPos;
	}

	public void setEduPos(int eduPos) {
		this.eduPos = eduPos;
	}

	/**
	 * Returns the map itself, not a copy, so a list adapter given this map sees later putCity
	 * calls after it redraws.
	 */
	public Map<Integer, Boolean> getCityMap() {
		return cityMap;
	}

	public Map<Integer, Boolean> getTypeMap() {
		return typeMap;
	}

	/**
	 * false is stored, not removed; readers that treat a missing key as unchecked see no
	 * difference.
	 */
	public void putCity(int position, boolean checked) {
		cityMap.put(position, checked);
	}

	public void putType(int position, boolean checked) {
		typeMap.put(position, checked);
	}

	public boolean isCityInit() {
		return cityInit;
	}

	public void setCityInit(boolean cityInit) {
		this.cityInit = cityInit;
	}

	public boolean isTypeInit() {
		return typeInit;
	}

	public void setTypeInit(boolean typeInit) {
		this.typeInit = typeInit;
	}

}
