/*
 * Drives the order list and the screens it opens against the stub backend, and checks only what
 * the screen shows. Helpers turn that into plain strings: rows gives a list's row text with "*"
 * for a red dot, tabs gives the tab labels with their counts, and dot tells whether a drawer row
 * has its dot. Loading runs off the UI thread, so each check polls through expect or waitUntil
 * rather than asserting once. Server changes are made through postAsUser with the app's own stored
 * session, or by editing the backend's store through reflection, and a pull then brings the change
 * into the list.
 */
package com.dordebex.JOBOXS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.entity.OrderEntity;
import com.dordebex.JOBOXS.util.DataBaseHelper;
import com.dordebex.JOBOXS.util.DoInDataBaseUtil;
import com.dordebex.JOBOXS.util.Tool;
import com.dordebex.JOBOXS.view.WheelView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.Backend;

/**
 * Login, next, click, text, post and the waiting helpers come from AppTestBase; the helpers
 * defined below only read views and fire refreshes.
 */
public class OrderListTest extends AppTestBase {

	/** The red-dot rule: new orders and orders changed since they were opened carry the dot and count. */
	@Test
	public void redDotMarksNewAndChangedOrdersUntilOpened() throws Exception {
		OrderListView main = login("13800000004");
		PullToRefreshListView going = tabList(main, 0), all = tabList(main, 1);
		expect(() -> rows(going, R.id.order_name), "深圳南山店*");
		expect(() -> rows(all, R.id.order_name), "杭州西湖店* 广州天河店* 深圳南山店*");
		// The count on the first tab equals its one dotted row; the second tab shows no count even
		// though all three of its rows are dotted.
		assertEquals("进行中 1|全部", tabs(main));

		// Opening the order clears its dot and the tab count without any reload, and the second
		// list loses the dot on the same order too.
		open(main, going, 0, OrderInfoView.class);
		expect(() -> rows(going, R.id.order_name) + "|" + tabs(main), "深圳南山店|进行中|全部");
		assertEquals("杭州西湖店* 广州天河店* 深圳南山店", rows(all, R.id.order_name));
		// A reload from the server must not bring the dot back, so the opened state outlives a
		// refresh.
		pull(going, false);
		assertEquals("深圳南山店|进行中|全部", rows(going, R.id.order_name) + "|" + tabs(main));

		// Its executor saves another photo: the order changes on the server.
		postAsUser("order/save_order_photo", "{order_num:'W20240001',step_name:'施工',photo_type_name:'施工照片',"
				+ "order_photo_list:[{photo_position:'门头全景',photo:'seed/o1_front.png'}]}");
		// The server copy changed after the order was opened, so this reload marks it again and
		// the tab count returns to 1.
		pull(going, false);
		assertEquals("深圳南山店*|进行中 1|全部", rows(going, R.id.order_name) + "|" + tabs(main));
		open(main, going, 0, OrderInfoView.class);
		expect(() -> rows(going, R.id.order_name), "深圳南山店");
		pull(going, false);
		assertEquals("深圳南山店|进行中|全部", rows(going, R.id.order_name) + "|" + tabs(main));
	}

	/** Paging, also in the search results: pull-up appends the next 50, pull-down reloads the first. */
	@Test
	public void pullUpAppendsTheNextPage() throws Exception {
		OrderListView main = login("13700000001");
		PullToRefreshListView all = tabList(main, 1);
		waitUntil(() -> adapter(all).getCount() == 50);
		// 51 after the pull-up means the second page held one order and was appended behind the
		// first 50.
		pull(all, true);
		assertEquals(51, adapter(all).getCount());
		// Pull-down reloads only the first page and replaces the rows, so the count falls back to
		// 50.
		pull(all, false);
		assertEquals(50, adapter(all).getCount());

		click(main, R.id.searchOrder);
		SearchView search = next(main, SearchView.class);
		// Committing with nothing picked searches with no filter, which returns the same paged
		// set.
		click(search, R.id.searchview_commit);
		PullToRefreshListView found = (PullToRefreshListView) next(search, SearchResult.class).findViewById(R.id.searchresult_lv);
		waitUntil(() -> adapter(found).getCount() == 50);
		pull(found, true);
		assertEquals(51, adapter(found).getCount());
	}

