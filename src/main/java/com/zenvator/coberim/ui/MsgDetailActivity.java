/*
 * Shows the title and content of one stored IMMessage, found in FinalDb by the id passed under
 * KEY_EXTRA_MSG_ID; the back button finishes the activity.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.util.StringUtils;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.IMMessage;

public class MsgDetailActivity extends Activity {
	
	private static final String TAG = MsgDetailActivity.class.getSimpleName();
	
	/**
	 * Key under which MsgContentFragment puts the message id string.
	 */
	public static final String KEY_EXTRA_MSG_ID = "key_extra_msg_id";
	private String msgId;
	
	private IMMessage imMessage;
	
	private TextView tvTitle;
	private TextView tvMsgContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_detail);
		
		initTitle();
		initView();
	}
	
	private void initTitle(){
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MsgDetailActivity.this.finish();
			}
		});
		tvTitle = (TextView)findViewById(R.id.tv_msg_title);
	}

	private void initView() {
		tvMsgContent = (TextView)findViewById(R.id.tv_msg_content);
		Intent startIntent = getIntent();
		// Without this extra msgId stays null, no lookup runs, and the views keep their layout
		// text.
		if(startIntent != null && startIntent.hasExtra(KEY_EXTRA_MSG_ID)){
			msgId = startIntent.getStringExtra(KEY_EXTRA_MSG_ID);
		}
		
		if(!StringUtils.GetInstance(this).IsEmpty(msgId)){
			FinalDb fb = FinalDb.create(this);
			imMessage = fb.findById(msgId, IMMessage.class);
		}
		// Also null when no stored row has this id, and then nothing is filled in.
		if(imMessage != null){
			tvTitle.setText(imMessage.getTitle());
			tvMsgContent.setText(imMessage.getContent());
		}
	}
}
