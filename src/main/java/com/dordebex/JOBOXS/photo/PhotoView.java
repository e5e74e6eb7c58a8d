/*
 * Adds only the two-argument constructor, so it can be declared in XML layouts; all behaviour
 * comes from the uk.co.senab.photoview superclass.
 */
package com.dordebex.JOBOXS.photo;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 可双指缩放、双击放大的图片控件
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
