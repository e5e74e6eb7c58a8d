/*
 * Shows one photo from the "imageEntity" argument in a zoomable view. For user types other than A
 * it uses a slightly narrower square plus a reason box prefilled with the entity's rejection
 * reason. For A it uses a full-width square and hides the box. setPhoto turns the entity's path
 * into a URI for Universal Image Loader. getEditPhoto and clearEdit let the host read or reset the
 * reason text.
 */
package com.dordebex.JOBOXS.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordebex.JOBOXS.R;
import com.dordebex.JOBOXS.entity.ImageEntity;
import com.dordebex.JOBOXS.photo.PhotoView;
import com.dordebex.JOBOXS.util.PhotoUtil;
import com.dordebex.JOBOXS.util.Tool;

public class PhotoViewFragment extends BaseFragment {
	private View view;
	/**
	 * 照片显示控件,放大，缩小
	 */
	private PhotoView photo;
	/**
	 * 驳回原因
	 */
	private EditText editPhoto;
	
	/**
	 * 一个目录下的照片实体
	 */
	private ImageEntity entity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_photoview, container, false);
		entity = (ImageEntity) getArguments().getSerializable("imageEntity");
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);		//获取屏幕尺寸参数
		if (!Tool.getValue("user_type").equals("A")) {							//用户类型，用用户去操作，用户A看到的布局不加填写驳回原因的一栏
			photo = (PhotoView) view.findViewById(R.id.photoB);
			// Square side is the screen width minus 38 dp; for example, a 1080 px screen where
			// dip2px returns 114 gives 966 px.
			int side = dm.widthPixels - Tool.dip2px(getActivity(), 38);			//设置照片尺寸，屏幕的宽度去掉一些，剩余的作为填写驳回理由照片的尺寸
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
			photo.setLayoutParams(params);
			editPhoto = (EditText) (view.findViewById(R.id.editPhoto));		//获取输入框
			editPhoto.setText(entity.getReason_not_passed());				//设置输入框的值
			// Photos with status 1 or 2 show their reason read-only.
			if (entity.getPhoto_status() == 1 || entity.getPhoto_status() == 2) {	//照片状态为1或2时，输入框不可输入
				editPhoto.setEnabled(false);								
			}
		} else {																//用户型只设置照片的尺寸，不设置理由输入框
			photo = (PhotoView) view.findViewById(R.id.photoACD);
			view.findViewById(R.id.photoviewLayout).setPadding(0, 0, 0, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels, dm.widthPixels);
			photo.setLayoutParams(params);
			view.findViewById(R.id.editPhotoLayout).setVisibility(View.GONE);
		}
		setPhoto(entity.getPhoto());											//把图片url封装传入
		return view;
	}

	/**
	 * Returns "" in the user type A layout, where editPhoto is never bound; otherwise it returns
	 * the trimmed text.
	 */
	public String getEditPhoto() {
		return editPhoto == null ? "" : editPhoto.getText().toString().trim();
	}
	
	/**
	 * 显示图片
	 */
	public void setPhoto(String url) {
		String uri = "";
		if (!url.startsWith("http")) {										//照片不是网络中获取的，和不是本程序获取的，则是在应用里面获取到的，就要给个地址前缀
			uri = "file://" + url;												//在本地内存卡中
		} else {
			uri = url;															//传入的url即为有效地址
		}
		ImageLoader.getInstance().displayImage(uri, photo, PhotoUtil.getNormalOptions(R.color.searchViewLine));
	}
	
	/**
	 * 清空用户填写的驳回信息
	 */
	public void clearEdit() {
		// Only valid in the layout for user types other than A, the one that binds editPhoto.
		editPhoto.setText("");
	}

}
