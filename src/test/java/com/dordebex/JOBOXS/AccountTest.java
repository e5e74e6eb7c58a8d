/*
 * Drives the account screens end to end against the server replacement from AppTestBase: SlashView
 * choosing login or the order list, LoginView's local checks and server refusals, SMS codes,
 * password reset and change, resubmitting a rejected profile, and log out. Outcomes are read from
 * the preferences kept through Tool and from notice rows in the local database.
 */
package com.dordebex.JOBOXS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.Tool;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;

/** Start, log in, SMS codes, reset and change of the password, a rejected profile, log out. */
public class AccountTest extends AppTestBase {

	/**
	 * Seeded account used by most tests; its server user id is 1005.
	 */
	private static final String D = "13800000005";

	private int notices(String userId) {
		// Counts the notice rows stored for the user in the app's local database, so tests can see
		// fetches land and log out remove them.
		DataBaseHelper helper = new DataBaseHelper(RuntimeEnvironment.getApplication(), "rising.db");
		return DoInDataBaseUtil.getNoticeInfo(helper.getWritableDatabase(), userId).size();
	}

	private LoginView loginView() {
		return Robolectric.buildActivity(LoginView.class).setup().get();
	}

	private void submitLogin(LoginView login, String account, String pw) {
		ShadowToast.reset();
		type(login, R.id.edit_account, account);
		type(login, R.id.edit_pw, pw);
		click(login, R.id.login);
	}

	/** Taps 获取验证码 on the code row; returns the code the server sent to phone, or null. */
	private String getCode(RegisterView reg, String phone) throws Exception {
		ShadowToast.reset();
		edit(reg, R.id.phone, phone);
		reg.findViewById(R.id.verifyCode).findViewById(R.id.getCode).performClick();
		// Any toast ends the wait, whether it reports the send or a refused number; the backend
		// then gives the code it sent, or null when none went out.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return backend.lastCode(phone);
	}

	private void submitPassword(RegisterView reg, String code, String pw, String again) {
		ShadowToast.reset();
		edit(reg, R.id.verifyCode, code);
		edit(reg, R.id.newpw, pw);
		edit(reg, R.id.submitpw, again);
		click(reg, R.id.regist_next);
	}

	/**
	 * After the first login's three notices are stored, the helper's delete and a blank
	 * last_max_notice_id leave nothing to reuse; SlashView, still holding the session, opens the
	 * list, whose fetch must store the three again, save 3 as the newest id and mark them new.
	 */
	@Test
	public void savedUserOpensOrderListAndStoresNotices() throws Exception {
		login(D);
		waitUntil(() -> notices("1005") == 3);
		new DataBaseHelper(RuntimeEnvironment.getApplication(), "rising.db").delete(null, "rising.db");
		Tool.commit("last_max_notice_id", "");
		next(Robolectric.buildActivity(SlashView.class).setup().get(), OrderListView.class);
		waitUntil(() -> notices("1005") == 3);
		assertEquals("3", Tool.getValue("last_max_notice_id"));
		assertEquals("true", Tool.getValue("notice_is_new"));
	}

	@Test
	public void endedSessionSendsSavedUserBackToLogin() throws Exception {
		login(D);
		backend.stop();
		backend = Backend.start(0); // a restarted server knows no session
		// The new server listens on a new port, so the app's base URL has to follow it.
		Define.RISING_URL = backend.baseUrl();
		OrderListView list = next(Robolectric.buildActivity(SlashView.class).setup().get(), OrderListView.class);
		// The list's request fails on the unknown session and sends the user to LoginView; the
		// session id is cleared but the account stays.
		next(list, LoginView.class);
		assertTrue(ShadowToast.showedToast("登录信息已过期，请重新登录"));
		assertEquals("", Tool.getValue("sessionid"));
		assertEquals(D, Tool.getValue("account"));
	}

