/*
 * Lists the user's collected messages and offers a keyword search over them. The main list is
 * filled from getCollectConversation in onResume and reload. A header row opens a search panel
 * that hides the title bar and list. Each non-empty text change is stored in keyboard and starts a
 * background searchCollectMessage query, whose results are applied on the UI thread only if that
 * key is still the latest text. Tapping a row in either list opens a CollectionDialog at the
 * bottom of the window. Both lists use CollectionAdapter over their own vector, showing a
 * shortened category name, time and type-dependent content.
 */
package com.zenvator.coberim.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

public class MyCollectActivity extends BaseActivity implements ClickListener,AdapterView.OnItemClickListener,View.OnClickListener{
	private CollectionAdapter adapter;
	
	@ViewInject(id=R.id.lv_collect_List)
	ListView collectListView;
	
	@ViewInject(id=R.id.btn_back,click="onButtonBackClick")
	TextView btnBack;
	@ViewInject(id=R.id.tv_msg_title)
	TextView tvTitle;
	
	/**
	 * Inflated once and added as a list header, so list positions are one higher than adapter
	 * positions.
	 */
	private View  headerView;
	/**
	 * 消息数据集合
	 */
	private Vector<IMMessage> dataList = new Vector<IMMessage>();
	/**
	 * 搜索界面内容界面
	 */
	private View searchContentView;
	/**
	 * 关键字输入框
	 */
	private EditText etSearch;
	/**
	 * 搜索消息列表
	 */
	private ListView lvSearch;
	/**
	 * 取消按钮
	 */
	private Button btnCancelSearch;
	/**
	 * 搜索消息数据集合
	 */
	private Vector<IMMessage> searchMsgDataList = new Vector<IMMessage>();
	/**
	 * 搜素消息Adapter
	 */
	private CollectionAdapter searchMsgAdapter;
	
	/**
	 * Latest non-empty search text; query results for any other key are discarded.
	 */
	private String keyboard;
	
