/*
 * Shows the messages of one subscription category, which must be placed in the static category
 * field before the activity starts. On create it wires the chat list and two filter labels. It
 * runs batchReadMessage for the category on a background thread, then starts
 * LoadLocalPagingRecordTask on the UI thread, and builds day labels for a filter popup. Picking a
 * label refills the shared message vector from MessageDBHandler for that day. Pulling for earlier
 * records raises currentPage and loads again. New messages of the same category are appended and
 * sorted, and finishing runs batchReadMessage once more.
 */
package com.zenvator.coberim.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.util.StringUtils;
import com.zenvator.coberim.widget.ChatListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

/**
 * 推送订阅消息列表
 */
public class MsgListActivity extends BaseFragmentActivity implements
		View.OnClickListener, ChatListView.OnPreviousListener {
	private static final String TAG = MsgListActivity.class.getSimpleName();
	
	@ViewInject(id = R.id.listview)
	ChatListView lvChatMsg;
	@ViewInject(id=R.id.btn_back,click="onButtonBackClick")
	TextView btnBack;
	@ViewInject(id=R.id.tv_msg_title)
	TextView tvTitle;
	
	/**
	 * Static, so it is shared by every instance and outlives the activity; when null, the title
	 * stays unset and every load is skipped.
	 */
	public static StateCategory category;
	/**
	 * today and yestoday are filled by loadhistory as yyyy-MM-dd strings and used as query keys
	 * for the second and third popup items.
	 */
	String today;//获取当天
	String yestoday;//获取昨天
	private TextView msg_all_id;
	private TextView msg_select_id;
	protected ChatListViewAdapter chatListViewAdapter;
	/**
	 * The same Vector instance is handed to chatListViewAdapter, so it is only ever cleared and
	 * refilled in place, never replaced.
	 */
	protected Vector<IMMessage> chatMsgList = null;
	/**
	 * Starts at 1 and is raised by one on each onPrevious before the next page is requested.
	 */
	public int currentPage = 1;
	private PopupWindow popupwindow;
	/**
	 * Popup labels: all messages, today, yesterday, then ten more yyyy-MM-dd dates.
	 */
	private List<String> mydata;
	/**
	 * screenWidth and screenHeight stay 0 until the first onWindowFocusChanged; the popup is
	 * created with this size.
	 */
	private int screenWidth;
	private int screenHeight;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_list);
		
		init();
		loadhistory();
	}
	
	private void init(){
		// ColorDrawable(0) is a fully transparent colour, so pressed rows show no selector
		// highlight.
		lvChatMsg.setSelector(new ColorDrawable(0));
		lvChatMsg.setOnPreviousListener(this);
		lvChatMsg.setFocusable(false);
		// Created before the adapter so the adapter holds this exact instance.
		chatMsgList = new Vector<IMMessage>();
		
		msg_all_id = (TextView) findViewById(R.id.msg_all_id);
		msg_select_id = (TextView) findViewById(R.id.msg_select_id);
		msg_all_id.setOnClickListener(this);
		msg_select_id.setOnClickListener(this);
		
		chatListViewAdapter = new ChatListViewAdapter(this, chatMsgList);
		lvChatMsg.setAdapter(chatListViewAdapter);
		if(category!=null){
			tvTitle.setText(category.getName());
			
			//更新以读状态
			new Thread(){
				public void run(){
					try{
						MessageDBHandler.getInstance(MsgListActivity.this).batchReadMessage(category.getCateId());
					}catch(Exception e){
						e.printStackTrace();
					}
					
					runOnUiThread(new Runnable(){
						public void run(){
							loadChatRecord();
						}
					});
				}
			}.start();
			
		}
	}

	/**
	 * 加载当前订阅的消息
	 */
	private void loadChatRecord(){
		// The category counts as a parent when its parent id is empty. The false flag marks this
		// as the first-page load, unlike onPrevious.
		boolean isParentCategory = StringUtils.GetInstance(this).IsEmpty(category.getParentCateId());
		
		LoadLocalPagingRecordTask loadTask = new LoadLocalPagingRecordTask(this, false, isParentCategory);
		loadTask.execute(category.getCateId());

	}
	//历史记录
	private void loadhistory(){
		mydata = new ArrayList<String>();
		// The calendar is first moved back to yesterday. Each of the ten loop passes (i = 2 to 11)
		// steps back one more day. So the list ends with 13 entries, whose dates run from 2 days
		// ago to 11 days ago.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(curDate);
		today = formatter.format(curDate);
		calendar.add(calendar.DATE, -1);// 把日期往前减少一天，若想把日期向后推一天则将负数改为正数
		curDate = calendar.getTime();   //这个时间就是日期往前减少一天的结果 
		yestoday = formatter.format(curDate);
		mydata.add("全部消息");
		mydata.add("今天");
		mydata.add("昨天");
		for(int i=2;i<=11;i++){
			calendar.add(calendar.DATE, -1);// 把日期往前减少一天，若想把日期向后推一天则将负数改为正数
			curDate = calendar.getTime(); 
			mydata.add(formatter.format(curDate));
			Log.d("++Tag++","++++++++formatter.format(curDate)+++++++"+formatter.format(curDate));
		}
		
	}
	public void onButtonBackClick(View v){
		
		// The button is disabled while finish runs, so a second tap is ignored, and it is
		// re-enabled in finally even if finish throws.
		if (v.isEnabled() == true) {
			v.setEnabled(false);
			
			try {
				this.finish();
			} catch (Exception e) {
				Log.e(TAG,
						"onButtonBackClick Exception.", e);
				
			} finally {
				v.setEnabled(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Both labels toggle the same popup: a showing popup is dismissed; otherwise a new
		// PopupWindow is built each time and dropped below the tapped view.
		switch (v.getId()) {
		case R.id.msg_all_id:
		case R.id.msg_select_id:
			if (popupwindow != null && popupwindow.isShowing()) {  
	            popupwindow.dismiss();  
	        } else {  
	            initmPopupWindowView();  
	            popupwindow.showAsDropDown(v, 0, 0);  
	        }  
			break;
		}
		
	}
	  @Override  
	    public void onWindowFocusChanged(boolean hasFocus) {  
	        super.onWindowFocusChanged(hasFocus);  
	        DisplayMetrics dm = getResources().getDisplayMetrics();  
	        screenWidth = dm.widthPixels;  
	        screenHeight = dm.heightPixels;      
	  
	    }

	    // 初始化弹出窗口的页面数据  
	    // 注：因为弹出窗口常需要跟随某个view展开，所以获取view控件的部分建议放在该方法中  
	    public void initmPopupWindowView() {  
	  
	        // 获取自定义布局文件的视图  
	        View customView = getLayoutInflater().inflate(R.layout.popview_item,  
	                null, false);  
	        
	        ListView mylistview = (ListView)customView.findViewById(R.id.msg_listview_id);
	        final MsgHistoryAdapter myAdapter = new MsgHistoryAdapter(MsgListActivity.this, mydata);
	        mylistview.setAdapter(myAdapter);
	        //给每一项添加点击事件
	        mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					// The chosen label goes on msg_all_id, which MsgHistoryAdapter compares
					// against to colour the matching row.
					msg_all_id.setText(mydata.get(position));
					// Cleared first, so with a null category the list ends up empty.
					chatMsgList.clear();
					if(category == null){
						// With no category there are no messages to filter
					}else if(mydata.get(position).equals("全部消息")){
						// The all-messages item queries with an empty date argument; today and
						// yesterday use the stored strings; any other item passes its own label,
						// already in yyyy-MM-dd form. Each query runs synchronously on the UI
						// thread.
						chatMsgList.addAll(MessageDBHandler.getInstance(MsgListActivity.this).queryMyMessage("", category.getCateId(), 0));
					}else if(mydata.get(position).equals("今天")){
						chatMsgList.addAll(MessageDBHandler.getInstance(MsgListActivity.this).queryMyMessage(today, category.getCateId(), 0));
					
					}else if(mydata.get(position).equals("昨天")){
						chatMsgList.addAll(MessageDBHandler.getInstance(MsgListActivity.this).queryMyMessage(yestoday, category.getCateId(), 0));
					}else{
						chatMsgList.addAll(MessageDBHandler.getInstance(MsgListActivity.this).queryMyMessage(mydata.get(position), category.getCateId(), 0));
					}
					myAdapter.notifyDataSetChanged();
					//刷新数据
					chatListViewAdapter.notifyDataSetChanged();
					// popupwindow refers to the popup assigned at the end of this same
					// initmPopupWindowView call.
					popupwindow.dismiss();
				}

	        	
			});
	        // 创建PopupWindow实例  
	        popupwindow = new PopupWindow(customView,screenWidth,screenHeight);
	        popupwindow.setAnimationStyle(android.R.style.Animation_Translucent);  
	     
	    }  
	/**
	 * Inner class, so getView can read the activity's msg_all_id and resources.
	 */
	public class MsgHistoryAdapter extends BaseAdapter{
		/**
		 * AdapterView所依赖的数据
		 */
		private List<String> dataList;
		private Context context;
		
		public MsgHistoryAdapter(Context context,List<String> dataList){
			this.context = context;
			this.dataList = dataList;
		}
		public void notifyDataSetChanged(){
			super.notifyDataSetChanged();
		}
		
		public  List<String> getDataList(){
			return dataList;
		}
		public  void  setDataList(List<String> dList){
			this.dataList = dList;
		}
		@Override
		public int getCount() {
			// A null list counts as empty.
			return dataList == null ? 0 : dataList.size();
		}

		public boolean removeChatMsg(IMMessage chatMsg){
			if(chatMsg != null && dataList != null && dataList.size() > 0){
				return dataList.remove(chatMsg);
			}
			return false;
		}
		
		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled; only the TextView lookup and colour are redone per position.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_msg_history, null);
			}
			TextView msg_day_id = (TextView) convertView.findViewById(R.id.msg_day_id);
			msg_day_id.setText(dataList.get(position));
			// The row gets search_text_color when its label equals msg_all_id's current text, and
			// item_title_text_color otherwise.
			if(dataList.get(position).equals(msg_all_id.getText())){
				msg_day_id.setTextColor(getResources().getColor(R.color.search_text_color));
			} else {
				msg_day_id.setTextColor(getResources().getColor(R.color.item_title_text_color));
			}
			return convertView;
		}

		
	}

	@Override
	public void onPrevious() {
		// The page number is raised before loading, so the task fetches the next older page. The
		// true flag marks the load as a previous-records load. With no category there is nothing to load.
		if (category == null) {
			lvChatMsg.previousComplete();
			return;
		}
		// Example: after two pulls, currentPage goes from 1 to 3.
		currentPage++;
		boolean isParentCategory = StringUtils.GetInstance(this).IsEmpty(category.getParentCateId());
		
		LoadLocalPagingRecordTask loadTask = new LoadLocalPagingRecordTask(this, true, isParentCategory);
		loadTask.execute(category.getCateId());
		chatListViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onMessageReceived(CChatMessage message) {
		// The incoming CChatMessage is copied into an IMMessage so it can join the list.
		IMMessage msg = new IMMessage();
		msg.copyValue(this, message);
		
		String cateId = msg.getCateId();
		//当前消息集合显示的是新到来消息所属的分類
		if(category != null && category.getCateId() != null && category.getCateId().equalsIgnoreCase(cateId)){
			
			chatMsgList.add(msg);
			// The whole vector is re-sorted after each append with ChatRecordTimeAscComparator,
			// and the selection then moves to the last index.
			Collections.sort(chatMsgList, new ChatRecordTimeAscComparator());
			
			chatListViewAdapter.notifyDataSetChanged();
			lvChatMsg.setSelection(chatMsgList.size() - 1);
			//更新以读状态
			new Thread(){
				public void run(){
					if(MsgListActivity.category != null){
						MessageDBHandler.getInstance(MsgListActivity.this).minusNewMark(msg.getMsgId());
					}
				}
			}.start();
			
			if(chatMsgList.size() == 1 && currentPage == 0){
				currentPage = 1;
			}
			
		}
		
		// The base class handles every message, matching category or not.
		super.onMessageReceived(message);
	}
	
	@Override
	public void finish() {
		//更新以读状态
		new Thread(){
			public void run(){
				if(MsgListActivity.category != null){
					MessageDBHandler.getInstance(MsgListActivity.this).batchReadMessage(category.getCateId());
				}
			}
		}.start();
		
		super.finish();
	}
	
}