	@Test
	public void emptyAccountOrPasswordSendsNothing() throws Exception {
		// Each empty field is caught before any request: no progress dialog appears, nothing is
		// saved and no screen starts.
		LoginView login = loginView();
		submitLogin(login, D, "");
		assertEquals("请输入帐号密码", ShadowToast.getTextOfLatestToast());
		submitLogin(login, "", "123456");
		assertEquals("请输入帐号密码", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("", Tool.getValue("account"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * A successful login keeps the user's name, id, type and a non-empty session id from the
	 * server's reply.
	 */
	@Test
	public void goodLoginStoresTheSession() throws Exception {
		login(D);
		assertEquals("钱七", Tool.getValue("user_name"));
		assertEquals("1005", Tool.getValue("user_id"));
		assertEquals("D", Tool.getValue("user_type"));
		assertFalse(Tool.getValue("sessionid").isEmpty());
	}

	@Test
	public void wrongPasswordReviewAndDisabledAreRefused() throws Exception {
		LoginView login = loginView();
		submitLogin(login, D, "654321");
		waitForToast("登录失败：账号或密码错误");
		submitLogin(login, "13800000006", "123456");
		waitForToast("审核中 ");
		submitLogin(login, "13800000008", "123456");
		waitForToast("账号禁用");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", Tool.getValue("user_name"));
	}

	@Test
	public void rejectedProfileIsCorrectedAndResubmitted() throws Exception {
		LoginView login = loginView();
		submitLogin(login, "13800000007", "123456");
		// ProgressDialog is itself an AlertDialog, so the loading dialog must be skipped to find
		// the one carrying the rejection reason.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("身份证照片不清晰，请重新上传", shadowOf(reason).getMessage().toString());
		reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditUserInfoView edit = next(login, EditUserInfoView.class);
		// The form is filled from the server first; waiting for the old experience text keeps fill
		// from racing that load.
		waitUntil(() -> data(edit, R.id.set_experience).equals("电工证，三年经验"));
		fill(edit, R.id.set_experience, "电工证，五年经验");
		click(edit, R.id.commit);
		waitUntil(edit::isFinishing);
		// Resubmitting moved the account to review, so logging in now says so instead of showing
		// the rejection.
		submitLogin(login, "13800000007", "123456");
		waitForToast("审核中 ");
		// A fresh edit screen opened as for a rejected user reloads the profile, showing the
		// server kept the new text.
		Intent again = new Intent(login, EditUserInfoView.class).putExtra("unpass", true)
				.putExtra("account", "13800000007");
		EditUserInfoView reread = Robolectric.buildActivity(EditUserInfoView.class, again).setup().get();
		waitUntil(() -> data(reread, R.id.set_experience).equals("电工证，五年经验"));
	}

	@Test
	public void codeIsSentOnlyToElevenDigits() throws Exception {
		LoginView login = loginView();
		click(login, R.id.registnow);
		RegisterView reg = next(login, RegisterView.class);
		// Ten digits fail locally with a toast and no code; eleven get a six-digit code from the
		// server.
		assertNull(getCode(reg, "1390000000"));
		assertEquals("请输入手机号码.", ShadowToast.getTextOfLatestToast());
		assertTrue(getCode(reg, "13900000009").matches("\\d{6}"));
		assertEquals("验证码正在发送，请查收。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgottenPasswordIsResetWithTheCode() throws Exception {
		LoginView login = loginView();
		click(login, R.id.forgetpw);
		// The forget button opens a popup window; its option with id camera leads to RegisterView.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.camera).performClick();
		RegisterView reg = next(login, RegisterView.class);
		String code = getCode(reg, D);
		// A wrong code reaches the server and is refused, leaving the screen open for a try with
		// the real code.
		submitPassword(reg, "1", "654321", "654321");
		// the server refuses a wrong code and RegisterView says so
		waitForToast("重置密码失败:验证码错误");
		assertFalse(reg.isFinishing());
		submitPassword(reg, code, "654321", "654321");
		waitForToast("成功重置密码");
		assertTrue(reg.isFinishing());
		submitLogin(login, D, "654321");
		next(login, OrderListView.class);
	}

	@Test
	public void passwordIsChangedFromTheDrawer() throws Exception {
		OrderListView list = login(D);
		click(list, R.id.modifyPW);
		RegisterView reg = next(list, RegisterView.class);
		String code = getCode(reg, D);
		edit(reg, R.id.oldpw, "123456");
		// Mismatching new passwords are caught on the device, so the toast is checked without
		// waiting.
		submitPassword(reg, code, "654321", "654320");
		assertEquals("两次输入的密码不一致,请重新输入.", ShadowToast.getTextOfLatestToast());
		submitPassword(reg, code, "654321", "654321");
		waitForToast("成功修改密码");
		assertTrue(reg.isFinishing());
		LoginView login = loginView();
		submitLogin(login, D, "654321");
		next(login, OrderListView.class);
	}

	@Test
	public void logoutClearsLocalDataAndShowsLogin() throws Exception {
		OrderListView list = login(D);
		waitUntil(() -> notices("1005") == 3);
		click(list, R.id.logoutSafe);
		next(list, LoginView.class);
		assertTrue(list.isFinishing());
		assertEquals("", Tool.getValue("user_name"));
		assertEquals("", Tool.getValue("sessionid"));
		// The account survives log out; name, session and the stored notices do not.
		assertEquals(D, Tool.getValue("account"));
		assertEquals(0, notices("1005"));
	}

	@Test
	public void logoutOfAnEndedSessionClosesItsProgressDialog() throws Exception {
		OrderListView list = login(D);
		// Logging out on the server first ends the session, so the app's own log out meets an
		// expired one.
		post("user/logout", new JSONObject().put("user_id", Tool.getValue("user_id")).put("sessionid", Tool.getValue("sessionid")));
		click(list, R.id.logoutSafe);                   // the server answers code 10
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog opened by the tap must close even though the request failed, and the
		// list stays open.
		waitUntil(() -> !progress.isShowing());
		assertEquals("登录信息已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
	}

	@Test
	public void twoBackPressesWithinTwoSecondsLeave() throws Exception {
		OrderListView list = login(D);
		list.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
		Thread.sleep(2100); // OrderListView reads the real clock
		// More than two seconds have passed, so this press only warns again and the next one,
		// inside the window, finishes.
		list.onBackPressed();
		assertFalse(list.isFinishing());
		list.onBackPressed();
		assertTrue(list.isFinishing());
	}
}