	private LinearLayout btnSearchLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_list);
		initViews();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews(){
		tvTitle.setText("我的收藏");
		// The header is added before setAdapter, which older ListView versions require.
		if (headerView == null) {
			headerView = LayoutInflater.from(this).inflate(R.layout.msg_content_header_view, null);
			collectListView.addHeaderView(headerView);
		} 
		btnSearchLayout = (LinearLayout)headerView.findViewById(R.id.search_layout);
		btnSearchLayout.setOnClickListener(this);
		searchContentView = findViewById(R.id.search_operation_layout);
		//初始化搜索界面
		initSearchContentView();
		
		// Starts empty; rows appear once onResume calls loadMessage.
		adapter = new CollectionAdapter(dataList);
		collectListView.setOnItemClickListener(this);
		collectListView.setAdapter(adapter);
	}
	
	/**
	 * 初始化搜索界面内容界面
	 */
	private void initSearchContentView(){
		etSearch = (EditText)searchContentView.findViewById(R.id.et_search);
		btnCancelSearch = (Button)searchContentView.findViewById(R.id.btn_search_cancel);
		btnCancelSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				closeSearchLayout();
			}
		});
		lvSearch = (ListView)searchContentView.findViewById(R.id.lv_search_msg);
		searchMsgAdapter = new CollectionAdapter(searchMsgDataList);
		lvSearch.setAdapter(searchMsgAdapter);
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The search list has no header, so the position maps straight to the adapter.
				IMMessage msgMap = (IMMessage)searchMsgAdapter.getItem(position);
				CollectionDialog mydialog = new CollectionDialog(MyCollectActivity.this,MyCollectActivity.this,msgMap,R.style.Dialog,null);
				  Window dialogWindow = mydialog.getWindow();
				  dialogWindow.getAttributes();
				  
				  // The dialog opens anchored to the bottom of the screen.
				  dialogWindow.setGravity(Gravity.BOTTOM);
				  
				  mydialog.show();
			}
		});
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String endText = s.toString();

				// Empty text neither queries nor clears, so clearing the box leaves the last
				// results and keyboard unchanged.
				if (!StringUtils.GetInstance(MyCollectActivity.this).IsEmpty(endText)) {
					
					keyboard = endText;
					
					readyToStartQuery(endText);
				}
				
			
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 列表首项是搜索头部，需减去偏移
		if(position-1 >= 0){
			// Example: tapping the first message gives list position 1, which reads adapter item
			// 0; position 0 is the header and is ignored.
			IMMessage msgMap = (IMMessage)adapter.getItem(position-1);
			  CollectionDialog mydialog = new CollectionDialog(this,this,msgMap,R.style.Dialog,null);
			  Window dialogWindow = mydialog.getWindow();
			  dialogWindow.getAttributes();
			  
			  dialogWindow.setGravity(Gravity.BOTTOM);
			  
			  mydialog.show();
		}
		
	}

	public class CollectionAdapter extends BaseAdapter{
		
		/**
		 * The same vector the activity owns, not a copy.
		 */
		private Vector<IMMessage> Mydata;
		public CollectionAdapter(Vector<IMMessage> dataList){
			this.Mydata = dataList;
		}
		
		public void modifyNewMessage(IMMessage msg){
			
		}
		
		public boolean hasObject(StateCategory category){
			return false;
		}
		
		public void notifyDataSetChanged(){
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// A null vector counts as empty.
			return Mydata == null ? 0 : Mydata.size();
		}

		@Override
		public Object getItem(int position) {
			return Mydata.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each inflated row looks up its views once and keeps them in a ViewHolder tag for
			// reuse.
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MyCollectActivity.this).inflate(R.layout.item_collect_record, null);
				holder.collect_small_title_id = (TextView)convertView.findViewById(R.id.collect_small_title_id);
				holder.collect_title_id = (TextView)convertView.findViewById(R.id.collect_title_id);
				holder.collect_content_id = (TextView)convertView.findViewById(R.id.collect_content_id);
				holder.collect_sendtime = (TextView)convertView.findViewById(R.id.collect_sendtime);
				
				holder.analysis_ll_id = (RelativeLayout) convertView.findViewById(R.id.analysis_ll_id);
				holder.analysis_product_name = (TextView) convertView.findViewById(R.id.analysis_product_name);
				holder.analysis_content = (TextView) convertView.findViewById(R.id.analysis_content);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The font setting is read on every getView, so a change shows once rows are redrawn:
			// sizes are 24/19/19 sp when large, else 18/14/14 sp.
			boolean isFontSizeLargeEnable = SettingUtils.getInstance(MyCollectActivity.this).isFontLargeSizeEnable();
			if(isFontSizeLargeEnable){
				holder.collect_title_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				holder.collect_content_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				holder.collect_sendtime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				
			}else{
				holder.collect_title_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				holder.collect_content_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				holder.collect_sendtime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}
			
			IMMessage imMessage = (IMMessage) getItem(position);
			// Stays empty if substring throws, for example on an unsupported encoding.
			String title="";
			try {
				// Up to 4 GB2312 bytes of the category name form the small title.
				title = substring(imMessage.getCateName(), 4,"GB2312");
			} catch (Exception e) {
			}
			
			holder.collect_small_title_id.setText(title);
			holder.collect_title_id.setText(imMessage.getCateName());
			holder.collect_sendtime.setText(imMessage.getSendTime());
			// Type "1" shows the analysis block with title and plain content; any other or null
			// type hides it and renders the content as HTML.
			if(imMessage.getType()!=null&&imMessage.getType().equals("1")){
				holder.collect_content_id.setVisibility(View.GONE);
				holder.analysis_ll_id.setVisibility(View.VISIBLE);
				holder.analysis_product_name.setText(imMessage.getTitle());
				holder.analysis_content.setText(imMessage.getContent());
			}else{
				holder.analysis_ll_id.setVisibility(View.GONE);
				holder.collect_content_id.setVisibility(View.VISIBLE);
				holder.collect_content_id.setText(Html.fromHtml(imMessage.getContent()));
			}
			
			return convertView;
		}
		public class ViewHolder{
			TextView collect_small_title_id;
			TextView collect_title_id;
			TextView collect_content_id;
			TextView collect_sendtime;
			
			RelativeLayout analysis_ll_id;
			TextView analysis_product_name;
			TextView analysis_content;
		}
		
		/**
		 * 按编码字节长度截取字符串，单字节字符会额外缩减可用长度
		 */
		public String substring(String text, int length, String encode) throws UnsupportedEncodingException {    
		    if (text == null) {    
		        return null;    
		    }    
		    int maxleng=length;
		    StringBuilder sb = new StringBuilder();    
		    int currentLength = 0;    
		    for (char c : text.toCharArray()) {    
		        currentLength += String.valueOf(c).getBytes(encode).length;    
		        if(String.valueOf(c).getBytes(encode).length==1){
		        	maxleng--;
		        }
		        if (currentLength > maxleng) {    
		            break;    
		        }    
		        sb.append(c);    
		    }    
		    return sb.toString();    
		}    
	}
	
	/**
	 * Refetches the collected list the same way onResume does.
	 */
	@Override
	public void reload() {
		loadMessage();
	}

	
	
	
	
	public void onButtonBackClick(View v){
		
		// The button is disabled while finish runs and re-enabled in finally, so repeated taps are
		// ignored.
		if (v.isEnabled() == true) {
			v.setEnabled(false);
			
			try {
				this.finish();
			} catch (Exception e) {
				Log.e("Tag",
						"onButtonBackClick Exception.", e);
				
			} finally {
				v.setEnabled(true);
			}
		}
	}
	
	/**
	 * 搜索收藏消息
	 */
	private void readyToStartQuery(final String key){
		
		// Queries off the UI thread. The shared vector is cleared and refilled back on the UI
		// thread, only if the key is still the latest text.
		new Thread(){
			public void run(){
				// The database search runs on a worker thread; only the list update goes back to
				// the UI thread.
				final List<IMMessage> msgList = MessageDBHandler.getInstance(MyCollectActivity.this).searchCollectMessage(key);
				
				runOnUiThread(new Runnable(){
					
					@Override
					public void run(){
						// Example: if "ab" is typed, then "abc", and the "ab" query returns last,
						// keyboard is "abc", so the stale "ab" results are dropped. The match
						// ignores case.
						if(key.equalsIgnoreCase(keyboard)){
							searchMsgDataList.clear();
							if(msgList != null && msgList.size() > 0){
								searchMsgDataList.addAll(msgList);
							}
							searchMsgAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Search results are kept, but openSearchLayout clears them next time.
	 */
	public void closeSearchLayout(){
		
		searchContentView.setVisibility(View.GONE);
		findViewById(R.id.top_title_bar).setVisibility(View.VISIBLE);
		collectListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The header is disabled while the panel opens and re-enabled in finally.
	 */
	private void onButtonSearchLayout(View v){
		if(v.isEnabled()){
			v.setEnabled(false);
			
			try {
				openSearchLayout();
			} catch (Exception e) {
				Log.e("MsgContentFragment", 
						"onButtonSearchLayout Exception.", e);
			} finally {
				v.setEnabled(true);
			}
		}
	}
	
	public void openSearchLayout(){
		// Setting empty text triggers afterTextChanged, which skips empty text, so no query
		// starts.
		etSearch.setText("");
		// Old results are cleared before the panel becomes visible, so earlier hits never flash.
		searchMsgDataList.clear();
		searchMsgAdapter.notifyDataSetChanged();
		findViewById(R.id.top_title_bar).setVisibility(View.GONE);
		collectListView.setVisibility(View.GONE);
		searchContentView.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Runs on the calling thread; a null or empty result leaves the list empty.
	 */
	private void loadMessage(){
		List<IMMessage> tempDataList = ConversationDBHandler.getInstance(MyCollectActivity.this).getCollectConversation();
		
		dataList.clear();
		if(tempDataList != null && tempDataList.size()>0){
			dataList.addAll(tempDataList);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.search_layout:
			onButtonSearchLayout(v);
			break;
		}
	}
	
	@Override
	public void onResume() {
		// The list is refetched each time the activity returns to the foreground, before the base
		// class resumes.
		loadMessage();
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
	}
		
	
}
