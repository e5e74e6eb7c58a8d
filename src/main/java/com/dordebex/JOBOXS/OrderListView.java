/*
 * Main screen after login: a two-page pager of order lists switched by a tab bar that carries
 * per-page badge counts, plus a side drawer with avatar change, notices, profile and password
 * editing, version update, pending evaluations and logout. The stored user type ("A" to "D") picks
 * the tab labels, which drawer entries appear, who may change the avatar and whether evaluations
 * are fetched on resume. Each request goes through HTTPRequestUtil.post with a Define request
 * code, and replies come back to onSuccess or onFail keyed by that code. Changing the avatar
 * chains camera or gallery, then crop, then upload, then save. The search and filter entries slide
 * the title bar away with an animation and slide it back when they finish.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pgyersdk.update.UpdateManagerListener;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.OrderEntity;
import com.dordebex.JOBOXS.entity.PersonInfo;
import com.dordebex.JOBOXS.entity.TransObject;
import com.dordebex.JOBOXS.entity.VersionUpdateEntity;
import com.dordebex.JOBOXS.fragment.OrderFragment;
import com.dordebex.JOBOXS.ui.FilterWindow;
import com.dordebex.JOBOXS.ui.RedLinearLayout;
import com.dordebex.JOBOXS.ui.ReddotRelativeLayout;
import com.dordebex.JOBOXS.ui.TitleView;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.MyDialogUtil;
import com.dordebex.JOBOXS.util.PhotoUtil;
import com.dordebex.JOBOXS.util.Tool;
import com.dordebex.JOBOXS.view.MyPopupWindow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the avatar popup, the tab bar, badge changes from both order
 * fragments, every HTTP reply and the filter window's type choice.
 */
