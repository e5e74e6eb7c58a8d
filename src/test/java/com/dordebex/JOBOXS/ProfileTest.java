/*
 * Drives the app's screens under Robolectric through registration, profile editing, phone change
 * and avatar change, checking both the toasts the user sees and what the test backend stored. The
 * helpers below it stand in for the user's taps: code, spin, choose and photo open a picker,
 * dialog or photo popup and answer it the way the real apps and widgets would. Each screen reached
 * is taken with next, and answer hands a screen's result back once it is finishing. The shots
 * counter is the only state the tests share inside one instance; PersonInfo is cleared before each
 * test.
 */
package com.dordebex.JOBOXS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.dordebex.JOBOXS.entity.PersonInfo;
import com.dordebex.JOBOXS.util.Tool;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Registration, profile editing, phone change and avatar change. */
public class ProfileTest extends AppTestBase {

	/**
	 * Numbers the gallery picks so each one gets its own content URI; JUnit makes a new instance
	 * per test, so the first pick of every test ends in /1.
	 */
	private int shots;

	@Before
	public void device() {
		// Runs before each test; storage is mounted before anything writes photo files under it.
		mountStorage();
		PersonInfo.clear();
	}

	@Test
	public void registrationSubmitsTheFormAndLeavesTheUserUnderReview() throws Exception {
		// setup() takes the splash through create, start and resume, and the test follows it to
		// the login screen.
		LoginView login = next(Robolectric.buildActivity(SlashView.class).setup().get(), LoginView.class);
		click(login, R.id.registnow);
		RegisterView reg = next(login, RegisterView.class);
		String phone = "13900000011";
		edit(reg, R.id.phone, phone);
		// The get-code button sits inside the verifyCode row, so it is found through that row; the
		// code the backend texted is then typed into the same row.
		edit(reg, R.id.verifyCode, code(reg.findViewById(R.id.verifyCode).findViewById(R.id.getCode), phone));
		edit(reg, R.id.newpw, "abc123");
		// The confirmation differs from the password by one character, so the mismatch toast must
		// come before any email check.
		edit(reg, R.id.submitpw, "abc124");
		click(reg, R.id.regist_next);
		waitForToast("两次输入的密码不一致,请重新输入.");
		edit(reg, R.id.submitpw, "abc123");
		edit(reg, R.id.email, "new@mail");
		click(reg, R.id.regist_next);
		waitForToast("请输入正确格式的电子邮箱.");
		// While the email is malformed no screen may be started, which proves validation blocks
		// the step.
		assertNull(shadowOf(reg).getNextStartedActivity());
		edit(reg, R.id.email, "new@mail.com");
		click(reg, R.id.regist_next);

		EditUserInfoView form = next(reg, EditUserInfoView.class);
		// The phone typed at registration must reach the profile form unchanged.
		assertEquals(phone, data(form, R.id.set_phone));
		click(form, R.id.commit);
		waitForToast("请输入真实姓名");
		fill(form, R.id.set_realName, "赵一");
		// This number differs from the valid one only in the last digit, so only the check digit
		// can reject it; the field is then emptied.
		fill(form, R.id.set_IDCard, "440305199501011235");
		waitForToast("身份证号码校验位错误");
		assertEquals("", data(form, R.id.set_IDCard));
		fill(form, R.id.set_IDCard, "440305199501011236");
		fill(form, R.id.set_alipay, "zhao@pay.com");
		fill(form, R.id.set_receiveName, "赵一");
		fill(form, R.id.set_experience, "两年安装经验");
		click(form, R.id.set_coverage);
		spin(form, R.id.set_province, 2);               // 北京: a municipality has no city row
		// Ticks rows 0 and 2 without select-all; the server later stores them joined with # as
		// 安装#巡检.
		choose(form, R.id.set_serviceType, false, 0, 2);
		spin(form, R.id.set_education, 4);

		click(form, R.id.set_address);
		AddressActicity addr = next(form, AddressActicity.class);
		spin(addr, R.id.set_province, 6);
		spin(addr, R.id.set_city, 2);
		type(addr, R.id.addrInfo, "南山路1号");
		click(addr, R.id.rl_right);
		answer(form, addr);
		// The address is province, city and detail joined without separators: 广东 + 深圳 + 南山路1号.
		assertEquals("广东深圳南山路1号", data(form, R.id.set_address));

		click(form, R.id.commit);
		// With the avatar still missing and no ID photos taken, commit stops at the ID photo
		// check.
		waitForToast("未拍摄身份证照片");
		spin(form, R.id.set_province, 4);
		// Select-all ticks every city, then tapping row 1 unticks it; row 1 of 广东 is 韶关, as the
		// province test shows. The first seven characters are 广东(2) + 广州(2) + 、(1) + 深圳(2).
		choose(form, R.id.set_city, true, 1);
		assertEquals("广东广州、深圳", data(form, R.id.set_coverage).substring(0, 7));
		click(form, R.id.set_avatar);
		// Avatar comes from the camera and is cropped; the front ID photo comes from the gallery
		// and the back from the camera, neither cropped.
		photo(form, true, true);
		click(form, R.id.set_IDForePic);
		photo(form, false, false);
		click(form, R.id.set_IDBackPic);
		photo(form, true, false);
		// 提交 before the ID photos' upload replies starts their uploads and returns; should it wait
		// for them on the UI thread, this ends the wait after five seconds.
		final boolean[] froze = { false };
		// froze is a one-element array so the lambda can set it. It turns true only if five
		// seconds pass before the interrupt below; clearing both pending flags lets a blocked
		// commit return.
		Thread unfreeze = new Thread(() -> {
			try {
				Thread.sleep(5000);
				froze[0] = true;
				form.foreUploadPending = false;
				form.backUploadPending = false;
			} catch (InterruptedException e) {
			}
		});
		unfreeze.start();
		click(form, R.id.commit);
		// Interrupting ends the sleep early, so after a prompt commit froze stays false.
		unfreeze.interrupt();
		assertFalse("提交 froze the screen", froze[0]);
		final PersonInfo draft = PersonInfo.getInstance(form);
		// Each image field holds a local path until its upload finishes and the server URL
		// replaces it.
		waitUntil(() -> draft.getAvatar().startsWith("http") && draft.getCardForePhoto().startsWith("http")
				&& draft.getCardBackPhoto().startsWith("http"));
		// The first commit only started the uploads and must not have closed the form.
		assertFalse(form.isFinishing());
		click(form, R.id.commit);
		// A successful submit finishes both the form and the registration screen under it.
		waitUntil(() -> reg.isFinishing() && form.isFinishing());

		// Back on the login screen that was left open under the registration flow.
		type(login, R.id.edit_account, phone);
		type(login, R.id.edit_pw, "abc123");
		click(login, R.id.login);
		waitForToast("审核中 ");
		// Reads the stored account straight from the server so every saved field can be checked at
		// once.
		JSONObject saved = post("user/get_userinfo_by_account", new JSONObject().put("account", phone));
		assertEquals("赵一|440305199501011236|new@mail.com|广东|深圳|南山路1号|zhao@pay.com|两年安装经验|广东|安装#巡检|本科",
				saved.getString("user_name") + "|" + saved.getString("identity_num") + "|" + saved.getString("email")
						+ "|" + saved.getString("province") + "|" + saved.getString("city") + "|"
						+ saved.getString("address") + "|" + saved.getString("collection_account") + "|"
						+ saved.getString("skill") + "|" + saved.getString("service_area_province") + "|"
						+ saved.getString("service_type") + "|" + saved.getString("education"));
		String cities = saved.getString("service_area_city");
		assertTrue(cities, cities.startsWith("广州") && cities.contains("深圳") && !cities.contains("韶关"));
		assertTrue(saved.getString("id_card_positive_photo").startsWith(backend.imageHost() + "upload/user/"));
		assertTrue(saved.getString("id_card_back_photo").startsWith(backend.imageHost() + "upload/user/"));
	}

