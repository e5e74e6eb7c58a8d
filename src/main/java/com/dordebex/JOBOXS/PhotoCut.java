/*
 * Loads the photo named by the "filePath" extra through PhotoUtil.getSmallBitmap, so the bitmap is
 * already reduced and turned upright. It shows the photo fit-centred with a square frame over its
 * middle. On save it writes the centre square back to the same path. The frame's size depends on
 * the shown scale, which is computed once after the first layout. Because the saved square is cut
 * from the reduced bitmap, the rewritten file can have fewer pixels than the original.
 */
package com.dordebex.JOBOXS;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.dordebex.JOBOXS.util.PhotoUtil;
import com.dordebex.JOBOXS.util.Tool;

import java.io.File;

/**
 * 照片裁剪：保留照片中间的正方形，覆盖原文件。保存返回RESULT_OK，取消或照片无法读取时不返回RESULT_OK。
 */
public class PhotoCut extends BaseActivity implements View.OnClickListener {
	/**
	 * 照片路径，裁剪后写回此文件
	 */
	private String filePath;
	private Bitmap bitmap;
	private ImageView clipImage;
	/**
	 * 裁剪框，与显示出来的照片中间的正方形重合
	 */
	private View clipView;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photocut);
		filePath = getIntent().getStringExtra("filePath");
		bitmap = PhotoUtil.getSmallBitmap(filePath);
		// With no bitmap there is nothing to crop; returning before the views are wired keeps
		// onClick and the layout listener from using a null bitmap.
		if (bitmap == null) {
			Tool.toast("照片读取失败");
			finish();
			return;
		}
		clipImage = (ImageView) findViewById(R.id.clipimage);
		clipView = findViewById(R.id.clipview);
		clipImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		clipImage.setImageBitmap(bitmap);
		findViewById(R.id.cancelCut).setOnClickListener(this);
		findViewById(R.id.saveCut).setOnClickListener(this);
		// The frame can be sized only once the image view has its size. Both are centred in the
		// same parent, so a frame as wide as the shorter shown side covers the part that is kept.
		clipImage.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed on the first call, so later layouts leave the frame size alone.
						clipImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						// FIT_CENTER scales by the smaller ratio. For example, a 1280x960 bitmap
						// in a 1080x1500 view gives min(0.84375, 1.5625) = 0.84375, so the frame
						// side is 0.84375 * 960 = 810 px.
						float scale = Math.min((float) clipImage.getWidth() / bitmap.getWidth(),
								(float) clipImage.getHeight() / bitmap.getHeight());
						ViewGroup.LayoutParams params = clipView.getLayoutParams();
						params.width = params.height = (int) (scale * Math.min(bitmap.getWidth(), bitmap.getHeight()));
						clipView.setLayoutParams(params);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.saveCut:
			// The kept square is centred: for 1280x960 the side is 960, the left offset is
			// (1280-960)/2 = 160 and the top offset is 0.
			int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
			Bitmap cut = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
					(bitmap.getHeight() - side) / 2, side, side);
			File file = new File(filePath);
			// overwrite true replaces the photo in place. RESULT_OK is set only when the write
			// succeeded, and the screen closes either way.
			if (PhotoUtil.saveBitmap(file.getParent(), file.getName(), cut, true)) {
				setResult(RESULT_OK);
			} else {
				Tool.toast("照片保存失败");
			}
			finish();
			break;
		case R.id.cancelCut:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.getInstance().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().popActivity(this);
	}
}