public class OrderListView extends BaseFragmentActivity implements 
		MyPopupWindow.SetAvatarListener, RedLinearLayout.TabClickListener, OrderFragment.OrderChangeListener,
		HTTPRequestUtil.HTTPListener, FilterWindow.OnTypeChangeListener{
	/**
	 * Holds the badge count of each page; setCount reads the old count from here before writing
	 * the new one.
	 */
	private RedLinearLayout tab;
	/**
	 * left is pager page 0 and right is page 1; setCount passes each page's new badge to the
	 * opposite fragment through changeRed.
	 */
	private OrderFragment left,right;
	private ViewPager viewpager;
	private LinearLayout slideview;
	private TitleView titleView;
	private MyPopupWindow avatar_pop;
	/**
	 * Reused across the avatar flow: the camera output path, then the gallery image's real path,
	 * then the saved crop file that gets uploaded, then the uploaded image_uri sent to saveAvatar.
	 */
	private String filePath = "";
	/**
	 * Target file of the crop activity, read back by saveCropAvator.
	 */
	private Uri avatar_uri;
	private DrawerLayout drawer;
	/**
	 * Chooses the crop target in startImageAction and whether saveCropAvator deletes the original
	 * file.
	 */
	private boolean isFromCamera = false;
	/**
	 * Screen width in pixels, used for both crop output sides, so a 1080-pixel-wide screen asks
	 * for a 1080 by 1080 crop.
	 */
	private int width = 0;
	/**
	 * Pending evaluations keyed by order id, filled from the WAITEVALUATE reply and handed with
	 * keys to WaitForEvluate.
	 */
	private Map<String,Object> list = new HashMap<String, Object>();
	/**
	 * Order ids in the order the reply listed them.
	 */
	private List<String> keys = new ArrayList<String>();
	private ReddotRelativeLayout lastAnnounce;
	private ReddotRelativeLayout versionUpdate;
	private ReddotRelativeLayout evaluationList;
	
	/**
	 * A new FilterWindow is built each time the filter opens; typeCommit needs one to exist.
	 */
	private FilterWindow window = null;
	/**
	 * Passed to each new FilterWindow; onTypeChange gets its own list argument and does not write
	 * this field.
	 */
	private ArrayList<String> chosen_types = new ArrayList<String>();
	/**
	 * Title slide distance: 50 dp converted to pixels on each animation.
	 */
	private int y = 0;

	// 新应用更新信息数据库
	DataBaseHelper helper;
	/**
	 * Opened from helper only when an update entry is written or read.
	 */
	SQLiteDatabase db;
	/**
	 * Progress dialog of the logout request.
	 */
	private ProgressDialog prodialog = null;

	/**
	 * Does nothing when no dialog exists or it is already closed, so the logout path may call it
	 * more than once.
	 */
	protected void dismissPro() {
		if (prodialog != null && prodialog.isShowing()) {
			prodialog.dismiss();
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderlist_main);
		// Opens the helper on the "rising.db" database that stores update information.
		helper = new DataBaseHelper(this, "rising.db");
		// Stores the push registration id; logout sends the same id again.
		Tool.commit("push_token", JPushInterface.getRegistrationID(this));
		// Must run before initViewPager, which sets labels on tab, and tab is only assigned here.
		initTitleAndDrawerAndBottom();
		initViewPager();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		// Needs the drawer views found by findViewById; it also sets the first red dots.
		initSlideView();
	}
	
	private void initTitleAndDrawerAndBottom(){
		titleView = (TitleView) findViewById(R.id.orderlist_titleview);
		drawer =  (DrawerLayout) super.findViewById(R.id.drawer);
		slideview = (LinearLayout) super.findViewById(R.id.popupmenu_linear);
		titleView.setLeftBtnListener(new TitleView.OnTitleLeftButtonClickListener() {

			@Override
			public void onLeftButtonClick(View v) {
				// The title's left button is the only code here that opens the drawer.
				drawer.openDrawer(slideview);
			}
		});

		drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
				
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				// Red dots are rebuilt on each open, so flags changed by replies or other screens
				// show up.
				initSlideRedDot();
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				
			}
		});
		tab = (RedLinearLayout) findViewById(R.id.orderlist_tabview);
		tab.setListener(this);
	}

	private void initViewPager() {
		viewpager = (ViewPager) super.findViewById(R.id.main_viewpager);
		left = new OrderFragment();
		right = new OrderFragment();
		// Type "D" gets accept and execute labels and an accept-mode left page; every other type
		// gets in-progress and all labels and left.setGoing(1). The right page is configured the
		// same way for all types.
		if (!Tool.getValue("user_type").equals("D")) {
			tab.setLeftText("进行中");
			tab.setRightText("全部");
			left.setGoing(1);
		} else {
			tab.setLeftText("接单");
			tab.setRightText("执行");
			left.setAccept(true);
		}
		// The adapter hands back the two fragments made above, so left and right point to the page
		// instances that setCount and the filter update.
		viewpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Fragment getItem(int position) {
				Fragment fragment = null;
				switch (position) {
				case 0:
					fragment = left;
					break;
				case 1:
					fragment = right;
					break;
				}
				return fragment;
			}

		});
		// Swiping updates the tab highlight; clickTab handles the opposite direction.
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				tab.setSelected(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// With a limit of 2 and only two pages, neither page is dropped when off screen.
		viewpager.setOffscreenPageLimit(2);
		viewpager.setCurrentItem(0);
		tab.setSelected(0);
	}

	/**
	 * Loads the stored portrait URL into the circular avatar with a placeholder; called at start
	 * and again after a successful upload.
	 */
	protected void setAvatar() {
		ImageView user_avatar = (ImageView) findViewById(R.id.user_avatar);
		DisplayImageOptions options = PhotoUtil.getCircleOptions(
				R.drawable.customerlist_uploadpic);
		ImageLoader.getInstance().displayImage(
				Tool.getValue("user_portrait"), 
				user_avatar, options);
	}

	private void initSlideView(){
		TextView username = (TextView) findViewById(R.id.username);
		lastAnnounce = (ReddotRelativeLayout) findViewById(R.id.lastAnnounce);
		ReddotRelativeLayout modifyInfo = (ReddotRelativeLayout) findViewById(R.id.modifyInfo);
		ReddotRelativeLayout modifyPW = (ReddotRelativeLayout) findViewById(R.id.modifyPW);
		versionUpdate = (ReddotRelativeLayout) findViewById(R.id.versionUpdate);
		evaluationList=(ReddotRelativeLayout) findViewById(R.id.evaluationList);
		username.setText(Tool.getValue("user_name"));
		setAvatar();
		// Visibility by type: "A" hides announcements, "C" and "D" hide evaluations, and only "D"
		// keeps profile and password editing. The evaluation entry therefore remains only for "A"
		// and "B", the same types that onResume fetches evaluations for.
		if(Tool.getValue("user_type").equals("A")){
			lastAnnounce.setVisibility(View.GONE);
		}
		if(Tool.getValue("user_type").equals("C")){
			evaluationList.setVisibility(View.GONE);
		}
		if(Tool.getValue("user_type").equals("D")){
			evaluationList.setVisibility(View.GONE);
		} else {
			modifyInfo.setVisibility(View.GONE);
			modifyPW.setVisibility(View.GONE);
		}
		initSlideRedDot();
	}
	
	private void initSlideRedDot() {
		// The notice dot needs a non-"A" user and a notice flag of "true"; the version dot needs
		// the app_is_new flag, which the VERSION reply sets and the update click resets.
		if(!Tool.getValue("user_type").equals("A") 
			&& Tool.getValue("notice_is_new").equals("true")){
			lastAnnounce.setVisible();
		} else {
			lastAnnounce.setGone();
		}
		if (Tool.getValue("app_is_new").equals("true")) {
			versionUpdate.setVisible();
		} else {
			versionUpdate.setGone();
		}
	}

	private void getEvaluateList() {
		JSONObject jsonObject = new JSONObject();
		// Clears the cached list before posting, so until the WAITEVALUATE reply returns,
		// the evaluation entry sees an empty list and does nothing.
		try {
			jsonObject.put("p_version", Define.P_VERSION);
			jsonObject.put("user_id", Tool.getValue("user_id"));
			jsonObject.put("sessionid", Tool.getValue("sessionid"));
			list.clear();
			keys.clear();
			// Both index arguments are 0 because this screen's replies are told apart by request
			// code alone.
			HTTPRequestUtil.post(Define.waitEvaluate, 
					jsonObject, 
					Define.WAITEVALUATE, 
					0, 0, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by either order fragment with its new badge count. Example for a non-"D" user with
	 * flag 1: left badge 3 becomes 2 while right shows 1; the count changed, so right drops to 0
	 * and hides, and right.changeRed gets 0.
	 */
	@Override
	public void setCount(boolean isLeft, int count, int flag, String order_num) {
		// oldCount holds this tab's badge before the update. Only when the count really changed
		// (oldCount != count) is the other tab's badge lowered by one.
		int oldCount = 0;
		if (isLeft) {
			oldCount = tab.getLeftRed();
			if (count > 0) {
				tab.setLeftRed(count);
				tab.setLeftVisible(View.VISIBLE);
			} else {
				tab.setLeftVisible(View.GONE);
			}
			if (flag == 1 && !Tool.getValue("user_type").equals("D")) {
				int otherCount = tab.getRightRed();
				if (oldCount != count) {
					if (otherCount > 0) {
						tab.setRightRed(otherCount - 1);
						if (otherCount - 1 == 0) {
							tab.setRightVisible(View.GONE);
						}
					}
				}
				right.changeRed(order_num, tab.getRightRed());
			}
		} else {
			oldCount = tab.getRightRed();
			if (count > 0) {
				tab.setRightRed(count);
				tab.setRightVisible(View.VISIBLE);
			} else {
				tab.setRightVisible(View.GONE);
			}
			// For any non-"D" user the right badge is hidden whatever count arrived, so only "D"
			// users see it.
			if (!Tool.getValue("user_type").equals("D")) {
				tab.setRightVisible(View.GONE);
			}
			if (flag == 1 && !Tool.getValue("user_type").equals("D")) {
				int otherCount = tab.getLeftRed();
				if (oldCount != count) {
					if (otherCount > 0) {
						tab.setLeftRed(otherCount - 1);
					}
				}
				// Hides the left badge only when it was exactly 1 before the decrement; a left
				// count already at 0 gives -1 here and stays as it was.
				if (oldCount != count && otherCount - 1 == 0) {
					tab.setLeftVisible(View.GONE);
				}
				left.changeRed(order_num, tab.getLeftRed());
			}
		}
	}
	
	@Override
	public void clickTab(int position) {
		// Jumps straight to the page without the scroll animation.
		viewpager.setCurrentItem(position, false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the search screen's request; any return, even a cancelled one, slides the title
		// back in (mode 2) and skips the avatar handling.
		if (requestCode == 100) {
			translateAnima(2 , null);
			return;
		}
		// Closes the avatar popup for every other result, including cancelled ones.
		if (avatar_pop != null && avatar_pop.isShowing()) {
			avatar_pop.dismiss();
		}
		// A cancelled camera, gallery or crop result stops the flow here without a message.
		if (resultCode == RESULT_OK) {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				// Avatar flow: 102 camera or 101 gallery, then crop (103), then upload
				// (UPLOADAVATAR), then save portrait (SAVEAVATAR).
				switch (requestCode) {
				case 102:
					isFromCamera = true;
					// filePath was set by startCamera before the capture intent started, so the
					// photo is found here.
					File file = new File(filePath);
					Uri uri = Uri.fromFile(file);
					startImageAction(uri, width, width, 103);
					break;
				case 101:
					if (data != null) {
						isFromCamera = false;
						Uri uri2 = data.getData();
						// This value only lasts until saveCropAvator replaces filePath with the
						// saved crop.
						filePath = PhotoUtil.getRealPathFromURI(this, uri2);
						startImageAction(uri2, width, width, 103);
					}
					break;
				case 103:
					// On a decoded crop, filePath becomes the new saved file, so the upload reads
					// the cropped image; if decoding fails, filePath keeps the earlier camera or
					// gallery path.
					saveCropAvator();
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("image_type", 1);
						jsonObject.put("image_data", PhotoUtil.bitmapToString(filePath));
						HTTPRequestUtil.post(Define.uploadImage, jsonObject, 
								Define.UPLOADAVATAR, 0, 0, this);
					} catch (Exception e) {
						Tool.toast("头像上传失败");
					}
					break;
				}
			} else {
				Tool.toast("SD卡不可用");
			}
		}
	}
	
	@Override
	public void onSuccess(int from, int iIndex, int jIndex,
			JSONObject response) {
		try {
			// Every logout reply ends its progress dialog; only code 1 goes on to log out.
			if (from == Define.LOGOUT) {
				dismissPro();
			}
			// Code 10 only shows the expiry toast, code 1 is handled by request code, and any
			// other code is ignored.
			if (response.getInt("code") == 10) {// Token过期
				Tool.toast("登录信息已过期，请重新登录");
			} else if (response.getInt("code") == 1) {// 其它状况
				if (from == Define.UPLOADAVATAR) {// 更改头像
					// The stored portrait is host plus relative uri, for display; saveAvatar is
					// sent the relative uri alone.
					Tool.commit("user_portrait", response
							.getString("image_host")
							+ response.getString("image_uri"));
					setAvatar();
					Tool.toast("头像更新成功");
					filePath = response.getString("image_uri");
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("user_id", Tool.getValue("user_id"));
						jsonObject.put("sessionid", Tool.getValue("sessionid"));
						jsonObject.put("user_portrait", filePath);
						// No branch below handles SAVEAVATAR, so its reply is ignored.
						HTTPRequestUtil.post(Define.saveAvatar,
								jsonObject, 
								Define.SAVEAVATAR, 
								0, 0, this);
					} catch (JSONException e) {
						
					}
				} else if (from == Define.WAITEVALUATE){
					// The reply's size drives the evaluation dot; entries go into list and keys,
					// which getEvaluateList emptied before posting.
					JSONArray array=response.getJSONArray("order_basic_list");
					int count=array.length();
					if(count>0){
						evaluationList.setVisible();
					}else {
						evaluationList.setGone();
					}
					for (int i = 0; i < array.length(); i++) {
						OrderEntity entity =new OrderEntity();
						// parseJSON fills the entity passed to it from one array item.
						entity.parseJSON(entity, array.getJSONObject(i));
						list.put(entity.getOrder_ID(), entity);
						keys.add(entity.getOrder_ID());
					}
				}else if(from==Define.LOGOUT){
					dismissPro();
					// Opens the login screen, then clears stored data and ends this screen.
					startActivity(new Intent(this, LoginView.class));
					Tool.clearData(this);
					finish();
				} else if(from == Define.VERSION 
						&& response.getInt("has_new") == 1){
					Tool.commit("app_is_new", "true");
					VersionUpdateEntity updateentity = 
						JSON.parseObject(response.toString(), VersionUpdateEntity.class);
					db = helper.getWritableDatabase();
					DoInDataBaseUtil.insertUpdateAppInfo(db, 
							Tool.getValue("user_id"), updateentity);
					Tool.commit("version_code", String.valueOf(updateentity.getVersion_code()));
				}
			}
		} catch (JSONException e) {
			// A parse failure goes to onFail, which only reports it for UPLOADAVATAR and LOGOUT.
			onFail(from, "数据解析失败");
		}
	}

	/**
	 * Failures of other requests are ignored without any message.
	 */
	@Override
	public void onFail(int from, String errorStr) {
		switch(from) {
		case Define.UPLOADAVATAR:
			Tool.toast("头像上传失败:" + errorStr);
			break;
		case Define.LOGOUT:
			Tool.toast( "退出请求失败:" + errorStr);
			dismissPro();
			break;
		default:
			break;
		}
	}
	
	/** 再按一次退出程序 */
	private long firstTime = 0;
	@Override
	public void onBackPressed() {
		// A back press that closes the popup does not count toward exiting.
		if (avatar_pop != null && avatar_pop.isShowing()) {
			avatar_pop.dismiss();
		}
		else {
			// Exits only if the previous press was under 2000 ms ago: presses at 5000 and 6500 ms
			// exit, presses at 5000 and 7500 ms only show the toast again.
			if (firstTime + 2000 > System.currentTimeMillis()) {
				// Before finishing, clears PersonInfo, stops this screen's requests and clears the
				// badge.
				PersonInfo.clear();
				HTTPRequestUtil.stop(this);
				Tool.clearBadge();
				finish();
			} else {
				Tool.toast("再按一次退出程序");
			}
			// Updated on every counted press, so each press restarts the 2-second window.
			firstTime = System.currentTimeMillis();
		}
	}

	/** 侧滑菜单监听 */
	public void click(View v) {
		// Every drawer-menu click first closes the drawer if it is open.
		if (drawer.isDrawerOpen(slideview)) {
			drawer.closeDrawer(slideview);
		}
		switch(v.getId()) {
		case R.id.typeCommit:
			// Relies on window having been built by translateAnima mode 0.
			window.commit();
			break;
		case R.id.searchAccept:
			// Mode 0 opens the filter once the title has slid away; mode 1 opens the search
			// screen.
			translateAnima(0 , v);
			break;
		case R.id.searchOrder:
			translateAnima(1, v);
			break;
		case R.id.user_avatar:// 选择更改用户头像
			showPopupWindow();
			break;
		case R.id.lastAnnounce://消息公告
			// Clears the notice flag first, so the dot is hidden the next time the drawer opens.
			Tool.commit("notice_is_new", "false");
			Intent intent = new Intent(this, NoticeView.class);
			intent.putExtra("notice", true);
			startActivity(intent);
			break;
		case R.id.modifyInfo:
			PersonInfo.getInstance(this);
			Intent intent2 = new Intent(this, EditUserInfoView.class);
			intent2.putExtra("regist", false);
			startActivity(intent2);
			break;
		case R.id.modifyPW:
			Intent intent3 = new Intent(this, RegisterView.class);
			intent3.putExtra("modify", true);
			startActivity(intent3);
			break;
		case R.id.versionUpdate://检查更新
			// Only a recorded update ("true") goes on to read the update entry.
			if (!Tool.getValue("app_is_new").equals("true")) {
				Tool.toast("目前版本没有更新");
				return;
			}
			// Reads the entry the VERSION reply stored for this user and clears the flag, so the
			// dot is gone on the next drawer open; the dialog shows the version code and Update
			// downloads the stored apk_url.
			db = helper.getWritableDatabase();
			final VersionUpdateEntity entity = 
				DoInDataBaseUtil.getUpdateAppInfo(db, Tool.getValue("user_id"));
			Tool.commit("app_is_new", "false");
			new AlertDialog.Builder(this).setTitle("更新版本")
			.setMessage("版本号: " + entity.getVersion_code())
			.setPositiveButton("更新", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					UpdateManagerListener.startDownloadTask(OrderListView.this, entity.getApk_url());
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		case R.id.evaluationList:
			// Nothing opens until the WAITEVALUATE reply has filled list.
			if(list.size() > 0){
				intent = new Intent(this, WaitForEvluate.class);
				TransObject transObject = new TransObject();
				transObject.setList(list);
				transObject.setKeys(keys);
				intent.putExtra("transObject", transObject);
				startActivity(intent);
			}
			break;
		case R.id.logoutSafe:// 退出登录
			// Each exit from the logout path closes this dialog: the JSONException catch below,
			// the LOGOUT reply in onSuccess, or the LOGOUT case of onFail.
			prodialog = MyDialogUtil.showDialog(this, "正在退出，请稍后...");
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("user_id", Tool.getValue("user_id"));
				jsonObject.put("sessionid", Tool.getValue("sessionid"));
				jsonObject.put("push_token", JPushInterface.getRegistrationID(this));
				HTTPRequestUtil.post(Define.logout, jsonObject, 
						Define.LOGOUT, 0, 0, this);
			}catch(JSONException e) {
				Tool.toast("传参异常，退出失败");
				dismissPro();
			}
			break;
		}
	}
	
	/**
	 * Modes 0 and 1 slide the title up from 0 to -y; modes 2 and 3 slide it down from -y to 0.
	 * Each takes 150 ms and keeps its end position. Mode 0 opens the filter, mode 1 the search,
	 * mode 2 follows a return from search and mode 3 follows a filter choice.
	 */
	private void translateAnima(final int from, final View v) {
		y = Tool.dip2px(this, 50);
		TranslateAnimation animation = null;
		if (from == 0 || from == 1) {
			animation = new TranslateAnimation(0, 0, 0, -y);
		} else {
			animation = new TranslateAnimation(0, 0, -y, 0);
		}
		animation.setDuration(150);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (from == 0) {
					// Shows the left page's search bar in the background color while the filter is
					// open; mode 3 restores its search-bar color.
					left.changeSearchBarColor(R.color.bgColor);
					window = new FilterWindow(chosen_types, OrderListView.this);
					window.showPopupWindow(v);
				} else if (from == 1) {
					Intent intent = 
						new Intent(OrderListView.this, SearchView.class);
					// Request 100 brings the search screen's return back to onActivityResult,
					// which runs mode 2.
					startActivityForResult(intent, 100);
					overridePendingTransition(R.anim.animation_2, R.anim.animation_1);
				} else if (from == 2) {
					titleView.setVisibility(View.VISIBLE);
				} else if (from == 3) {
					titleView.setVisibility(View.VISIBLE);
					left.changeSearchBarColor(R.color.searchbar_bgColor);
				}
			}
		});
		titleView.startAnimation(animation);
		// The title is hidden as soon as the animation starts; only modes 2 and 3 show it again
		// when they end.
		titleView.setVisibility(View.GONE);
	}

	/**
	 * Callback from FilterWindow: restores the title and refilters the left page only.
	 */
	@Override
	public void onTypeChange(ArrayList<String> chosen_types) {
		translateAnima(3, null);
		left.onTypeChange(chosen_types);
	}

	/** 显示弹窗 */
	public void showPopupWindow() {
		// Only user types "C" and "D" get the avatar popup; for the others a tap on the avatar
		// does nothing.
		if(Tool.getValue("user_type").equals("C") || Tool.getValue("user_type").equals("D")) {
			avatar_pop = MyPopupWindow.getInstance(this);
			avatar_pop.setListener(this);
			avatar_pop.setAnimationStyle(R.style.Animations_GrowFromBottom);
			// Shown at the bottom, anchored to the tab bar's window.
			avatar_pop.showAtLocation(tab, Gravity.BOTTOM, 0, 0);
		}
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void startCamera() {
		File dir = new File(MyPopupWindow.AVATAR_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Names the photo by the time to the second, so two captures within the same second get
		// the same file name.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		String filename = format.format(new Date());
		File file = new File(dir, filename + ".jpg");
		// filePath must be set before the capture starts, because request 102 reads it when the
		// camera returns.
		filePath = file.getAbsolutePath();
		Uri imageUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 102);
	}

	@Override
	public void startGallery() {
		Intent intent;
		// Below KitKat a content picker filtered to images is used, otherwise the external image
		// store is picked from; both return as request 101.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		}
		else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, 101);
	}

	/** 裁剪图片方法实现 */  
    private void startImageAction(Uri uri, int outputX, int outputY, int requestCode){  
    	// The crop writes its result to avatar_uri, which saveCropAvator decodes: the camera's
    	// file itself, or for a gallery image a file of the app's, so the user's original stays.
    	avatar_uri = uri;
    	if (!isFromCamera) {
    		avatar_uri = MyPopupWindow.cropUri();
    	}
        // Asks for a 1:1 crop at the given size; with return-data false the image comes back
        // through the EXTRA_OUTPUT file, not the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        intent.putExtra("crop", "true");  
        intent.putExtra("aspectX", 1);// 输出是X方向的比例  
        intent.putExtra("aspectY", 1);//输出是Y方向的比例
        intent.putExtra("outputX", outputX);  
        intent.putExtra("outputY", outputY);  
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, avatar_uri);
        intent.putExtra("return-data", false);  
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
        intent.putExtra("noFaceDetection", true); // 不做人脸识别 
        startActivityForResult(intent, requestCode);  
    }

    @SuppressLint("SimpleDateFormat")
	private void saveCropAvator() {
		Bitmap bm = null;
		try {
			InputStream in = getContentResolver().openInputStream(avatar_uri);
			bm = BitmapFactory.decodeStream(in);
			in.close();
			if (bm != null) {
				if (isFromCamera) {
					File file = new File(filePath);
					// For a camera photo the crop overwrote the original file, which has now been
					// decoded, so it is deleted before saving the new copy.
					file.delete();
				}
				SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
				String filename = format.format(new Date()) + ".jpg";
				filePath = MyPopupWindow.AVATAR_PATH + filename;
				PhotoUtil.saveBitmap(MyPopupWindow.AVATAR_PATH, filename, bm, true);
				if (bm != null && !bm.isRecycled()) {  
					bm.recycle();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, // Which
																	// columns
																	// to
																	// return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause (default order)
		String res = null;
		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity with the application on each resume.
		MyApplication.getInstance().pushActivity(this);
		// Types "A" and "B" refetch pending evaluations on every resume, so the list and dot are
		// current after returning from other screens.
		if(Tool.getValue("user_type").equals("A") 
			|| Tool.getValue("user_type").equals("B"))
			getEvaluateList();
		// Passes this activity to MyApplication.getVersion on each resume.
		MyApplication.getVersion(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks HTTPRequestUtil to stop requests for this activity, then clears the application's
		// activity registry.
		HTTPRequestUtil.stop(this);
		MyApplication.getInstance().clearActivities();
	}
}
