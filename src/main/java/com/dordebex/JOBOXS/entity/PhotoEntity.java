/*
 * Describes the photo requirements of one order step: guidance text, an upload flag, step and
 * photo-type names, and a list of ImagePosition groups. parseJSON reads the scalar values first,
 * then builds one ImagePosition per entry of photo_position_object_list. For user types C and D,
 * each group is pre-filled with the ImageEntity records that DoInDataBaseUtil.getPhotoInfo returns
 * from the local database for the same user, order, step and position.
 */
package com.dordebex.JOBOXS.entity;

import android.database.sqlite.SQLiteDatabase;

import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 拍照要点
	 */
	private String photo_guide = "";
	/**
	 * 是否可以上传
	 */
	private int can_upload_photos = 0;

	/**
	 * 步骤名称
	 */
	private String step_name = "";

	/**
	 * 照片类型名称
	 */
	private String photo_type_name = "";

	private List<String> photo_position_list;

	private List<ImagePosition> images = new ArrayList<ImagePosition>();

	public List<ImagePosition> getImages() {
		return images;
	}

	public void setImages(List<ImagePosition> images) {
		this.images = images;
	}

	public void addImage(ImagePosition image) {
		this.images.add(image);

	}

	public String getPhoto_guide() {
		return photo_guide;
	}

	public void setPhoto_guide(String photo_guide) {
		this.photo_guide = photo_guide;
	}

	public int getCan_upload_photos() {
		return can_upload_photos;
	}

	public void setCan_upload_photos(int can_upload_photos) {
		this.can_upload_photos = can_upload_photos;
	}

	public String getStep_name() {
		return step_name;
	}

	public void setStep_name(String step_name) {
		this.step_name = step_name;
	}

	public String getPhoto_type_name() {
		return photo_type_name;
	}

	public void setPhoto_type_name(String photo_type_name) {
		this.photo_type_name = photo_type_name;
	}

	/**
	 * The list is created on first read, and parseJSON never fills it, so it is empty unless
	 * setPhoto_position_list supplied one.
	 */
	public List<String> getPhoto_position_list() {
		if (photo_position_list == null) {
			photo_position_list = new ArrayList<String>();
		}
		return photo_position_list;
	}

	public void setPhoto_position_list(List<String> photo_position_list) {
		this.photo_position_list = photo_position_list;
	}

	/**
	 * 解析
	 * 
	 * @param entity
	 * @param jsonObject
	 * @param helper
	 * @param user_id
	 * @param order_num
	 * @throws JSONException
	 */
	public void parseJSON(PhotoEntity entity, JSONObject jsonObject,
			DataBaseHelper helper, String user_id, String order_num)
			throws JSONException {
		entity.setCan_upload_photos(jsonObject.getInt("can_upload_photos"));
		entity.setPhoto_guide(jsonObject.getString("photo_guide"));
		entity.setPhoto_type_name(jsonObject.getString("photo_type_name"));
		// step_name must be set before the loop, because the database lookup below keys on
		// entity.getStep_name(). Any missing scalar key throws before a single position is built.
		entity.setStep_name(jsonObject.getString("step_name"));

		JSONArray positionList = jsonObject.getJSONArray("photo_position_object_list");
		for (int j = 0; j < positionList.length(); j++) {
			ImagePosition position = new ImagePosition();
			position.setPosition(positionList.getJSONObject(j).getString(
					"photo_position"));
			// A missing sample_photo is ignored, leaving backgound as "".
			try {
				position.setBackgound(positionList.getJSONObject(j).getString(
						"sample_photo"));
			} catch (JSONException e) {
			}

			// C、D类用户读取数据库缓存
			if (Tool.getValue("user_type").equals("C")
					|| Tool.getValue("user_type").equals("D")) {
				// A writable database is requested once per position. For example, three positions
				// for a C user mean three lookups, each appending its cached rows to that
				// position's live image list.
				SQLiteDatabase db = helper.getWritableDatabase();

				List<ImageEntity> list = DoInDataBaseUtil.getPhotoInfo(db,
						user_id, order_num, entity.getStep_name(),
						position.getPosition());
				position.getImageEntities().addAll(list);
			}

			// Positions are appended, not replaced, so parsing twice into the same entity doubles
			// the list.
			entity.addImage(position);
		}

	}
}
