/*
 * Shows up to three images of an order step in a ViewPager of PhotoViewFragment pages and lets the
 * user act on them according to the stored user type. For types C and D, the title's right button
 * offers two actions. One retakes a photo: the camera runs, then PhotoCut crops it, then the
 * entity at the current position is replaced and stored locally. The other deletes a photo through
 * an HTTP post whose success callback removes the local record and rebuilds the pager. For type B,
 * the button marks photos passed or failed and writes every entry to the local database. The pager
 * adapter, the page listener and these handlers share photoviews, count and position, so count
 * must be set before initViewPager runs; on back, the reordered list and the canShow flag go back
 * to the caller as the result.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.ImageEntity;
import com.dordebex.JOBOXS.fragment.PhotoViewFragment;
import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.MyDialogUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片查询界面
 */
public class PhotoView extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener, HTTPRequestUtil.HTTPListener {

	/**
	 * 图片翻页pager
	 */
	private ViewPager pager;

	/**
	 * 图片查看碎片式组件集合
	 */
	private PhotoViewFragment[] photoviews;

	/**
	 * 图片个数
	 */
	private int count;

	/**
	 * 显示位置
	 */
	private int position = 0;

	/**
	 * titleview
	 */
	private TitleView titleView;

	/**
	 * 是否存在重置权限
	 */
	private boolean reset = false;
	/**
	 * 数据库成员
	 */
	private SQLiteDatabase db;
	/**
	 * Opens "rising.db"; each database step asks it for a writable database and keeps it in db.
	 */
	private DataBaseHelper helper;
	/**
	 * 图片实体类集合
	 */
	private List<ImageEntity> imageEntities;

	/**
	 * 判断是否已设置位置标记
	 */
	private boolean canShow = false;
	/**
	 * 判断是否启动相机
	 */
	private boolean isStartCamera = false;
	/**
	 * 用于保存外部存储器中的文件路径
	 */
	private String photoPath = "";

