/*
 * Carries one order photo from the server: its id, shooting position, thumbnail and full image
 * strings, review status and rejection reason. parseJSON fills an entity from a JSON object. For
 * user type B it then asks the local database, through DoInDataBaseUtil.getStatus keyed by user
 * and photo, whether a status above 2 was recorded; if so, that status and its content replace the
 * server's values.
 */
package com.dordebex.JOBOXS.entity;

import android.database.sqlite.SQLiteDatabase;

import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 图片id
	 */
	private int photo_id = 0;
	/**
	 * 拍摄部位
	 */
	private String photo_position = "";
	/**
	 * 缩略图
	 */
	private String small_photo = "";
	/**
	 * 原图
	 */
	private String photo = "";
	/**
	 * 图片状态 0:审核通过 1：审核不通过，需重新拍摄 2：未审核
	 */
	private int photo_status = -2;
	/**
	 * 审核不通过原因
	 */
	private String reason_not_passed = "";

	public int getPhoto_id() {
		return photo_id;
	}

	/**
	 * An id of -1 is dropped, so the field keeps its previous value, which is 0 on a fresh entity.
	 */
	public void setPhoto_id(int photo_id) {
		if (photo_id != -1) {
			this.photo_id = photo_id;
		}
	}

	public String getPhoto_position() {
		return photo_position;
	}

	public void setPhoto_position(String photo_position) {
		this.photo_position = photo_position;
	}

	public String getSmall_photo() {
		return small_photo;
	}

	public void setSmall_photo(String small_photo) {
		this.small_photo = small_photo;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public int getPhoto_status() {
		return photo_status;
	}

	public void setPhoto_status(int photo_status) {
		this.photo_status = photo_status;
	}

	public String getReason_not_passed() {
		return reason_not_passed;
	}

	public void setReason_not_passed(String reason_not_passed) {
		if (reason_not_passed != null) {
			this.reason_not_passed = reason_not_passed;
		}
	}

	public void parseJSON(ImageEntity entity, JSONObject jsonObject,
			DataBaseHelper helper, String user_id) throws JSONException {
		entity.setPhoto_id(jsonObject.getInt("photo_id"));
		entity.setPhoto_position(jsonObject.getString("photo_position"));
		entity.setSmall_photo(jsonObject.getString("small_photo"));
		entity.setPhoto(jsonObject.getString("photo"));
		entity.setPhoto_status(jsonObject.getInt("photo_status"));
		// User type A never gets a reason. For other types, a missing or unreadable
		// reason_not_passed is swallowed and the field keeps its previous value.
		if (!Tool.getValue("user_type").equals("A")) {
			try {
				entity.setReason_not_passed(jsonObject
						.getString("reason_not_passed"));
			} catch (Exception e) {
			}
		}

		if (Tool.getValue("user_type").equals("B")) {
			SQLiteDatabase db = helper.getWritableDatabase();
			Map<String, Object> map = DoInDataBaseUtil.getStatus(db, user_id,
					entity.getPhoto());
			if (map.containsKey("status")) {
				// The map value is cast to int, which needs it to be an Integer. For example, a
				// local status 3 replaces a server status 1, while a local status of 2 or lower
				// leaves the server value. A null content is ignored by setReason_not_passed.
				int status = (int) map.get("status");
				if (status > 2) {// 本地记录的状态大于2时覆盖服务端状态
					entity.setPhoto_status(status);
					entity.setReason_not_passed((String)map.get("content"));
				}
			}

		}

	}

}
