/*
 * A full-width popup with two choices, camera and gallery, whose taps go to a SetAvatarListener,
 * while a tap on the third view only dismisses the popup. The listener has to be set with
 * setListener before either choice is tapped, since onClick calls it without a check. cropUri
 * prepares the output path for a crop under the avatar directory on external storage.
 */
package com.dordebex.JOBOXS.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dordebex.JOBOXS.R;

import java.io.File;

@SuppressLint("InflateParams")
public class MyPopupWindow extends PopupWindow implements View.OnClickListener{

	public static String AVATAR_PATH = Environment.getExternalStorageDirectory()+"/rising/avatar/";
	private View view;
	private TextView camera;
	private TextView gallery;
	private SetAvatarListener listener;
	
	/**
	 * An empty file of the app's that a gallery image's crop is written to, so the user's original
	 * stays.
	 */
	public static Uri cropUri(){
		// mkdirs creates any missing avatar directories, and delete drops an earlier crop so the
		// returned Uri names a path with no old image left in it.
		File crop = new File(AVATAR_PATH, "crop.jpg");
		crop.getParentFile().mkdirs();
		crop.delete();
		return Uri.fromFile(crop);
	}
	
	public static MyPopupWindow getInstance(Context context){
		// Inflated with no parent, so size comes from the constructor: full width and the height
		// of the content.
		View view = LayoutInflater.from(context).inflate(R.layout.popview_avatar, null);
		return new MyPopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT); 
	}
	
	public MyPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		// The layout must contain views with the ids camera, gallery and view, since each one gets
		// a click listener straight away.
		camera = (TextView) contentView.findViewById(R.id.camera);
		gallery = (TextView) contentView.findViewById(R.id.gallery);
		view = contentView.findViewById(R.id.view);
		
		camera.setOnClickListener(this);
		gallery.setOnClickListener(this);
		view.setOnClickListener(this);
	}
	
	/**
	 * setFirst and setSecond relabel the two choices; the ids, and so the callbacks they trigger,
	 * stay the same.
	 */
	public void setFirst(String str){
		camera.setText(str);
	}
	
	public void setSecond(String str){
		gallery.setText(str);
	}

	@Override
	public void onClick(View v) {
		// Choosing camera or gallery does not close the popup; only the view id dismisses it.
		switch (v.getId()) {
		case R.id.camera://打开相机
			listener.startCamera();
			break;
		case R.id.gallery://打开图库
			listener.startGallery();
			break;
		case R.id.view:
			this.dismiss();
			break;
		default:
			break;
		}
	}

	public void setListener(SetAvatarListener listen){
		listener = listen;
	}

	public interface SetAvatarListener{
		public void startCamera();
		public void startGallery();
	}
}
