/*
 * Shows the photos of one photo position in a grid. The user can shoot a new photo into an empty
 * slot, open a stored photo in a viewer, or, as a reviewer, reject all photos with one reason. The
 * ImagePosition arrives as an intent extra and its image list backs the adapter. A camera shot
 * goes to a crop screen (request 112, then 113) and is then added to the list. The viewer (request
 * 212) hands back a replacement list. Rejections and new photos are written to SQLite through
 * DoInDataBaseUtil, and the back key returns the updated position and canShow to the caller.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dordebex.JOBOXS.adapter.ImageAdapter;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.ImageEntity;
import com.dordebex.JOBOXS.entity.ImagePosition;
import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class PhotoPosition extends BaseActivity implements AdapterView.OnItemClickListener{

	/**
	 * Read from the intent in onCreate, and sent back with its updated list in onBackPressed.
	 */
	private ImagePosition imagePosition;
	private TitleView titleView;
	private GridView gridView;
	/**
	 * Backs the adapter. Entries are changed in place and then notifyDataSetChanged is called, so
	 * the grid and this list must stay the same object.
	 */
	private List<ImageEntity> imageEntities = new ArrayList<ImageEntity>();
	private ImageAdapter adapter;
	private boolean isUpload = false ;
	/**
	 * Starts from the intent, turns true after a rejection, a cropped photo or a viewer result
	 * that reports it, and is returned to the caller.
	 */
	private boolean canShow = false ;
	private boolean reset = false ;
	/**
	 * Grid index tapped for a camera shot, read again when the crop result (113) arrives.
	 */
	private int pos = 0 ;
	/**
	 * The file the camera writes to. The same path is stored as both the full and the small photo.
	 */
	private String photoPath = "" ;
	/**
	 * Set only when a capture activity was really launched, so a 112 result goes on to cropping
	 * just once. Any non-OK result clears it.
	 */
	private boolean isStartCamera = false ;
	/**
	 * Built once on first use. Its listeners are bound again on each show.
	 */
	private Dialog dialog = null ;
	
	/**
	 * Fetched again with getWritableDatabase before each write.
	 */
	private SQLiteDatabase db ;
	private DataBaseHelper helper ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photo_position);
		
		// Closed in onDestroy.
		helper = new DataBaseHelper(getApplicationContext(),"rising.db");
		
		gridView = (GridView) findViewById(R.id.photo_position_gridview);
		titleView = (TitleView) findViewById(R.id.photo_position_titleview);
		
		imagePosition = (ImagePosition) getIntent().getSerializableExtra("imagePosition");
		isUpload = getIntent().getBooleanExtra("isUpload", false);
		canShow = getIntent().getBooleanExtra("canShow", false);
		reset = getIntent().getBooleanExtra("reset", false);
		
		titleView.setItemTitle(imagePosition.getPosition());
		
		imageEntities = imagePosition.getImageEntities();
		if(isUpload){
			// Only while uploading with fewer than 3 photos, and only for user type C or D, an
			// empty entity is appended as a tap-to-shoot slot. For example, statuses [3, 4] get
			// the slot and become three entries, while [3, 0] get none.
			if ((imageEntities.size() == 0 || imageEntities.size() < 3)) {
				if (Tool.getValue("user_type").equals("C")
						|| Tool.getValue("user_type").equals("D")) {
					// 有状态为0或1的图片时，不再追加空位
					boolean can = true;
					for (int i = 0; i < imageEntities.size(); i++) {
						switch (imageEntities.get(i).getPhoto_status()) {
						case 0:
						case 1:
							// This break only leaves the switch, so the loop still checks the
							// rest, but can stays false.
							can = false;
							break;

						default:
							break;
						}
					}
					if (can) {
						imageEntities.add(new ImageEntity());
					}

				}
			}
		}

		adapter = new ImageAdapter(this, imageEntities);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(this);
		
		// Offers the reject-all button when reset is set. Otherwise the user type must be B,
		// uploading must be on, the first photo's status must lie outside 1..2, and
		// rising_follower_id must equal the current user id. Because of short-circuiting, get(0)
		// is read only when reset is false.
		if (reset
				|| (Tool.getValue("user_type").equals("B")
						&& isUpload
						&& (imageEntities.get(0).getPhoto_status() < 1
						|| imageEntities.get(0).getPhoto_status() > 2) && getIntent()
						.getStringExtra("rising_follower_id")
						.equals(Tool.getValue("user_id")))) {
			titleView.setRightTextView("全部拒绝");
			titleView
					.setRightBtnListener(new TitleView.OnTitleRightButtonClickListener() {

						@Override
						public void onRightButtonClick(View v) {
							// The follower id is checked again when the button is pressed; a
							// mismatch only shows a toast.
							if (getIntent().getStringExtra("rising_follower_id")
									.equals(Tool.getValue("user_id"))) {
								// Set before the dialog opens, so cancelling still leaves it true.
								canShow = true;
								showEditReasonDialog();
							} else {
								Tool.toast("您不是该项目的下单人,不能审核该项目");
							}

						}
					});

		}
	}

	protected void showEditReasonDialog() {
		if(dialog == null){
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.regist_editview);
		}
		dialog.show();
		// Forces the soft keyboard open for typing the reason.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// A touch on a view whose id is not regist_edit dismisses the dialog. Returning false lets
		// the touch go on to other handlers.
		dialog.findViewById(R.id.regist_editview).setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(v.getId()){
				case R.id.regist_edit :
					break ;
				default :
					dialog.dismiss();
					break ;
				}
				return false;
			}
		});
		TextView edit_title = (TextView) dialog.findViewById(R.id.edit_title);
		edit_title.setOnClickListener(null);
		edit_title.setText("审核不通过原因");
		
		// The select-all control is not used for a reason entry.
		dialog.findViewById(R.id.chooseAll).setVisibility(View.GONE);
		
		final EditText edit = (EditText) dialog.findViewById(R.id.edit_info);
		edit.setGravity(Gravity.START);
		edit.setMinLines(3);
		dialog.findViewById(R.id.edit_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.edit_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Trimmed; an empty reason is still applied.
				String reason = edit.getText().toString().trim();
				
				// When reset is off, photos with status 1 or 2 are left alone, and every other
				// photo is set to status 4 with the reason and saved. For example, statuses [1, 3,
				// 2] become [1, 4, 2]. When reset is on, all are rejected.
				for (int i = 0; i < imageEntities.size(); i++) {
					int status = imageEntities.get(i).getPhoto_status();
					// 非重置时跳过状态为1或2的图片，其余改为拒绝
					if(!reset){
						if (status == 1
								|| status == 2) {
							continue;
						}
					}
					imageEntities.get(i).setPhoto_status(4);
					imageEntities.get(i).setReason_not_passed(reason);
					// 持久化
					db = helper.getWritableDatabase();
					DoInDataBaseUtil.insertPhotoInfo(db, Tool
							.getValue("user_id"), getIntent().getStringExtra(
							"order_num"), getIntent()
							.getStringExtra("step_name"), imageEntities.get(i)
							.getPhoto_id(), imageEntities.get(i)
							.getPhoto_status(), imageEntities.get(i)
							.getPhoto_position(),
							imageEntities.get(i).getPhoto(), imageEntities
									.get(i).getSmall_photo(), imageEntities
									.get(i).getReason_not_passed());

				}
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 调用系统相机拍照
	 */
	private void startCamara(int position){
		
		// Cleared first, so a failed launch leaves the path empty.
		photoPath = "" ;
		File destDir = new File(Define.PHOTO_PATH);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		String postfix = new SimpleDateFormat("yyMMddHHmmss")
				.format(new Date());
		File file = new File(destDir, postfix + ".jpg");
		photoPath = file.getAbsolutePath();
		
		// The file URI goes in as EXTRA_OUTPUT, so the camera writes the full image to photoPath
		// instead of returning it in the result intent.
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		
	    // Checks that some app handles image capture; if none does, a toast is shown and nothing
	    // is launched.
	    if (intent.resolveActivity(getPackageManager()) != null) {
	    	isStartCamera = true ;
			startActivityForResult(intent, 112);
		}else{
			Tool.toast("该设备没有摄像头或摄像头不可用");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Any OK result is dropped with a toast while external storage is not mounted.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){   
				Tool.toast("SD卡不可用");
			} else if(requestCode == 212){
				// canShow can only be switched on here, never off.
				if(!canShow){
					if(data.getBooleanExtra("canShow", false)){
						canShow = true ;
					}
				}
				// The list is refilled in place rather than reassigned, so the adapter keeps
				// pointing at it.
				imageEntities.clear();
				imageEntities.addAll((List<ImageEntity>) data.getSerializableExtra("images"));
				adapter.notifyDataSetChanged();
			}else if(requestCode == 112){
				if(isStartCamera){
					isStartCamera = false ;
					// Passes the captured file to the crop screen, whose OK result arrives as 113.
					Intent intent = new Intent(this, PhotoCut.class);
					intent.putExtra("filePath", photoPath);
					startActivityForResult(intent, 113);
				}
			}else if(requestCode == 113){
				canShow = true ;
				ImageEntity imageEntity = new ImageEntity();
				imageEntity.setSmall_photo(photoPath);
				imageEntity.setPhoto(photoPath);
				imageEntity.setPhoto_position(imagePosition.getPosition());
				// A freshly shot photo is stored with status -1.
				imageEntity.setPhoto_status(-1);
				
				// If the tapped entry has status 2, its database row is deleted by photo path and
				// the new entity takes its photo id and its slot.
				if(imageEntities.get(pos).getPhoto_status() == 2){
					db = helper.getWritableDatabase();
					DoInDataBaseUtil.deletePhoto(db, imageEntities.get(pos).getPhoto());
					imageEntity.setPhoto_id(imageEntities.get(pos).getPhoto_id());
					imageEntities.set(pos, imageEntity);
				} else {
					int size = imageEntities.size();
					// 数量小于3时插到末尾空位之前，否则替换点击的位置
					if (size < 3) {
						imageEntities.add(size - 1 ,imageEntity);
					} else {
						imageEntities.set(pos, imageEntity);
					}
				}
				db = helper.getWritableDatabase();
				// Saved with photo id and status both -1 and an empty reason.
				DoInDataBaseUtil.insertPhotoInfo(db, Tool.getValue("user_id"),
						getIntent().getStringExtra("order_num"),
						getIntent().getStringExtra("step_name"),
						-1, -1,
						imagePosition.getPosition(), photoPath, photoPath, "");
				
				adapter.notifyDataSetChanged();
			}
		} else {
			if (isStartCamera) {
				isStartCamera = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// User type A sets no result and simply finishes.
		if (!Tool.getValue("user_type").equals("A")) {
			Intent intent = new Intent();

			// Drops the last entry if its photo is the empty string, which is the slot appended in
			// onCreate.
			if (imageEntities.size() > 0
					&& imageEntities.get(imageEntities.size() - 1).getPhoto()
							.equals("")) {
				imageEntities.remove(imageEntities.size() - 1);
			}

			// Each status-2 photo is appended again and removed from index i, which moves it to
			// the end of the list. i stays to read the entry that moved up, and n counts the
			// entries not yet read, so a moved photo is not read again.
			for (int i = 0, n = imageEntities.size(); i < n; i++) {
				ImageEntity ie = imageEntities.get(i);
				if (ie.getPhoto_status() == 2) {
					imageEntities.add(ie);
					imageEntities.remove(i);
					i--;
					n--;
				}
			}
			// The reordered list goes back into imagePosition and is returned under RESULT_OK
			// together with canShow.
			imagePosition.setImageEntities(imageEntities);
			intent.putExtra("imagePosition", imagePosition);
			intent.putExtra("canShow", canShow);
			setResult(RESULT_OK, intent);
		}
		
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ImageEntity entity = imageEntities.get(position);
		// TextUtils.isEmpty treats both null and the empty string as no photo, so such entries
		// open the camera.
		if (TextUtils.isEmpty(entity.getPhoto())) {
			startCamera(position);
		} else {
			viewPhoto(position);
		}
	}

	private void startCamera(int position) {
		// Saved before launching, because onActivityResult needs it for the 113 result.
		pos = position;
		startCamara(position);			
	}

	private void viewPhoto(int position) {
		Intent intent = new Intent(this, PhotoView.class);
		intent.putExtra("position", position);
		intent.putExtra("order_num", getIntent().getStringExtra("order_num"));
		intent.putExtra("step_name", getIntent().getStringExtra("step_name"));
		// The whole list is serialized into the intent. The viewer's reply comes back through the
		// 212 branch, which replaces the list.
		intent.putExtra("imageEntities", (Serializable) imageEntities);
		intent.putExtra("rising_follower_id",
				getIntent().getStringExtra("rising_follower_id"));
		intent.putExtra("isUpload", isUpload);
		intent.putExtra("canShow", canShow);
		intent.putExtra("reset", reset);
		startActivityForResult(intent, 212);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registers this activity with the application's activity list each time it resumes;
		// onDestroy removes it.
		MyApplication.getInstance().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops HTTP requests tied to this activity before the database helper is closed.
		HTTPRequestUtil.stop(this);
		helper.close();
		MyApplication.getInstance().popActivity(this);
	}

}