	@Test
	public void profileEditSendsThePasswordAndCodeConfirmedForAnAlipayChange() throws Exception {
		OrderListView list = login("13800000005");
		EditUserInfoView form = openProfile(list);
		assertEquals("qianqi@example.com", data(form, R.id.set_alipay));
		click(form, R.id.set_avatar);
		// A gallery photo cropped for the avatar is written to a file: URI.
		assertEquals("file", photo(form, false, true).getScheme());   // cropped into a file of the app's
		// The avatar upload is done once the stored user_portrait holds a URL under the image
		// host.
		waitUntil(() -> Tool.getValue("user_portrait").startsWith(backend.imageHost() + "upload/user/"));
		fill(form, R.id.set_experience, "八年门店维修经验");
		// A negative count drags the wheel down: y = 400 + 4·40·density, so four items back.
		spin(form, R.id.set_province, -4);
		// Each row holds a password, the code to type (null means the code really texted) and the
		// toast expected (null means success). The first row has a wrong code, the second a wrong
		// password, the third both right.
		String[][] tries = { { "123456", "0", "验证码错误" }, { "654321", null, "密码错误" }, { "123456", null, null } };
		for (String[] t : tries) {
			fill(form, R.id.set_alipay, "qi@pay.com");
			click(form, R.id.commit);
			// Committing an alipay change opens a confirmation screen; its result goes back
			// through answer, and the second commit submits.
			ModifyInfoView confirm = next(form, ModifyInfoView.class);
			String sent = code(confirm.findViewById(R.id.verifyCode).findViewById(R.id.getCode), "13800000005");
			edit(confirm, R.id.password, t[0]);
			edit(confirm, R.id.verifyCode, t[1] == null ? sent : t[1]);
			click(confirm, R.id.commit);
			answer(form, confirm);
			click(form, R.id.commit);
			if (t[2] != null) {
				waitForToast(t[2]);
				assertFalse(form.isFinishing());
			}
		}
		// Only the last round, with both values right, closes the form.
		waitUntil(form::isFinishing);
		EditUserInfoView again = openProfile(list);
		assertEquals("qi@pay.com", data(again, R.id.set_alipay));
		// The wheel moved down by four landed on 北京, and the city follows as 北京 as well.
		assertEquals("八年门店维修经验|北京|北京", data(again, R.id.set_experience) + "|"
				+ data(again, R.id.set_province) + "|" + data(again, R.id.set_city));
		// The portrait URL kept on the device matches what the server returns at login.
		assertEquals(Tool.getValue("user_portrait"), serverLogin("13800000005").getString("user_portrait"));
	}

