/*
 * Tests reach a photo folder through openFolder, which logs in, taps the order row with the given
 * store name, opens the photo tab and then the folder. It keeps the OrderInfoView and its
 * PhotoFragment in fields that dirs, firstPhoto, folderLoaded, tap with grid 0 and submit all
 * read, so openFolder must run first. Every screen is brought up from a parcel-copied intent, and
 * results go back through handBack, so no object passes between screens except by marshalling. The
 * server's state is read and changed directly with post and a fresh serverLogin session, so each
 * test can check exactly what was stored and which requests were refused.
 */
package com.dordebex.JOBOXS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordebex.JOBOXS.entity.ImageEntity;
import com.dordebex.JOBOXS.entity.ImagePosition;
import com.dordebex.JOBOXS.entity.PhotoEntity;
import com.dordebex.JOBOXS.fragment.OrderFragment;
import com.dordebex.JOBOXS.fragment.PhotoFragment;
import com.dordebex.JOBOXS.util.Tool;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Shooting, reviewing and deleting an order's photos, from the order list on. */
public class PhotoJobsTest extends AppTestBase {

	/**
	 * Replaced on every openFolder call; submit hands its results to this screen.
	 */
	private OrderInfoView info;
	/**
	 * The last PhotoFragment found in info's fragment manager; dirs reads the folder grid from its
	 * view.
	 */
	private PhotoFragment photos;

