/*
 * Runs a profile form in three modes chosen by intent extras: registration (regist), completing an
 * unfinished profile found by account (unpass), and editing a logged-in user's profile. onCreate
 * either fills the rows from the PersonInfo singleton or requests the profile over HTTP. Row taps
 * either open one shared dialog (text field, wheel or multi-select list) whose result goes through
 * setInfo, or start child activities whose results arrive in onActivityResult. Photos are picked
 * or shot, the avatar is cropped, and each is posted as a string built by
 * PhotoUtil.bitmapToString; the returned server paths wait in image_url, fore_uri and back_uri
 * until judgeToCommit validates the rows and posts them. Every reply comes back through onSuccess
 * or onFail and is told apart by the request tag it was posted with.
 */
package com.dordebex.JOBOXS;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordebex.JOBOXS.adapter.MultiChooseListViewAdapter;
import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.PersonInfo;
import com.dordebex.JOBOXS.ui.ReddotRelativeLayout;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.IDCard;
import com.dordebex.JOBOXS.util.LocalSharePreferences;
import com.dordebex.JOBOXS.util.MyDialogUtil;
import com.dordebex.JOBOXS.util.PhotoUtil;
import com.dordebex.JOBOXS.util.Tool;
import com.dordebex.JOBOXS.view.MyPopupWindow;
import com.dordebex.JOBOXS.view.WheelView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the listener on every post, so each reply comes back here with the tag it was
 * posted under as 'from'.
 */