	@Test
	public void anotherProvinceDropsTheCitiesOfTheOldOne() throws Exception {
		OrderListView list = login("13800000005");
		EditUserInfoView form = openProfile(list);
		click(form, R.id.set_address);
		AddressActicity addr = next(form, AddressActicity.class);
		spin(addr, R.id.set_province, 14);              // 湖南, with 广东's 深圳 still picked
		click(addr, R.id.rl_right);
		// The address screen stays open because the picked city belongs to the old province.
		assertFalse(addr.isFinishing());
		waitForToast("请完整填写省市和详细地址");

		click(form, R.id.set_coverage);
		spin(form, R.id.set_province, -2);              // 福建 instead of 广东
		// Changing the coverage province empties the city choice.
		assertEquals("", data(form, R.id.set_city));
		choose(form, R.id.set_city, false, 3);
		// Leaving with back discards the 福建 pick, so reopening shows the server's 广东 data.
		form.onBackPressed();
		EditUserInfoView again = openProfile(list);     // 广东 again, from the server
		click(again, R.id.set_coverage);
		choose(again, R.id.set_city, false, 1);
		// Tapping row 1 leaves only 韶关 ticked, so the 深圳 picked earlier is not kept.
		assertEquals("韶关", data(again, R.id.set_city));
	}

	@Test
	public void phoneChangeNeedsTheCodesOfBothNumbers() throws Exception {
		EditUserInfoView form = openProfile(login("13800000005"));
		click(form, R.id.set_phone);
		ModifyPhone change = next(form, ModifyPhone.class);
		String oldCode = code(change.findViewById(R.id.oldPhone).findViewById(R.id.getCode), "13800000005");
		type(change, R.id.newPhone, "13900000099");
		String newCode = code(change.findViewById(R.id.getNewCode), "13900000099");
		edit(change, R.id.oldCode, oldCode);
		// The code typed for the new number is deliberately wrong, so the change must be refused
		// and the screen kept open.
		edit(change, R.id.newCode, oldCode + "0");
		click(change, R.id.commit);
		waitForToast("验证码错误");
		assertFalse(change.isFinishing());
		edit(change, R.id.newCode, newCode);
		click(change, R.id.commit);
		waitUntil(change::isFinishing);
		answer(form, change);
		assertEquals("13900000099", data(form, R.id.set_phone));
		// After the change the server accepts login for the new number and answers the old one
		// with a different code.
		assertEquals(2, serverLogin("13900000099").getInt("user_status"));
		assertEquals(11, serverLogin("13800000005").getInt("code"));
	}

	@Test
	public void drawerAvatarIsCroppedUploadedAndSaved() throws Exception {
		OrderListView list = login("13800000004");
		click(list, R.id.user_avatar);
		photo(list, true, true);
		waitForToast("头像更新成功");
		final String url = Tool.getValue("user_portrait");
		// The uploaded avatar is a .jpg under the image host's upload/user/ path.
		assertTrue(url, url.startsWith(backend.imageHost() + "upload/user/") && url.endsWith(".jpg"));
		waitUntil(() -> url.equals(serverLogin("13800000004").optString("user_portrait")));
		// Waits until ImageLoader's memory cache holds a bitmap for the new URL.
		waitUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());

