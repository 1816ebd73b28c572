/*
 * Shows analysis messages from the local database in a list whose header holds a search entry.
 * Tapping that entry swaps the list for a search overlay whose results come from a separate query.
 * Database reads and deletes run on plain threads. The lists' Vectors are only refilled on the UI
 * thread through runOnUiThread, and the adapters then redraw. Each category name gets one random
 * colour from arrColor, stored in the "AnalysiscolorArray" preferences and read back when rows are
 * bound. Tapping a row clears its new mark and opens its link in WebUrlActivity. The unread badge
 * set by SetUnReadLabel is refreshed from a database count.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

/**
 * onClick handles the clear-all button and the header search entry by view id. Item clicks on the
 * main list open a message, and long clicks are consumed.
 */
public class AnalysisFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,AdapterView.OnItemLongClickListener{
	@ViewInject(id=R.id.tv_top_header_title)
	TextView tvTitle;
	@ViewInject(id=R.id.lv_conversation_List)
	ListView conversationListView;
	
	//加载数据部分
	private com.zenvator.coberim.ui.AnalysisFragment.ConversationAdapter adapter;
	/**
	 * Backs the main list. The header view takes list position 0, so dataList index i is list
	 * position i+1.
	 */
	private Vector<IMMessage> dataList = new Vector<IMMessage>();
	
	//标题栏搜索部分
	private EditText etSearch;
	private Button btnCancelSearch;
	private ListView lvSearch;
	@ViewInject(id=R.id.right_delete_id)
	TextView right_delete_id;
    private TextView newMsgLabel;
	//搜索内容列表
	private Handler mHandler = new Handler();
	/**
	 * Holds the latest non-empty search text. Every finished query compares its own key with this
	 * value, ignoring case, before its results are shown.
	 */
	private String keyboard;
	private com.zenvator.coberim.ui.AnalysisFragment.ConversationAdapter searchMsgAdapter;
	/**
	 * Backs the search results list. openSearchLayout empties it, and each query whose key still
	 * matches keyboard replaces its contents.
	 */
	private Vector<IMMessage> searchMsgDataList = new Vector<IMMessage>();
	private LinearLayout btnSearchLayout;
	private TextView search_text_id;
	/**
	 * Overlay with the search box, cancel button and results list. isDisplaySearch reports its
	 * visibility.
	 */
	private View searchContentView;

