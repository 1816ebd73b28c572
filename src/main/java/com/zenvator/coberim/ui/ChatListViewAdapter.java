/*
 * Binds a vector of IMMessage records to list rows, each showing send time, title and
 * HTML-rendered content, plus copy, collect and delete actions. Each row's listeners close over
 * that row's message. Collect toggles the message's entry through ConversationDBHandler and copies
 * the flag into MessageDBHandler's current-user database. Delete removes the message from
 * MessageDBHandler and from the shared vector. Each successful action redraws the list through
 * notifyDataSetChanged.
 */
package com.zenvator.coberim.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.R;
import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.util.SettingUtils;

import java.util.Vector;

import org.brileno.lib.bean.IMMessage;

public class ChatListViewAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, so the caller and the adapter share one vector; it may be null, in which
	 * case getCount reports zero.
	 */
	private Vector<IMMessage> dataList;
	
	
	public ChatListViewAdapter(Context context,Vector<IMMessage> dataList) {
		this.context = context;
		this.dataList = dataList;
	}
	
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
	}
	
	public Vector<IMMessage>getDataList(){
		return this.dataList;
	}
	/**
	 * Does not notify observers, so call notifyDataSetChanged afterwards for the list to redraw.
	 */
	public void setDataList(Vector<IMMessage> dataList){
		this.dataList = dataList;
	}
	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}
	
	/**
	 * Removes by equals and does not redraw; returns false for a null message, a null or empty
	 * list, or a message not in the list.
	 */
	public boolean removeChatMsg(IMMessage msg){
		boolean isRemoved = false;
		if (msg != null && this.dataList != null && this.dataList.size() > 0) {
			isRemoved = this.dataList.remove(msg);
		}
		return isRemoved;
	}

	@Override
	public Object getItem(int position) {
		// Has no bounds or null check and relies on the list only asking for positions below
		// getCount.
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids of later rows shift down when an earlier message
		// is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows come back with the previous message's state, so every listener, text size
		// and icon below is set again on each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_chat_record, null);
		}
		final IMMessage chatMsg = (IMMessage) getItem(position);
		
		TextView tvSendTime = (TextView) convertView.findViewById(R.id.tv_send_time);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_item_title);
		TextView tvContent = (TextView) convertView.findViewById(R.id.tv_item_content);
	
		TextView tvcopy = (TextView) convertView.findViewById(R.id.chat_copy_id);
		TextView tvcollect = (TextView) convertView.findViewById(R.id.chat_collect_id);
		TextView tvdelete = (TextView) convertView.findViewById(R.id.chat_delete_id);
		// Listeners are replaced on each bind so that a recycled row acts on its current message
		// rather than a stale one.
		tvcopy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
				cm.setText(chatMsg.getContent());
				Toast.makeText(context, "复制成功，可以发给朋友们了。", Toast.LENGTH_LONG).show();
			}
		});
		
		tvcollect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The collection entry changes first; only if that succeeds is the stored flag
				// ("0" to clear, "1" to set) updated, then the in-memory flag, then the list
				// redrawn so the icon switches.
				if(chatMsg.isCollect()){
					boolean issucess=ConversationDBHandler.getInstance(context).deleteCollect(chatMsg);
		   					if (issucess) {
										Toast.makeText(context.getApplicationContext(),
												"取消收藏", Toast.LENGTH_LONG).show();
					   			SQLiteDatabase db1 = MessageDBHandler.getInstance(context)
												.getCurrentUserDataBase();
					   			MessageDBHandler.getInstance(context).updateCollect(db1,chatMsg,"0");
					   			chatMsg.setCollect(false);
					   			notifyDataSetChanged();
					   	
									}
				}else{
					 boolean iscollect=ConversationDBHandler.getInstance(context).saveCollect(chatMsg);
					   if(iscollect){
						   Toast.makeText(context.getApplicationContext(),
									"收藏成功", Toast.LENGTH_LONG).show();
						   SQLiteDatabase db = MessageDBHandler.getInstance(context)
										.getCurrentUserDataBase();
					   	MessageDBHandler.getInstance(context).updateCollect(db,chatMsg,"1");
					   chatMsg.setCollect(true);
					   notifyDataSetChanged();
					   }
				}
			}
		});
		
		tvdelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletes by message id and category id; only on success is the message taken out
				// of the shared vector, so the row disappears on redraw.
				boolean iscollect = MessageDBHandler.getInstance(context).deleteById(chatMsg.getMsgId(),
						                        chatMsg.getCateId());
				if(iscollect){
					 Toast.makeText(context.getApplicationContext(),
								"删除成功", Toast.LENGTH_LONG).show();
					 dataList.remove(chatMsg);
					 notifyDataSetChanged();
				 }
			}
		});
		
		
		// The large-font setting picks 20/26/23 sp for time, title and content; otherwise 15/19/16
		// sp is used.
		boolean isFontSizeEnable = SettingUtils.getInstance(this.context).isFontLargeSizeEnable();
		
		if (isFontSizeEnable) {
			tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
			tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		} else {
			tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
			tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		
		tvSendTime.setText(chatMsg.getSendTime());
		tvTitle.setText(chatMsg.getTitle());
		// Content is parsed as HTML, so markup in it is rendered rather than shown as text.
		tvContent.setText(Html.fromHtml(chatMsg.getContent()));
		if(chatMsg.isCollect()){
		    Drawable drawable= context.getResources().getDrawable(R.drawable.collect_selected2x);  
		    // setCompoundDrawables draws with the drawable's own bounds, so they are first set to
		    // its minimum size.
		    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  
		    tvcollect.setCompoundDrawables(drawable, null, null, null);
		}else{
			Drawable drawable= context.getResources().getDrawable(R.drawable.collect);  
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  
		    tvcollect.setCompoundDrawables(drawable, null, null, null);
		}
		
		chatMsg.getType();
		
		return convertView;
	}

}
