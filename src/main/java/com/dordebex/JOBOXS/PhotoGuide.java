/*
 * Shows a photo-taking guide as HTML passed in the "photoguide" extra. Both title buttons close
 * the page. When the "browseGuide" extra is true, the right button's text is cleared instead and
 * no listener is set on it.
 */
package com.dordebex.JOBOXS;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dordebex.JOBOXS.ui.TitleView;

/**
 * 拍照指引页
 */
public class PhotoGuide extends BaseActivity {
	private WebView webView;
	private TitleView titleView;
	private String photo_guide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_guide);
		webView = (WebView) this.findViewById(R.id.photoguide_webview);
		titleView = (TitleView) this.findViewById(R.id.photoguide_titleview);
		photo_guide = this.getIntent().getStringExtra("photoguide");
		boolean browseGuide = this.getIntent().getBooleanExtra("browseGuide",
				false);
		// The extra defaults to false, which gives the right button its close action.
		if (!browseGuide) {
			titleView
					.setRightBtnListener(new TitleView.OnTitleRightButtonClickListener() {
						@Override
						public void onRightButtonClick(View v) {
							PhotoGuide.this.finish();
						}
					});
		} else {
			titleView.setRightTextView("");
		}

		// The HTML is loaded with no base URL, so relative links or image paths in it have nothing
		// to resolve against.
		webView.loadDataWithBaseURL(null, photo_guide, "text/html", "UTF-8",
				null);

		titleView.setLeftBtnListener(new TitleView.OnTitleLeftButtonClickListener() {
			@Override
			public void onLeftButtonClick(View v) {
				PhotoGuide.this.finish();
			}
		});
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