	private View headerView;
	/**
	 * Palette of 25 colours for category badges. (int)(Math.random() * 25) truncates a value in
	 * [0, 25) to an index from 0 to 24, so the pick stays in bounds.
	 */
	private String[] arrColor = { "#DB7093", "#778899", "#5F9EA0", "#008000",
			"#40E0D0", "#20B2AA", "#48D1CC", "#FFA07A", "#9932CC", "#3CB371",
			"#FF6347", "#00CED1", "#F4A460", "#708090", "#228B22", "#DAA520",
			"#FA8072", "#708090", "#008080", "#6A5ACD", "#008B8B", "#FFA500",
			"#1E90FF", "#8B008B", "#2F4F4F" };
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment's container receives the returned view
		// itself.
		return inflater.inflate(R.layout.main_tab_analysis, container,false);
	}

	/**
	 * 加载view时，同时加载headerview,使其与原有item相衔接一起滑动
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tvTitle.setText("分析");
		// The header is inflated and added once per list view. It is added before setAdapter,
		// which older ListView versions require.
		if (conversationListView.getHeaderViewsCount() == 0) {
			headerView = LayoutInflater.from(getActivity()).inflate(
					R.layout.msg_content_header_view, null);
			conversationListView.addHeaderView(headerView);
		}
		// The search entry sits in the header, so it scrolls with the list. Its clicks reach
		// onClick under the search_layout id.
		btnSearchLayout = (LinearLayout)headerView.findViewById(R.id.search_layout);
		btnSearchLayout.setOnClickListener(this);
		search_text_id=(TextView) headerView.findViewById(R.id.search_text_id);	
		search_text_id.setText("搜索分析");
		//清空消息按钮
		right_delete_id.setOnClickListener(this);
		// searchContentView must be found before initSearchContentView, which looks up all of the
		// overlay's children inside it.
		searchContentView = view.findViewById(R.id.search_operation_layout);
		initSearchContentView();

		// Both adapters keep a reference to the Vector they are given, not a copy. Worker threads
		// load the data, and the UI thread refills these Vectors and calls notifyDataSetChanged.
		adapter = new ConversationAdapter(dataList);
		conversationListView.setAdapter(adapter);
		conversationListView.setOnItemClickListener(this);
		conversationListView.setOnItemLongClickListener(this);
	
	}
	
	// delay to refresh records after reset new font size.
	public void delayToRefreshFontSize(){
		// After 300 ms every visible row is rebound. getView reads the font setting again on each
		// bind, so the new sizes take effect. adapter stays null until onViewCreated has run,
		// which the check covers.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}				
			}
		},300);
	}
	
	private void initSearchContentView() {
		etSearch = (EditText) searchContentView.findViewById(R.id.et_search);
	
		
		btnCancelSearch = (Button) searchContentView.findViewById(R.id.btn_search_cancel);
		btnCancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling hides the overlay and reloads the main list from the database, so it
				// reflects any read marks cleared from search results.
				closeSearchLayout();
				//用户取消搜索，显示原有会话列表
				loadMessage();
			}
		});

		lvSearch = (ListView) searchContentView.findViewById(R.id.lv_search_msg);
		searchMsgAdapter = new ConversationAdapter(searchMsgDataList);
		lvSearch.setAdapter(searchMsgAdapter);
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is disabled while the tap is handled, so a second tap before the finally
				// block re-enables it is ignored.
				if (view.isEnabled()) {
					view.setEnabled(false);
					try {
						//清除新消息标记
						try {
							// Clearing the mark has its own catch, so a failure there still lets
							// the page open.
							MessageDBHandler.getInstance(getActivity()).clearNewMarkById(
									searchMsgDataList.get(position).getCateId(),searchMsgDataList.get(position).getMsgId());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// Search rows have no header view, so position indexes searchMsgDataList
						// directly, unlike the main list.
						Intent mIntent = new Intent(getActivity(), WebUrlActivity.class);
						mIntent.putExtra(WebUrlActivity.KEY_TAP,"分析");
						mIntent.putExtra(WebUrlActivity.KEY_URL,searchMsgDataList.get(position).getAdlink());
						startActivity(mIntent);
					} catch (Exception e2) {
						e2.printStackTrace();
					} finally {
						view.setEnabled(true);
					}
				}
			}
		});
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String s_txt = s.toString();
				// Empty text starts no query and leaves keyboard and the shown results unchanged.
				// Deleting all text therefore keeps the last results on screen.
				if (!StringUtils.GetInstance(getActivity()).IsEmpty(s_txt)) {
					keyboard = s_txt;
					readyToStartQuery(s_txt);// 开始查找
				}
			}
		});
	}
    //查找数据
    private void readyToStartQuery(final String key) {
    	final Activity activity = getActivity();
    	// Each text change starts its own thread, so several queries can overlap. Only a query
    	// whose key still equals keyboard updates the list.
    	new Thread() {
			public void run() {
				List<IMMessage> tempDataList =MessageDBHandler.getInstance(activity).searchAnalysisMessage(key);
				// Filled here and handed to the list on the UI thread, which alone may change its data
				final List<IMMessage> found = new ArrayList<IMMessage>();
				if (tempDataList != null&& tempDataList.size() > 0) {
					// keyboard holds the latest non-empty search text. Results from a query whose
					// key no longer matches are not added, and the list is left as it is below, so
					// an older, slower query cannot overwrite newer results.
					if (key.equalsIgnoreCase(keyboard)) {
						found.addAll(tempDataList);
					}
				}
				
				// A category whose stored value is the default "null" has no colour yet. One
				// palette entry is then picked and committed, so later loads and row binds reuse
				// it. commit writes synchronously, which happens here off the UI thread.
				SharedPreferences MycolorArray = activity.getSharedPreferences("AnalysiscolorArray",Context.MODE_PRIVATE); 
				if (MycolorArray != null) {
					for(int k = 0;k < found.size(); k++){
						// 为尚无颜色的分类随机取色
						if (MycolorArray.getString(found.get(k).getCateName(), "null").equals("null")) {
							Editor editor = MycolorArray.edit();
							int index = (int) (Math.random()* arrColor.length);
							editor.putString(found.get(k).getCateName(), arrColor[index]);
							editor.commit();
						} 
					}
				} else {
					Editor editor = MycolorArray.edit();
					for(int k = 0; k < found.size(); k++){
						int index = (int) (Math.random() * arrColor.length);
						editor.putString(found.get(k).getCateName(), arrColor[index]);
						editor.commit();
					}
				} 
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// keyboard is checked again on the UI thread because it may have changed
						// while this Runnable waited. For example, results for "ab" that arrive
						// after "abc" was typed are dropped.
						if (key.equalsIgnoreCase(keyboard)) {
							searchMsgDataList.clear();
							searchMsgDataList.addAll(found);
							searchMsgAdapter.notifyDataSetChanged();
						}
					}
				});
			};
		}.start();
    }
	// 搜索界面是否显示
	public boolean isDisplaySearch() {
		// Returns true while the search overlay is visible.
		return searchContentView.getVisibility() == View.VISIBLE;
	}

	// 关闭搜索页面
	public void closeSearchLayout() {
		// Undoes openSearchLayout step for step: it hides the overlay and shows the title header,
		// bottom bar and main list. The cast requires the host to be a MainActivity.
		searchContentView.setVisibility(View.GONE);
		getView().findViewById(R.id.conversation_header).setVisibility(View.VISIBLE);
		((MainActivity)getActivity()).showBottomBar();
		conversationListView.setVisibility(View.VISIBLE);
	}

	// 打开搜索栏
	public void openSearchLayout() {
		// setText("") fires afterTextChanged with empty text, which starts no query. The explicit
		// clear then removes the previous search's results.
		etSearch.setText("");
		searchMsgDataList.clear();
		searchMsgAdapter.notifyDataSetChanged();
		getView().findViewById(R.id.conversation_header).setVisibility(View.GONE);
		conversationListView.setVisibility(View.GONE);
		((MainActivity) getActivity()).hideBottomBar();
		searchContentView.setVisibility(View.VISIBLE);
	}
    /**
     * Uses the same disable-while-handling guard as the row taps. Exceptions are logged, and the
     * finally block re-enables the button in every case.
     */
    private void onButtonSearchLayout(View v) {
		if (v.isEnabled()) {
			v.setEnabled(false);
			try {
				openSearchLayout();
			} catch (Exception e) {
				Log.e("MsgContentFragment", "onButtonSearchLayout Exception.",
						e);
			} finally {
				v.setEnabled(true);
			}
		}
	}
	
	/**
	 * Keeps the unread badge from a view that belongs elsewhere. showNewMsgLable and the clear-all
	 * result write to newMsgLabel, so this call has to come before the first onResume.
	 */
	public void SetUnReadLabel(View analyView){
		newMsgLabel= (TextView) analyView.findViewById(R.id.unread_msg_label);

	}
	@Override
	public void onResume() {
		// Reloads on every resume, so changes made on other screens appear when returning here.
		loadMessage();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void loadMessage() {
		final Activity activity = getActivity();
		// Reads the analysis conversations off the UI thread and gives missing categories a
		// colour. It then swaps the contents of dataList on the UI thread.
		new Thread() {
			public void run() {
					// The database read runs off the UI thread. The list is changed and the adapter
					// refreshed back on it, with runOnUiThread.
					List<IMMessage> tempDataList = ConversationDBHandler.getInstance(activity).getAnalysisConversation();
					final List<IMMessage> loaded = new ArrayList<IMMessage>();
					if (tempDataList != null&& tempDataList.size() > 0) {
						loaded.addAll(tempDataList);
					}
					// Follows the same colour rule as in readyToStartQuery, applied to the loaded
					// rows.
					SharedPreferences MycolorArray = activity
							.getSharedPreferences("AnalysiscolorArray",
									Context.MODE_PRIVATE);
					if (MycolorArray != null) {
						for (int k = 0; k < loaded.size(); k++) {
							// 为尚无颜色的分类随机取色
							if (MycolorArray.getString(loaded.get(k) .getCateName(), "null").equals("null")) {
								Editor editor = MycolorArray.edit();
								int index = (int) (Math.random()* arrColor.length);
								editor.putString(loaded.get(k).getCateName(),arrColor[index]);
								editor.commit();
							} 
						}
					} else {
						Editor editor = MycolorArray.edit();
						for(int k = 0;k < searchMsgDataList.size(); k++){
							int index = (int) (Math.random()* arrColor.length);
							editor.putString(searchMsgDataList.get(k).getCateName(), arrColor[index]);
							editor.commit();
						}
					} 
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Clearing and refilling happen in one UI-thread step, so the adapter
							// never draws a half-filled list.
							dataList.clear();
							dataList.addAll(loaded);
							adapter.notifyDataSetChanged();
						}
					});
			};
		}.start();
		
		// Starts its own counting thread straight away. The badge and the list can therefore
		// finish updating in either order.
		showNewMsgLable();
	}

	/**
	 * Appends the message at the end of the list without reloading it, then recounts the badge
	 * from the database. It changes the adapter's data, so it belongs on the UI thread.
	 */
	public void showNewMessage(IMMessage msg) {

		dataList.add(msg);
		adapter.notifyDataSetChanged();
		showNewMsgLable();
	}
	
	private void showNewMsgLable(){
		final Activity activity = getActivity();
		new Thread(){
			public void run() {
				// A sum of 0 or less hides the badge. A sum from 1 to 99 is shown as the number,
				// and 100 or more is shown as "99+", so 150 gives "99+".
				final int sum = MessageDBHandler.getInstance(activity).queryAnalysisNewMarkSum();
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(sum > 0){
							newMsgLabel.setText(sum > 99? "99+": String.valueOf(sum));
							newMsgLabel.setVisibility(View.VISIBLE);
						}else{
							newMsgLabel.setVisibility(View.GONE);
						}
						
					}
				});
			};
		}.start();
	}
	
	
	@Override  
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) { 
		// Uses the same disable-while-handling guard as the search list. position-1 skips the
		// header view, so tapping the third row (position 3) reads dataList index 2.
		if (view.isEnabled()) {
			view.setEnabled(false);
			try {
				//清除新消息标记
				try {
					MessageDBHandler.getInstance(getActivity()).clearNewMarkById(
							dataList.get(position-1).getCateId(),dataList.get(position-1).getMsgId());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Intent mIntent = new Intent(getActivity(), WebUrlActivity.class);
				mIntent.putExtra(WebUrlActivity.KEY_TAP,"分析");
				mIntent.putExtra(WebUrlActivity.KEY_URL,dataList.get(position-1).getAdlink());
				startActivity(mIntent);
			} catch (Exception e2) {
				e2.printStackTrace();
			} finally {
				view.setEnabled(true);
			}
		}
    } 
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {//长按事件
		// Returning true consumes the long press, so it does not also fire onItemClick.
		return true;
	}
	
	private void showDeleteDialog(final List<IMMessage> data) {
		// Only the positive button starts the deletion. The negative button just closes the
		// dialog.
		new AlertDialog.Builder(getActivity())
		.setMessage("是否要清除所有消息？")
		.setPositiveButton("清除",new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				readyToDeleteAnalysisMsg();
			}
		}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
			}
		}).create().show();
	}  
	
	private void readyToDeleteAnalysisMsg(){
		final Activity activity = getActivity();
		new Thread() {
			public void run() {
				// Deletes every analysis message in the database. On success the list and badge
				// are cleared without a reload. On failure a toast is shown and the list stays as
				// it is.
				final boolean isSuc =  MessageDBHandler.getInstance(activity).deleteAllAnalysisMessage();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        if(isSuc){
                        	dataList.clear();
                        	adapter.notifyDataSetChanged();
                        	newMsgLabel.setVisibility(View.GONE);
                        }else{    
                        	Toast.makeText(activity, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
					}
				});
			};
		}.start();
	}
	
	@Override
	public void onMessageReceived(CChatMessage message) {
		// Only messages whose content type equals "1" become list rows. Every message, including
		// these, is passed on to the base class afterwards.
		if (message != null && message.getContent().getType() != null
				&& message.getContent().getType().equals("1"))
			// 如果为分析消息
		{
			IMMessage msg = new IMMessage();
			// copyValue fills the IMMessage from the chat message. The category then gets a colour
			// before showNewMessage, so the new row's badge is coloured when it is bound.
			msg.copyValue(getActivity(), message);
			SharedPreferences MycolorArray = getActivity()
					.getSharedPreferences("AnalysiscolorArray",
							Context.MODE_PRIVATE);
			if (MycolorArray != null) {
				// 为尚无颜色的分类随机取色
				if (MycolorArray.getString(msg.getCateName(), "null").equals(
						"null")) {
					Editor editor = MycolorArray.edit();
					int index = (int) (Math.random() * arrColor.length);
					editor.putString(msg.getCateName(), arrColor[index]);
					editor.commit();
				}
			} else {
				Editor editor = MycolorArray.edit();
				int index = (int) (Math.random() * arrColor.length);
				editor.putString(msg.getCateName(), arrColor[index]);
				editor.commit();
			}
			try {
				// A failure in showNewMessage is printed, and the base class still receives the
				// message.
				showNewMessage(msg);	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onMessageReceived(message);
	}

	/**
	 * Reads the same Vector the fragment refills, so changes appear after notifyDataSetChanged.
	 * Each row binds a coloured category badge, title, content, date, unread dot, and collect and
	 * delete buttons.
	 */
	public class ConversationAdapter extends BaseAdapter {
		private Vector<IMMessage> Mydata;
		public ConversationAdapter(Vector<IMMessage> dataList) {
			this.Mydata = dataList;
		}

		public void modifyNewMessage(IMMessage msg) {
		}

		public boolean hasObject(StateCategory cate) {
			return false;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the list shows no rows.
			return Mydata != null ? Mydata.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return Mydata.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it identifies a row only until the data changes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			      ViewHolder holder;
				   // Rows are recycled, so child views found once are kept in the tag. Every
				   // property below is set again on each bind so that a reused view shows its new
				   // item.
				   if(convertView==null){
				             holder = new ViewHolder();
				               convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_analysis_record, null);
                               //转圈圈
				               holder.small_title_id = (CircleView)convertView.findViewById(R.id.small_title_id); 
				               //是否阅读
				               holder.tvNew = (ImageView) convertView.findViewById(R.id.unread_id);

				               //分析标题
				               holder.tvCateTitle = (TextView) convertView.findViewById(R.id.analysis_title_id);
				               //分析内容主体
				               holder.tvMsgContent = (TextView) convertView.findViewById(R.id.analysis_content_id);
				               //时间
				               holder.tvSendTime = (TextView) convertView.findViewById(R.id.analysis_time_id);
				               //收藏按钮
				               holder.tvcollect=(TextView) convertView.findViewById(R.id.analysis_collect_id);
				               //删除按钮
				               holder.tvdelete=(TextView) convertView.findViewById(R.id.analysis_delete_id);
				               //分隔线
				               holder.divide_id = (TextView) convertView.findViewById(R.id.divide_id);
				               convertView.setTag(holder);                               
				   }else{
				        	     holder = (ViewHolder) convertView.getTag();
				   }
		    	// Read on each bind so delayToRefreshFontSize takes effect. Large mode uses 28, 24
		    	// and 14 sp and normal mode uses 19, 16 and 14 sp, so the time text is 14 sp in
		    	// both.
		    	boolean isFontSizeLargeEnable = SettingUtils.getInstance(getActivity()).isFontLargeSizeEnable();
		    	if(isFontSizeLargeEnable){
		    		holder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,28.0f);
		    		holder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,24.0f);
		    		holder.tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,14.0f);
		    	}else{
		    		holder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,19.0f);
		    		holder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
		    		holder.tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,14.0f);
		    	}
		    	final IMMessage imMessage = (IMMessage) getItem(position);
				// 读取分类对应的十六进制颜色数值
				String color = "";
				String str = "";
				SharedPreferences MycolorArray = getActivity().getSharedPreferences(
								"AnalysiscolorArray", Context.MODE_PRIVATE);
				if (MycolorArray != null) {
					// An empty result means no colour is stored, and then no background is
					// applied. Stored values are "#RRGGBB" entries from arrColor, which
					// Color.parseColor accepts.
					color = MycolorArray.getString(imMessage.getCateName(), "");
					if (!color.equals("")) {
						holder.small_title_id.setBackgroundColor(Color.parseColor(color));
					}
				}

				try {
					// The badge shows the category name cut to 4 GB2312 bytes by substring. A
					// thrown encoding error leaves the badge text empty.
					str = substring(imMessage.getCateName(), 4, "GB2312");
				} catch (Exception e2) {
				}
				holder.small_title_id.setText(str);
				
				// The listener is replaced on every bind and captures this row's imMessage, so a
				// recycled view acts on the item it now shows.
				holder.tvcollect.setOnClickListener(new View.OnClickListener() {   
		            public void onClick(View view) {  
		            	// Updates the collect table first. Only if that succeeds does it write the
		            	// message's collect flag ("0" to remove, "1" to add), flip the in-memory
		            	// flag and redraw the icon.
		            	if (imMessage.isCollect()) {
		            		if(ConversationDBHandler.getInstance(getActivity()).deleteCollect(imMessage)){
		            			Toast.makeText(getActivity().getApplicationContext(), "取消收藏", Toast.LENGTH_LONG).show();
		            			SQLiteDatabase  db_c=MessageDBHandler.getInstance(getActivity()).getCurrentUserDataBase();
		            			MessageDBHandler.getInstance(getActivity()).updateCollect(db_c,imMessage,"0");
		            			imMessage.setCollect(false);
		            			notifyDataSetChanged(); 
		            		}
		            	}else{
		            		if (ConversationDBHandler.getInstance(getActivity()).saveCollect(imMessage)) {
		            			Toast.makeText(getActivity().getApplicationContext(), "收藏成功", Toast.LENGTH_LONG).show();
		            			SQLiteDatabase  db_c=MessageDBHandler.getInstance(getActivity()).getCurrentUserDataBase();
		    					MessageDBHandler.getInstance(getActivity()).updateCollect(db_c,imMessage,"1");
		    					imMessage.setCollect(true);
		    					notifyDataSetChanged();
							}
		            	}
		            }  		
		        });  
				
				holder.tvdelete.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {  
		            	// Removes the row from the database first. On success it removes the item
		            	// from this adapter's own Vector, which for the search adapter is
		            	// searchMsgDataList and not dataList. It clears the new mark of an unread
		            	// item and recounts the badge.
		            	if (MessageDBHandler.getInstance(getActivity()).deleteById(imMessage.getMsgId(),imMessage.getCateId())) {
		            		Toast.makeText(getActivity().getApplicationContext(), "删除成功", Toast.LENGTH_LONG).show();
		            		Mydata.remove(imMessage);
		            		if(!imMessage.isReaded()){
		            			try {
		            				MessageDBHandler.getInstance(getActivity()).clearNewMarkById(
		    								imMessage.getCateId(),imMessage.getMsgId());
		    					} catch (Exception e) {
		    						e.printStackTrace();
		    					}
		            		}
		            		showNewMsgLable();
		            		notifyDataSetChanged();
		    			}
		            }
		        });  
				
				if(imMessage.isCollect()){
            		// setCompoundDrawables draws nothing without bounds. They are set to the
            		// drawable's minimum size, and the drawable goes in the left slot.
            		Drawable drawable= getActivity().getResources().getDrawable(R.drawable.collect_selected2x);
            		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//第0个为左边
            		holder.tvcollect.setCompoundDrawables(drawable,null,null,null);
				}else{
            		Drawable drawable= getActivity().getResources().getDrawable(R.drawable.collect);
            		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//第0个为左边
            		holder.tvcollect.setCompoundDrawables(drawable,null,null,null);
				}
                
				// The divider is hidden only under the last row. With 5 items, that is position 4.
				if (position == Mydata.size()-1) {
					// 当为最后一个item时隐藏分割线
					holder.divide_id.setVisibility(View.GONE);
				} else {
					holder.divide_id.setVisibility(View.VISIBLE);
				}
				
				holder.tvCateTitle.setText(imMessage.getTitle());
				//阅读与未阅读
				if (imMessage.isReaded()) {
					// INVISIBLE keeps the dot's space, so read and unread rows line up the same
					// way.
					holder.tvNew.setVisibility(View.INVISIBLE);
				} else {
					holder.tvNew.setVisibility(View.VISIBLE);
				}
				
				if (imMessage != null) {
					// Content over 40 characters is shown in full with "...详情点击" appended. That
					// suffix is 7 characters, so it spans index to index+7. For 50 characters the
					// body span is 0–50 at 16 dip in the content colour, and the suffix span is
					// 50–57 at 12 dip in red. Only shorter content goes through Html.fromHtml.
					if(imMessage.getContent().length()>40){
			    		int index=imMessage.getContent().toCharArray().length;//获取字符个数
			    		Spannable WordtoSpan = new SpannableString(imMessage.getContent()+"...详情点击");
			            WordtoSpan.setSpan(new AbsoluteSizeSpan(16,true), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			            WordtoSpan.setSpan(new AbsoluteSizeSpan(12,true),index, index+7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			            WordtoSpan.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.item_content_text_color)), 0,index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			            WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED),index, index+7,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			            holder.tvMsgContent.setText(WordtoSpan);
			    	}else{
			    		holder.tvMsgContent.setText(Html.fromHtml(imMessage.getContent()));	
			    	}
			    	// Only the first 10 characters of the send time are shown.
			    	String time=imMessage.getSendTime().substring(0,10);
			    	holder.tvSendTime.setText(time);	
				} else {
					holder.tvMsgContent.setText("");
					holder.tvSendTime.setText("");
				}  
			return convertView;
		}
        private void refreshNewMarkSum(String key, TextView tvMark) {
        	tvMark.setTag(key);
        	new NewMarkSumAsynTask(tvMark).execute(key);
        }
        
        public class ViewHolder{
        	CircleView small_title_id;
        	ImageView tvNew;
        	TextView tvCateTitle;
        	TextView tvMsgContent;
        	TextView tvSendTime;
        	TextView tvcollect;
        	TextView tvdelete;
        	TextView divide_id;
        	
        }
        
        /**
         * Keeps characters while the running byte count in charset stays within a budget that
         * starts at start_idx. Each 1-byte character also lowers the budget by one. In GB2312 with
         * a budget of 4, two-byte "分析报告" reaches 2, then 4, then 6, so it stops at "分析". "abcdef"
         * reaches count 1 with budget 3 and count 2 with budget 2, then stops at count 3 with
         * budget 1, giving "ab". A null src returns null.
         */
        public String substring(String src, int start_idx, String charset)
        		throws UnsupportedEncodingException {
        	if (src == null)
        		return null;
        	int maxleng = start_idx;
        	StringBuilder sb = new StringBuilder();
        	int currentLength = 0;
        	for (char c : src.toCharArray()) {
        		currentLength += String.valueOf(c).getBytes(charset).length;
        		if (String.valueOf(c).getBytes(charset).length == 1) {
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
	 * Counts new marks for a key off the UI thread. The TextView's tag holds the key it currently
	 * shows, and a result is applied only if the tag still matches, ignoring case. A count of 0 or
	 * less hides the view, and over 99 shows "99+".
	 */
	public class NewMarkSumAsynTask extends AsyncTask<String, Integer, Integer> {
		
        private TextView tvMark;
		private String key = null;
		
		public NewMarkSumAsynTask(TextView tv) {
			this.tvMark = tv;
        }
		@Override
		protected Integer doInBackground(String... keyArr) {
			// The key is kept in a field so onPostExecute can compare it with the view's current
			// tag.
			key = (String)keyArr[0];
			int sum = MessageDBHandler.getInstance(getActivity()).queryNewMarkSum(key);
			return sum;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Object tag = tvMark.getTag();
			if(tag != null){
				String markKey = tvMark.getTag().toString();
			    if(key.equalsIgnoreCase(markKey)){
			    	if(result <= 0){
		           		tvMark.setVisibility(View.INVISIBLE);
			    	}else{
			    		tvMark.setText(result>99 ?"99+" : ""+result);
		           		tvMark.setVisibility(View.VISIBLE);
			    	}
			    }
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the clicks registered in onViewCreated. The clear-all button asks for
		// confirmation, and the header search entry opens the overlay.
		switch (v.getId()) {
		case R.id.right_delete_id:
			showDeleteDialog(dataList);
			break;
		case R.id.search_layout:
			onButtonSearchLayout(v);
			break;
		default:
			break;
		}
		
	}
	
}
