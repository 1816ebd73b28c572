/*
 * Shows a three-button action sheet for one collected IMMessage; its labels and actions depend on
 * whether the message's type equals "1". For that type, the buttons delete it from the collection
 * or open its ad link in WebUrlActivity. For any other type, they copy the content or delete it
 * from the collection. A delete removes the ConversationDBHandler entry, and only on success
 * clears the stored collect flag and calls reloadCall.reload so the caller can refresh. Every
 * button dismisses the dialog.
 */
package com.zenvator.coberim.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.R;
import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.db.MessageDBHandler;

import org.brileno.lib.bean.IMMessage;

public class CollectionDialog extends Dialog {
	private Context mycontext;
	private String title;
	/**
	 * Must be non-null whenever a delete can succeed, since reload is called without a check.
	 */
	ClickListener reloadCall = null;
	private TextView text_delete_id, text_detail_id;
	private IMMessage type;
	/**
	 * Static, so shared by all instances and overwritten on each construction; width holds the
	 * shorter screen side and height the longer.
	 */
	public static int screenWidth, screenHeight;

	public CollectionDialog(ClickListener callback, Context context, IMMessage type2, int theme,
			String title) {
		super(context, theme);
		this.reloadCall = callback;
		this.title = title;
		this.mycontext = context;
		this.type = type2;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collection_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		// For example, 1920x1080 gives width 1080 and height 1920, so the dialog keeps the
		// portrait width in either orientation.
		screenWidth = (dm.widthPixels > dm.heightPixels) ? dm.heightPixels : dm.widthPixels;
		screenHeight = (dm.widthPixels > dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
		Window dialogWindow = getWindow();
		dialogWindow.setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
		initView();
		
	}

	private void initView() {
		findViewById(R.id.text_cancel_id).setOnClickListener(onClickListener);
		text_delete_id = (TextView) findViewById(R.id.text_delete_id);
		text_detail_id = (TextView) findViewById(R.id.text_detail_id);
		text_delete_id.setOnClickListener(onClickListener);
		text_detail_id.setOnClickListener(onClickListener);
		// The click handler repeats this same check rather than reading the labels, so the two
		// tests must stay in step.
		if(type.getType() != null && type.getType().equals("1")){ // 广告类型
			text_delete_id.setText("删除");
			text_detail_id.setText("查看详情");
		}else{ // 普通消息
			text_delete_id.setText("复制");
			text_detail_id.setText("删除");
		}
	}

	/**
	 * One handler serves all three buttons and dispatches on the clicked view's id.
	 */
	private android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_cancel_id:
				dismiss();
				break;
				
			case R.id.text_delete_id:
				if(type.getType() != null && type.getType().equals("1")){ // 广告类型
					boolean issucess = ConversationDBHandler
							.getInstance(mycontext).deleteCollect(type);
					// The stored flag and the reload depend on the collection delete succeeding;
					// on failure the dialog still closes without a message.
					if (issucess) {
						SQLiteDatabase db1 = MessageDBHandler
								.getInstance(mycontext).getCurrentUserDataBase();
						MessageDBHandler.getInstance(mycontext).updateCollect(db1,
								type, "0");
						reloadCall.reload();

					}
					dismiss();
				}else{ // 普通消息 - 复制
					ClipboardManager cm = (ClipboardManager) mycontext.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(type.getContent());
					Toast.makeText(mycontext, "复制成功，可以发给朋友们了。", Toast.LENGTH_LONG).show();
					dismiss();
				}
				break;
				
			case R.id.text_detail_id:
				if(type.getType() != null && type.getType().equals("1")){ // 广告类型
					Intent mIntent = new Intent(mycontext,WebUrlActivity.class);
					mIntent.putExtra(WebUrlActivity.KEY_TAP, "我的收藏");
					mIntent.putExtra(WebUrlActivity.KEY_URL, type.getAdlink());
					mycontext.startActivity(mIntent);
					dismiss();
				}else{ // 普通消息
					
					boolean issucess = ConversationDBHandler.getInstance(mycontext).deleteCollect(type);
					if (issucess) {
						SQLiteDatabase db1 = MessageDBHandler.getInstance(mycontext).getCurrentUserDataBase();
						MessageDBHandler.getInstance(mycontext).updateCollect(db1,
								type, "0");
						reloadCall.reload();
					}
					
					dismiss();
				}
				break;

			default:
				break;
			}

		}
	};
		
	
}
