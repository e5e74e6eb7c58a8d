/*
 * Tests the order detail screens against the server replacement, logging in as seeded users of
 * different roles. Orders are opened by tapping their row in a tab of the order list and bringing
 * up the intent that tap started; detail holds back the lifecycle until the order info is in.
 * Other helpers fill the execute form through its ListView rows and read an evaluation panel as
 * one string. The tests cover what each role sees, running a step, accepting an order, photo
 * guides and evaluations, including replies for an ended session.
 */
package com.dordebex.JOBOXS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dordebex.JOBOXS.util.Tool;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderDetailTest extends AppTestBase {

	/** Position (header included) of the row showing this store in a tab, or -1. */
	private int rowOf(OrderListView list, int tab, String store) {
		// Positions include the pull-to-refresh header, whose view has no order_name and is
		// skipped.
		ListView lv = tabList(list, tab).getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// getView with no recycled view builds a fresh row, so rows off screen can be read
			// too.
			TextView name = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.order_name);
			if (name != null && store.equals(name.getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the row of this store once the tab lists it and returns the intent it starts. */
	private Intent tap(OrderListView list, int tab, String store) throws Exception {
		waitUntil(() -> rowOf(list, tab, store) >= 0);
		// The position is looked up again after the wait so the tap hits the row as listed now.
		tabList(list, tab).getRefreshableView().performItemClick(null, rowOf(list, tab, store), 0);
		return started(list);
	}

	private <T extends Activity> T open(OrderListView list, int tab, String store, Class<T> cls) throws Exception {
		return bringUp(tap(list, tab, store), cls);
	}

	/**
	 * Brings up the detail once its order info has come back: the evaluate panel of a follower
	 * opens only when the follower id has reached the fragment before the evaluation does.
	 */
	private OrderInfoView detail(Intent intent) throws Exception {
		ActivityController<OrderInfoView> c = Robolectric.buildActivity(OrderInfoView.class, intent).create();
		// Only create has run while this waits, so the remaining lifecycle steps run after the
		// order info has arrived.
		waitUntil(() -> text(c.get(), R.id.projName).length() > 0);
		return c.start().postCreate(null).resume().visible().get();
	}

	private View panel(Activity info, int frame, int id) {
		return info.findViewById(frame).findViewById(id);
	}

	private String shown(Activity info, int frame) {
		// Text, then each rating with * for an editable bar: a read-only 4, 5, 4 under some text
		// reads "text 4 5 4", an empty open panel " 0* 0* 0*".
		String s = ((EditText) panel(info, frame, R.id.edit_evaluate)).getText().toString();
		for (int id : new int[] {R.id.quality, R.id.delivery, R.id.service}) {
			RatingBar bar = (RatingBar) panel(info, frame, id);
			s += " " + (int) bar.getRating() + (bar.isIndicator() ? "" : "*");
		}
		return s;
	}

	private String row(ListView lv, int i, int id) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	/** Picks the completion date days ahead in the picker and types the supervisor and phone. */
	private void fillForm(ExecuteOrder exec, int days, String name, String phone) throws Exception {
		final ListView form = (ListView) exec.findViewById(R.id.executeorder_listview);
		// The default screen shows all four form rows, so child indexes equal row positions here.
		waitUntil(() -> form.getChildCount() == 4);
		pickDate(form, days);
		((EditText) form.getChildAt(2).findViewById(R.id.itemexecuteorder_content)).setText(name);
		((EditText) form.getChildAt(3).findViewById(R.id.itemexecuteorder_content)).setText(phone);
	}

	/** Picks the completion date days ahead in the picker of the form's row 1, which is on screen. */
	private void pickDate(ListView form, int days) {
		// Turns adapter position 1 into a child index: when position 1 is the first visible row,
		// child 0 holds it.
		assertTrue(form.getChildAt(1 - form.getFirstVisiblePosition()).findViewById(R.id.item_comtime).performClick());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		// The date is counted from today on the real calendar, so days 0 is today and days 1
		// tomorrow.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the form handle the picked date before the caller checks toasts or fields.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void apply(OrderInfoView_D d) {
		click(d, R.id.user_apply);
		// Confirms the dialog that the apply button opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * A follower opening a row sees the executing service provider; the call button's prefilled
	 * dialog starts a call to that number.
	 */
	@Test
	public void detailShowsOrderAndCallsContactAndSwitchesTabs() throws Exception {
		OrderListView list = login("13800000002");
		final OrderInfoView info = open(list, 0, "深圳南山店", OrderInfoView.class);
		waitUntil(() -> text(info, R.id.projName).length() > 0);
		assertEquals("门店形象升级", text(info, R.id.projName));
		assertEquals("门头灯箱", text(info, R.id.projLine));
		assertEquals("深圳市南山区南海大道88号", text(info, R.id.projAddr));
		// a follower (B) sees the service provider who executes the order
		assertEquals("明达工程 13800000004", text(info, R.id.proj_phone));

		click(info, R.id.phonecall);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("13800000004", ((EditText) dialog.findViewById(R.id.edit_info)).getText().toString());
		assertTrue(dialog.findViewById(R.id.edit_yes).performClick());
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000004", call.getDataString());

		ViewPager pager = (ViewPager) info.findViewById(R.id.viewpager);
		int[] tabs = {R.id.photo, R.id.evaluate, R.id.process};
		for (int i = 0; i < tabs.length; i++) {
			click(info, tabs[i]);
			// Tab buttons map to pages photo 1, evaluate 2, process 0, so (i + 1) % 3 gives the
			// expected page.
			assertEquals((i + 1) % 3, pager.getCurrentItem());
			assertTrue(info.findViewById(tabs[i]).isSelected());
		}
	}

	@Test
	public void executorRunsArrivalStepAndProgressShowsIt() throws Exception {
		OrderListView list = login("13800000005");
		// Tab 1 of the executor's list holds the order; setup runs the whole lifecycle before
		// recreate.
		ActivityController<OrderInfoView> shown = Robolectric.buildActivity(OrderInfoView.class, tap(list, 1, "上海徐汇店")).setup();
		waitUntil(() -> text(shown.get(), R.id.proj_phone).length() > 0);
		// turned on its side: the tabs are the pages the fragment manager restores
		final OrderInfoView info = shown.recreate().get();
		final ListView steps = (ListView) info.findViewById(R.id.processList);
		final SeekBar bar = (SeekBar) info.findViewById(R.id.progressBar);
		waitUntil(() -> steps.getAdapter().getCount() == 2 && text(info, R.id.proj_phone).length() > 0);
		// an executor sees the follower
		assertEquals("跟进李四 13800000002", text(info, R.id.proj_phone));
		// With two steps listed the bar shows 25; it must reach 50 once the arrival step is done.
		assertEquals(25, bar.getProgress());
		assertEquals("进场", row(steps, 0, R.id.process_text2));
		assertEquals(View.VISIBLE, info.findViewById(R.id.executeLayout).getVisibility());

		click(info, R.id.execute);
		// The execute button starts ExecuteOrder for a result.
		ShadowActivity.IntentForResult started = shadowOf(info).getNextStartedActivityForResult();
		final ExecuteOrder exec = Robolectric.buildActivity(ExecuteOrder.class, started.intent).setup().get();
		fillForm(exec, 1, "陈工", "13900000009");
		click(exec, R.id.rl_right);
		waitForToast("执行步骤成功");
		assertTrue(exec.isFinishing());
		// The two activities are built separately, so the finished form's result is passed back to
		// the detail explicitly.
		shadowOf(info).receiveResult(started.intent, shadowOf(exec).getResultCode(), shadowOf(exec).getResultIntent());

		// Receiving the result hides the execute button at once, before the step list reloads.
		assertEquals(View.GONE, info.findViewById(R.id.executeLayout).getVisibility());
		waitUntil(() -> bar.getProgress() == 50);
		assertTrue(row(steps, 0, R.id.process_text2).contains("已进场部署\n工程监理：陈工"));
		Spanned times = (Spanned) ((TextView) steps.getAdapter().getView(0, null, steps).findViewById(R.id.process_text3)).getText();
		// The supervisor's phone is a tel: link inside the step's time text.
		assertEquals("tel:13900000009", times.getSpans(0, times.length(), URLSpan.class)[0].getURL());
		// the reload lists each group once: the last row has no line below it
		View last = steps.getAdapter().getView(steps.getAdapter().getCount() - 1, null, steps);
		assertEquals(View.GONE, last.findViewById(R.id.prog_line).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.executeLayout).getVisibility());
	}

	/**
	 * Checks are made on the device in this order: date, then the one-hour margin when picking,
	 * then the phone.
	 */
	@Test
	public void executeFormRefusesEmptyFieldsAndNearDate() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExecuteOrder.class).putExtra("order_num", "W20240002");
		ExecuteOrder exec = Robolectric.buildActivity(ExecuteOrder.class, intent).setup().get();
		click(exec, R.id.rl_right);
		assertEquals("预计完工时间不能为空", ShadowToast.getTextOfLatestToast());
		fillForm(exec, 0, "陈工", "");
		// The same-day date is refused as soon as it is picked, with no submit, and stays unset,
		// which the next submit shows.
		assertEquals("预计完工时间不能小于当前时间一小时内", ShadowToast.getTextOfLatestToast());
		click(exec, R.id.rl_right);
		assertEquals("预计完工时间不能为空", ShadowToast.getTextOfLatestToast());
		fillForm(exec, 1, "陈工", "");
		click(exec, R.id.rl_right);
		assertEquals("监理电话不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(exec.isFinishing());
	}

	/** On a short screen, the execute form scrolled past its first row sends each typed field under its own name. */
	@Test
	@Config(qualifiers = "h170dp")
	public void scrolledExecuteFormSendsEachFieldUnderItsName() throws Exception {
		// Logs in on the server and stores its id and session through Tool, so ExecuteOrder can
		// submit without the login screens.
		JSONObject me = serverLogin("13800000005");
		Tool.commit("user_id", me.getString("user_id"));
		Tool.commit("sessionid", me.getString("sessionid"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExecuteOrder.class).putExtra("order_num", "W20240002");
		ExecuteOrder exec = Robolectric.buildActivity(ExecuteOrder.class, intent).setup().get();
		ListView form = (ListView) exec.findViewById(R.id.executeorder_listview);
		// The short screen shows only three rows, so the phone row starts off screen.
		waitUntil(() -> form.getChildCount() == 3);
		pickDate(form, 1);
		((EditText) form.getChildAt(2).findViewById(R.id.itemexecuteorder_content)).setText("陈工");
		// Scrolling until position 1 is first visible moves the phone row, position 3, into child
		// index 2.
		form.setSelection(3);
		waitUntil(() -> form.getFirstVisiblePosition() == 1);
		((EditText) form.getChildAt(2).findViewById(R.id.itemexecuteorder_content)).setText("13900000009");
		click(exec, R.id.rl_right);
		waitForToast("执行步骤成功");
		JSONObject ask = new JSONObject().put("user_id", me.getString("user_id")).put("sessionid", me.getString("sessionid"));
		// Reads the submitted step back from the server: entry 1 of the progress list holds the
		// form fields just sent.
		JSONArray sent = post("order/get_order_progress", ask.put("order_num", "W20240002")).getJSONArray("order_progress_list").getJSONObject(1).getJSONArray("form_data_list");
		String fields = "";
		for (int i = 0; i < sent.length(); i++) {
			fields += " " + sent.getJSONObject(i).getString("column_name") + "=" + sent.getJSONObject(i).getString("column_value");
		}
		// The joined fields are the failure message, showing what was actually stored.
		assertTrue(fields, fields.contains(" 工程监理=陈工") && fields.contains(" 监理电话=13900000009"));
	}

	/**
	 * A provider opens an open order, checks its rows and follower, and applies; the second
	 * application is refused.
	 */
	@Test
	public void providerAcceptsOpenOrderOnce() throws Exception {
		OrderListView list = login("13800000005");
		final OrderInfoView_D d = open(list, 0, "深圳福田店", OrderInfoView_D.class);
		assertEquals("深圳市福田区深南大道6008号", data(d, R.id.shopAddr));
		assertEquals("安装", data(d, R.id.wordType));
		assertEquals("2024-06-30", data(d, R.id.comTime));
		assertEquals("1300元", data(d, R.id.orderPrice));
		waitUntil(() -> text(d, R.id.user_info).equals("跟进李四 13800000002"));
		click(d, R.id.user_call);
		// The call button starts the dial intent directly, with no confirming dialog.
		assertEquals("tel:13800000002", shadowOf(d).getNextStartedActivity().getDataString());

		apply(d);
		waitForToast("申请接单成功");
		apply(d);
		waitForToast("申请接单失败");

		// After pulling both tabs, the accepted order appears in tab 1 past the header and leaves
		// tab 0, while another open order remains there.
		pull(tabList(list, 1));
		waitUntil(() -> rowOf(list, 1, "深圳福田店") > 0);
		pull(tabList(list, 0));
		waitUntil(() -> rowOf(list, 0, "广州越秀店") > 0 && rowOf(list, 0, "深圳福田店") < 0);
	}

	@Test
	public void photoGuideListsEachStepsGuide() throws Exception {
		OrderListView list = login("13800000005");
		OrderInfoView_D d = open(list, 0, "广州越秀店", OrderInfoView_D.class);
		click(d, R.id.photoGuide);
		NoticeView guides = next(d, NoticeView.class);
		ListView lv = ((PullToRefreshListView) guides.findViewById(R.id.notice_lv)).getRefreshableView();
		// The adapter count includes the pull-to-refresh header, so guide steps start at position
		// 1.
		waitUntil(() -> lv.getAdapter().getCount() == 4);
		assertEquals("安装调试", row(lv, 1, R.id.item_notice_title));
		assertEquals("设备照片", row(lv, 1, R.id.item_notice_time));
		assertEquals("验收", row(lv, 2, R.id.item_notice_title));
		assertEquals("验收照片", row(lv, 2, R.id.item_notice_time));
		lv.performItemClick(null, 2, 0);
		PhotoGuide guide = next(guides, PhotoGuide.class);
		WebView web = (WebView) guide.findViewById(R.id.photoguide_webview);
		// PhotoGuide shows the tapped step's guide HTML through loadDataWithBaseURL.
		assertEquals("<h3>验收照片</h3><p>拍摄店长签字的验收单。</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

		PullToRefreshListView ptr = (PullToRefreshListView) guides.findViewById(R.id.notice_lv);
		// Ending the session on the server makes the next pull get an expiry reply; the toast must
		// show and the refresh must stop.
		post("user/logout", new JSONObject().put("user_id", Tool.getValue("user_id")).put("sessionid", Tool.getValue("sessionid")));
		pull(ptr);                                      // answered with code 10
		waitForToast("登录信息已过期，请重新登录");
		waitUntil(() -> !ptr.isRefreshing());
	}

	/**
	 * A follower rates a finished order: zero stars are refused on the device, a full rating is
	 * saved, and a fresh detail shows it read-only.
	 */
	@Test
	public void followerEvaluatesFinishedOrder() throws Exception {
		Intent started = tap(login("13800000003"), 1, "杭州西湖店");
		OrderInfoView info = detail(started);
		click(info, R.id.evaluate);
		View commit = info.findViewById(R.id.commitLayout);
		waitUntil(() -> commit.getVisibility() == View.VISIBLE);
		// the customer's evaluation is shown read-only, the follower's own panel is open; each panel loads by its own request
		waitUntil(() -> shown(info, R.id.guest_evaluate).equals("整体满意。 4 5 4"));
		assertEquals(" 0* 0* 0*", shown(info, R.id.rising_evaluate));
		click(info, R.id.commitEvaluate);
		assertEquals("星级评价不能为零", ShadowToast.getTextOfLatestToast());

		((RatingBar) panel(info, R.id.rising_evaluate, R.id.quality)).setRating(4);
		((RatingBar) panel(info, R.id.rising_evaluate, R.id.delivery)).setRating(5);
		((RatingBar) panel(info, R.id.rising_evaluate, R.id.service)).setRating(3);
		((EditText) panel(info, R.id.rising_evaluate, R.id.edit_evaluate)).setText("按期完工");
		click(info, R.id.commitEvaluate);
		waitForToast("提交成功！");
		assertEquals(View.GONE, commit.getVisibility());
		// After saving, the follower's bars become indicators, which shown marks by dropping the
		// *.
		assertEquals("按期完工 4 5 3", shown(info, R.id.rising_evaluate));

		// A new detail from the same intent reloads from the server, so the saved rating and the
		// hidden commit bar come from there.
		OrderInfoView again = detail(started);
		click(again, R.id.evaluate);
		waitUntil(() -> shown(again, R.id.rising_evaluate).equals("按期完工 4 5 3"));
		assertEquals(View.GONE, again.findViewById(R.id.commitLayout).getVisibility());
	}

	/**
	 * The customer gets an editable customer panel and no follower panel; an executor on another
	 * order sees only the follower's read-only evaluation and no commit bar.
	 */
	@Test
	public void onlyCustomerOrFollowerGetsAnOpenPanel() throws Exception {
		OrderListView list = login("13800000001");
		OrderInfoView info = open(list, 1, "北京朝阳店", OrderInfoView.class);
		waitUntil(() -> info.findViewById(R.id.commitLayout).getVisibility() == View.VISIBLE);
		assertEquals(" 0* 0* 0*", shown(info, R.id.guest_evaluate));
		assertEquals(View.GONE, info.findViewById(R.id.rising_evaluate).getVisibility());

		// Clearing the saved data is needed because login expects SlashView to open LoginView,
		// which a saved user would skip.
		Tool.clearData(list);
		// an executor only reads the follower's evaluation
		OrderInfoView exec = open(login("13800000004"), 1, "广州天河店", OrderInfoView.class);
		waitUntil(() -> shown(exec, R.id.rising_evaluate).equals("照片齐全，配合良好。 4 4 5"));
		assertEquals(View.GONE, exec.findViewById(R.id.guest_evaluate).getVisibility());
		assertEquals(View.GONE, exec.findViewById(R.id.commitLayout).getVisibility());
	}
}