	/** A list answered with code 10 clears the local data and goes back to login. */
	@Test
	public void expiredSessionOnTheListLeadsBackToLogin() throws Exception {
		OrderListView main = login("13800000004");
		PullToRefreshListView going = tabList(main, 0);
		expect(() -> rows(going, R.id.order_name), "深圳南山店*");
		postAsUser("user/logout", "{}"); // the session ends on the server
		// The listener is called directly instead of through pull, because a code-10 reply never
		// changes the adapter and pull would wait forever.
		refresher(going).onPullDownToRefresh(going);
		waitForToast("登录信息已过期，请重新登录");
		LoginView login = next(main, LoginView.class);
		assertTrue(main.isFinishing());
		// Both stored values must be empty, so their concatenation is "".
		assertEquals("", Tool.getValue("sessionid") + Tool.getValue("user_id"));
		// The login screen is prefilled with the account that was just logged out.
		assertEquals("13800000004", text(login, R.id.edit_account));
	}

	@Test
	public void providerFiltersTheOrdersToAcceptByType() throws Exception {
		OrderListView main = login("13800000005");
		PullToRefreshListView accept = tabList(main, 0);
		// For this account the tabs read differently from the executor's, and the second tab's
		// count of 2 matches its two dotted rows.
		expect(() -> tabs(main) + "|" + rows(tabList(main, 1), R.id.order_name), "接单|执行 2|北京朝阳店* 上海徐汇店*");
		expect(() -> rows(accept, R.id.order_name).replace("*", ""), "上海静安店 广州越秀店 深圳福田店");

		click(main, R.id.searchAccept);
		waitUntil(() -> shadowOf(main.getApplication()).getLatestPopupWindow() != null);
		PopupWindow filter = shadowOf(main.getApplication()).getLatestPopupWindow();
		ListView types = (ListView) filter.getContentView().findViewById(R.id.filterwindow_lv);
		// Items 1 and 3 of the type list are toggled on; each click needs the row view, which is
		// built fresh from the adapter.
		for (int i : new int[] {1, 3}) {
			types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
		}
		assertTrue(filter.getContentView().findViewById(R.id.typeCommit).performClick());
		expect(() -> rows(accept, R.id.order_name).replace("*", ""), "上海静安店 广州越秀店");
		// The filter label joins the chosen type names with "、".
		assertEquals("维修、拆除", text(main, R.id.searchAcceptText));
	}

