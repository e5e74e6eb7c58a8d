/*
 * Stores and reads back the app's local cache in the SQLite tables set up by DataBaseHelper:
 * read-guide flags, the latest update notice, orders, notices, acceptable orders and photos. Each
 * static method takes an open database, runs its insert, update, delete or query, and closes that
 * database before returning, so a caller needs a fresh handle for every call. Writers put an
 * entity's fields into ContentValues and, when the primary key already exists, update the stored
 * row instead, first dropping the key column from the values. Readers select rows for one user_id
 * and copy each column into a new entity.
 */
package com.dordebex.JOBOXS.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordebex.JOBOXS.entity.AcceptableEntity;
import com.dordebex.JOBOXS.entity.ImageEntity;
import com.dordebex.JOBOXS.entity.NoticeEntity;
import com.dordebex.JOBOXS.entity.OrderEntity;
import com.dordebex.JOBOXS.entity.VersionUpdateEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoInDataBaseUtil {
	
	/**
	 * Marks a guide step as read by storing isRead = 1 under the (user_id, order_num, step_name)
	 * key; SQLiteDatabase.insert reports a duplicate key by returning -1 rather than throwing, so
	 * a second call for the same step leaves the existing row as it is.
	 */
	public static void insertReadGuide(SQLiteDatabase db, String user_id,
									   String  order_num, String step_name){
		ContentValues cValue=new ContentValues();
		cValue.put("user_id", user_id);
		cValue.put("order_num", order_num);
		cValue.put("step_name", step_name);
		cValue.put("isRead", 1);
		try{
			db.insert("readGuide", null, cValue);
		}catch(Exception e){
		}
		db.close();
	}
	/**
	 * Returns true only when a row for this exact key exists and its isRead is 1; with no row
	 * isRead stays 0 and the result is false.
	 */
	public static boolean isReadGuide(SQLiteDatabase db, String user_id,
									  String order_num, String step_name){
		Cursor cr=db.rawQuery("select * from readGuide"
				+ " where user_id=? and order_num=? and step_name=?", 
				new String[]{user_id, order_num, step_name});
		int isRead=0;
		if(cr!=null){
			if(cr.moveToNext()){
				int index=cr.getColumnIndex("isRead");
				isRead=cr.getInt(index);
			}
			cr.close();
		}
		db.close();
		if(isRead==1){
			return true;
		}else{
			return false;
		}
	}
    /*版本更新信息 user_id & VersionUpdateEntity*/
    public static void insertUpdateAppInfo(SQLiteDatabase db, String user_id,
                                           VersionUpdateEntity data) {
        // version_code and has_new are stored as text here and parsed back into ints by
        // getUpdateAppInfo.
        ContentValues cValue = new ContentValues();
        cValue.put("user_id", user_id);
        cValue.put("version_code", String.valueOf(data.getVersion_code()));
        cValue.put("version_name", data.getVersion_name());
        cValue.put("has_new", String.valueOf(data.getHas_new()));
        cValue.put("update_log", data.getUpdate_log());
        cValue.put("apk_url", data.getApk_url());
        cValue.put("publish_time", data.getPublish_time());
        try{
            // Emptying the whole table before inserting leaves at most one update row on the
            // device, whichever user stored it.
            db.execSQL("delete from update_app");
            db.insert("update_app", null, cValue);
        }catch(Exception e){
            // The fallback updates the row that matches version_code with the other columns,
            // leaving the key itself out of the values.
            cValue.remove("version_code");
            db.update("update_app", cValue, "version_code=?",
                    new String[]{String.valueOf(data.getVersion_code())});
        }
        cValue.clear();
        db.close();
    }

    /**
     * Copies the user's update row into a new entity; if several rows match, the last one read
     * wins, and with none the entity keeps its default field values.
     */
    public static VersionUpdateEntity getUpdateAppInfo(SQLiteDatabase db, String user_id) {
        Cursor cr = db.rawQuery("select * from update_app where user_id=?", new String[]{user_id});
        VersionUpdateEntity data = new VersionUpdateEntity();
        if (cr != null) {
            while (cr.moveToNext()) {
                int index = cr.getColumnIndex("apk_url");
                data.setApk_url(cr.getString(index));
                index = cr.getColumnIndex("has_new");
                data.setHas_new(Integer.parseInt(cr.getString(index)));
                index = cr.getColumnIndex("publish_time");
                data.setPublish_time(cr.getString(index));
                index = cr.getColumnIndex("update_log");
                data.setUpdate_log(cr.getString(index));
                index = cr.getColumnIndex("version_code");
                data.setVersion_code(Integer.parseInt(cr.getString(index)));
                index = cr.getColumnIndex("version_name");
                data.setVersion_name(cr.getString(index));
            }
            cr.close();
        }
        db.close();
        return data;
    }
	
	public static void insertOrderInfo(SQLiteDatabase db, String user_id, int is_ongoing, 
			OrderEntity data) {
		ContentValues cValue = new ContentValues();
		cValue.put("user_id", user_id);
		cValue.put("order_num", data.getOrder_ID());
		cValue.put("project_name", data.getProj_name());
		cValue.put("store_name", data.getShop_name());
		cValue.put("product_line", data.getProd_line());
		cValue.put("order_status", data.getStatus());
		cValue.put("change_time_stamp", data.getChange_time_stamp());
		try{
			// insertOrThrow, unlike insert, throws on a duplicate order_num and so sends control
			// to the update branch; that update matches on order_num alone.
			db.insertOrThrow("rising_order", null, cValue);
		}catch(Exception e){
			// order_num is removed so the update rewrites every other column while the key stays
			// as given in the where clause.
			cValue.remove("order_num");
			db.update("rising_order", cValue, "order_num=?",
					new String[]{data.getOrder_ID()});
		}
		cValue.clear();
		db.close();
	}
	
	/**
	 * Keys each order by its order number, so a caller can look one up directly; an empty map
	 * means the user has no stored orders.
	 */
	public static Map<String, OrderEntity> getOrderInfo(SQLiteDatabase db, String user_id){
		Map<String, OrderEntity> map = new HashMap<String, OrderEntity>();
		Cursor cr=db.rawQuery("select * from rising_order where user_id=?", new String[]{user_id});
		if(cr!=null){
			while(cr.moveToNext()){
				OrderEntity data=new OrderEntity();
				int index=cr.getColumnIndex("order_num");
				data.setOrder_ID(cr.getString(index));
				index=cr.getColumnIndex("project_name");
				data.setProj_name(cr.getString(index));
				index=cr.getColumnIndex("store_name");
				data.setShop_name(cr.getString(index));
				index=cr.getColumnIndex("product_line");
				data.setProd_line(cr.getString(index));
				index=cr.getColumnIndex("order_status");
				data.setStatus(cr.getString(index));
				index=cr.getColumnIndex("change_time_stamp");
				data.setChange_time_stamp(cr.getInt(index));
				map.put(data.getOrder_ID(), data);
			}
			cr.close();
		}
		db.close();
		return map;
	}
	
	public static void insertNoticeInfo(SQLiteDatabase db, String user_id, 
			List<NoticeEntity> list) {
		// One ContentValues is reused for every notice and cleared at the end of each pass, so no
		// field carries over into the next notice.
		ContentValues cValue = new ContentValues();
		for(int i=0; i<list.size(); i++){
			NoticeEntity data=list.get(i);
			cValue.put("user_id", user_id);
			// notice_id is stored as text; getNoticeInfo turns it back into an int with
			// Integer.parseInt.
			cValue.put("notice_id", String.valueOf(data.getNotice_id()));
			cValue.put("title", data.getTitle());
			cValue.put("content", data.getContent());
			// A null publish_time leaves the column out, so updating a stored notice keeps its old
			// time, while a first insert breaks the not-null rule and falls through to the update
			// branch.
			if(data.getPublish_time()!=null){
				cValue.put("publish_time", data.getPublish_time());
			}
			try{
				db.insertOrThrow("notice", null, cValue);
			}catch(Exception e){
				cValue.remove("notice_id");
				db.update("notice", cValue, "notice_id=?",
						new String[]{String.valueOf(data.getNotice_id())});
			}
			cValue.clear();
		}
		db.close();
	}
	
	public static List<NoticeEntity> getNoticeInfo(SQLiteDatabase db, String user_id){
		List<NoticeEntity> list = new ArrayList<NoticeEntity>();
		// Rows come back in whatever order SQLite returns them, since the query has no ORDER BY.
		Cursor cr=db.rawQuery("select * from notice where user_id=?", new String[]{user_id});
		if(cr!=null){
			while(cr.moveToNext()){
				NoticeEntity data=new NoticeEntity();
				int index=cr.getColumnIndex("notice_id");
				data.setNotice_id(Integer.parseInt(cr.getString(index)));
				index=cr.getColumnIndex("title");
				data.setTitle(cr.getString(index));
				index=cr.getColumnIndex("content");
				data.setContent(cr.getString(index));
				index=cr.getColumnIndex("publish_time");
				data.setPublish_time(cr.getString(index));
				list.add(data);
			}
			cr.close();
		}
		db.close();
		return list;
	}
	
	public static void insertAcceptOrderInfo(SQLiteDatabase db, String user_id,  
			List<AcceptableEntity> list) {
		// Follows the same reuse-and-clear pattern as insertNoticeInfo, with order_num as the key;
		// on a duplicate the row's other columns are rewritten.
		ContentValues cValue = new ContentValues();
		for(int i=0; i<list.size(); i++){
			AcceptableEntity data=list.get(i);
			cValue.put("user_id", user_id);
			cValue.put("order_num", data.getAccept_ID());
			cValue.put("store_name", data.getShop_name());
			cValue.put("store_address", data.getShop_addr());
			cValue.put("order_type", data.getOrder_type());
			cValue.put("required_completion_time", data.getNeedTime());
			cValue.put("order_price", data.getPrice());
			try{
				db.insertOrThrow("rising_acceptorder", null, cValue);
			}catch(Exception e){
				cValue.remove("order_num");
				db.update("rising_acceptorder", cValue, "order_num=?",
						new String[]{data.getAccept_ID()});
			}
			cValue.clear();
		}
		db.close();
	}
	
	public static List<AcceptableEntity> getAcceptOrderInfo(SQLiteDatabase db,String user_id){
		List<AcceptableEntity> list = new ArrayList<AcceptableEntity>();
		// Maps each rising_acceptorder row for the user back into an AcceptableEntity, with
		// order_num becoming the accept ID.
		Cursor cr=db.rawQuery("select * from rising_acceptorder where user_id=?", new String[]{user_id});
		if(cr!=null){
			while(cr.moveToNext()){
				AcceptableEntity data=new AcceptableEntity();
				int index=cr.getColumnIndex("order_num");
				data.setAccept_ID(cr.getString(index));
				index=cr.getColumnIndex("store_name");
				data.setShop_name(cr.getString(index));
				index=cr.getColumnIndex("store_address");
				data.setShop_addr(cr.getString(index));
				index=cr.getColumnIndex("order_type");
				data.setOrder_type(cr.getString(index));
				index=cr.getColumnIndex("required_completion_time");
				data.setNeedTime(cr.getString(index));
				index=cr.getColumnIndex("order_price");
				data.setPrice(cr.getString(index));
				list.add(data);
			}
			cr.close();
		}
		db.close();
		return list;
	}
	
	/**
	 * 在图库中增加数据
	 * photo_id
	 * uri
	 * small_uri
	 * step
	 * Status
	 */
	public static void insertPhotoInfo(SQLiteDatabase db, String user_id, String order_num,String step, 
			int photo_id, int status, String position, String uri, String small_uri, String content) {
		ContentValues cValue = new ContentValues();
		cValue.put("photo_id", photo_id);
		cValue.put("user_id", user_id);
		cValue.put("order_num", order_num);
		cValue.put("step_name", step);
		cValue.put("photo_position", position);
		cValue.put("photo_uri", uri);
		cValue.put("small_uri",small_uri);
		cValue.put("status",status);
		cValue.put("content",content);
		// photo_uri is the table's primary key, so a count above zero means this image is already
		// stored and is updated in place with the new step, position, status and content;
		// otherwise, or when no cursor comes back, a new row is inserted.
		Cursor cr=db.rawQuery("select * from photo where photo_uri=?", new String[]{uri});
		if(cr!=null){
			if(cr.getCount()>0){
				cValue.remove("photo_uri");
				db.update("photo", cValue, "photo_uri=?",
						new String[]{uri});
			}else{
				db.insert("photo", null, cValue);
			}
			cr.close();
		}else{
			db.insert("photo", null, cValue);
		}
		db.close();
	}
	/**
	 * 在图库中更新图片uri, small_uri
	 */
	public static void updatePhoto(SQLiteDatabase db, String old_uri,String photo_uri, String s_uri){
		// Re-keys a stored image: the row found by old_uri gets a new photo_uri and small_uri
		// while every other column keeps its value; if old_uri is not stored, nothing changes.
		ContentValues cValue = new ContentValues();
		cValue.put("photo_uri", photo_uri);
		cValue.put("small_uri",s_uri);
		db.update("photo", cValue, "photo_uri=?", new String[]{old_uri});
		db.close();
	}
	/**
	 * 在图库中删除图片（uri）
	 */
	public static void deletePhoto(SQLiteDatabase db, String uri){
		try{
			// Removes at most one row, because uri is the primary key; a uri that is not stored
			// deletes nothing.
			db.delete("photo", "photo_uri=?", new String[]{uri});
		}catch(Exception e){

		}
		db.close();
	}
	/**
	 * 在图库中获取数据
	 * user_id
	 * order_num
	 * step_name
	 */
	public static List<ImageEntity> getPhotoInfo(SQLiteDatabase db, String user_id, 
			String order_num, String step, String position){
		List<ImageEntity> list = new ArrayList<ImageEntity>();
		Cursor cr=db.rawQuery("select * from photo where "
				+ "user_id=? and order_num=? and step_name=? and photo_position=?",
				new String[]{user_id, order_num, step, position});
		if(cr!=null){
			while(cr.moveToNext()){
				ImageEntity imageEntity = new ImageEntity();
				int index=cr.getColumnIndex("photo_uri");
				imageEntity.setPhoto(cr.getString(index));
				index=cr.getColumnIndex("small_uri");
				imageEntity.setSmall_photo(cr.getString(index));
				index=cr.getColumnIndex("photo_id");
				imageEntity.setPhoto_id(cr.getInt(index));
				// The position comes from the argument, which equals the stored value because the
				// query filters on it.
				imageEntity.setPhoto_position(position);
				index = cr.getColumnIndex("status");
				imageEntity.setPhoto_status(cr.getInt(index));
				index =cr.getColumnIndex("content");
				// The content column, written by insertPhotoInfo, is handed out as the reason the
				// photo did not pass.
				imageEntity.setReason_not_passed(cr.getString(index));
				list.add(imageEntity);
			}
			cr.close();
		}
		db.close();
		return list;
	}
	/**
	 * 在图库中根据user_id，photo_uri获取status和content,
	 * 若成功，返回status和content, 失败,返回空的集合
	 */
	public static Map<String, Object> getStatus(SQLiteDatabase db, String user_id, String photo_uri){
		// Holds an Integer under "status" and a String, possibly null, under "content" for the
		// first matching row, and stays empty when user_id and photo_uri match nothing.
		Map<String, Object> map = new HashMap<String, Object>();
		Cursor cr=db.rawQuery("select status,content from photo where user_id=? and photo_uri=?",
				new String[]{user_id, photo_uri});
		if(cr!=null){
			if(cr.moveToNext()){
				map.put("status", cr.getInt(cr.getColumnIndex("status")));
				map.put("content", cr.getString(cr.getColumnIndex("content")));
			}
			cr.close();
		}
		db.close();
		return map;
	}
}
