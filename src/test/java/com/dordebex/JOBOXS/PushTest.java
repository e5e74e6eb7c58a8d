/*
 * Checks how the app reacts to push broadcasts shaped like JPush notifications: the dialog on the
 * screen in front, which order tab opens, the stored badge count, the cancelled system
 * notification and the badge broadcast to the home launcher. push sends and delivers a broadcast,
 * settle pauses and destroys finished screens, shownTab waits for an order screen to load, and
 * broadcasts filters what the app sent.
 */
package com.dordebex.JOBOXS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import cn.jpush.android.api.JPushInterface;

import com.dordebex.JOBOXS.util.Tool;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Sends a push the way the SDK does; the system routes it by the manifest to PushReceiver. */
	private void push(String action, String type, String order) {
		// setPackage keeps the broadcast inside the app. The extra JSON carries the message type
		// and order number, and notification id 7 ties the push to the notification posted in the
		// first test.
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_ALERT, "订单" + order + "有更新")
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"msg_type\":\"" + type + "\",\"order_num\":\"" + order + "\"}")
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
		// Idling the main looper runs the receiver before push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pauses and destroys the screens that finished, as the system does; Robolectric keeps them resumed. */
	private void settle() {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Only screens still resumed yet already finishing are paused and destroyed.
		for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			if (activity.isFinishing()) {
				instrumentation.callActivityOnPause(activity);
				instrumentation.callActivityOnDestroy(activity);
			}
		}
	}

	/** Waits for the order screen to show the order's address, then returns its tab. */
	private int shownTab(final OrderInfoView info, final String address) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return address.equals(text(info, R.id.projAddr));
			}
		});
		// The order screen counts as loaded once its address matches; the ViewPager's current item
		// is the tab it opened.
		return ((ViewPager) info.findViewById(R.id.viewpager)).getCurrentItem();
	}

	@Test
	public void receivedPushShowsDialogOnScreenInFrontAndOpensPhotoTab() throws Exception {
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "ORDER_NEW_PHOTO", "W20240001");
		// A push before login leaves AlertNotice empty.
		assertEquals("", Tool.getValue("AlertNotice"));
		OrderListView orders = loginWithNotices("13800000002");
		settle();
		click(orders, R.id.lastAnnounce);
		NoticeView notices = next(orders, NoticeView.class);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(orders);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a system notification with the push's id 7, so its cancellation can be seen later.
		manager.notify(7, new Notification());

		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "ORDER_NEW_PHOTO", "W20240001");
		assertEquals("1", Tool.getValue("pushBadge"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must be built on the notices screen, the one in front, not on the paused
		// order list.
		assertSame(notices, ((ContextWrapper) dialog.getContext()).getBaseContext());
		assertEquals("订单更新", shadowOf(dialog).getTitle());
		assertEquals("订单W20240001有更新", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Confirming opens the order on tab 1 for a new-photo push, closes the notices screen,
		// cancels notification 7 and resets the badge.
		assertEquals(1, shownTab(next(notices, OrderInfoView.class), "深圳市南山区南海大道88号"));
		assertTrue(notices.isFinishing());
		assertNull(shadowOf(manager).getNotification(7));
		assertEquals("0", Tool.getValue("pushBadge"));
		assertEquals(0, broadcasts("android.intent.action.BADGE_COUNT_UPDATE").size());
	}

	@Test
	public void openedPushShowsEvaluationTabOnTopOfOrderList() throws Exception {
		OrderListView orders = loginWithNotices("13800000002");
		// Two backs leave the app, so the push must rebuild the screen stack itself.
		orders.onBackPressed();
		orders.onBackPressed();
		settle();
		// a splash that resumed twice and left is off the stack
		SlashView slash = Robolectric.buildActivity(SlashView.class).setup().get();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(slash);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(slash);
		slash.onBackPressed();
		settle();
		// A splash resumed twice and then left must not stay in the app's activity list.
		assertFalse(MyApplication.getInstance().containActivity(SlashView.class));

		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "ORDER_EVALUATE", "W20240003");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(OrderInfoView.class.getName(), started.getComponent().getClassName());
		// The opened push starts the order screen first and the order list after it.
		assertEquals(OrderListView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		OrderInfoView info = Robolectric.buildActivity(OrderInfoView.class, started).setup().get();
		// An evaluation push opens tab 2.
		assertEquals(2, shownTab(info, "广州市天河区天河路208号"));
	}

	@Test
	public void badgeCountReachesSamsungLauncher() throws Exception {
		// Installs a home activity under that launcher package, so badge updates are sent as that
		// launcher expects.
		installActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
				"com.sec.android.app.launcher", "com.android.launcher2.Launcher");
		login("13800000002");

		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "ORDER_NEW_STATUS", "W20240002");
		List<Intent> sent = broadcasts("android.intent.action.BADGE_COUNT_UPDATE");
		// The last badge broadcast carries count 1, the app package and SlashView as the class.
		Intent badge = sent.get(sent.size() - 1);
		assertEquals(1, badge.getIntExtra("badge_count", -1));
		assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
		assertEquals(SlashView.class.getName(), badge.getStringExtra("badge_count_class_name"));
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		// Keeps every broadcast the app sent with this action, in send order.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}
}