	@Before
	public void cameraAndCard() {
		// Storage is mounted and an activity is registered for ACTION_IMAGE_CAPTURE, so the app's
		// camera intent resolves and can be answered in shoot.
		mountStorage();
		installActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "com.example.camera.Capture");
	}

	@Test
	public void executorShootsCropsAndUploadsThreePhotosSavedOnce() throws Exception {
		PhotoType type = openFolder("13800000004", "广州天河店", 0);
		click(type, R.id.rl_right);                     // 拍照指引: read once before shooting
		opened(type, PhotoGuide.class);
		// Index 0 of the folder grid is the first photo position of folder 0.
		PhotoPosition position = tap(type, R.id.phototype_gridview, 0, PhotoPosition.class);
		for (int i = 0; i < 3; i++) {
			Thread.sleep(1000);                         // the app names a shot by the second
			tapItem(position, R.id.photo_position_gridview, i);
			// shoot returns the file the camera wrote and the cropper overwrote; a 320×240 shot
			// comes back square.
			BufferedImage cut = ImageIO.read(shoot(position));
			assertEquals(cut.getWidth(), cut.getHeight());
		}
		position.onBackPressed();
		// The position screen's result goes to the folder screen before submitting, which is what
		// tells the folder about the three new shots.
		handBack(position, type);
		submit(type, "提交成功");
		// The three shots arrive on the server as one upload each, with nothing duplicated.
		assertEquals(3, photos("W20240003").length());
		final String host = backend.imageHost() + "upload/order/W20240003/";
		// the photo tab reloads from the server and binds the uploaded JPEG's address
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Status 0 is awaiting review; the uploaded file is also required to be in the
				// image loader's memory cache, which means it was drawn.
				ImageEntity e = firstPhoto(0, 0);
				return e != null && e.getPhoto().startsWith(host) && e.getPhoto().endsWith(".jpg") && e.getPhoto_status() == 0
						&& !MemoryCacheUtils.findCacheKeysForImageUri(e.getPhoto(), ImageLoader.getInstance().getMemoryCache()).isEmpty();
			}
		});
		// the folder's taps, upload and watchdog leave no thread of the folder screen behind
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Any stack frame from a class nested in PhotoType, whose names start with
				// "PhotoType$", counts as a leftover thread.
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
					for (StackTraceElement e : stack)
						if (e.getClassName().startsWith(PhotoType.class.getName() + "$")) return false;
				return true;
			}
		});
	}

	@Test
	public void followerApprovesAndRejectsThenExecutorRetakes() throws Exception {
		// The executor adds a second 施工细节 photo straight through the server, so it is awaiting
		// review when the follower opens the folder.
		post("order/save_order_photo", session("13800000004").put("order_num", "W20240001").put("step_name", "施工")
				.put("photo_type_name", "施工照片").put("order_photo_list", new JSONArray()
						.put(new JSONObject().put("photo_position", "施工细节").put("photo", "seed/o1_detail.png"))));
		// At index 2 of the server's list is the added photo; its id is needed to find its page
		// and reason box.
		int added = photos("W20240001").getJSONObject(2).getInt("photo_id");   // beside photo 2, awaiting review
		PhotoType type = openFolder("13800000002", "深圳南山店", 0);
		PhotoPosition detail = tap(type, R.id.phototype_gridview, 1, PhotoPosition.class);
		PhotoView view = tap(detail, R.id.photo_position_gridview, 0, PhotoView.class);   // the added photo, newest first
		// The reason is typed on the added photo's page before the pager moves on, so it has to
		// survive the page change.
		reasonBox(view, added).setText("灯箱接线松动");
		((ViewPager) view.findViewById(R.id.photoview_pager)).setCurrentItem(1);
		click(view, R.id.rl_right);                     // 通过 photo 2 rejects the added one with its typed reason
		waitForToast("审核通过");
		view.onBackPressed();
		handBack(view, detail);
		detail.onBackPressed();
		handBack(detail, type);
		submit(type, "审核成功");
		// Photo 2 is approved (1), and the added photo keeps the reason typed on its page.
		assertEquals(1, served(2).getInt("photo_status"));
		assertEquals("灯箱接线松动", served(added).getString("reason_not_passed"));

		// Waits for the photo tab to reload after the submit, showing folder 0's first photo as
		// approved, before the folder is opened again.
		waitUntil(photoLoaded(0, 0, 1));
		type = tap(info, 0, 0, PhotoType.class);
		click(type, R.id.rl_right);                     // 重置审核
		PhotoPosition front = tap(type, R.id.phototype_gridview, 0, PhotoPosition.class);
		fill(front, R.id.rl_right, "招牌不完整");         // 全部拒绝, with the reason
		front.onBackPressed();
		handBack(front, type);
		submit(type, "审核成功");
		// Rejecting everything at the front position sets photo 1 to 2 with the given reason and
		// leaves photo 2 as approved.
		assertEquals(2, served(1).getInt("photo_status"));
		assertEquals("招牌不完整", served(1).getString("reason_not_passed"));
		assertEquals(1, served(2).getInt("photo_status"));

		// Local data is cleared, so the executor's view comes only from the server.
		onAnotherPhone();
		type = openFolder("13800000004", "深圳南山店", 0);
		click(type, R.id.rl_right);                     // 拍照指引
		opened(type, PhotoGuide.class);
		detail = tap(type, R.id.phototype_gridview, 1, PhotoPosition.class);
		view = tap(detail, R.id.photo_position_gridview, 1, PhotoView.class);
		// The executor sees the follower's reason for the added photo.
		assertEquals("灯箱接线松动", reasonBox(view, added).getText().toString());
		front = tap(type, R.id.phototype_gridview, 0, PhotoPosition.class);
		tapItem(front, R.id.photo_position_gridview, 0);
		// The photo screen is built by hand so shoot can recreate it through this controller while
		// the cropper is open.
		ActivityController<PhotoView> shown = Robolectric.buildActivity(PhotoView.class, copy(started(front))).setup();
		view = shown.get();
		// The rejection reason fills the photo's text box.
		assertEquals("招牌不完整", ((EditText) view.findViewById(R.id.editPhoto)).getText().toString());
		click(view, R.id.rl_right);                     // 操作
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // 重拍
		shoot(view, shown);                             // turned on its side while the cropper is open
		// After the recreate the controller holds a new instance, and only that one receives the
		// crop result.
		view = shown.get();
		view.onBackPressed();
		handBack(view, front);
		front.onBackPressed();
		handBack(front, type);
		submit(type, "提交成功");
		JSONObject retaken = served(1);
		// A retake resets the status to 0, clears the reason and stores a new upload address under
		// the order's path.
		assertEquals(0, retaken.getInt("photo_status"));
		assertEquals("", retaken.getString("reason_not_passed"));
		assertTrue(retaken.getString("photo").startsWith(backend.imageHost() + "upload/order/W20240001/"));
	}

	@Test
	public void executorDeletesARejectedPhoto() throws Exception {
		// Photo 2 is rejected first; only rejected photos may be deleted.
		review("13800000002", 2, 2);
		PhotoType type = openFolder("13800000004", "深圳南山店", 0);
		click(type, R.id.rl_right);                     // 拍照指引
		opened(type, PhotoGuide.class);
		PhotoPosition front = tap(type, R.id.phototype_gridview, 0, PhotoPosition.class);
		PhotoView view = tap(front, R.id.photo_position_gridview, 0, PhotoView.class);
		// Photo 1 at the front position is not rejected, so the action is refused with a toast
		// instead of showing the menu.
		click(view, R.id.rl_right);                     // 操作 on an approved photo
		waitForToast("该照片待审核或审核通过，不能删除。");

		PhotoPosition detail = tap(type, R.id.phototype_gridview, 1, PhotoPosition.class);
		view = tap(detail, R.id.photo_position_gridview, 0, PhotoView.class);
		click(view, R.id.rl_right);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // 删除
		waitForToast("删除图片成功");
		// The pager has no pages left once the only photo at the position is deleted.
		assertEquals(0, ((ViewPager) view.findViewById(R.id.photoview_pager)).getChildCount());   // the deleted photo is gone
		view.onBackPressed();
		handBack(view, detail);
		GridView cells = (GridView) detail.findViewById(R.id.photo_position_gridview);
		// An empty photo address marks the cell that starts a new shot.
		assertEquals(1, cells.getAdapter().getCount());  // only the cell to shoot a new one
		assertEquals("", ((ImageEntity) cells.getAdapter().getItem(0)).getPhoto());
		// The server no longer has photo 2.
		assertNull(served(2));
	}

	/** A position cell the grid reuses for an empty position before its photo has come keeps the empty look. */
	@Test
	public void cellReusedForAnEmptyPositionGetsNoLatePhoto() throws Exception {
		review("13800000002", 2, 2);
		// Rejecting and then deleting photo 2 empties the second position.
		delete("13800000004", 2);                       // 施工细节 is empty again
		PhotoType type = openFolder("13800000004", "深圳南山店", 0);
		GridView cells = (GridView) type.findViewById(R.id.phototype_gridview);
		// With the memory cache cleared, the first position's photo has to load asynchronously and
		// cannot be set during getView.
		ImageLoader.getInstance().clearMemoryCache();
		View cell = cells.getAdapter().getView(0, null, cells);   // 门头全景: its photo is on the way
		cells.getAdapter().getView(1, cell, cells);               // scrolled on, the cell shows 施工细节
		ImageView shown = (ImageView) cell.findViewById(R.id.item_imageposition_iv);
		// The drawable the reused cell shows for the empty position; the late load for the first
		// position must not replace it.
		Drawable empty = shown.getDrawable();
		final long[] quiet = {System.currentTimeMillis()};
		// Waits until no uil-pool thread has run image loader code for more than 500 ms.
		waitUntil(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				if (t.getKey().getName().startsWith("uil-pool") && Arrays.toString(t.getValue()).contains("com.nostra13")) quiet[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - quiet[0] > 500;   // the image loader has done its work
		});
		assertSame(empty, shown.getDrawable());
	}

	/** No thread that a tap on an order or a photo folder starts is left once the screen is open. */
	@Test
	public void tapsOnAnOrderAndAFolderLeaveNoThreadRunning() throws Exception {
		// Threads that existed before the taps are ignored, so only the ones the taps start count.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		openFolder("13800000004", "深圳南山店", 0);
		waitUntil(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				// The pattern matches the run frames of anonymous classes nested in OrderFragment
				// or PhotoFragment.
				if (!before.contains(t.getKey()) && Arrays.toString(t.getValue()).matches(".*(OrderFragment|PhotoFragment)\\$\\d+\\.run.*")) return false;
			}
			return true;
		});
	}

	@Test
	public void onlyTheFollowerReviewsAndOnlyTheExecutorDeletesRejectedPhotos() throws Exception {
		// Code 11 is the server's refusal: neither another order's follower nor the executor may
		// review.
		assertEquals(11, review("13800000003", 2, 2).getInt("code"));   // follows other orders
		assertEquals(11, review("13800000004", 2, 2).getInt("code"));   // the executor
		assertEquals(11, delete("13800000004", 2).getInt("code"));      // awaiting review
		// After all three refusals photo 2 is still awaiting review.
		assertEquals(0, served(2).getInt("photo_status"));
		assertEquals(1, review("13800000002", 2, 2).getInt("code"));
		// A rejection sent without a reason is stored with the server's default text.
		assertEquals("审核未通过", served(2).getString("reason_not_passed"));
		// The executor of another order may not delete it, even once it is rejected.
		assertEquals(11, delete("13800000005", 2).getInt("code"));      // not this order's executor
		assertEquals(1, delete("13800000004", 2).getInt("code"));
		assertNull(served(2));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in, taps the order by its store name in the list, opens the photo tab and the folder. */
	private PhotoType openFolder(String account, final String store, int folder) throws Exception {
		final OrderListView list = login(account);
		final int[] at = new int[1];
		final ListView[] lv = new ListView[1];
		// Rows are searched in every OrderFragment that has a view, since the order may be in
		// either tab and the lists load late.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : list.getSupportFragmentManager().getFragments()) {
					if (!(f instanceof OrderFragment) || f.getView() == null) continue;
					ListView l = ((PullToRefreshListView) f.getView().findViewById(R.id.orderlist_lv)).getRefreshableView();
					// The bounds skip the header and footer, while i stays a ListView position,
					// which is the kind performItemClick expects.
					for (int i = l.getHeaderViewsCount(); i < l.getCount() - l.getFooterViewsCount(); i++) {
						View row = l.getAdapter().getView(i, null, l);
						if (store.equals(((TextView) row.findViewById(R.id.order_name)).getText().toString())) {
							at[0] = i;
							lv[0] = l;
							return true;
						}
					}
				}
				return false;
			}
		});
		// A null view is enough for the item click; the position already includes the header.
		lv[0].performItemClick(null, at[0], at[0]);
		info = opened(list, OrderInfoView.class);
		click(info, R.id.photo);
		// The photo tab's fragment is kept for the dir and flag helpers; if several are found, the
		// last one wins.
		for (Fragment f : info.getSupportFragmentManager().getFragments())
			if (f instanceof PhotoFragment) photos = (PhotoFragment) f;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The folder is tapped only once its photo reply has been applied, so the folder
				// screen starts with its contents.
				return folderLoaded(folder);
			}
		});
		return tap(info, 0, folder, PhotoType.class);
	}

	private GridView dirs() {
		return (GridView) photos.getView().findViewById(R.id.photoDir);
	}

	/** The first photo of a position of a folder as the photo tab holds it. */
	private ImageEntity firstPhoto(int folder, int position) {
		// Null while the folder list is still shorter than the index, or when the position holds
		// no photo.
		if (dirs().getAdapter().getCount() <= folder) return null;
		PhotoEntity dir = (PhotoEntity) dirs().getAdapter().getItem(folder);
		return dir.getImages().get(position).isEmpty() ? null : dir.getImages().get(position).getImageEntities().get(0);
	}

	/** Another person's phone: nothing of the last user is kept. */
	private void onAnotherPhone() {
		Tool.clearData(RuntimeEnvironment.getApplication());
	}

	private Callable<Boolean> photoLoaded(final int folder, final int position, final int status) {
		return new Callable<Boolean>() {
			public Boolean call() {
				ImageEntity e = firstPhoto(folder, position);
				return e != null && e.getPhoto_status() == status;
			}
		};
	}

	/** Logs in on the server; returns user_id and sessionid ready for a request. */
	private JSONObject session(String account) throws Exception {
		JSONObject r = serverLogin(account);
		// Only the two fields a request needs are copied from the login reply.
		return new JSONObject().put("user_id", r.getString("user_id")).put("sessionid", r.getString("sessionid"));
	}

	/** An order's 施工照片 as the server holds them. */
	private JSONArray photos(String order) throws Exception {
		// Always read as the same follower account, whoever acted, so the listing does not depend
		// on the acting user's rights.
		return post("order/get_order_photo", session("13800000002").put("order_num", order)
				.put("step_name", "施工").put("photo_type_name", "施工照片")).getJSONArray("order_photo_list");
	}

	/** A photo of order W20240001's 施工照片 as the server holds it, or null. */
	private JSONObject served(int id) throws Exception {
		// Linear scan by photo_id; null when the photo is not on the server.
		JSONArray list = photos("W20240001");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getInt("photo_id") == id) return list.getJSONObject(i);
		return null;
	}

	/** Sets a photo of W20240001's 施工照片 to a status (1 approved, 2 rejected) on the server, as the given account. */
	private JSONObject review(String account, int id, int status) throws Exception {
		return post("order/check_order_photo", session(account).put("order_num", "W20240001").put("step_name", "施工")
				.put("photo_type_name", "施工照片").put("order_photo_list", new JSONArray()
						.put(new JSONObject().put("photo_id", id).put("photo_status", status))));
	}

	private JSONObject delete(String account, int id) throws Exception {
		// The reply is returned unchecked so tests can assert on refusals such as code 11.
		return post("order/delete_order_photo", session(account).put("order_num", "W20240001")
				.put("order_photo_list", new JSONArray().put(new JSONObject().put("photo_id", id))));
	}

	/**
	 * True once the photo tab holds the folder's photo reply: its photos, or for an empty folder the
	 * flag that lets positions be added, which the tab shows nothing of.
	 */
	private boolean folderLoaded(int folder) throws Exception {
		if (dirs().getAdapter().getCount() <= folder) return false;
		// Any position with a photo means the reply has arrived.
		for (ImagePosition position : ((PhotoEntity) dirs().getAdapter().getItem(folder)).getImages())
			if (!position.isEmpty()) return true;
		// An empty folder shows nothing, so the private can_upload_new_pos array, indexed by
		// folder, tells whether its reply came.
		Field flags = PhotoFragment.class.getDeclaredField("can_upload_new_pos");
		flags.setAccessible(true);
		return ((boolean[]) flags.get(photos))[folder];
	}

	/** The rejection reason box on the page of PhotoView that shows the photo. */
	private static EditText reasonBox(PhotoView view, int photoId) {
		// Each page fragment carries its ImageEntity in its arguments, which is how the page for a
		// photo id is found.
		for (Fragment f : view.getSupportFragmentManager().getFragments())
			if (((ImageEntity) f.getArguments().getSerializable("imageEntity")).getPhoto_id() == photoId)
				return (EditText) f.getView().findViewById(R.id.editPhoto);
		// Reaching here means no page has the photo, which fails the test.
		throw new AssertionError("no page shows photo " + photoId);
	}

	private void tapItem(Activity activity, int gridId, int index) {
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(gridId);
		// A null view with the index as position and id is enough for the grid's item listener.
		grid.performItemClick(null, index, index);
	}

	/** Taps a grid item (gridId 0: the photo tab's folders) and brings up the screen it opens. */
	private <T extends Activity> T tap(Activity from, int gridId, int index, Class<T> cls) throws Exception {
		// Grid id 0 stands for the photo tab's folder grid, which lives in the fragment and not in
		// the activity passed in.
		if (gridId == 0) {
			dirs().performItemClick(null, index, index);
		} else {
			tapItem(from, gridId, index);
		}
		return opened(from, cls);
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private void handBack(Activity child, Activity parent) {
		// The child must have finished, so its result code and intent are final.
		assertTrue(child.isFinishing());
		// The result intent is copied too, so nothing the child holds reaches the parent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), copy(shadowOf(child).getResultIntent()));
	}

	/** Brings up the screen `from` started, with its intent copied as between two processes, so no object is shared. */
	private <T extends Activity> T opened(Activity from, Class<T> cls) throws Exception {
		return bringUp(copy(started(from)), cls);
	}

	private static Intent copy(Intent intent) {
		// A null result intent is passed on as null.
		if (intent == null) return null;
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		// The parcel is rewound before it is read, since writing leaves the position at the end.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	private File shoot(final Activity from) throws Exception {
		return shoot(from, null);
	}

	/**
	 * Answers the camera with a real JPEG where the app asked, then crops it in PhotoCut, recreating
	 * the screen of the given controller while the cropper is open; returns the file.
	 */
	private File shoot(final Activity from, ActivityController<? extends Activity> turned) throws Exception {
		Intent camera = started(from);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app names the output file through EXTRA_OUTPUT, and the JPEG is written to that
		// path.
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 320; x++) img.setRGB(x, y, x < 160 ? 0x3366CC : 0xCC6633);
		assertTrue(ImageIO.write(img, "jpg", file));
		// RESULT_OK with no data, as a camera does when it writes to EXTRA_OUTPUT.
		shadowOf(from).receiveResult(camera, Activity.RESULT_OK, null);
		PhotoCut cut = opened(from, PhotoCut.class);
		click(cut, R.id.saveCut);
		// With a controller given, the screen is recreated first and the crop result goes to the
		// new instance.
		handBack(cut, turned == null ? from : turned.recreate().get());
		return file;
	}

	/** Taps the bar's left button (提交 / 完成审核), confirms, and hands the result to the order screen. */
	private void submit(final PhotoType type, String toast) throws Exception {
		View left = type.findViewById(R.id.phototypeTab).findViewById(R.id.left);
		assertEquals(View.VISIBLE, type.findViewById(R.id.phototypeTab).getVisibility());
		long t = SystemClock.uptimeMillis();
		// A raw down and up at (1,1) are dispatched, as a finger would give them, instead of
		// performClick.
		left.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		left.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		// Only non-B user types get a confirm dialog here; a B user submits on the tap alone.
		if (!Tool.getValue("user_type").equals("B")) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// every upload's reply is in before the UI thread handles the first of them
			Field sent = PhotoType.class.getDeclaredField("submit_num"), all = PhotoType.class.getDeclaredField("photo_num");
			sent.setAccessible(true);
			all.setAccessible(true);
			long end = System.currentTimeMillis() + 30000;
			while (sent.getInt(type) == 0 || sent.getInt(type) != all.getInt(type)) {
				assertTrue("timed out waiting", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		}
		// The toast is what ends the submit; the screen then has to finish before its result can
		// be handed on.
		waitForToast(toast);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return type.isFinishing();
			}
		});
		// The result of the folder screen goes to the order screen kept from openFolder.
		handBack(type, info);
	}
}
