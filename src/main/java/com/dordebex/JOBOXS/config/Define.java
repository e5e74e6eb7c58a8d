/*
 * Static configuration shared across the app: a photo directory, a server base address, relative
 * endpoint paths, version and system-type numbers, integer handler codes and a table of province
 * array resources. PHOTO_PATH is built once, when the class loads, from the external storage
 * directory, and ends in "/" so a file name can be appended directly. RISING_URL, PHOTO_PATH and
 * the version numbers are not final, so any code can reassign them at run time. The city table is
 * positional: reordering it changes which resource a given index selects.
 */
package com.dordebex.JOBOXS.config;

import android.os.Environment;

import com.dordebex.JOBOXS.R;

/**
 * <pre>
 * 描    述:应用配置文件，包括接口名，属性等等
 * </pre>
 */
public class Define {
	/* ========================== PATH ============================ */
	/**
	 * 项目根目录下photo图片保存路径
	 */
	public static String PHOTO_PATH = Environment
			.getExternalStorageDirectory() + "/rising/photo/";

	/* ========================== URL ============================ */
	// 接口根路径
	public static String RISING_URL = "http://jobs.example/app/";// 正式地址

	/**
	 * 版本接口
	 */
	public static final String version = "base/check_version?rd=";

	/**
	 * 注册接口
	 */
	public static final String regist = "user/register_d?rd=";

	/**
	 * getUserInfo 获取用户信息
	 */
	public static final String getUserInfo = "user/get_userinfo?rd=";

	/**
	 * saveUserInfo 保存用户信息
	 */
	public static final String saveUserInfo = "user/save_userinfo_d?rd=";

	/**
	 * saveAvatar 用户上传头像
	 */
	public static final String saveAvatar = "user/save_portrait?rd=";

	/**
	 * login 用户登录接口
	 */
	public static final String login = "user/login?rd=";

	/**
	 * 获取通知信息
	 */
	public static final String notice = "base/get_notice?rd=";

	/**
	 * 图片上传接口
	 */
	public static final String uploadImage = "common/upload_image?rd=";

	/**
	 * 获取用户信息...
	 */
	public static final String getUserInfoByAccount = "user/get_userinfo_by_account?rd=";

	/**
	 * 保存用户信息...
	 */
	public static final String saveInfoByAccount = "user/save_userinfo_d_by_account?rd=";

	/**
	 * 工单查询接口
	 */
	public static final String query = "order/query?rd=";

	/**
	 * 执行步骤
	 */
	public static final String execute = "order/execute_order_step?rd=";

	/**
	 * 获取工单详情
	 */
	public static final String getOrderInfo = "order/get_order_info?rd=";

	/**
	 * 获取评分经验标准
	 */
	public static final String getPhotoGuide = "order/get_order_acceptance_criteria?rd=";

	/**
	 * 申请工单
	 */
	public static final String applyOrder = "order/accept_order?rd=";

	/**
	 * 获取验证码
	 */
	public static final String getValidateCode = "common/get_validate_code?rd=";

	/**
	 * Like every path here, this one ends in "?rd=" with nothing after it, so a caller has to put
	 * RISING_URL in front and append the rd value; the string alone is not a complete request
	 * address.
	 */
	public static final String resetPhone = "user/reset_phone_num?rd=";

	/**
	 * 退出登录
	 */
	public static final String logout = "user/logout?rd=";

	public static final String resetPwd = "user/reset_passwd?rd=";

	public static final String changePwd = "user/change_passwd?rd=";

	public static final String getProgress = "order/get_order_progress?rd=";

	public static final String getProjName = "order/get_project_name?rd=";

	public static final String getStepName = "order/get_step_name?rd=";

	public static final String getProjLine = "order/get_product_line?rd=";

	public static final String queryAcceptOrder = "order/query_wait_accept_order?rd=";

	public static final String getEvaluate = "order/get_order_evaluate?rd=";

	public static final String waitEvaluate = "order/list_wait_evaluation_order?rd=";

