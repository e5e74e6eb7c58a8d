/*
 * Base for the app's Robolectric tests: each test gets its own server replacement on a free port
 * with Define.RISING_URL aimed at it, and afterwards waits for the app's HTTP thread pool to go
 * quiet before stopping it. waitUntil idles the main looper until a condition holds, which is how
 * server replies reach the screens; started, bringUp and next follow the activity an action
 * launched, and login chains SlashView, LoginView and the order list. Lower-level helpers post
 * JSON straight to the server, make other apps' activities resolvable and mount storage with a
 * media store provider.
 */
package com.dordebex.JOBOXS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordebex.JOBOXS.config.Define;
import com.dordebex.JOBOXS.ui.ReddotRelativeLayout;
import com.dordebex.JOBOXS.util.HTTPRequestUtil;
import com.dordebex.JOBOXS.util.Tool;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stubserver.Backend;

/**
 * Starts the server replacement on a free loopback port, points the app at it, and drives
 * screens the way the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		// Port 0 lets the server take any free port, and the static base URL is repointed for
		// every test.
		backend = Backend.start(0);
		Define.RISING_URL = backend.baseUrl();
	}

	@After
	public void stopBackend() throws Exception {
		// The app's requests outlive the test, and a reply still on the way would be delivered in
		// the next test's main looper: let every one arrive in this test first.
		Field client = HTTPRequestUtil.class.getDeclaredField("client");
		client.setAccessible(true);
		final ThreadPoolExecutor requests = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
		// One-element array so the anonymous callable can update it; 0 means no quiet period has
		// begun.
		final long[] quietSince = {0};
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				if (requests.getActiveCount() > 0) {
					quietSince[0] = 0;
				} else if (quietSince[0] == 0) {
					quietSince[0] = System.currentTimeMillis();
				}
				// Passes only after more than 300 ms in a row with no active request, so a request
				// started by a delivered reply resets the clock.
				return quietSince[0] > 0 && System.currentTimeMillis() - quietSince[0] > 300;
			}
		});
		backend.stop();
	}

	/** Idles the main looper until the condition holds, so server replies get delivered. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		// The 30 second deadline is real time, while the looper advances in shadow time.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Runs main-thread tasks due within the next 50 ms, where the HTTP client's replies
			// are delivered.
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// A short real sleep gives the request threads time to make progress before the next
			// idle.
			Thread.sleep(10);
		}
	}

	/** Waits for the activity to start another one and returns the intent it started. */
	protected Intent started(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each started intent is
				// seen once.
				started[0] = shadowOf(from).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Brings up the screen the intent names, which must be cls. */
	protected <T extends Activity> T bringUp(Intent intent, Class<T> cls) {
		// Fails the test if the app started a different screen than expected.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the activity to start another one and brings that one up. */
	protected <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		return bringUp(started(from), cls);
	}

	protected void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		assertNotNull(edit);
		edit.setText(text);
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		// performClick is true only when a click listener ran, so a view without one fails here.
		assertTrue(view.performClick());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The value a ReddotRelativeLayout row shows. */
	protected static String data(Activity activity, int row) {
		return ((ReddotRelativeLayout) activity.findViewById(row)).getData();
	}

	/** Types into the text field of an EditLayout row. */
	protected static void edit(Activity activity, int row, String text) {
		((EditText) activity.findViewById(row).findViewById(R.id.edit)).setText(text);
	}

	/** Taps a row that opens a text dialog, types the text into it and confirms. */
	protected void fill(Activity activity, int row, String text) {
		click(activity, row);
		// The dialog the click just opened is taken to be the latest one shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_info)).setText(text);
		assertTrue(dialog.findViewById(R.id.edit_yes).performClick());
	}

	/** The order list of a tab (0 left, 1 right) of the order screen. */
	protected static PullToRefreshListView tabList(OrderListView main, int tab) {
		// FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, which is how
		// the tab's fragment is found.
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + tab);
		return (PullToRefreshListView) f.getView().findViewById(R.id.orderlist_lv);
	}

	/** Pulls a list down past its header, as a finger does to refresh it. */
	protected void pull(PullToRefreshListView ptr) throws Exception {
		// Starts only once any earlier refresh has ended.
		waitUntil(() -> !ptr.isRefreshing());
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp; the finger goes down at y 10, moves in 20 px steps to
		// 790 and lifts at 800, far past the header.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 30; y < 800; y += 20) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 800, 0));
	}

	protected void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Compares only the latest toast, so a matching one left from an earlier step ends
				// the wait at once unless ShadowToast was reset.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Starts from the launcher and logs in through LoginView; returns the order list it opens. */
	protected OrderListView login(String account) throws Exception {
		// Needs no saved user, since SlashView must open LoginView.
		return next(submitLogin(account), OrderListView.class);
	}

	/**
	 * Logs in with the new notices in before the order list starts, and returns the list once its
	 * first reply has offered them.
	 */
	protected OrderListView loginWithNotices(String account) throws Exception {
		LoginView login = submitLogin(account);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Tool.getValue("show_notice").equals("true");
			}
		});
		OrderListView list = next(login, OrderListView.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Tool.getValue("show_notice").equals("false");
			}
		});
		return list;
	}

	private LoginView submitLogin(String account) throws Exception {
		SlashView slash = Robolectric.buildActivity(SlashView.class).setup().get();
		LoginView login = next(slash, LoginView.class);
		type(login, R.id.edit_account, account);
		type(login, R.id.edit_pw, "123456");
		click(login, R.id.login);
		return login;
	}

	/** Posts JSON straight to the server replacement, the way any client of its API would, and returns its reply. */
	protected JSONObject post(String path, JSONObject body) throws Exception {
		// Opens a plain connection, bypassing the app's own HTTP client.
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// The \A delimiter matches only at the start of input, so next returns the whole reply
		// body.
		Scanner in = new Scanner(c.getInputStream(), "UTF-8");
		try {
			return new JSONObject(in.useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	/** Logs the account in on the server directly, with the password every seeded user has (123456, as MD5). */
	protected JSONObject serverLogin(String account) throws Exception {
		return post("user/login", new JSONObject().put("account", account).put("passwd", "e14fcd72fc01736928c70c08a0328de5"));
	}

	/** Makes the package manager resolve the intent to another app's activity, as on a device that has the app. */
	protected void installActivity(Intent intent, String packageName, String activityName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = activityName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** Mounts the external storage and puts the media store stand-in where the platform looks for the media store. */
	protected void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/**
	 * The device's media store: a scanned file keeps its own uri (the platform scans a camera's file://
	 * output, so the camera writes the file the app named), and a picked image's row gives the path of its file.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/** The file behind a picked image's uri. */
		static File file(Context context, Uri uri) {
			// A uri whose last segment is 7 maps to pick7.jpg in the cache directory, the same
			// file query reports.
			return new File(context.getCacheDir(), "pick" + uri.getLastPathSegment() + ".jpg");
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Wraps the given path as a file uri under EXTRA_STREAM, so the caller gets back a uri
			// for the very file it passed.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with only the DATA column, whatever projection or selection the app asks
			// for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { file(getContext(), uri).getPath() });
			return cursor;
		}

		/**
		 * Storage changes are ignored: inserts give no uri and deletes and updates touch no rows.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