public class EditUserInfoView extends BaseActivity implements
		MyPopupWindow.SetAvatarListener, HTTPRequestUtil.HTTPListener {

	// 请求标识
	private static final int GET_DATA = 51;
	/**
	 * Tags for HTTPRequestUtil.post that onSuccess switches on. A failed reply carrying any tag
	 * other than GET_DATA or SAVE_DATA is reported as an image upload failure.
	 */
	private static final int SAVE_DATA = 52;
	private static final int UPLOAD_COMPRESSAVATOR = 53;
	private static final int UPLOAD_FOREPHOTO = 54;
	private static final int UPLOAD_BACKPHOTO = 55;

	// 返回码
	private static final int DATE_OVERDUE = 10;
	/**
	 * Values of the reply's 'code' field. With any other value the reply is an error: its 'msg' is
	 * shown for GET_DATA and SAVE_DATA, and a generic message for uploads.
	 */
	private static final int RESPONSE_SUCCESS = 1;

	// 编辑项
	private static final int REAL_NAME = 1;
	/**
	 * Passed to showEditDialog and setInfo to pick the dialog style and the target row. PROVINCE
	 * and EDUCATION use the wheel, CITY and TYPE the multi-select list, and the rest a text field.
	 */
	private static final int ID_CARD = 2;
	private static final int ALIPAY = 3;
	private static final int PROVINCE = 4;
	private static final int CITY = 5;
	private static final int TYPE = 6;
	private static final int EDUCATION = 7;
	private static final int PHONE = 8;
	private static final int EMAIL = 9;
	private static final int EXPERIENCE = 10;
	private static final int EDIT_ADDR = 11;
	private static final int RECEIVE_NAME = 12;

	// Activity 请求码
	private static final int CHOOSE_IMAGES = 111;
	/**
	 * CHOOSE_IMAGES and TAKE_PHOTO go on to CROP_IMAGE only for the avatar. ID photos are shown
	 * and uploaded straight away.
	 */
	private static final int TAKE_PHOTO = 112;
	private static final int CROP_IMAGE = 113;
	private static final int MODIFY_PHONE = 114;
	private static final int MODIFY_INFO = 115;
	private static final int CHANGEADDR = 123;

	private ReddotRelativeLayout set_avatar, set_realName, set_IDCard,
			set_IDForePic, set_IDBackPic, set_phone, set_email, set_address,
			set_alipay, set_receiveName, set_coverage, set_serviceType,
			set_experience, set_education, set_province, set_city;
	/**
	 * isClick tracks whether the coverage row is expanded to show the province and city rows.
	 * chosenAll is the select-all state of the city list and is reset each time a dialog opens.
	 */
	private boolean isClick = false, chosenAll;
	private MultiChooseListViewAdapter adapter;
	/**
	 * Built once and reused. Each showEditDialog call fetches its views again and replaces every
	 * listener, so old closures over id never fire.
	 */
	private Dialog dialog = null;
	/**
	 * Loaded lazily from string-array resources. cities is rebuilt on every CITY request because
	 * it depends on province_pos.
	 */
	private ArrayList<String> provinces = null, cities = null, types = null,
			educations = null;
	/**
	 * province_pos indexes R.array.province_item and also Define.city; -1 means no province is
	 * chosen. edu_pos indexes the educations array.
	 */
	private int province_pos = -1, edu_pos = 0;
	private MyPopupWindow avatar_pop;
	/**
	 * Where the crop activity writes its output and where saveCropAvator reads it back.
	 */
	private Uri image_uri;
	/**
	 * Path of the image being handled: the camera target, the gallery file's real path, or the
	 * saved crop, depending on the step.
	 */
	private String filePath = "";
	/**
	 * isFromCamera decides whether the crop overwrites the camera file and whether saveCropAvator
	 * deletes that file afterwards.
	 */
	private boolean isFromCamera = false, regist = false, unpass = false;
	/**
	 * Server path of the uploaded avatar, without the host. It is added to the submit as
	 * user_portrait only when non-empty.
	 */
	private String image_url = "";
	/**
	 * isAvatar and isFore record which picture the photo popup was opened for, so onActivityResult
	 * knows where the image goes. isModify is set when email or the payment account changes in
	 * edit mode, and it sends commit through ModifyInfoView first.
	 */
	private boolean isAvatar = true, isModify = false, isFore = true;
	/**
	 * Server paths of the ID photos, filled by GET_DATA or by upload replies. While either is
	 * empty, judgeToCommit in regist or unpass mode uploads the photos instead of submitting.
	 */
	private String fore_uri = "", back_uri = "";
	/**
	 * Set to true by judgeToCommit before it posts uploads, and cleared by the matching upload
	 * reply or when that photo needs no upload.
	 */
	boolean foreUploadPending = true;
	boolean backUploadPending = true;
	/**
	 * Parts of the mailing address, from GET_DATA or AddressActicity. Each part is sent separately
	 * and only when non-empty, while the row shows them concatenated.
	 */
	private String myProvince = "", myCity = "", myAddr = "";
	/**
	 * Dismissed and set to null by onSuccess and onFail after every reply, so judgeToCommit's null
	 * check can tell whether a dialog is already up.
	 */
	private ProgressDialog prodialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.edituserinfoview);
		set_avatar = (ReddotRelativeLayout) super.findViewById(R.id.set_avatar);
		set_realName = (ReddotRelativeLayout) super
				.findViewById(R.id.set_realName);
		set_IDCard = (ReddotRelativeLayout) super.findViewById(R.id.set_IDCard);
		set_IDForePic = (ReddotRelativeLayout) super
				.findViewById(R.id.set_IDForePic);
		set_IDBackPic = (ReddotRelativeLayout) super
				.findViewById(R.id.set_IDBackPic);
		set_phone = (ReddotRelativeLayout) super.findViewById(R.id.set_phone);
		set_email = (ReddotRelativeLayout) super.findViewById(R.id.set_email);
		set_address = (ReddotRelativeLayout) super
				.findViewById(R.id.set_address);
		set_alipay = (ReddotRelativeLayout) super.findViewById(R.id.set_alipay);
		set_receiveName = (ReddotRelativeLayout) super
				.findViewById(R.id.set_receiveName);
		set_coverage = (ReddotRelativeLayout) super
				.findViewById(R.id.set_coverage);
		set_province = (ReddotRelativeLayout) super
				.findViewById(R.id.set_province);
		set_city = (ReddotRelativeLayout) super.findViewById(R.id.set_city);
		set_serviceType = (ReddotRelativeLayout) super
				.findViewById(R.id.set_serviceType);
		set_experience = (ReddotRelativeLayout) super
				.findViewById(R.id.set_experience);
		set_education = (ReddotRelativeLayout) super
				.findViewById(R.id.set_education);

		ReddotRelativeLayout set_phoneType = (ReddotRelativeLayout) super
				.findViewById(R.id.set_phoneType);
		// Read-only row showing the device model and OS release.
		set_phoneType.setData(Build.MODEL + " " + Build.VERSION.RELEASE);

		regist = getIntent().getBooleanExtra("regist", false);
		unpass = getIntent().getBooleanExtra("unpass", false);
		// Restores the wheel and coverage positions saved earlier, so the dialogs open at the
		// previous choice.
		province_pos = PersonInfo.getInstance(this).getProvincePos();
		edu_pos = PersonInfo.getInstance(this).getEduPos();
		// Registration has nothing stored on the server yet, so the rows come from the local
		// PersonInfo cache. The other modes fetch the profile and fill the rows in onSuccess under
		// GET_DATA.
		if (regist) {
			initData();
		} else {
			prodialog = MyDialogUtil.showDialog(this, "正在获取个人资料...");
			set_phone.setBackgroundResource(R.drawable.bg_white2orange);
			// Edit mode identifies the user by user_id and sessionid from Tool storage and shows
			// the cached portrait before the reply arrives.
			if (!unpass) {// 修改资料进来
				set_avatar.setPhoto(Tool.getValue("user_portrait"));
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("user_id", Tool.getValue("user_id"));
					jsonObject.put("sessionid", Tool.getValue("sessionid"));
					jsonObject.put("p_version", Define.P_VERSION);
					HTTPRequestUtil.post(Define.getUserInfo, jsonObject,
							GET_DATA, 0, 0, this);
				} catch (JSONException e) {
				}
			} else {// 未填写资料进来
				// Unpass mode has no session, so the profile is looked up by the 'account' extra
				// instead.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("p_version", Define.P_VERSION);
					jsonObject.put("account", getIntent()
							.getStringExtra("account"));
					HTTPRequestUtil.post(Define.getUserInfoByAccount,
							jsonObject, GET_DATA, 0, 0, this);
				} catch (JSONException e) {
				}
			}
		}
	}

	private void initData() {
		set_phone.setData(PersonInfo.getInstance(this).getPhone());
		set_email.setData(PersonInfo.getInstance(this).getEmail());
		set_realName.setData(PersonInfo.getInstance(this).getUsername());
		set_IDCard.setData(PersonInfo.getInstance(this).getCardId());
		set_address.setData(PersonInfo.getInstance(this).getAddress());
		set_alipay.setData(PersonInfo.getInstance(this).getAlipay());
		set_receiveName.setData(PersonInfo.getInstance(this).getReceiveName());
		set_province.setData(PersonInfo.getInstance(this).getServiceProvince());
		set_city.setData(PersonInfo.getInstance(this).getServiceCity());
		// Coverage is the plain concatenation of the two rows: province "A" with cities "B、C"
		// shows "AB、C".
		set_coverage.setData(set_province.getData() + set_city.getData());
		set_experience.setData(PersonInfo.getInstance(this)
				.getServiceExperience());
		set_serviceType.setData(PersonInfo.getInstance(this).getServiceType());
		set_education.setData(PersonInfo.getInstance(this).getEducation());
		set_avatar.setPhoto(PersonInfo.getInstance(this).getAvatar());
		if (PersonInfo.getInstance(this).getAvatar().contains("file://")) {
			uploadImageNow(PersonInfo.getInstance(this).getAvatar()
					.replace("file://", ""), true, false);
		}
		set_IDForePic
				.setPhoto(PersonInfo.getInstance(this).getCardForePhoto());
		if (PersonInfo.getInstance(this).getCardForePhoto()
				.contains("file://")) {
			uploadImageNow(PersonInfo.getInstance(this).getCardForePhoto()
					.replace("file://", ""), false, true);
		}
		set_IDBackPic
				.setPhoto(PersonInfo.getInstance(this).getCardBackPhoto());
		if (PersonInfo.getInstance(this).getCardBackPhoto()
				.contains("file://")) {
			uploadImageNow(PersonInfo.getInstance(this).getCardBackPhoto()
					.replace("file://", ""), false, false);
		}
	}

	/**
	 * Dispatches a tap by view id. Name, ID number and both ID photos are editable only in regist
	 * or unpass mode; in edit mode those taps do nothing.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.set_province:// 所在省
			showEditDialog(set_province.getText(), PROVINCE, "");
			break;
			
		case R.id.set_city:// 所在市
			showEditDialog(set_city.getText(), CITY, "");
			break;

		case R.id.commit:// 提交信息
			// After email or the payment account changes in edit mode, ModifyInfoView runs first.
			// Its result clears isModify and merges its extras into this intent, so the next tap
			// reaches judgeToCommit.
			if (isModify) {
				Intent intent = new Intent(this, ModifyInfoView.class);
				intent.putExtra("phone", set_phone.getData());
				startActivityForResult(intent, MODIFY_INFO);
			} else {
				judgeToCommit();
			}
			break;

		case R.id.set_avatar:// 头像
			isAvatar = true;
			showAvatarPop();
			break;

		case R.id.set_realName:// 真实姓名
			if (regist || unpass) {
				showEditDialog(set_realName.getText(), REAL_NAME,
						set_realName.getData());
			}
			break;

		case R.id.set_IDCard:// 身份证号
			if (regist || unpass) {
				showEditDialog(set_IDCard.getText(), ID_CARD,
						set_IDCard.getData());
			}
			break;

		case R.id.set_IDForePic:// 身份证正面照
			if (regist || unpass) {
				isAvatar = false;
				isFore = true;
				showAvatarPop();
			}
			break;

		case R.id.set_IDBackPic:// 身份证反面照
			if (regist || unpass) {
				isAvatar = false;
				isFore = false;
				showAvatarPop();
			}
			break;

		case R.id.set_phone:// 手机号
			// The phone number is changed only through ModifyPhone outside registration; the new
			// number comes back as 'new_phone'.
			if (!regist) {// 进入到修改手机号码界面
				Intent intent = new Intent(this, ModifyPhone.class);
				intent.putExtra("phone", set_phone.getData());
				startActivityForResult(intent, MODIFY_PHONE);
			}
			break;

		case R.id.set_email:// 邮箱
			showEditDialog(set_email.getText(), EMAIL, set_email.getData());
			break;

		case R.id.set_address:// 通讯地址
			// Passes the current address parts so the address screen can prefill them. The result
			// returns under CHANGEADDR.
			Intent intent = new Intent(this, AddressActicity.class);
			intent.putExtra("city", Define.city);
			intent.putExtra("myProvince", myProvince);
			intent.putExtra("myCity", myCity);
			intent.putExtra("myAddr", myAddr);
			startActivityForResult(intent, CHANGEADDR);
			break;

		case R.id.set_alipay:// 支付宝账号
			showEditDialog(set_alipay.getText(), ALIPAY, set_alipay.getData());
			break;

		case R.id.set_receiveName:// 收款人
			showEditDialog(set_receiveName.getText(), RECEIVE_NAME,
					set_receiveName.getData());
			break;

		case R.id.set_coverage:// 服务覆盖面
			// Toggles the expanded coverage section. When it opens, the city row stays hidden for
			// the province positions treated as directly governed cities and for -1, matching the
			// checks in judgeToCommit and the OK handler.
			if (isClick) {
				isClick = false;
				set_coverage.hideLine();
				set_province.setVisibility(View.GONE);
				set_city.setVisibility(View.GONE);
			} else {
				isClick = true;
				set_coverage.showLine();
				set_province.setVisibility(View.VISIBLE);
				if (province_pos == 1 || province_pos == 2
						|| province_pos == 3 || province_pos == 23
						|| province_pos == 28 || province_pos == 29
						|| province_pos == -1) {// 直辖市或未选择
					set_province.hideLine();
					set_city.setVisibility(View.GONE);
				} else {
					set_province.showLine();
					set_city.setVisibility(View.VISIBLE);
				}
			}
			break;

		case R.id.set_serviceType:// 服务类型
			showEditDialog(set_serviceType.getText(), TYPE, "");
			break;

		case R.id.set_experience:// 服务经验
			showEditDialog(set_experience.getText(), EXPERIENCE,
					set_experience.getData());
			break;

		case R.id.set_education:// 学历
			showEditDialog(set_education.getText(), EDUCATION, "");
			break;
		}
	}

	/**
	 * Validates in a fixed order and toasts only the first empty required row. Email and receiving
	 * name are not among the checked rows. Once the rows pass, it uploads any missing ID photos or
	 * builds and posts the submit for the current mode.
	 */
	private void judgeToCommit() {
		// Runs before validation, so a still-local avatar is posted even when a row check below
		// stops the submit. The reply fills image_url asynchronously.
		if (PersonInfo.getInstance(this).getAvatar().contains("file://")) {
			uploadImageNow(PersonInfo.getInstance(this).getAvatar()
					.replace("file://", ""), true, false);
		}
		if (set_realName.getData().equals("")) {
			Tool.toast("请输入真实姓名");
		} else if (set_IDCard.getData().equals("")) {
			Tool.toast("请输入身份证号");
		} else if (set_address.getData().equals("")) {
			Tool.toast("请输入通讯地址");
		} else if (set_alipay.getData().equals("")) {
			Tool.toast("请输入支付宝");
		} else if (set_province.getData().equals("")) {
			Tool.toast("请输入服务省份");
		} else if (set_city.getData().equals("") && province_pos != 1
				&& province_pos != 2 && province_pos != 3
				&& province_pos != 23 && province_pos != 28
				&& province_pos != 29) {// 直辖市不填服务城市
			Tool.toast("请输入服务城市");
		} else if (set_experience.getData().equals("")) {
			Tool.toast("请输入服务经验");
		} else if (set_serviceType.getData().equals("")) {
			Tool.toast("请输入服务类型");
		} else if (set_education.getData().equals("")) {
			Tool.toast("请输入学历");
		} else {
			// Reached only after every required row is filled. An ID photo counts as uploaded once
			// its server path is known.
			if (fore_uri.equals("") || back_uri.equals("")) {
				if (regist || (!regist && unpass)) {// 注册或者未填写资料进来
													// 判断身份证照片是否上传
					if (PersonInfo.getInstance(this).getCardForePhoto()
							.equals("")
							|| PersonInfo.getInstance(this).getCardBackPhoto()
									.equals("")) {
						Tool.toast("未拍摄身份证照片");
						return;
					}
					// Both flags start true. A photo whose cached value is not a local file needs
					// no upload and clears its flag at once. For example, with both photos local,
					// two uploads are posted and the method returns; the first reply dismisses
					// prodialog, and both replies clear their flags.
					foreUploadPending = true;
					backUploadPending = true;
					// 身份证照片未上传 再次上传，上传完成后再点提交
					prodialog = MyDialogUtil
							.showDialog(this, "正在提交个人资料...");
					if (PersonInfo.getInstance(this).getCardForePhoto()
							.contains("file://")) {
						uploadImageNow(PersonInfo.getInstance(this)
								.getCardForePhoto()
								.replace("file://", ""), false, true);
					} else {
						foreUploadPending = false;
					}
					if (PersonInfo.getInstance(this).getCardBackPhoto()
							.contains("file://")) {
						uploadImageNow(PersonInfo.getInstance(this)
								.getCardBackPhoto()
								.replace("file://", ""), false, false);
					} else {
						backUploadPending = false;
					}
					// Returns while either upload is in flight. The user taps commit again, and
					// the submit goes out once the replies have filled fore_uri and back_uri.
					if (foreUploadPending || backUploadPending) {
						return;
					}
				}
			}
			// Reuses a dialog that is still showing rather than stacking a second one.
			if (prodialog == null) {
				prodialog = MyDialogUtil.showDialog(this, "正在提交个人资料...");
			}
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("p_version", Define.P_VERSION);
				// Registration sends neither identity field here because it sends phone, code and
				// password further down. Unpass sends the account, and edit mode sends the session
				// pair.
				if (regist || (!regist && unpass)) {
					if (!regist && unpass) {
						jsonObject.put("account",
								getIntent().getStringExtra("account"));
					}
				} else {
					jsonObject.put("user_id", Tool.getValue("user_id"));
					jsonObject.put("sessionid", Tool.getValue("sessionid"));
				}
				jsonObject.put("email", set_email.getData());
				jsonObject.put("user_name", set_realName.getData());
				jsonObject.put("identity_num", set_IDCard.getData());
				if (!myProvince.equals("")) {
					jsonObject.put("province", myProvince);
				}
				if (!myCity.equals("")) {
					jsonObject.put("city", myCity);
				}
				if (!myAddr.equals("")) {
					jsonObject.put("address", myAddr);
				}
				// The collection account type is always sent as the same fixed label.
				jsonObject.put("collection_account_type", "支付宝");
				jsonObject.put("payee", set_receiveName.getData());
				jsonObject.put("collection_account", set_alipay.getData());
				jsonObject.put("skill", set_experience.getData());
				jsonObject.put("service_area_province",
						set_province.getData());
				// For the directly governed positions the province name is sent as the service
				// city too, because the city row is hidden for them.
				if (province_pos == 1 || province_pos == 2
						|| province_pos == 3 || province_pos == 23
						|| province_pos == 28 || province_pos == 29) {// 直辖市
					jsonObject.put("service_area_city",
							set_province.getData());
				} else {
					if (!set_city.getData().replace("、", "#")
							.equals("")) {
						jsonObject.put("service_area_city",
								set_city.getData());
					} else {
						Tool.toast("服务城市为空");
					}
				}
				// Rows join multiple choices with 、 and the server uses #, so "A、B" is sent as
				// "A#B". GET_DATA performs the reverse replacement.
				String type = set_serviceType.getData().replace("、", "#");// 类型分割符#
				jsonObject.put("service_type", type);
				jsonObject.put("education", set_education.getData());
				if (!image_url.equals("")) {
					jsonObject.put("user_portrait", image_url);
				}
				// Registration adds the system type, the push registration id, and the phone, code
				// and password carried in from the previous screen, plus both ID photo paths.
				if (regist) {
					jsonObject.put("sys_type", Define.SYS_TYPE);
					jsonObject.put("push_token",
							JPushInterface.getRegistrationID(this));
					jsonObject.put("phone_num",
							getIntent().getStringExtra("phone"));
					jsonObject.put("validate_code", getIntent()
							.getStringExtra("security"));
					jsonObject.put("passwd",
							getIntent().getStringExtra("password"));
					jsonObject.put("id_card_positive_photo", fore_uri);
					jsonObject.put("id_card_back_photo", back_uri);
				} else {
					if (!regist && !unpass) {
						// In modify mode the code and password are added only when ModifyInfoView
						// returned them.
						if (getIntent().getStringExtra("code") != null) {
							jsonObject.put("validate_code", getIntent()
									.getStringExtra("code"));
						}
						if (getIntent().getStringExtra("password") != null) {
							jsonObject.put("passwd", getIntent()
									.getStringExtra("password"));
						}
					} else {
						if (!regist && unpass) {
							jsonObject.put("id_card_positive_photo", fore_uri);
							jsonObject.put("id_card_back_photo", back_uri);
						}
					}
				}
				// The endpoint follows the mode: regist posts to the registration endpoint, edit
				// mode to saveUserInfo, and unpass to saveInfoByAccount. The post goes out only
				// when a url was chosen.
				String url = "";
				if (regist) {// 注册提交
					url = Define.regist;
				} else {// 未填写资料页面提交 修改个人资料提交
					if (!regist && !unpass) {
						url = Define.saveUserInfo;
					} else {
						if (!regist && unpass) {
							url = Define.saveInfoByAccount;
						}
					}
				}
				if (!url.equals("")) {
					HTTPRequestUtil.post(url, jsonObject, SAVE_DATA, 0, 0, this);
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Handles every reply. Code 10 only shows the expiry message. Code 1 dispatches on 'from'. Any
	 * other code shows an error message. A missing field throws JSONException, which silently
	 * skips the rest of that branch. The progress dialog is closed after every reply, upload
	 * replies included.
	 */
	@Override
	public void onSuccess(int from, int iIndex, int jIndex, JSONObject response) {
		try {
			if (response.getInt("code") == DATE_OVERDUE) {
				Tool.toast("登录信息已过期，请重新登录");
			} else if (response.getInt("code") == RESPONSE_SUCCESS) {
				switch (from) {
				case GET_DATA:
					set_phone.setData(response.getString("phone_num"));
					set_email.setData(response.getString("email"));
					set_realName.setData(response.getString("user_name"));
					set_IDCard.setData(response.getString("identity_num"));
					set_IDForePic.setPhoto(response
							.getString("id_card_positive_photo"));
					set_IDBackPic.setPhoto(response
							.getString("id_card_back_photo"));
					fore_uri = response.getString("id_card_positive_photo");
					back_uri = response.getString("id_card_back_photo");
					myProvince = response.getString("province");
					myCity = response.getString("city");
					myAddr = response.getString("address");
					set_address.setData(myProvince + myCity + myAddr);
					set_alipay
							.setData(response.getString("collection_account"));
					set_receiveName.setData(response.getString("payee"));
					set_experience.setData(response.getString("skill"));
					set_province.setData(response
							.getString("service_area_province"));
					set_city.setData(response.getString("service_area_city")
							.replace("#", "、"));
					set_coverage.setData(set_province.getData() + set_city.getData());
					set_serviceType.setData(response.getString("service_type")
							.replace("#", "、"));
					set_education.setData(response.getString("education"));
					// Recomputes province_pos as the index of the server's province name in
					// province_item and saves it. A name not in the list gives -1, which the
					// coverage logic treats as not chosen.
					List<String> list = Arrays.asList(getResources()
							.getStringArray(R.array.province_item));
					String prov = response.getString("service_area_province");
					province_pos = list.indexOf(prov);
					PersonInfo.getInstance(this).setProvincePos(province_pos);
					break;

				case SAVE_DATA:
					if (regist) {// 注册成功
						sendBroadcast(new Intent(RegisterView.EXIT));// 发送退出注册广播
					}
					// Clears the cached registration data so a later registration starts blank,
					// then closes the screen.
					PersonInfo.clear();// 清空个人资料
					finish();
					break;
					
				case UPLOAD_COMPRESSAVATOR:// 上传头像
					// Stores host plus path in preferences for display, e.g. host "h/" and path
					// "a.jpg" give "h/a.jpg", while image_url keeps only the path for the submit.
					LocalSharePreferences.commit(this, "user_portrait",
							response.getString("image_host")
									+ response.getString("image_uri"));
					image_url = response.getString("image_uri");
					if (regist || (!regist && unpass)) {
						PersonInfo.getInstance(this).setAvatar(
								response.getString("image_host") + image_url);
					}
					break;
					
				case UPLOAD_FOREPHOTO:// 身份证正面照
					// Clearing the pending flag is what lets the next commit proceed to submit.
					fore_uri = response.getString("image_uri");
					foreUploadPending = false;
					if (regist || (!regist && unpass))
						PersonInfo.getInstance(this).setCardForePhoto(
								response.getString("image_host") + fore_uri);
					break;
					
				case UPLOAD_BACKPHOTO:// 身份证反面照
					back_uri = response.getString("image_uri");
					backUploadPending = false;
					if (regist || (!regist && unpass))
						PersonInfo.getInstance(this).setCardBackPhoto(
								response.getString("image_host") + back_uri);
					break;
				}
			} else {
				if (from == GET_DATA || from == SAVE_DATA) {
					Tool.toast(response.getString("msg"));
				} else {
					Tool.toast("图片上传失败");
				}
			}
		} catch (JSONException e) {
		}
		if (prodialog != null && prodialog.isShowing()) {
			prodialog.dismiss();
			prodialog = null;
		}
	}

	/**
	 * Network-level failure. Pending upload flags stay as they are, and judgeToCommit resets them
	 * on the next tap anyway.
	 */
	@Override
	public void onFail(int from, String errorStr) {
		if (prodialog != null && prodialog.isShowing()) {
			prodialog.dismiss();
			prodialog = null;
		}
		Tool.toast(errorStr);
	}

	/**
	 * Does nothing for a null url. The upload placeholder gets circular display options; any other
	 * placeholder gets normal ones.
	 */
	protected void showImage(ImageView image, String url, int defaultId) {
		if (url != null) {
			DisplayImageOptions options;
			if (defaultId == R.drawable.customerlist_uploadpic) {
				options = PhotoUtil.getCircleOptions(defaultId);
			} else {
				options = PhotoUtil.getNormalOptions(defaultId);
			}
			ImageLoader.getInstance().displayImage(url, image, options);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void showEditDialog(String title, final int id, String text) {
		// Resets the select-all state so the label set below starts at "全选" for every dialog.
		chosenAll = false;
		if (dialog == null) {// 创建弹出框
			dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.regist_editview);
		}
		dialog.show();

		// Picker dialogs hide the soft keyboard, and text dialogs force it open.
		if (id == PROVINCE || id == CITY || id == TYPE || id == EDUCATION) {
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		LinearLayout regist_editview = (LinearLayout) dialog
				.findViewById(R.id.regist_editview);
		regist_editview.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() != R.id.regist_edit) {
					dialog.dismiss();
				}
				return false;
			}
		});

		TextView edit_title = (TextView) dialog.findViewById(R.id.edit_title);
		edit_title.setOnClickListener(null);
		edit_title.setText(title);

		LinearLayout chooseAll = (LinearLayout) dialog
				.findViewById(R.id.chooseAll);
		chooseAll.setVisibility(View.GONE);
		final TextView text_all = (TextView) dialog.findViewById(R.id.text_all);
		text_all.setText("全选");
		final CheckBox checked_all = (CheckBox) dialog
				.findViewById(R.id.checked_all);
		checked_all.setChecked(false);
		final EditText edit = (EditText) dialog.findViewById(R.id.edit_info);
		final WheelView wheelview = (WheelView) dialog
				.findViewById(R.id.wheelview);
		final ListView multichoose = (ListView) dialog
				.findViewById(R.id.multichoose);

		// Prefills the current value and puts the cursor at its end. Picker ids pass "" here.
		edit.setText(text);
		edit.setSelection(edit.length());

		// Email, payment account and ID number use the email-address keyboard variation; other
		// text fields use plain text.
		if (id == EMAIL || id == ALIPAY || id == ID_CARD) {
			edit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else {
			edit.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		// Wheel dialogs start at the saved index for that list.
		if (id == PROVINCE || id == EDUCATION) {// 滚轮选择框
			wheelview.setVisibility(View.VISIBLE);
			multichoose.setVisibility(View.GONE);
			edit.setVisibility(View.GONE);
			wheelview.setData(getData(id));
			if (id == PROVINCE) {
				wheelview.setDefault(province_pos);
			}
			if (id == EDUCATION) {
				wheelview.setDefault(edu_pos);
			}
		} else if (id == CITY || id == TYPE) {// 多选框
			multichoose.setVisibility(View.VISIBLE);
			wheelview.setVisibility(View.GONE);
			edit.setVisibility(View.GONE);
			// CITY shows the select-all row. Both lists are given their checked-state map from
			// PersonInfo, so earlier choices reappear checked.
			if (id == CITY) {
				chooseAll.setVisibility(View.VISIBLE);
				adapter = new MultiChooseListViewAdapter(this, getData(id),
						PersonInfo.getInstance(getApplicationContext())
								.getCityMap());
			} else {
				if (id == TYPE)
					adapter = new MultiChooseListViewAdapter(this, getData(id),
							PersonInfo.getInstance(getApplicationContext())
									.getTypeMap());
			}
			multichoose.setAdapter(adapter);
			// Each toggle writes position → checked into the PersonInfo map, which the OK handler
			// reads to build the row text.
			multichoose.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) {
					CheckBox checkbox = (CheckBox) view
							.findViewById(R.id.checked);
					checkbox.toggle();
					if (id == CITY) {
						PersonInfo.getInstance(getApplicationContext()).putCity(
								position, checkbox.isChecked());
					} else if (id == TYPE) {
						PersonInfo.getInstance(getApplicationContext()).putType(
								position, checkbox.isChecked());
					}
				}
			});
			// Flips chosenAll and writes it into every city position before refreshing the
			// adapter. It writes only to the city map, and the row is visible only for CITY.
			chooseAll.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					checked_all.toggle();
					if (!chosenAll) {
						chosenAll = true;
						text_all.setText("全不选");
					} else {
						chosenAll = false;
						text_all.setText("全选");
					}
					for (int i = 0; i < multichoose.getCount(); i++) {
						multichoose.setItemChecked(i, chosenAll);
						PersonInfo.getInstance(getApplicationContext()).putCity(
								i, chosenAll);
					}
					adapter.notifyDataSetChanged();
				}
			});

		} else {// 普通弹出框
			edit.setVisibility(View.VISIBLE);
			multichoose.setVisibility(View.GONE);
			wheelview.setVisibility(View.GONE);
		}

		TextView cancel = (TextView) dialog.findViewById(R.id.edit_cancel);
		TextView ok = (TextView) dialog.findViewById(R.id.edit_yes);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String str = "";
				if (id == PROVINCE || id == EDUCATION) {
					if (id == PROVINCE) {
						// The comparison must run before province_pos is overwritten; that
						// ordering is what detects a province change and clears the city row.
						if (wheelview.getSelected() != province_pos) {// 换省份后重选城市
							setInfo(CITY, "");
						}
						province_pos = wheelview.getSelected();
						PersonInfo.getInstance(getApplicationContext())
								.setProvincePos(province_pos);
						if (province_pos == 1 || province_pos == 2
								|| province_pos == 3 || province_pos == 23
								|| province_pos == 28 || province_pos == 29) {// 直辖市
							set_province.hideLine();
							set_city.setVisibility(View.GONE);
						} else {
							set_province.showLine();
							set_city.setVisibility(View.VISIBLE);
						}
					}
					if (id == EDUCATION) {
						edu_pos = wheelview.getSelected();
						PersonInfo.getInstance(getApplicationContext())
								.setEduPos(edu_pos);
					}
					// The row stores the wheel's text, while the index is saved separately for
					// reopening the wheel.
					str = wheelview.getSelectedText();
				} else if (id == CITY || id == TYPE) {
					Map<Integer, Boolean> map;
					if (id == CITY) {
						map = PersonInfo.getInstance(getApplicationContext())
								.getCityMap();
					} else {
						map = PersonInfo.getInstance(getApplicationContext())
								.getTypeMap();
					}
					// Scans keys 0 to size-1 in order and joins the checked names with 、. For
					// example, map {0:true, 1:false, 2:true} with cities [A, B, C] gives "A、C".
					// This relies on getData having filled the map with consecutive keys from 0.
					for (int i = 0; i < map.size(); i++) {
						if (map.get(i)) {
							if (!str.equals("")) {
								str += "、";
							}
							if (id == CITY) {
								str += cities.get(i);
							} else {
								str += types.get(i);
							}
						}
					}
				} else {
					// Trims the text. An ID number that fails IDCard.verify shows that validator's
					// error and is stored as empty, which clears the row.
					str = edit.getText().toString().trim();
					if (id == ID_CARD) {
						IDCard idCard = new IDCard();
						if (!idCard.verify(str)) {
							Tool.toast(idCard.getCodeError());
							str = "";
						}
					}
					edit.setText("");
				}
				// setInfo runs for every confirmed choice, an empty one included.
				setInfo(id, str);
				dialog.dismiss();
			}
		});
	}

	@SuppressLint("UseSparseArrays")
	private ArrayList<String> getData(int id) {
		ArrayList<String> arrayList = null;
		if (id == PROVINCE) {// 省份
			if (provinces == null) {
				String[] data = getResources().getStringArray(
						R.array.province_item);
				provinces = new ArrayList<String>(Arrays.asList(data));
			}
			arrayList = provinces;
		} else if (id == CITY) {// 城市
			// Reloads the city names on every call from the resource id at
			// Define.city[province_pos], so province_pos must be a valid index. The city row is
			// hidden while it is -1.
			String[] cityNames = getResources().getStringArray(
					Define.city[province_pos]);
			cities = new ArrayList<String>(Arrays.asList(cityNames));
			// The city map is seeded with false once, guarded by PersonInfo's init flag; this
			// method does not reset it when the province changes.
			if (!PersonInfo.getInstance(getApplicationContext()).isCityInit()) {
				PersonInfo.getInstance(getApplicationContext()).setCityInit(true);
				for (int i = 0; i < cities.size(); i++) {
					PersonInfo.getInstance(getApplicationContext()).putCity(
							i, false);
				}
			}
			arrayList = cities;
		} else if (id == TYPE) {// 类型
			if (types == null) {
				String[] typeNames = getResources().getStringArray(
						R.array.types);
				types = new ArrayList<String>(Arrays.asList(typeNames));
				// The type map is seeded only the first time the type list loads in this activity,
				// and only if PersonInfo has not marked it initialised.
				if (!PersonInfo.getInstance(getApplicationContext())
						.isTypeInit()) {
					PersonInfo.getInstance(getApplicationContext()).setTypeInit(
							true);
					for (int i = 0; i < types.size(); i++) {
						PersonInfo.getInstance(getApplicationContext()).putType(
								i, false);
					}
				}
			}
			arrayList = types;
		} else if (id == EDUCATION) {// 学历
			if (educations == null) {
				String[] data = getResources().getStringArray(
						R.array.educations);
				educations = new ArrayList<String>(Arrays.asList(data));
			}
			arrayList = educations;
		}
		return arrayList;
	}

	/**
	 * Writes the value into its row. In registration it also mirrors the value into PersonInfo,
	 * which initData reads back. Changing email or the payment account in edit mode sets isModify.
	 */
	protected void setInfo(int id, String text) {
		switch (id) {
		case REAL_NAME:
			set_realName.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setUsername(text);
			break;

		case ID_CARD:
			set_IDCard.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setCardId(text);
			break;

		case ALIPAY:
			set_alipay.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setAlipay(text);
			if (!regist && !unpass) {
				isModify = true;
			}
			break;

		case PROVINCE:
			set_province.setData(text);
			// A new province resets coverage to the province alone; a later city choice appends to
			// it.
			set_coverage.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setServiceProvince(text);
			break;

		case CITY:
			set_city.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setServiceCity(text);
			// For directly governed positions coverage stays as the province alone.
			if (province_pos == 1 || province_pos == 2 || province_pos == 3
					|| province_pos == 23 || province_pos == 28
					|| province_pos == 29) {// 直辖市
			} else {
				set_coverage.setData(set_province.getData() + text);
			}
			break;

		case TYPE:
			set_serviceType.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setServiceType(text);
			break;

		case EDUCATION:
			set_education.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setEducation(text);
			break;

		case PHONE:
			set_phone.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setPhone(text);
			break;

		case EMAIL:
			set_email.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setEmail(text);
			if (!regist && !unpass) {
				isModify = true;
			}
			break;

		case EXPERIENCE:
			set_experience.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setServiceExperience(text);
			break;

		case RECEIVE_NAME:
			set_receiveName.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setReceiveName(text);
			break;

		case EDIT_ADDR:
			set_address.setData(text);
			if (regist)
				PersonInfo.getInstance(this).setAddress(text);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes the photo popup whichever request returned. Cancelled results are ignored. Every
		// OK result, address and phone included, is dropped when external storage is not mounted.
		if (avatar_pop != null && avatar_pop.isShowing()) {
			avatar_pop.dismiss();
		}
		if (resultCode == RESULT_OK) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Tool.toast("SD卡不可用");
				return;
			}
			switch (requestCode) {
			case CHANGEADDR:
				myProvince = data.getStringExtra("myProvince");
				myCity = data.getStringExtra("myCity");
				myAddr = data.getStringExtra("myAddr");
				setInfo(EDIT_ADDR, myProvince + myCity + myAddr);
				break;

			case MODIFY_PHONE:
				set_phone.setData(data.getStringExtra("new_phone"));
				break;

			case MODIFY_INFO:
				isModify = false;
				// Merges ModifyInfoView's extras into this activity's intent, where judgeToCommit
				// reads 'code' and 'password' in edit mode.
				getIntent().putExtras(data);
				break;

			case CHOOSE_IMAGES:
				if (data != null) {
					isFromCamera = false;
					final Uri uri = data.getData();
					// Resolves the content uri to a file path, which the later steps show and
					// encode.
					filePath = PhotoUtil.getRealPathFromURI(this, uri);
					if (isAvatar) {// 头像
						startImageAction(uri, 200, 200, CROP_IMAGE);
					} else {// 身份证照
						if (isFore) {// 正面照
							set_IDForePic.setPhoto("file://" + filePath);
						} else {// 反面照
							set_IDBackPic.setPhoto("file://" + filePath);
						}
						uploadImage(false, isFore);
					}
				}
				break;

			case TAKE_PHOTO:
				if (isAvatar) {
					// The photo was written to the filePath that startCamera chose before
					// launching the camera.
					isFromCamera = true;
					File file = new File(filePath);
					Uri fileUri = Uri.fromFile(file);
					startImageAction(fileUri, 200, 200, CROP_IMAGE);
				} else {
					if (isFore) {
						set_IDForePic.setPhoto("file://" + filePath);
					} else {
						set_IDBackPic.setPhoto("file://" + filePath);
					}
					uploadImage(false, isFore);
				}
				break;

			case CROP_IMAGE:
				// The crop must be saved first: saveCropAvator points filePath at the saved copy,
				// and uploadImage then sends that file.
				saveCropAvator();
				uploadImage(true, false);
				break;
			}
		}
	}

	private void uploadImage(boolean isAvatar, boolean isFore) {
		if (regist) {
			if (isAvatar) {
				PersonInfo.getInstance(this).setAvatar("file://" + filePath);
			} else {
				if (isFore) {
					PersonInfo.getInstance(this).setCardForePhoto(
							"file://" + filePath);
				} else {
					PersonInfo.getInstance(this).setCardBackPhoto(
							"file://" + filePath);
				}
			}
		}
		uploadImageNow(filePath, isAvatar, isFore);
	}

	/**
	 * The two flags pick the request tag, and the tag decides where onSuccess stores the returned
	 * path. An exception while encoding or posting is only printed, so no request goes out.
	 */
	private void uploadImageNow(String path, boolean isAvatar, boolean isFore) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("image_type", 1);
			jsonObject.put("image_data", PhotoUtil.bitmapToString(path));
			if (isAvatar) {
				HTTPRequestUtil.post(Define.uploadImage, jsonObject,
						UPLOAD_COMPRESSAVATOR, 0, 0, this);
			} else {
				if (isFore) {
					HTTPRequestUtil.post(Define.uploadImage, jsonObject,
							UPLOAD_FOREPHOTO, 0, 0, this);
				} else {
					HTTPRequestUtil.post(Define.uploadImage, jsonObject,
							UPLOAD_BACKPHOTO, 0, 0, this);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the crop back from image_uri. If it decodes, the camera source is deleted and the
	 * bitmap is saved under AVATAR_PATH with a twelve-digit time-based name plus ".jpg". filePath
	 * then points at that copy. If decoding gives null, filePath and the shown avatar stay
	 * unchanged.
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveCropAvator() {
		try {
			InputStream in = getContentResolver().openInputStream(image_uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null) {
				if (isFromCamera) {
					File file = new File(filePath);
					file.delete();
				}
				SimpleDateFormat format_date = new SimpleDateFormat(
						"yyMMddHHmmss");
				Date date = new Date();
				String filename = format_date.format(date) + ".jpg";
				filePath = MyPopupWindow.AVATAR_PATH + filename;
				PhotoUtil.saveBitmap(MyPopupWindow.AVATAR_PATH, filename, bitmap, true);
				if (bitmap != null && bitmap.isRecycled()) {
					bitmap.recycle();
				}
				set_avatar.setPhoto("file://" + filePath);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void showAvatarPop() {
		// The popup is anchored to the avatar row for both avatar and ID-photo choices; isAvatar
		// and isFore have already been set by click.
		avatar_pop = MyPopupWindow.getInstance(this);
		avatar_pop.setListener(this);
		avatar_pop.setAnimationStyle(R.style.Animations_GrowFromBottom);
		avatar_pop.showAtLocation(set_avatar, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onBackPressed() {
		// A first back press only closes the photo popup. Otherwise HTTPRequestUtil.stop is called
		// with this activity before finishing.
		if (avatar_pop != null && avatar_pop.isShowing()) {
			avatar_pop.dismiss();
		} else {
			HTTPRequestUtil.stop(this);
			finish();
		}
	}

	/**
	 * The crop output is written to image_uri with a 1:1 aspect: over the camera's file, or for a
	 * gallery image into a file of the app's, so the user's original stays. Its result code is
	 * CROP_IMAGE, and saveCropAvator reads from image_uri, so the uri must be stored before
	 * launching.
	 */
	private void startImageAction(Uri uri, int outputX, int outputY,
			int requestCode) {
		image_uri = uri;
		if (!isFromCamera) {
			image_uri = MyPopupWindow.cropUri();
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Creates the folder if needed and names the file from the current time. filePath must be set
	 * before launching, because the TAKE_PHOTO result reads it.
	 */
	@SuppressLint("SimpleDateFormat")
	public void startCamera() {
		File dir = new File(MyPopupWindow.AVATAR_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		SimpleDateFormat format_date = new SimpleDateFormat("yyMMddHHmmss");
		Date date = new Date();
		File file = new File(dir, format_date.format(date) + ".jpg");
		filePath = file.getAbsolutePath();
		Uri imageUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, TAKE_PHOTO);
	}

	/**
	 * Uses GET_CONTENT for images below KitKat and a media-store pick from KitKat on. Either way
	 * the result comes back under CHOOSE_IMAGES with a uri in getData().
	 */
	public void startGallery() {
		Intent intent;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, CHOOSE_IMAGES);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers with the application-wide activity list on every resume; onDestroy removes it.
		MyApplication.getInstance().pushActivity(EditUserInfoView.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().popActivity(EditUserInfoView.this);
	}
}