	public static final String evaluate = "order/evaluate_order?rd=";

	public static final String getPhotoDir = "order/get_order_photo_dir?rd=";

	public static final String getPhotos = "order/get_order_photo?rd=";

	public static final String savePhoto = "order/save_order_photo?rd=";

	public static final String checkPhoto = "order/check_order_photo?rd=";

	public static final String deletePic = "order/delete_order_photo?rd=";

	/**
	 * VERSION, code of Android
	 */
	public static int P_VERSION = 1;

	/**
	 * EDITION, code of Android
	 */
	public static int VERSION_CODE = 1;
	/**
	 * SYSTEM_TYPE
	 */
	public static int SYS_TYPE = 2;

	/** ========================== HANDLERS =============================== */


	public static final int VERSION = 48;

	/**
	 * Handler codes are distinct but not contiguous: 48–57, 64–73, 80–89 (QUERY takes 80) and 96.
	 * A new code must avoid all of these, since two equal values could not be told apart by
	 * whoever receives them.
	 */
	public static final int NOTICE = 49;

	public static final int LOGIN = 50;

	public static final int GETUSERINFO = 51;

	public static final int EDITSUBMIT = 52;


	public static final int UPLOADAVATAR = 53;

	/**
	 * UPLOADFORECER and UPLOADBACKCER have no path constant of their own in this class, and their
	 * values stay apart from UPLOADAVATAR (53) and SAVEAVATAR (68).
	 */
	public static final int UPLOADFORECER = 54;

	public static final int UPLOADBACKCER = 55;

	public static final int EXECUTE = 56;

	public static final int GETVALIDATECODE = 57;

	public static final int RESETPHONE = 64;

	public static final int GETPHOTOGUIDE = 65;

	public static final int GETORDERINFO = 66;

	public static final int APPLYORDER = 67;

	public static final int SAVEAVATAR = 68;

	public static final int LOGOUT = 69;

	public static final int WAITEVALUATE = 70;

	public static final int COMMITPHOTO = 71;

	public static final int CHANGEPWD = 72;

	public static final int RESETPPWD = 73;


	/**
	 * 81 comes directly after QUERY (80) in the query section below, so the 80–89 range is shared
	 * between the two sections.
	 */
	public static final int GETPROJNAME = 81;

	public static final int GETSTEPNAME = 82;

	/**
	 * GETSTEPNAME2 has no endpoint of its own here; its separate value, 83, lets a receiver tell
	 * it apart from GETSTEPNAME (82).
	 */
	public static final int GETSTEPNAME2 = 83;

	public static final int GETPROJLINE = 84;

	public static final int EVALUATE = 85;

	public static final int GETEVALUATE = 86;

	public static final int GETPHOTODIR = 87;

	public static final int GETPHOTOS = 88;

	public static final int GETPROGRESS = 89;

	/**
	 * DELETEPIC jumps from 89 to 96, leaving 90–95 unused.
	 */
	public static final int DELETEPIC = 96;
	
	
	/** ========================== QUERY =========================== */
	
	public static final int QUERY = 80;

	/**
	 * 各省市数组资源
	 */
	public static final int city[] = { R.array.anhui, R.array.aomen,
			R.array.beijin, R.array.chongqing, R.array.fujian, R.array.gansu,
			R.array.guangdong, R.array.guangxi, R.array.guizhou, R.array.hainan,
			R.array.hebei, R.array.heilongjiang, R.array.henan, R.array.hubei,
			R.array.hunan, R.array.jiangsu, R.array.jiangxi, R.array.jilin,
			R.array.liaoning, R.array.neimenggu, R.array.ningxia,
			R.array.qinghai, R.array.shandong, R.array.shanghai,
			R.array.shanxi1, R.array.shanxi2, R.array.sichuan, R.array.taiwan,
			R.array.tianjin, R.array.hongkong, R.array.xinjiang,
			R.array.xizang, R.array.yunnan, R.array.zhejiang };

}