	@Test
	public void searchFindsTheMatchingOrdersAndOpensOne() throws Exception {
		OrderListView main = loginWithNotices("13800000002");   // no notice dialog comes over the pickers
		click(main, R.id.searchOrder);
		SearchView search = next(main, SearchView.class);
		// Opening search hides the list's title bar; the test ends by checking that the cancelled
		// result brings it back.
		assertEquals(View.GONE, main.findViewById(R.id.orderlist_titleview).getVisibility());
		pick(search, R.id.searchview_setproject, 1, R.id.edit_yes);
		pick(search, R.id.searchview_setline, 1, R.id.edit_yes);
		pick(search, R.id.searchview_setprovince, 0, R.id.edit_yes);
		pick(search, R.id.searchview_setcity, 5, R.id.edit_yes);
		// another project and province: the line and city picked for the old ones go
		pick(search, R.id.searchview_setproject, 0, R.id.edit_yes);
		pick(search, R.id.searchview_setprovince, 6, R.id.edit_yes);
		// Changing the project clears the line and changing the province clears the city, so both
		// read as empty.
		assertEquals("|", data(search, R.id.searchview_setline) + "|" + data(search, R.id.searchview_setcity));
		pick(search, R.id.searchview_setline, 0, R.id.edit_yes);
		pick(search, R.id.searchview_setcity, 2, R.id.edit_yes);
		pick(search, R.id.searchview_setstep1, 1, R.id.edit_yes);
		String chosen = "";
		for (int id : new int[] {R.id.searchview_setproject, R.id.searchview_setline, R.id.searchview_setprovince,
				R.id.searchview_setcity, R.id.searchview_setstep1}) {
			chosen += data(search, id) + " ";
		}
		assertEquals("门店形象升级 门头灯箱 广东 深圳 进场(完成) ", chosen);

		click(search, R.id.searchview_commit);
		SearchResult result = next(search, SearchResult.class);
		PullToRefreshListView found = (PullToRefreshListView) result.findViewById(R.id.searchresult_lv);
		expect(() -> rows(found, R.id.order_name), "深圳南山店");
		OrderInfoView info = open(result, found, 0, OrderInfoView.class);
		assertEquals("W20240001", ((OrderEntity) info.getIntent().getSerializableExtra("orderEntity")).getOrder_ID());
		postAsUser("user/logout", "{}");
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);   // the first page's indicator timer has run
		pull(found);                                    // answered with code 10
		waitForToast("登录信息已过期，请重新登录");
		// Even on an expired session the list leaves its refreshing state.
		waitUntil(() -> !found.isRefreshing());

