/*
 * Shows the image positions of one photo type of an order in a grid and lets the user submit them:
 * users of type C or D upload their local photos and then save the list, and users of type B
 * finish a review. init() reads the intent extras and the first image status of each position to
 * set isUpload, canShow and can_upload_new_pos. checkChange() turns those flags, plus values kept
 * through Tool under keys built from the order number and type name, into the bottom submit tab. A
 * submit runs upload() on two threads: uploadImages() posts each local image, onSuccess() counts
 * the replies through the handler, and request() sends the final list, whose reply ends the
 * activity with a result. Detail pages are opened from grid items, and their result replaces that
 * position's images.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dordebex.JOBOXS.adapter.ImagePositionAdapter;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.ImageEntity;
import com.dordebex.JOBOXS.entity.ImagePosition;
import com.dordebex.JOBOXS.entity.PhotoEntity;
import com.dordebex.JOBOXS.ui.RedLinearLayout;
import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.PhotoUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoType extends BaseActivity implements AdapterView.OnItemClickListener,HTTPRequestUtil.HTTPListener,RedLinearLayout.TabClickListener {
	
	private GridView gridView;
	private TitleView titleView;
	private RedLinearLayout tab;
	private Dialog dialog;
	private TextView upload_num;
	private TextView dialog_commit;
	/**
	 * Passed in by the caller and returned to it by onBackPressed. Its image list is what the
	 * grid, the uploads and the submitted list all read.
	 */
	private PhotoEntity photoEntity;
	private List<ImagePosition> imagePositions;
	private ImagePositionAdapter adapter;
	private SQLiteDatabase db;
	private DataBaseHelper helper;
	private String order_num = "";
	private String rising_follower_id = "";
	/**
	 * Index of the grid item whose detail page was opened for a result. -1 means none, and
	 * onActivityResult only merges data back while it holds an index.
	 */
	private int position = -1;
	/**
	 * Number of images the current upload still waits for. Each submit tap resets it to 0, the
	 * upload thread sums it over non-empty positions, and it is lowered once per image that needs
	 * no upload.
	 */
	private int photo_num = 0;
	/**
	 * Count of successful image uploads in the current submit. onSuccess raises it, and each
	 * submit tap resets it together with photo_num.
	 */
	private int submit_num = 0;
	/**
	 * Whether this page is in upload or review mode. It gates the guide prompt and the C/D
	 * empty-position message in clickItem, is passed on to the detail page, and together with
	 * canShow makes the submit tab show.
	 */
	private boolean isUpload = false;
	private boolean canShow = false;
	/**
	 * When true, C/D users may open positions that have no images yet. The adapter gets the value
	 * this field has at the end of init().
	 */
	private boolean can_upload_new_pos = false;
	/**
	 * Cleared by each result path to end the 60-second watchdog in upload(). Volatile, because the
	 * watchdog reads it while the UI and upload threads write it.
	 */
	private volatile boolean go = true;
	/**
	 * Set only from the intent; it lets B users see the reset-review button in the title bar.
	 */
	private boolean can_show_reset = false;
	/**
	 * Review reset mode for B users, saved under the order number plus type name plus "reset" so
	 * it returns on the next visit. In request() it puts images with otherwise skipped statuses
	 * into the list.
	 */
	private boolean reset = false;
	/**
	 * Created while the activity is built on the UI thread, so it belongs to the UI looper, and
	 * the upload thread can use it to update the dialog's views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs once per image, whether uploaded or skipped, with submit_num in arg1 and
			// photo_num in arg2 as they stood when the message was sent. photo_num is the target
			// and shrinks for each skipped image, while submit_num grows per successful upload. For
			// example, with 5 images of which 2 are already on the server, photo_num goes from 5
			// to 3, and the third upload makes it 3 / 3 and sends the save request. If every image
			// is skipped, both reach 0 and the request goes at once. Only that one message finds
			// them equal, however late it is handled.
			upload_num.setText(msg.arg1+" / "+msg.arg2);
			if (msg.arg1 == msg.arg2) {
				dialog_commit.setText("正在提交图片...");
				request(Define.RISING_URL+Define.savePhoto);
			}
		}		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_type);
		helper = new DataBaseHelper(getApplicationContext(), "rising.db");
		init();
	}
	private void init(){
		gridView = (GridView)findViewById(R.id.phototype_gridview);
		titleView = (TitleView)findViewById(R.id.phototype_titleview);
		tab = (RedLinearLayout)findViewById(R.id.phototypeTab);
		tab.canChangeColor(false);
		tab.setListener(this);
		tab.showLine();
		tab.setRightText("取消");
		photoEntity = (PhotoEntity)getIntent().getSerializableExtra("PhotoEntity");
		order_num = getIntent().getStringExtra("order_num");
		rising_follower_id = getIntent().getStringExtra("rising_follower_id");
		can_upload_new_pos = getIntent().getBooleanExtra("can_upload_new_pos", false);
		can_show_reset = getIntent().getBooleanExtra("can_show_reset", false);
		// Permission to add images to new positions puts the page in upload mode before any status
		// is checked, so the loop below then stops at the first non-empty position.
		if(can_upload_new_pos)
			isUpload = true;
		// A saved reset is restored only for B users; for other users reset stays false even when
		// the key is set.
		String savedReset = Tool.getValue(order_num + photoEntity.getPhoto_type_name() + "reset");
		if(savedReset.equals("true") && Tool.getValue("user_type").equals("B")){
			reset = true;
		}
		imagePositions = photoEntity.getImages();
		// Checks the status of the first image of each non-empty position in order, and stops once
		// isUpload is true. For example, for a C user whose first statuses are 1 and then 2, the
		// first position changes nothing, and the second sets both can_upload_new_pos and
		// isUpload. Status 0 sets isUpload only for a B user whose id equals rising_follower_id.
		// Any status other than 0, 1 or 2 turns on canShow and isUpload for every user type.
		for (int i = 0; i < imagePositions.size(); i++) {
			if(!imagePositions.get(i).isEmpty()){
				switch (imagePositions.get(i).getImageEntities().get(0).getPhoto_status()) {
				case 0:
					if(Tool.getValue("user_type").equals("B") && Tool.getValue("user_id").equals(rising_follower_id))
						isUpload = true;
					break;
				case 1:
					break;
				case 2:
					if(Tool.getValue("user_type").equals("C") ||
							Tool.getValue("user_type").equals("D")){
						can_upload_new_pos = true;
						isUpload = true;
					}
					break;
				default:
					canShow = true;
					isUpload = true;
					break;
				}
				if(isUpload)
					break;
			}
		}
		// Runs after the flags are set, because it decides the tab from them and from the saved
		// canShow value.
		checkChange();
		adapter = new ImagePositionAdapter(this, imagePositions, can_upload_new_pos);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		titleView.setItemTitle(photoEntity.getPhoto_type_name());
		titleView.setLeftBtnListener(new TitleView.OnTitleLeftButtonClickListener() {		
			@Override
			public void onLeftButtonClick(View v) {
				onBackPressed();
			}
		});
		/*如果为C、D类型，右上角显示拍照指引*/
		if(Tool.getValue("user_type").equals("C") ||
				Tool.getValue("user_type").equals("D")){
			titleView.setRightTextView("拍照指引");
			/*如果为B类型且可重置，显示重置审核*/
		}else if(Tool.getValue("user_type").equals("B") && can_show_reset){
			titleView.setRightTextView("重置审核");
		}
		titleView.setRightBtnListener(new TitleView.OnTitleRightButtonClickListener() {		
			@Override
			public void onRightButtonClick(View v) {
				/*C、D类型点击拍照指引*/
				if(Tool.getValue("user_type").equals("C") || Tool.getValue("user_type").equals("D")){
					// Records once per user, order and type that the guide was read, so clickItem
					// stops sending this user to the guide first. The guide then opens.
					db = helper.getWritableDatabase();
					if (!DoInDataBaseUtil.isReadGuide(db, Tool.getValue("user_id"), order_num, photoEntity.getPhoto_type_name())){
						db = helper.getWritableDatabase();
						DoInDataBaseUtil.insertReadGuide(db, Tool.getValue("user_id"), order_num, photoEntity.getPhoto_type_name());
					}
					Intent intent = new Intent(PhotoType.this,PhotoGuide.class);
					intent.putExtra("photoguide", photoEntity.getPhoto_guide());
					startActivity(intent);
				}else if(Tool.getValue("user_type").equals("B")){
					// Turns on review reset. The flag is saved so it returns on the next visit,
					// and checkChange then shows the finish-review tab.
					Tool.commit(order_num + photoEntity.getPhoto_type_name() + "reset", "true");
					reset = true;
					isUpload = true;
					canShow = true;
					checkChange();
				}
			}
		});
	}
	@Override
	public void clickTab(int position) {
		// Position 0 is the left tab (submit or finish review), and 1 is the right cancel tab.
		switch (position) {
		case 0:
			// Both counters start from zero on each submit attempt, so a retry after a failure or
			// timeout does not add to the old totals.
			submit_num = 0;
			photo_num = 0;
			if(Tool.getValue("user_type").equals("C") ||
					Tool.getValue("user_type").equals("D")){
				if(photoEntity.getCan_upload_photos() == 0){
					Tool.toast("该步骤还不能上传图片");
					break;
				}
				// Any non-empty position whose first image still has status 2 blocks the submit.
				// That same status is what put C/D users into upload mode in init().
				for (int i = 0; i < imagePositions.size(); i++) {
					if(!imagePositions.get(i).isEmpty()){
						if(imagePositions.get(i).getImageEntities().get(0).getPhoto_status() == 2){
							Tool.toast("当前还有位置未拍照，暂时不能提交");
							return;
						}
					}
				}
				new AlertDialog.Builder(PhotoType.this)
				.setTitle("请保证在网络良好时提交照片")
				.setPositiveButton("确认上传", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						upload();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}else if(Tool.getValue("user_type").equals("B")){
				if(!getIntent().getStringExtra("rising_follower_id").equals(Tool.getValue("user_id"))){
					Tool.toast("您不是该项目的下单人,不能进行审核.");
					break;
				}
				// Every image with a path in every position is checked, and a single one with
				// status 0 stops the review from being sent.
				for (int i = 0; i < imagePositions.size(); i++) {
					for (int j = 0; j < imagePositions.get(i).getImageEntities().size(); j++) {
						if(!imagePositions.get(i).getImageEntities().get(j).getPhoto().equals("")){
							if (imagePositions.get(i).getImageEntities().get(j).getPhoto_status() == 0 && Tool.getValue("user_type").equals("B")) {
								Tool.toast("当前还有照片未审核，请先审核完成再提交。");
								return;
							}
						}
					}
				}
				showDialog("正在提交审核...");
				// request() only builds the list and posts it, so it runs on the UI thread, which
				// also gets its reply, as for the save request after an upload.
				request(Define.RISING_URL+Define.checkPhoto);
			}
			break;
		case 1:
			onBackPressed();
			break;
		}
	}
	/**
	 * Decides whether the bottom tab shows. A canShow value saved as "true" forces both flags on.
	 * Once both are on, the value is saved, so the tab keeps showing on later visits until a
	 * successful commit clears the key in onSuccess. With the flags on, C/D users get the submit
	 * label and B users the finish-review label. For other user types the tab is left as it was.
	 */
	private void checkChange(){
		String show = Tool.getValue(order_num + photoEntity.getPhoto_type_name() + "canShow");
		if(show.equals("true")){
			canShow = true;
			isUpload = true;
		}
		/*如果可上传图片，显示提交按钮*/
		if (isUpload && canShow) {
			Tool.commit(order_num + photoEntity.getPhoto_type_name() + "canShow", "true");
			/*如果为C、D类型，显示提交按钮*/
			if(Tool.getValue("user_type").equals("C") || Tool.getValue("user_type").equals("D")){
				tab.setVisibility(View.VISIBLE);
				tab.setLeftText("提交");	
			/*如果为B类型，显示完成审核按钮*/
			}else if(Tool.getValue("user_type").equals("B")){
				tab.setVisibility(View.VISIBLE);
				tab.setLeftText("完成审核");
			}
		} else {
			tab.setVisibility(View.GONE);
		}
	}
	@Override
	public void onSuccess(int from, int iIndex, int jIndex, JSONObject response) {
		try {
			if(response.getInt("code") == 10){
				Tool.toast("登录信息已过期，请重新登录");
				go = false;
				if(dialog != null && dialog.isShowing())
					dialog.dismiss();
			}else if(response.getInt("code") == 1){
				switch (from) {
				case 53:
					submit_num++;
					// The local path is swapped for the server address, image_host plus image_uri.
					// The database row found by the old path gets the new addresses, so a later
					// submit sees an http path and skips this image.
					ImageEntity imageEntity = imagePositions.get(iIndex).getImageEntities().get(jIndex);
					String photo = imageEntity.getPhoto();
					imageEntity.setPhoto(response.getString("image_host") + response.getString("image_uri"));
					imageEntity.setSmall_photo(response.getString("image_host") + response.getString("small_image_uri"));
					imagePositions.get(iIndex).getImageEntities().set(jIndex, imageEntity);
					db = helper.getWritableDatabase();
					DoInDataBaseUtil.updatePhoto(db, photo, imageEntity.getPhoto(),imageEntity.getSmall_photo());
					// The counts as they stand now go to the handler, which sends the save request
					// once they meet.
					handler.obtainMessage(1, submit_num, photo_num).sendToTarget();
					// The last upload's reply ends the loop of the upload thread that gets them.
					if(submit_num == photo_num)
						Looper.myLooper().quit();
					break;
				case Define.COMMITPHOTO:
					if(dialog != null && dialog.isShowing())
						dialog.dismiss();
					go = false;
					// A finished commit clears the saved canShow, and for B users the saved reset
					// too, so the next visit starts again from the image statuses.
					Tool.commit(order_num + photoEntity.getPhoto_type_name() + "canShow", "");
					/*图片状态变更*/
					if(Tool.getValue("user_type").equals("B")){
						Tool.commit(order_num + photoEntity.getPhoto_type_name() + "reset", "");
						reset = false;
						Tool.toast("审核成功");
					}else {
						Tool.toast("提交成功");
					}
					deleteCache();
					// The caller gets commit=true here, instead of the photoEntity that
					// onBackPressed returns.
					Intent i = new Intent();
					i.putExtra("commit", true);
					setResult(RESULT_OK,i);
					finish();
					break;
				}
			}else if(from == Define.COMMITPHOTO){
				go = false;
				if(dialog != null && dialog.isShowing())
					dialog.dismiss();
				if(Tool.getValue("user_type").equals("B")){
					Tool.toast("审核失败");
				}else {
					Tool.toast("提交失败");
				}
			}
		} catch (JSONException e) {
			// A reply that cannot be parsed goes through onFail with the same from value, so it
			// ends the watchdog and, for an image upload, the upload loop as well.
			onFail(from,"数据解析失败");
		}
	}

	@Override
	public void onFail(int from, String errorStr) {
		// Every failure ends the watchdog, including failures of single image uploads, whose
		// failure also ends the loop of the upload thread that gets their replies.
		go = false;
		if(from == 53)
			Looper.myLooper().quit();
		if(from == Define.COMMITPHOTO){
			if(Tool.getValue("user_type").equals("B")){
				Tool.toast("审核失败:"+errorStr);
			}else {
				Tool.toast("提交失败:"+errorStr);
			}
		}
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	//提交之后删除缓存
	protected void deleteCache() {
		// Removes the database row of every image that has a non-empty path. After the uploads
		// these paths are the server addresses written by onSuccess, which is how the rows updated
		// there are found.
		for (int i = 0; i < imagePositions.size(); i++) {
			for (int j = 0; j < imagePositions.get(i).getImageEntities().size(); j++) {
				if(!imagePositions.get(i).getImageEntities().get(j).getPhoto().equals("")){
					db = helper.getWritableDatabase();
					DoInDataBaseUtil.deletePhoto(db, imagePositions.get(i).getImageEntities().get(j).getPhoto());
				}
			}
		}
	}
	/*点击主页面Item*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int index,
			long id) {
		// clickItem shows its dialog and toasts and opens the next page, so it runs on the UI
		// thread; its database query reads one flag.
		clickItem(index);
	}
	/*点击进入步骤详情页面*/
	protected void clickItem(final int index) {
		// Reads whether this user has read the guide for this order and type. C/D users in upload
		// mode who have not read it are offered the guide instead of the item, and confirming
		// records it as read.
		db = helper.getWritableDatabase();
		final boolean isRead = DoInDataBaseUtil.isReadGuide(db, Tool.getValue("user_id"), order_num, photoEntity.getPhoto_type_name());
		/*如果为C D类型，第一次查看详情，显示拍照指引*/
		if (isUpload 
				&& !isRead 
				&& (Tool.getValue("user_type").equals("C") || 
					Tool.getValue("user_type").equals("D"))) {
			new AlertDialog.Builder(PhotoType.this)
			.setTitle("您需要先阅读照片指引，确认前往？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					db = helper.getWritableDatabase();
					DoInDataBaseUtil.insertReadGuide(db, Tool.getValue("user_id"), order_num, photoEntity.getPhoto_type_name());
					Intent intent = new Intent(PhotoType.this, PhotoGuide.class);
					intent.putExtra("photoguide", photoEntity.getPhoto_guide());
					startActivity(intent);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}else{
			/*如果为AB类型，判断照片是否为空*/
			if(Tool.getValue("user_type").equals("A") ||
					Tool.getValue("user_type").equals("B")){
				// A and B users cannot open a position that has no images.
				if(imagePositions.get(index).isEmpty()){
					Tool.toast("该位置暂无照片");
					return;
				}
				/*如果为CD类型，判断是否可上传新的位置与该位置是否有照片*/
			}else if(!can_upload_new_pos){
				// For C/D users who may not add new positions, an empty position cannot be opened.
				// The message depends on whether the page is in upload mode.
				if(imagePositions.get(index).getImageEntities().size() == 0){
					if (isUpload) {
						Tool.toast( "该位置不能上传图片");
						return;
					}
					Tool.toast("该位置暂无照片");
					return;
				}
			}
			Intent intent = null;
			/*A类型进入PhotoView*/
			if(Tool.getValue("user_type").equals("A")){
				intent =  new Intent(this, PhotoView.class);
				intent.putExtra("imageEntities", (Serializable) imagePositions.get(index).getImageEntities());
			}else{
				/*其他类型进入PhotoPosition*/
				intent = new Intent(PhotoType.this, PhotoPosition.class);
				intent.putExtra("imagePosition", imagePositions.get(index));
			}
			// Remembered so that onActivityResult knows which position the returned images belong
			// to.
			position = index;
			intent.putExtra("order_num", order_num);
			intent.putExtra("step_name", photoEntity.getStep_name());
			intent.putExtra("rising_follower_id", getIntent().getStringExtra("rising_follower_id"));
			intent.putExtra("isUpload", isUpload); 
			intent.putExtra("canShow", canShow);
			intent.putExtra("reset", reset);
			/*A类型不需要保存二级页面操作后的数据*/
			if(Tool.getValue("user_type").equals("A")){
				startActivity(intent);
			}else{/*其他类型需要保存二级页面操作后的数据*/
				// Uses request code 250. onActivityResult does not check it and relies on position
				// instead.
				startActivityForResult(intent, 250);
			}
		}
	}
	
	//获取下一级页面数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail page can turn canShow on but never off. checkChange runs at once, so the tab
		// appears without reopening this page. For example, with canShow false and isUpload true,
		// a page that returns canShow=true makes the tab show, and the "true" value is saved.
		if(resultCode == RESULT_OK && position != -1){
			if(!canShow)
				canShow = data.getBooleanExtra("canShow", false);
			checkChange();
			// The returned image list replaces the one at the remembered index, then the grid
			// redraws and the index is cleared.
			ImagePosition imagePosition = (ImagePosition)data.getSerializableExtra("imagePosition");
			imagePositions.get(position).setImageEntities(imagePosition.getImageEntities());
			adapter.notifyDataSetChanged();
			position = -1;
		}
	}
	protected void upload(){
		// photo_num is still 0 from the submit tap here, so the dialog opens without a count, and
		// the first handler message fills it in.
		showDialog("正在上传图片...");
		// Set before either thread starts, so a failure that comes first is not overwritten.
		go = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This is a watchdog that waits up to 60000 ms while go is true. The result paths
				// (session expired, COMMITPHOTO result, onFail) set go to false to end it early. If go
				// is still true after the limit, this activity's requests are stopped and the
				// dialog is closed.
				long time = System.currentTimeMillis();
				while(go && System.currentTimeMillis() - time < 60000){
				}
				if(go == true){
					go = false;
					HTTPRequestUtil.stop(PhotoType.this);
					if(dialog != null && dialog.isShowing())
						dialog.dismiss();
				}
			}
		}).start();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				// Counts every image of every non-empty position, including ones that uploadImages
				// will skip; it lowers the count for those.
				for (int i = 0; i < imagePositions.size(); i++) {
					if(!imagePositions.get(i).isEmpty()){
						photo_num = photo_num + imagePositions.get(i).getImageEntities().size();
					}
				}
				if(photo_num <= 0){
					// Nothing to upload: the dialog closes at once and the UI thread shows why.
					go = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Tool.toast("请拍照添加图片");
						}
					});
				}else{
					uploadImages();
					// The upload replies come to this thread's loop; with every image skipped none
					// comes.
					if(photo_num > 0)
						Looper.loop();
				}
			}
		}).start();
	}

	/**
	 * Runs on the upload thread and walks all images in position order. Only an image with a
	 * non-empty path and a status below 0 is a candidate. A path containing "http" is already on
	 * the server, so such images and all non-candidates lower photo_num and report the counts at
	 * once. Every other candidate is read through PhotoUtil.bitmapToString and posted as
	 * image_type 2, with from 53 and its indices i and j, which onSuccess uses to find it. For
	 * example, 3 images where the first is a server address give 0 / 2, then 1 / 2 and 2 / 2 as
	 * the replies arrive.
	 */
	protected void uploadImages() {
		for (int i = 0; i < imagePositions.size(); i++) {
			ImagePosition imagePosition = imagePositions.get(i);
			if (!imagePosition.isEmpty()) {
				List<ImageEntity> imageEntities = imagePosition.getImageEntities();
				for (int j = 0; j < imageEntities.size(); j++) {
					ImageEntity imageEntity = imageEntities.get(j);
					if (!imageEntity.getPhoto().equals("") && imageEntity.getPhoto_status() < 0) {
						if(imageEntity.getPhoto().contains("http")){
							photo_num--;
							handler.obtainMessage(1, submit_num, photo_num).sendToTarget();
						}else{
							JSONObject jsonObject = new JSONObject();
							try {
							jsonObject.put("image_type", 2);
							jsonObject.put("order_code", order_num);
							jsonObject.put("image_data", PhotoUtil.bitmapToString(imageEntity.getPhoto()));
							HTTPRequestUtil.post(Define.uploadImage, jsonObject, 53, i, j, this);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (IOException e1){
								e1.printStackTrace();
								// An image that cannot be read fails the submit, as a failed upload does.
								onFail(53, e1.getMessage());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Tool.toast("提交失败:图片读取失败");
									}
								});
								// A read error stops the walk, so no image after this one is
								// posted.
								return;
							}
						}
					}else{
						photo_num--;
						handler.obtainMessage(1, submit_num, photo_num).sendToTarget();
					}
				}
			}
		}
	}
	
	/**
	 * Each call makes a new dialog and reads its two text views into the fields, so the handler's
	 * updates go to the dialog that is showing now. The count line is filled only while photo_num
	 * is positive.
	 */
	private void showDialog(String str){
		dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.upload_dialog);
		dialog.show();
		upload_num = (TextView)dialog.findViewById(R.id.upload_num);
		dialog_commit = (TextView)dialog.findViewById(R.id.dialog_commit);
		dialog_commit.setText(str);
		if(photo_num > 0)
			upload_num.setText(submit_num+" / "+photo_num);
	}

	/*点击返回*/
	@Override
	public void onBackPressed() {
		// While a dialog shows, back only closes it and does not stop requests already sent.
		// Otherwise photoEntity goes back to the caller with RESULT_OK.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}else{			
			Intent intent = new Intent();
			intent.putExtra("photoEntity", photoEntity);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/*提交图片和审核*/
	private void request(String url){
		// Builds the body that both submit paths send: session fields, the order and type names,
		// and order_photo_list with one entry per image that has a path. The endpoint is picked by
		// user type, checkPhoto for B and savePhoto for the others, and the reply comes back as
		// Define.COMMITPHOTO.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("p_version", Define.P_VERSION);
			jsonObject.put("user_id", Tool.getValue("user_id"));
			jsonObject.put("sessionid", Tool.getValue("sessionid"));
			jsonObject.put("order_num", order_num);
			jsonObject.put("step_name", photoEntity.getStep_name());
			jsonObject.put("photo_type_name", photoEntity.getPhoto_type_name());
			
			JSONArray jsonArray = new JSONArray();
			try {
				for (int i = 0; i < imagePositions.size(); i++) {
					for (int j = 0; j < imagePositions.get(i).getImageEntities().size(); j++) {
						JSONObject imageObject = new JSONObject();
						if(!imagePositions.get(i).getImageEntities().get(j).getPhoto().equals("")){
							// The local status maps to the one sent: below 0 gives 0, 3 gives 1
							// and 4 gives 2. Status 0 stops the whole request for B users, and for
							// others that image is sent without photo_status. Any other status is
							// left out unless reset is on, and then it also goes without
							// photo_status. For example, statuses -1, 3 and 1 with reset off give
							// two entries, with 0 and 1.
							if (imagePositions.get(i).getImageEntities().get(j).getPhoto_status() < 0) {
								imageObject.put("photo_status", 0);
							}else if (imagePositions.get(i).getImageEntities().get(j).getPhoto_status() == 3) {
								imageObject.put("photo_status", 1);
							}else if (imagePositions.get(i).getImageEntities().get(j).getPhoto_status() == 4) {
								imageObject.put("photo_status", 2);
							}else if (imagePositions.get(i).getImageEntities().get(j).getPhoto_status() == 0){
								if (Tool.getValue("user_type").equals("B")){
									// Closes the review dialog that clickTab opened, since no
									// request goes out.
									dialog.dismiss();
									Tool.toast("当前还有照片为审核，请先审核完成再提交。");
									return;
								}
							}else if(!reset){
								continue;
							}
							imageObject.put("photo_id", imagePositions.get(i).getImageEntities().get(j).getPhoto_id());
							imageObject.put("photo_position", imagePositions.get(i).getImageEntities().get(j).getPhoto_position());
							imageObject.put("small_photo", imagePositions.get(i).getImageEntities().get(j).getSmall_photo());
							imageObject.put("photo", imagePositions.get(i).getImageEntities().get(j).getPhoto());
							imageObject.put("reason_not_passed", imagePositions.get(i).getImageEntities().get(j).getReason_not_passed());
							jsonArray.put(imageObject);
						}
					}
				}
				jsonObject.put("order_photo_list", jsonArray);
				String url_t = "";
				if(Tool.getValue("user_type").equals("B")){
					url_t = Define.checkPhoto;
				}else{
					url_t = Define.savePhoto;
				}
				HTTPRequestUtil.post(url_t, jsonObject, Define.COMMITPHOTO, 0, 0, this);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Adds this activity to the application's list while it is shown; onDestroy removes it.
		MyApplication.getInstance().pushActivity(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops this activity's requests, as the watchdog does when it times out.
		HTTPRequestUtil.stop(PhotoType.this);
		MyApplication.getInstance().popActivity(this);
	}
}
