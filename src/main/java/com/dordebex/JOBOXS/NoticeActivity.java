/*
 * Shows one notice passed as a serialized NoticeEntity in the "notice" extra, using its title in
 * both the title bar and the heading, then its publish time and trimmed content. The activity
 * joins the application's activity stack on resume and leaves it on destroy.
 */
package com.dordebex.JOBOXS;

import android.os.Bundle;
import android.widget.TextView;

import com.dordebex.JOBOXS.entity.NoticeEntity;
import com.dordebex.JOBOXS.ui.TitleView;

public class NoticeActivity extends BaseActivity {
	private TitleView titleview ;
	private TextView notice_title ;
	private TextView notice_time ;
	private TextView notice_content ;
	private NoticeEntity entity=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_view);
		titleview=(TitleView)super.findViewById(R.id.notice_titleview);
		notice_title=(TextView)super.findViewById(R.id.notice_title);
		notice_time=(TextView)super.findViewById(R.id.notice_time);
		notice_content=(TextView)super.findViewById(R.id.notice_content);
		// The extra is required, because every following line reads from the entity.
		entity=(NoticeEntity)this.getIntent().getSerializableExtra("notice");
		titleview.setItemTitle(entity.getTitle());
		notice_title.setText(entity.getTitle());
		notice_time.setText(entity.getPublish_time());
		notice_content.setText(entity.getContent().trim());
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MyApplication.getInstance().pushActivity(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MyApplication.getInstance().popActivity(this);
	}
}