		// The search screen's result is handed back as cancelled, as the back button would.
		shadowOf(main).receiveResult(search.getIntent(), Activity.RESULT_CANCELED, null);
		waitUntil(() -> main.findViewById(R.id.orderlist_titleview).getVisibility() == View.VISIBLE);
	}

	@Test
	public void customerOpensAnOrderWaitingForEvaluation() throws Exception {
		OrderListView main = login("13800000001");
		// The drawer row for orders awaiting evaluation gets its dot only once the server has
		// answered, hence the wait.
		waitUntil(() -> dot(main, R.id.evaluationList));
		click(main, R.id.evaluationList);
		WaitForEvluate waiting = next(main, WaitForEvluate.class);
		PullToRefreshListView list = (PullToRefreshListView) waiting.findViewById(R.id.waitlist);
		assertEquals("北京朝阳店", rows(list, R.id.order_name));
		OrderInfoView info = open(waiting, list, 0, OrderInfoView.class);
		assertEquals("W20240004", ((OrderEntity) info.getIntent().getSerializableExtra("orderEntity")).getOrder_ID());
	}

	@Test
	public void newNoticesShowOnTheOrderListAndOpenFromTheDrawer() throws Exception {
		OrderListView main = loginWithNotices("13800000003");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您有最新公告，是否查看？", shadowOf(dialog).getTitle().toString());
		// The dialog lists the new notice titles numbered from 1, one per line.
		assertEquals("1、系统上线通知\n2、拍照规范更新\n3、清明节值班安排\n", shadowOf(dialog).getMessage().toString());
		assertTrue(dot(main, R.id.lastAnnounce));

		click(main, R.id.lastAnnounce);
		NoticeView notices = next(main, NoticeView.class);
		PullToRefreshListView list = (PullToRefreshListView) notices.findViewById(R.id.notice_lv);
		assertEquals("系统上线通知 拍照规范更新 清明节值班安排", rows(list, R.id.item_notice_title));
		// Row index 1 is the second notice; open adds the header offset itself.
		NoticeActivity notice = open(notices, list, 1, NoticeActivity.class);
		assertEquals("拍照规范更新 2024-03-05 09:00 自3月5日起，门头照片须包含完整招牌与门牌号。",
				text(notice, R.id.notice_title) + " " + text(notice, R.id.notice_time) + " " + text(notice, R.id.notice_content));
	}

	/** A notice the server has changed since it was stored shows changed after the next start. */
	@Test
	@SuppressWarnings("unchecked")
	public void noticeChangedOnTheServerShowsChangedAfterTheNextStart() throws Exception {
		OrderListView main = loginWithNotices("13800000003");
		// The backend keeps its notices in a private store field holding a list of maps, so
		// reflection changes a title on the server without the app knowing.
		Field store = Backend.class.getDeclaredField("store"), notices = store.getType().getDeclaredField("notices");
		store.setAccessible(true);
		notices.setAccessible(true);
		((List<Map<String, Object>>) notices.get(store.get(backend))).get(1).put("title", "拍照规范再次更新");
		main.finish();
		// A fresh start from the splash screen leads on to the order list, which is where the
		// notice sync runs again.
		OrderListView again = next(Robolectric.buildActivity(SlashView.class).setup().get(), OrderListView.class);
		// The title in the local database changes only after the restart has fetched the changed
		// notice and rewritten the stored copy.
		waitUntil(() -> DoInDataBaseUtil.getNoticeInfo(new DataBaseHelper(again, "rising.db").getWritableDatabase(),
				Tool.getValue("user_id")).get(1).getTitle().equals("拍照规范再次更新"));
		click(again, R.id.lastAnnounce);
		PullToRefreshListView list = (PullToRefreshListView) next(again, NoticeView.class).findViewById(R.id.notice_lv);
		assertEquals("系统上线通知 拍照规范再次更新 清明节值班安排", rows(list, R.id.item_notice_title));
	}

	@Test
	public void newVersionDotLeadsToTheDownload() throws Exception {
		OrderListView main = login("13800000004");
		// The flag is stored once the version check has found a newer build.
		waitUntil(() -> Tool.getValue("app_is_new").equals("true"));
		// The menu button slides the drawer open; the frames the screen draws carry the slide.
		click(main, R.id.rl_left);
		View screen = main.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// Each poll draws the whole window into an offscreen bitmap, so the drawer's slide keeps
		// advancing until the dot row is shown.
		waitUntil(() -> {
			screen.draw(canvas);
			return dot(main, R.id.versionUpdate);
		});
		click(main, R.id.versionUpdate);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the server's version code, 2, which is above the installed 1.
		assertEquals("版本号: 2", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button starts an ACTION_VIEW intent for the APK on the backend's image
		// host.
		Intent download = started(main);
		assertEquals(Intent.ACTION_VIEW + " " + backend.imageHost() + "download/app-release.apk",
				download.getAction() + " " + download.getDataString());
	}

	/** When the installed build is the newest: no dot, and the row says so. */
	@Test
	public void currentVersionHasNoUpdate() throws Exception {
		// With the installed code set to 2 it matches the server, so there is no update; the
		// finally block puts back 1 because the static field outlives this test.
		Define.VERSION_CODE = 2;
		try {
			OrderListView main = login("13800000004");
			// Once the list is there the version check has had its answer too.
			expect(() -> rows(tabList(main, 0), R.id.order_name), "深圳南山店*");
			click(main, R.id.versionUpdate);
			waitForToast("目前版本没有更新");
			assertFalse(dot(main, R.id.versionUpdate));
		} finally {
			Define.VERSION_CODE = 1;
		}
	}

	private Adapter adapter(PullToRefreshListView lv) {
		// The ListView wraps the app's adapter in a HeaderViewListAdapter for its header; the
		// wrapped one counts only real rows, from 0.
		return ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** The rows a list draws: their text, with "*" where the red dot shows. */
	private String rows(PullToRefreshListView lv, int textId) {
		String s = "";
		for (int i = 0; i < adapter(lv).getCount(); i++) {
			// Every row is built with no view to reuse, so nothing left over from an earlier row
			// can change what it shows.
			View row = adapter(lv).getView(i, null, lv.getRefreshableView());
			View dot = row.findViewById(R.id.dotPoint);
			// A row layout without a dotPoint view never gets "*".
			s += (i == 0 ? "" : " ") + ((TextView) row.findViewById(textId)).getText()
					+ (dot != null && dot.getVisibility() == View.VISIBLE ? "*" : "");
		}
		return s;
	}

	/** Taps a row (the list's header is position 0) and brings up the screen it opens. */
	private <T extends Activity> T open(Activity host, PullToRefreshListView lv, int row, Class<T> cls) throws Exception {
		ListView list = lv.getRefreshableView();
		// The ListView's own adapter includes the header, so row 0 of the data sits at position 1.
		list.performItemClick(list.getAdapter().getView(row + 1, null, list), row + 1, row + 1);
		return next(host, cls);
	}

	/** Tab labels with the counts that show on them. */
	private String tabs(OrderListView main) {
		return tab(main.findViewById(R.id.left)) + "|" + tab(main.findViewById(R.id.right));
	}

	private String tab(View tab) {
		TextView red = (TextView) tab.findViewById(R.id.red);
		// The red count is appended only while it is visible, which gives "进行中 1" or just "进行中".
		return ((TextView) tab.findViewById(R.id.tab)).getText()
				+ (red.getVisibility() == View.VISIBLE ? " " + red.getText() : "");
	}

	/** Whether a drawer row shows its red dot. */
	private boolean dot(Activity activity, int rowId) {
		// Index 2 of getCompoundDrawables is the right-hand drawable, where the drawer row's dot
		// is set.
		return ((TextView) activity.findViewById(rowId).findViewById(R.id.tabText)).getCompoundDrawables()[2] != null;
	}

	@SuppressWarnings("unchecked")
	private PullToRefreshBase.OnRefreshListener2<ListView> refresher(PullToRefreshListView lv) throws Exception {
		// The pull-to-refresh library keeps the two-way listener in a private field, so reflection
		// reads it to fire a refresh without a gesture.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		return (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(lv);
	}

	/** Pulls the list down (or up) as a finger would, and waits until its rows are redrawn. */
	private void pull(PullToRefreshListView lv, boolean up) throws Exception {
		// A one-element array lets the anonymous observer count changes the enclosing method can
		// read.
		final int[] changed = {0};
		// The observer is registered before the refresh starts, so a reply that arrives very fast
		// still counts.
		adapter(lv).registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changed[0]++;
			}
		});
		if (up) {
			refresher(lv).onPullUpToRefresh(lv);
		} else {
			refresher(lv).onPullDownToRefresh(lv);
		}
		// The wait needs at least one notifyDataSetChanged; a reply that never notifies ends with
		// the wait's timeout.
		waitUntil(() -> changed[0] > 0);
	}

	/** Opens a SearchView picker, turns its wheel to the given item and presses the button. */
	private void pick(SearchView search, int rowId, int item, int buttonId) throws Exception {
		click(search, rowId);
		// The latest dialog may still be an earlier one, so the wait requires it to be showing and
		// to hold a wheel.
		waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.wheelview) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.wheelview)).setDefault(item);
		assertTrue(dialog.findViewById(buttonId).performClick());
	}

	/** Posts to the server as the logged-in user, as another device of that user would; the server must accept it. */
	private void postAsUser(String path, String json) throws Exception {
		// The body gets the same user_id and sessionid the app stored, so the server treats the
		// post as this user's.
		JSONObject body = new JSONObject(json).put("user_id", Tool.getValue("user_id")).put("sessionid", Tool.getValue("sessionid"));
		JSONObject reply = post(path, body);
		// The reply text is the failure message, so a refused post shows the server's answer.
		assertEquals(reply.toString(), 1, reply.getInt("code"));
	}

	private void expect(Callable<String> actual, String expected) throws Exception {
		try {
			// The expected text is first polled for; on timeout assertEquals reads once more, so
			// the failure shows expected and actual side by side.
			waitUntil(() -> expected.equals(actual.call()));
		} catch (AssertionError e) {
			assertEquals(expected, actual.call());
		}
	}
}