		// Clears toasts so the second wait cannot be satisfied by the first success toast.
		ShadowToast.reset();
		click(list, R.id.user_avatar);
		// a gallery photo is cropped into a file of the app's, not over the user's original
		assertEquals("file", photo(list, false, true).getScheme());
		waitForToast("头像更新成功");
	}

	private EditUserInfoView openProfile(OrderListView list) throws Exception {
		click(list, R.id.modifyInfo);
		EditUserInfoView form = next(list, EditUserInfoView.class);
		// The alipay field fills only once the server's profile has loaded into the form.
		waitUntil(() -> !data(form, R.id.set_alipay).isEmpty());
		return form;
	}

	/** Taps a 获取验证码 button and returns the code the server texted to the phone. */
	private String code(View button, String phone) throws Exception {
		// Clears earlier toasts so a sending toast from a previous request cannot satisfy this
		// wait.
		ShadowToast.reset();
		assertTrue(button.performClick());
		waitForToast("验证码正在发送，请查收。");
		return backend.lastCode(phone);
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void answer(Activity from, Activity done) {
		// Precondition: the finished screen must already be finishing. Its starting intent, result
		// code and result data are passed back as the system would.
		assertTrue(done.isFinishing());
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/**
	 * Relies on the row opening a dialog; the most recently shown one is taken as that dialog.
	 */
	private Dialog open(Activity a, int row) {
		click(a, row);
		return ShadowDialog.getLatestDialog();
	}

	/** Drags the wheel up by the given number of items, releases it slowly and confirms. */
	private void spin(Activity a, int row, int items) {
		Dialog d = open(a, row);
		View wheel = d.findViewById(R.id.wheelview);
		// Each item is taken as 40dp. With items 2 and density 1 the finger moves from 400 to 320,
		// an 80-pixel drag up.
		float y = 400 - items * 40 * a.getResources().getDisplayMetrics().density;
		// Down, move and up are a second apart, so the wheel settles on the item rather than
		// flinging past it.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 100, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 100, y, 0));
		assertTrue(d.findViewById(R.id.edit_yes).performClick());
	}

	/** Ticks select-all if asked, then taps the given rows, and confirms. */
	private void choose(Activity a, int row, boolean all, int... rows) {
		Dialog d = open(a, row);
		if (all) {
			assertTrue(d.findViewById(R.id.chooseAll).performClick());
		}
		ListView list = (ListView) d.findViewById(R.id.multichoose);
		for (int r : rows) {
			// Lets the main looper lay out the list before each tap, because getChildAt only finds
			// rows already on screen; the tap position equals the child index.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(list.performItemClick(list.getChildAt(r), r, r));
		}
		assertTrue(d.findViewById(R.id.edit_yes).performClick());
	}

	/**
	 * Taps camera or gallery in the photo popup and answers as those apps do with a real JPEG,
	 * then answers the crop request the same way if one is expected; returns where the crop writes.
	 */
	private Uri photo(Activity a, boolean camera, boolean crop) throws Exception {
		// The popup must already be showing, so the caller taps the photo row first.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertTrue(pop.getContentView().findViewById(camera ? R.id.camera : R.id.gallery).performClick());
		Intent request = shadowOf(a).getNextStartedActivity();
		Intent reply = null;
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
			// The camera answers by writing the JPEG where the app asked it to save, with no
			// result data.
			jpeg(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		} else {
			assertEquals(Intent.ACTION_PICK, request.getAction());
			// ++shots gives each pick a new id, so two gallery picks in one test never share a
			// URI.
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(++shots));
			File file = MediaStoreStandIn.file(a, uri);
			jpeg(file);
			// Registers the file's bytes so the content resolver can open the picked URI.
			shadowOf(a.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
			reply = new Intent().setData(uri);
		}
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, reply);
		assertFalse(pop.isShowing());
		if (crop) {
			Intent cropping = shadowOf(a).getNextStartedActivity();
			assertEquals("com.android.camera.action.CROP", cropping.getAction());
			Uri out = (Uri) cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// Only a file: output is written here; other outputs are left untouched.
			if ("file".equals(out.getScheme())) {
				jpeg(new File(out.getPath()));
			}
			shadowOf(a).receiveResult(cropping, Activity.RESULT_OK, null);
			return out;
		}
		// Returns null when no crop was expected.
		return null;
	}

	private static void jpeg(File file) throws Exception {
		// Creates missing parent folders so the stream can open the file.
		file.getParentFile().mkdirs();
		// A 40×40 bitmap filled with one solid colour, saved as a JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
