/*
 * Creates and opens the app's SQLite database, defining six tables when the file is first created:
 * orders, acceptable orders, photos, notices, the update notice and read-guide steps. The
 * two-argument constructor fixes the schema at version 1, and onUpgrade runs no steps. delete
 * empties four cached tables while photo and readGuide rows stay. DoInDataBaseUtil reads and
 * writes these same tables by name.
 */
package com.dordebex.JOBOXS.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {


	public DataBaseHelper(Context context, String databaseName) {
		// Passes no cursor factory and a fixed schema version of 1; a caller needing another
		// version or factory uses the second constructor.
		super(context, databaseName, null, 1);
	}
	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	
	//清空数据表
	public void delete(Context context,String name) {
		// Deletes rows but keeps the tables, so onCreate does not have to run again; photos and
		// read-guide flags are left untouched.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("rising_order", null, null);
		db.delete("rising_acceptorder", null, null);
		db.delete("notice", null, null);
        db.delete("update_app", null, null);
	}
	/**
	 * Runs only when the database file is first created; "if not exists" lets each statement
	 * succeed even if its table is already there. order_num alone keys both order tables, so one
	 * order number held by two users shares a row, photo_uri keys the photo table, and readGuide
	 * uses the three-column key (user_id, order_num, step_name).
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建订单
		db.execSQL("create table if not exists rising_order(" +
				"user_id text not null," +
				"order_num text not null," +
				"store_name text not null," +
				"project_name text not null," +
				"product_line text not null," +
				"order_status text not null," +
				"change_time_stamp int not null," +
				"primary key(order_num))"
		);

		//创建待接受的订单
		db.execSQL("create table if not exists rising_acceptorder(" +
				"user_id text not null," +
				"order_num text not null," +
				"store_name text not null," +
				"store_address text not null," +
				"order_type text not null," +
				"required_completion_time text not null," +
				"order_price text not null," +
				"primary key(order_num))"
		);

		//创建图片表
		db.execSQL("create table if not exists photo(" +
				"photo_id integer," +
				"user_id text not null," +
				"order_num text not null," +
				"step_name text not null," +
				"photo_position text not null," +
				"photo_uri text not null," +
				"small_uri text not null," +
				"status int not null," +
				"content text," +
				"primary key(photo_uri))"
		);

		//创建通知表
		db.execSQL("create table if not exists notice(" +
				"notice_id text not null," +
				"user_id text not null," +
				"title text not null," +
				"content text not null," +
				"publish_time text not null," +
				"primary key(notice_id))"
		);
        //创建更新app表
        db.execSQL("create table if not exists update_app(" +
                "user_id text not null," +
                "has_new text not null," +
                "version_code text not null," +
                "version_name text not null," +
                "update_log text not null," +
                "apk_url text not null," +
                "publish_time text not null," +
                "primary key(version_code))"
        );
		//创建引导图表
		db.execSQL("create table if not exists readGuide("
				+ "user_id text not null,"
				+ "order_num text not null,"
				+ "step_name text not null,"
				+ "isRead int,"
				+ "primary key(user_id,order_num,step_name))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