	/**
	 * 操作对话框
	 */
	private ProgressDialog dialog = null;
	/**
	 * Needs imageEntities to be a non-empty list in the intent, because its last element is read
	 * before any size check; the other extras default to false, 0 or null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_view);

		helper = new DataBaseHelper(getApplicationContext(), "rising.db");

		pager = (ViewPager) this.findViewById(R.id.photoview_pager);
		titleView = (TitleView) this.findViewById(R.id.photoview_titleview);
		// 获得canShow的值
		canShow = getIntent().getBooleanExtra("canShow", false);

		// 获得位置position的值
		position = this.getIntent().getIntExtra("position", 0);
		// 获得图片实体类列表
		imageEntities = (List<ImageEntity>) this.getIntent()
				.getSerializableExtra("imageEntities");
		// 是否有重置权限
		reset = getIntent().getBooleanExtra("reset", false);
		// 重建时恢复拍照标记与照片路径
		if (savedInstanceState != null) {
			// Restored so that a camera or crop result arriving after the activity was recreated
			// still sees the flag and the file path written in startCamera.
			isStartCamera = savedInstanceState.getBoolean("isStartCamera");
			photoPath = savedInstanceState.getString("photoPath");
		}
		// 去掉末尾的空图片占位
		if (imageEntities.get(imageEntities.size() - 1).getPhoto().equals("")) {
			// Example: three entities whose last has an empty photo leave two entities and two
			// pages.
			imageEntities.remove(imageEntities.size() - 1);
		}
		// 图片的个数
		count = imageEntities.size();

		// 最多三张
		if (count > 3) {
			// count sizes both the pager and photoviews, so entries past index 2 stay in the list
			// but get no page; five entities give three pages.
			count = 3;
		}
		// 初始化pager
		initViewPager();

		// 监听pager
		pager.addOnPageChangeListener(this);

		// 设置图片的张数
		titleView.setItemTitle((position + 1) + "/" + count);

		// 判断用户类型
		if (Tool.getValue("user_type").equals("A")) {
			// Replaces the "n/count" text just set with the first entity's photo_position.
			titleView.setItemTitle(imageEntities.get(0).getPhoto_position());
		}
		// 左边按钮点击事件监听
		titleView
				.setLeftBtnListener(new TitleView.OnTitleLeftButtonClickListener() {

					@Override
					public void onLeftButtonClick(View v) {
						PhotoView.this.onBackPressed();

					}
				});
		// 判断用户类型为C或者D
		if (Tool.getValue("user_type").equals("C")
				|| Tool.getValue("user_type").equals("D")) {

			// 允许上传时显示操作按钮
			if (this.getIntent().getBooleanExtra("isUpload", false)) {
				// Only the label depends on isUpload; the right button listener below is attached
				// for every user type.
				titleView.setRightTextView("操作");
			}
		} else if (Tool.getValue("user_type").equals("B")) {
			// 满足以下条件就进行操作
			if (reset
					|| (this.getIntent().getBooleanExtra("isUpload", false)
							&& (imageEntities.get(0).getPhoto_status() < 1 || imageEntities
									.get(0).getPhoto_status() > 2) && getIntent()
							.getStringExtra("rising_follower_id").equals(
									Tool.getValue("user_id")))) {
				// Shown when reset is set, or when upload is allowed, the first entry's status is
				// outside 1..2 and the current user is the follower; status 0 or 3 qualifies, 1 or
				// 2 does not.
				titleView.setRightTextView("通过");
			}
		}
		titleView
				.setRightBtnListener(new TitleView.OnTitleRightButtonClickListener() {

					@Override
					public void onRightButtonClick(View v) {
						// user_type is read again at click time, so the branch follows the stored
						// value, not the one seen in onCreate.
						if (Tool.getValue("user_type").equals("C")
								|| Tool.getValue("user_type").equals("D")) {
							if (count == 0) {
								// With no pages there is nothing to act on, so the button behaves
								// like back.
								PhotoView.this.onBackPressed();
								return;
							}

							// Only negative statuses and 2 reach the dialog; a retaken photo
							// carries -1, so it opens the dialog, while 0, 1 and 3 get the toast.
							if (imageEntities.get(position).getPhoto_status() >= 0
									&& imageEntities.get(position)
											.getPhoto_status() != 2) {
								Tool.toast("该照片待审核或审核通过，不能删除。");
							} else {
								new AlertDialog.Builder(
										PhotoView.this)
										.setTitle("请选择是否重拍照片？")
										.setPositiveButton(
												"重拍",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														startCamera();
													}
												})
										.setNeutralButton(
												"删除",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Deletion is checked again here: a -1 entry passes
														// the outer check but can only be retaken.
														if (imageEntities.get(position).getPhoto_status() != 2) {
															Tool.toast("该照片不是审核未通过的，不能删除");
														}else{
															// Kept in the field so that dismiss() in the HTTP
															// callbacks and in onBackPressed can close it.
															PhotoView.this.dialog = MyDialogUtil.showDialog(
																	PhotoView.this,
																	"正在删除照片，请稍后...");

															JSONObject jsonParams = new JSONObject();
															try {
																// The body carries the session fields, the order
																// number and a one-element order_photo_list
																// describing the entity at the current position.
																jsonParams.put(
																		"p_version",
																		Define.P_VERSION);
																jsonParams
																		.put("user_id",
																				Tool.getValue("user_id"));
																jsonParams
																		.put("sessionid",
																				Tool.getValue("sessionid"));
																jsonParams
																		.put("order_num",
																				getIntent()
																						.getStringExtra(
																								"order_num"));
																JSONArray jsonArray = new JSONArray();

																JSONObject jsonObject = new JSONObject();
																jsonObject
																		.put("photo_id",
																				imageEntities
																						.get(position)
																						.getPhoto_id());
																jsonObject
																		.put("photo_position",
																				imageEntities
																						.get(position)
																						.getPhoto_position());
																jsonObject
																		.put("small_photo",
																				imageEntities
																						.get(position)
																						.getSmall_photo());
																jsonObject
																		.put("photo",
																				imageEntities
																						.get(position)
																						.getPhoto());
																jsonObject
																		.put("photo_status",
																				imageEntities
																						.get(position)
																						.getPhoto_status());
																jsonObject
																		.put("reason_not_passed",
																				imageEntities
																						.get(position)
																						.getReason_not_passed());
																jsonArray
																		.put(jsonObject);

																jsonParams
																		.put("order_photo_list",
																				jsonArray);
																// The local record is removed only after the
																// server reports success.
																HTTPRequestUtil
																		.post(Define.deletePic,
																				jsonParams,
																				Define.DELETEPIC,
																				0,
																				0,
																				PhotoView.this);
															} catch (JSONException e) {

																Tool.toast("删除照片传参失败");
															}
														}
														
													}
												})
										.setNegativeButton(
												"取消",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												}).show();
							}

						} else if (Tool.getValue("user_type").equals("B")) {
							// The follower id extra is compared with the logged-in user id; only
							// the follower may review.
							if (!getIntent().getStringExtra("rising_follower_id").equals(Tool.getValue("user_id"))) {
								Tool.toast("您不是该项目的下单人,不能审核该项目.");
							}else {
								if (!canShow) {
									// canShow is handed back to the caller in onBackPressed.
									canShow = true;
								}
								// Status 0 or above 1 becomes 3, while 1 and negative statuses are
								// left alone. Every entry that is then neither 1 nor 3 becomes 4,
								// with the reason typed in its page where that page has been
								// shown, and all entries are written to the database. Example:
								// statuses [0,2,1] with position 0 give [3,4,1].
								if (imageEntities.get(position).getPhoto_status() == 0
										|| imageEntities.get(position).getPhoto_status() > 1) {
									Tool.toast("审核通过");
									imageEntities.get(position).setPhoto_status(3);
									for (int j = 0; j < imageEntities.size(); j++) {
										if (imageEntities.get(j).getPhoto_status() != 1
												&& imageEntities.get(j).getPhoto_status() != 3) {
											imageEntities.get(j).setPhoto_status(4);
											// photoviews has only count slots, and a page never
											// created is null, so those entries keep their
											// existing reason.
											if (j < photoviews.length && photoviews[j] != null) {
												imageEntities.get(j).setReason_not_passed(photoviews[j].getEditPhoto());
											}
										}
										// Every entry is written, changed or not, so the database
										// mirrors the whole list after a review.
										insert(j);

									}
								}
							}
						}

					}
				});

	}

	@Override
	public void onSuccess(int type, int iIndex, int jIndex, JSONObject jsonObject) {
		if (type == Define.DELETEPIC) {
			// The row is found by the photo path of the entity at position when the response
			// arrives.
			db = helper.getWritableDatabase();

			DoInDataBaseUtil.deletePhoto(db,
					imageEntities.get(position).getPhoto());
			// Stepping position back keeps it inside the shortened list. Example: three images,
			// deleting index 2 leaves position 1, count 2 and the title "2/2". count drops only when
			// fewer images than pages remain, so a fourth image takes the freed page.
			imageEntities.remove(position);
			if (position > 0) {
				position--;
			}
			if (count > imageEntities.size()) {
				count--;
			}
			// The pager is rebuilt so that cached fragments are not reused for the shifted
			// indexes, and with no image left it shows no page.
			initViewPager();
			titleView.setItemTitle((position + 1) + "/" + count);
			dismiss();
			Tool.toast("删除图片成功");
		}
	}
	
	/**
	 * Returns true only if a visible progress dialog was closed, which lets the first back press
	 * close the dialog instead of leaving the screen.
	 */
	private boolean dismiss() {
		boolean back = false;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			back = true;
		}
		return back;
	}

	/**
	 * Only the delete request is handled; the list and the pager stay unchanged.
	 */
	@Override
	public void onFail(int type, String errorinfo) {
		if (type == Define.DELETEPIC) {
			dismiss();
			Tool.toast("删除图片失败："+errorinfo);
		}
	}
	/**
	 * 初始化pager
	 */
	private void initViewPager() {
		// 初始化图片查看组件集合
		photoviews = new PhotoViewFragment[count];

		// A new adapter on each call; getCount reads the count field live, so it must already hold
		// the new value.
		pager.setAdapter(new FragmentStatePagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return count;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int arg0) {
				// A page the pager restored after the activity was recreated does not come from
				// getItem, so the array takes every page the pager shows.
				photoviews[arg0] = (PhotoViewFragment) super.instantiateItem(container, arg0);
				return photoviews[arg0];
			}

			@Override
			public Fragment getItem(int arg0) {
				// Pages at or beyond count get no fragment.
				if (arg0 < count) {
					if (photoviews[arg0] == null) {
						// Created lazily and given its entity under "imageEntity"; an existing
						// slot is reused.
						photoviews[arg0] = new PhotoViewFragment();
						Bundle b = new Bundle();
						b.putSerializable("imageEntity",
								imageEntities.get(arg0));
						photoviews[arg0].setArguments(b);
					}
					return photoviews[arg0];
				}
				return null;
			}
		});
		// Reopens the page that position names, such as the one chosen by the caller or the one
		// left after a deletion.
		pager.setCurrentItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * The button handlers, the HTTP callback and the camera result all read position, so it must
	 * track the visible page.
	 */
	@Override
	public void onPageSelected(int arg0) {
		// 设置图片当前位置
		position = arg0;
		titleView.setItemTitle((position + 1) + "/" + count);
	}



	/**
	 * Type A users finish without setting a result.
	 */
	@Override
	public void onBackPressed() {
		if (dismiss()) {
			return;
		}
		if (!Tool.getValue("user_type").equals("A")) {
			Intent data = new Intent();
			// Moves entries with status 1 or 3 to the front; the entries after i keep their
			// indexes, so none is skipped. Example: statuses [2,1,3] become [1,2,3] at i=1 and
			// [3,1,2] at i=2.
			for (int i = 0; i < imageEntities.size(); i++) {
				ImageEntity ie = imageEntities.get(i);
				if (ie.getPhoto_status() == 1
						|| ie.getPhoto_status() == 3) {
					imageEntities.remove(i);
					imageEntities.add(0, ie);
				}
			}
			// 当图片列表长度小于3时,拍照列表需要添加一个对象
			if (this.getIntent().getBooleanExtra("isUpload", false)
					&& imageEntities.size() < 3
					&& (Tool.getValue("user_type").equals("C") || Tool
							.getValue("user_type").equals("D"))) {
				// 如果所有照片状态都不是0或1,那么拍照列表需要再添加一个空对象来控制拍照列表长度
				boolean able = true;
				for (int i = 0; i < imageEntities.size(); i++) {
					switch (imageEntities.get(i).getPhoto_status()) {
					case 0:
					case 1:
						able = false;
						break;
					}
				}
				// Example: statuses [2,4] gain an empty entity, giving [2,4,empty], the same kind
				// of trailing placeholder that onCreate strips.
				if (able) {
					imageEntities.add(new ImageEntity());
				}
			}
			// The caller receives the reordered list under "images".
			data.putExtra("images", (Serializable) imageEntities);
			data.putExtra("canShow", canShow);
			this.setResult(Activity.RESULT_OK, data);
		}
		this.finish();
	}

	/**
	 * 插入数据
	 * 
	 * @param j 图片在列表中的位置
	 */
	private void insert(int j) {
		// Stores entry j with the user id and the order_num and step_name extras of this screen.
		db = helper.getWritableDatabase();
		DoInDataBaseUtil.insertPhotoInfo(db, Tool.getValue("user_id"),
				this.getIntent().getStringExtra("order_num"), this
						.getIntent().getStringExtra("step_name"), imageEntities
						.get(j).getPhoto_id(), imageEntities.get(j)
						.getPhoto_status(), imageEntities.get(j)
						.getPhoto_position(), imageEntities.get(j).getPhoto(),
				imageEntities.get(j).getSmall_photo(), imageEntities.get(j)
						.getReason_not_passed());
	}

	/**
	 * 启动相机,拍照
	 */
	@SuppressLint("SimpleDateFormat")
	private void startCamera() {
		// 清空废照片的路径
		photoPath = "";

		// 保存文件路径在外部
		File path = new File(Define.PHOTO_PATH);
		// mkdirs creates any missing parent directories of the photo folder.
		if (!path.exists()) {
			path.mkdirs();

		}

		// 未压缩裁剪前的照片文件名
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
		// The file name is the capture time down to the second followed by ".jpg".
		Date currDate = new Date(System.currentTimeMillis());
		String date = formatter.format(currDate);

		File file = new File(path, date + ".jpg");

		// *获取保存文件的路径*
		photoPath = file.getAbsolutePath();

		// 设置imageUri
		Uri imageUri = Uri.fromFile(file);

		// 开始启动相机拍照
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// *输入输出路径*
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// 判断设备是否有摄像头或摄像头动能是否可用
		if (intent.resolveActivity(getPackageManager()) != null) {
			// Set only when some activity can handle the capture intent, and checked when result
			// 112 arrives.
			isStartCamera = true;
			startActivityForResult(intent, 112);
		} else {
			Tool.toast("该设备没有摄像头或摄像头不可用");
		}
	}

	/**
	 * Request 112 returns from the camera and opens PhotoCut with the file path; request 113
	 * returns from PhotoCut and replaces the entity at position. A result other than OK only
	 * clears the camera flag.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 判断拍照和获取照片是否成功
		if (resultCode == Activity.RESULT_OK) {
			// SD卡是否可用
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Tool.toast("SD卡不可用");
				return;
			}
			if (requestCode == 112) {
				// 判断是否启动摄像头拍照
				if (isStartCamera) {
					isStartCamera = false;
					// 开启相片编辑项目
					Intent targetIntent = new Intent(this, PhotoCut.class);
					targetIntent.putExtra("filePath", photoPath);
					startActivityForResult(targetIntent, 113);
				}
			} else if (requestCode == 113) {
				// Signals the caller that a photo changed.
				canShow = true;
				// The page may not be laid out yet after a recreation; the pager hands back its
				// restored fragment.
				pager.getAdapter().instantiateItem(pager, position);
				// 回显
				photoviews[position].setPhoto(photoPath);

				// 清除编辑框的信息
				photoviews[position].clearEdit();

				// The old row is deleted by the old photo path before the entity is replaced, so
				// the insert below does not leave two rows for one slot.
				db = helper.getWritableDatabase();

				// 删除当前位置的照片记录
				DoInDataBaseUtil.deletePhoto(db,
						imageEntities.get(position).getPhoto());

				// 替换位置的实体
				ImageEntity imageEntity = new ImageEntity();
				imageEntity.setSmall_photo(photoPath);
				imageEntity.setPhoto(photoPath);
				imageEntity.setPhoto_position(imageEntities.get(position)
						.getPhoto_position());
				// Status -1 marks a local photo that has not been reviewed; photo_id and
				// photo_position are kept from the replaced entity.
				imageEntity.setPhoto_status(-1);
				imageEntity.setPhoto_id(imageEntities.get(position)
						.getPhoto_id());
				imageEntity.setReason_not_passed("");

				imageEntities.set(position, imageEntity);

				// 获取照片后更新数据库
				insert(position);
			}
		} else { // 操作失败是情况
			// Clearing the flag means a later 112 result is ignored until the camera is started
			// again.
			if (isStartCamera) {
				isStartCamera = false;
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 相机或裁剪界面打开时本界面可能被重建
		outState.putBoolean("isStartCamera", isStartCamera);
		outState.putString("photoPath", photoPath);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity with the application's activity stack; onDestroy removes it.
		MyApplication.getInstance().pushActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes this activity, the same listener given to post, so requests tied to it are
		// stopped.
		HTTPRequestUtil.stop(this);
		MyApplication.getInstance().popActivity(this);
	}
}
