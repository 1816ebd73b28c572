package com.zenvator.coberim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.parse.MessageTimeDescComparator;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

public class ConversationFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

	private ConversationAdapter adapter;
	private TextView newMsgLabel;
	@ViewInject(id = R.id.lv_conversation_List)
	ListView conversationListView;
	private LinearLayout btnSearchLayout; //搜索布局
	@ViewInject(id=R.id.right_delete_id)
   TextView right_delete_id;
	@ViewInject(id=R.id.tv_top_header_title)
	TextView tvTitle;
	private View searchContentView; // 搜索区域View
	private EditText etSearch; // 搜索输入框
	private Button btnCancelSearch; // 搜索取消按钮
	private ListView lvSearch; // 搜索结果列表

	private SearchAdapter searchMsgAdapter;
	/**
	 * header里面有搜索导航栏
	 */
	private View headerView;

	private String keyboard;
	private String[] arrColor ={"#DB7093","#778899","#5F9EA0","#008000","#40E0D0","#20B2AA",
			"#48D1CC","#FFA07A","#9932CC","#3CB371","#FF6347","#00CED1","#F4A460","#708090",
			"#228B22","#DAA520","#FA8072","#708090","#008080","#6A5ACD","#008B8B","#FFA500",
			"#1E90FF","#8B008B","#2F4F4F"}; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_tab_conversation, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 设置标题
		tvTitle.setText("消息");
		if (conversationListView.getHeaderViewsCount() == 0) {

			headerView = LayoutInflater.from(getActivity()).inflate(
					R.layout.msg_content_header_view, null);
			conversationListView.addHeaderView(headerView);
		}
		btnSearchLayout = (LinearLayout) headerView.findViewById(R.id.search_layout);
		btnSearchLayout.setOnClickListener(this);
		right_delete_id.setOnClickListener(this);
		searchContentView = view.findViewById(R.id.search_operation_layout);
		initSearchContentView();
		adapter = new ConversationAdapter();
		conversationListView.setAdapter(adapter);
		conversationListView.setOnItemClickListener(this);
		conversationListView.setOnItemLongClickListener(this);

	}

	private Handler mHandler = new Handler();

	public void delayToRefreshFontSize() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}, 300);
	}

	private void initSearchContentView() {
		etSearch = (EditText) searchContentView.findViewById(R.id.et_search);

		btnCancelSearch = (Button) searchContentView.findViewById(R.id.btn_search_cancel);
		btnCancelSearch.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeSearchLayout();
				//搜索框关闭时刷新会话界面
				loadMessage();
			}
		});
		lvSearch = (ListView) searchContentView.findViewById(R.id.lv_search_msg);
		lvSearch.setDivider(getActivity().getResources().getDrawable(R.color.page_background));
		lvSearch.setDividerHeight(1);
		searchMsgAdapter = new SearchAdapter();
		lvSearch.setAdapter(searchMsgAdapter);
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (position >= 0) {
					HashMap<StateCategory, IMMessage> msgMap = 
							(HashMap<StateCategory, IMMessage>) searchMsgAdapter.getItem(position);
					Iterator<StateCategory> it =  msgMap.keySet().iterator();
					StateCategory cate = null;
					if(it.hasNext()){
						cate = it.next();
					}
					
					if (cate != null && msgMap.get(cate).getMessageType()) {
						// 打开消息列表页面

						Intent mIntent = new Intent(getActivity(), MsgListActivity.class);
						MsgListActivity.category = cate;
						startActivity(mIntent);
					}
				}

			}

		});
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String endText = s.toString();
				if (!StringUtils.GetInstance(getActivity()).IsEmpty(endText)) {
					keyboard = endText;
					readyToStartQuery(endText);
				}
			}

		});
	}

	private void readyToStartQuery(final String key) {
		final Activity activity = getActivity();
		new Thread() {
			@Override
			public void run() {
				// 读取搜索消息记录
				List<HashMap<StateCategory, IMMessage>> msgList = MessageDBHandler
						.getInstance(activity).searchChatMessage(key);
				// Filled here and handed to the list on the UI thread, which alone may change its data
				final List<HashMap<StateCategory, IMMessage>> found = new ArrayList<HashMap<StateCategory, IMMessage>>();
				if (msgList != null && msgList.size() > 0
						&& key.equalsIgnoreCase(keyboard)) {
					found.addAll(msgList);
				}
				List<HashMap<StateCategory, IMMessage>> cateList=MessageDBHandler.getInstance(activity)
						.searchCateMessage(key);
				if(cateList!=null&&cateList.size()>0&&key.equalsIgnoreCase(keyboard)){
					found.addAll(cateList);
				}
				SharedPreferences MycolorArray = activity
						.getSharedPreferences("TitlecolorArray", Context.MODE_PRIVATE);
				if(MycolorArray!=null){
					for(int i=0;i<found.size();i++){
						if(MycolorArray.getString(found.get(i). get(found.get(i).keySet().iterator()
								.next()).getCateName(), "null").equals("null")){
							SharedPreferences.Editor editor = MycolorArray.edit();
				        	int index = (int) (Math.random() * (arrColor.length));
				          	editor.putString(found.get(i). get(found.get(i).keySet().iterator()
				    				.next()).getCateName(), arrColor[index]);
				          	editor.commit();
						}
					}
				}else{
					SharedPreferences.Editor editor = MycolorArray.edit();
					for(int i=0;i<found.size();i++){
	        			int index = (int) (Math.random() * (arrColor.length));
	          			editor.putString(found.get(i). get(found.get(i).keySet().iterator()
			    				.next()).getCateName(), arrColor[index]);
	          			editor.commit();
					}
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (key.equalsIgnoreCase(keyboard)) {
							searchMsgDataList.clear();
							searchMsgDataList.addAll(found);
							searchMsgAdapter.notifyDataSetChanged();
						}
					}
				});
			}

		}.start();
	}

	/**
	 * 搜索框是否显示
	 */
	public boolean isDisplaySearch() {
		if (searchContentView.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	/**
	 * 关闭搜索框
	 */
	public void closeSearchLayout() {
		searchContentView.setVisibility(View.GONE);
		getView().findViewById(R.id.conversation_header).setVisibility(
				View.VISIBLE);
		((MainActivity) getActivity()).showBottomBar();
		conversationListView.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示搜索框
	 */
	public void openSearchLayout() {
		etSearch.setText("");
		searchMsgDataList.clear();
		searchMsgAdapter.notifyDataSetChanged();
		getView().findViewById(R.id.conversation_header).setVisibility(
				View.GONE);
		conversationListView.setVisibility(View.GONE);
		((MainActivity) getActivity()).hideBottomBar();
		searchContentView.setVisibility(View.VISIBLE);
	}

	private void onButtonSearchLayout(final View v) {
		if (v.isEnabled()) {
			v.setEnabled(false);// 事件响应期间设置不可点击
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

	private List<HashMap<StateCategory, IMMessage>> searchMsgDataList = new ArrayList<HashMap<StateCategory, IMMessage>>();
	private List<HashMap<StateCategory, IMMessage>> dataList = new ArrayList<HashMap<StateCategory, IMMessage>>();

	@Override
	public void onResume() {
		newMsgLabel = (TextView) getActivity().findViewById(
				R.id.unread_msg_label);
		loadMessage();
		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * 加载消息
	 */
	private void loadMessage() {

		final Activity activity = getActivity();
		new Thread() {
			public void run() {
				List<HashMap<StateCategory, IMMessage>> tempDataList = ConversationDBHandler
						.getInstance(activity).getRecentConversation();
				// Filled here and handed to the list on the UI thread, which alone may change its data
				final List<HashMap<StateCategory, IMMessage>> loaded = new ArrayList<HashMap<StateCategory, IMMessage>>();
				if (tempDataList != null && tempDataList.size() > 0) {
					loaded.addAll(tempDataList);
				}
				SharedPreferences MycolorArray = activity
						.getSharedPreferences("TitlecolorArray", Context.MODE_PRIVATE);
				if(MycolorArray!=null){
					for(int i=0;i<loaded.size();i++){
						if(MycolorArray.getString(loaded.get(i). get(loaded.get(i).keySet().iterator()
								.next()).getCateName(), "null").equals("null")){
							SharedPreferences.Editor editor = MycolorArray.edit();
				        	int index = (int) (Math.random() * (arrColor.length));
				          	editor.putString(loaded.get(i). get(loaded.get(i).keySet().iterator()
				    				.next()).getCateName(), arrColor[index]);
				          	editor.commit();
						}
					}
				}else{
					SharedPreferences.Editor editor = MycolorArray.edit();
					for(int i=0;i<loaded.size();i++){
	        			int index = (int) (Math.random() * (arrColor.length));
	          			editor.putString(loaded.get(i). get(loaded.get(i).keySet().iterator()
			    				.next()).getCateName(), arrColor[index]);
	          			editor.commit();
					}
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dataList.clear();
						dataList.addAll(loaded);
						adapter.notifyDataSetChanged();
					}
				});
			}

		}.start();
		showNewMsgLable();

	}

	/**
	 * 有接收到消息 时
	 * 
	 * @param msg
	 */
	public void showNewMessage(IMMessage msg) {
		HashMap<StateCategory, IMMessage> msgMap = new HashMap<StateCategory, IMMessage>();
		StateCategory cate = new StateCategory();
		cate.setCateId(msg.getCateId());
		cate.setName(msg.getCateName());
		cate.setParentCateId(msg.getParentCateId());
		cate.setParentCateName(msg.getParentCateName());
		msgMap.put(cate, msg);
		if (adapter.hasObject(cate)) {
			adapter.modifyNewMessage(msg);
		} else {
			dataList.add(msgMap);
		}
		adapter.notifyDataSetChanged();
		showNewMsgLable();
	}

	private void showNewMsgLable() {
		// 显示 未读总数
		final Activity activity = getActivity();
		new Thread() {
			public void run() {
				final int sum = MessageDBHandler.getInstance(activity)
						.queryChatNewMarkSum();

				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (sum > 0) {
							newMsgLabel.setText(sum > 99 ? "99+" : String
									.valueOf(sum));
							newMsgLabel.setVisibility(View.VISIBLE);
						} else {
							newMsgLabel.setVisibility(View.GONE);
						}
					}
				});
			}

		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		position = position - 1;
		if (position >= 0) {
			HashMap<StateCategory, IMMessage> msgMap = 
					(HashMap<StateCategory, IMMessage>) adapter.getItem(position);
			Iterator<StateCategory> it =  msgMap.keySet().iterator();
			StateCategory cate = null;
			if(it.hasNext()){
				cate = it.next();
			}
			if (cate != null) {

				Intent mIntent = new Intent(getActivity(), MsgListActivity.class);
				MsgListActivity.category = cate;
				startActivity(mIntent);
			}

		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long arg3) {
		// 第一项为header
		if (position - 1 < 0) {
			return false;
		}

		HashMap<StateCategory, IMMessage> msgMap = 
				(HashMap<StateCategory, IMMessage>) adapter.getItem(position-1);
		Iterator<StateCategory> it =  msgMap.keySet().iterator();
		StateCategory cate = null;
		if(it.hasNext()){
			cate = it.next();
		}
		if (cate != null) {
			showDeleteRemDialog(msgMap, cate);
		}
		return true;
	}

	private void showDeleteRemDialog(
			final HashMap<StateCategory, IMMessage> data,
			final StateCategory cate) {
		new AlertDialog.Builder(getActivity()).setTitle("删除消息")
				.setMessage("您确定删除该组消息吗 ？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						readyToDeleteChatMsg(data, cate);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create().show();
	}

	private void readyToDeleteChatMsg(
			final HashMap<StateCategory, IMMessage> data,
			final StateCategory cate) {
		final Activity activity = getActivity();
		new Thread() {
			public void run() {
				final boolean isSuc = MessageDBHandler.getInstance(activity)
						.deleteAllMessageForCateId(cate.getCateId());
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (isSuc) {
							dataList.remove(data);
							adapter.notifyDataSetChanged();
							showNewMsgLable();
						} else {
							Toast.makeText(activity, "删除失败，请稍后再试",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

		}.start();

	}

	// 右上角删除会话
	private void showDeleteDialog(
			final List<HashMap<StateCategory, IMMessage>> data) {
		new AlertDialog.Builder(getActivity())
				.setMessage("是否要清除所有消息？")
				.setPositiveButton("清除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						readyToDeleteAllMsg(data);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create().show();
	}

	private void readyToDeleteAllMsg(
			final List<HashMap<StateCategory, IMMessage>> data) {
		final Activity activity = getActivity();
		new Thread() {
			public void run() {
				final boolean isSuc = MessageDBHandler.getInstance(activity)
						.deleteAllMessage();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (isSuc) {
							dataList.clear();
							adapter.notifyDataSetChanged();
							newMsgLabel.setVisibility(View.GONE);
						} else {
							Toast.makeText(activity, "删除失败，请稍后再试",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

		}.start();

	}

	/**
	 * 会话列表的Adapter
	 */
	public class ConversationAdapter extends BaseAdapter {

		public void modifyNewMessage(IMMessage msg) {

			for (HashMap<StateCategory, IMMessage> data : dataList) {
				Iterator<StateCategory> it =  data.keySet().iterator();
				while (it.hasNext()) {
					StateCategory tmpCate = it.next();
					if (tmpCate.getCateId().equalsIgnoreCase(msg.getCateId())) {
						data.put(tmpCate, msg);
					}
				}
			}

		}

		public boolean hasObject(StateCategory cate) {

			int size = getCount();
			if (size > 0) {
				for (HashMap<StateCategory, IMMessage> data : dataList) {
					Iterator<StateCategory> it =  data.keySet().iterator();
					while (it.hasNext()) {
						StateCategory tmpCate = it.next();
						if (tmpCate.getCateId().equalsIgnoreCase(cate.getCateId())) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * 最新接收到的消息来排序
		 */
		@Override
		public void notifyDataSetChanged() {
			Collections.sort(dataList, new MessageTimeDescComparator());
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			return dataList.size();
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

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.conversation_listview_item, null);
				holder.tvNew = (CircleView) convertView
						.findViewById(R.id.tv_unread_msg_label);
				holder.tvCateTitle = (TextView) convertView
						.findViewById(R.id.tv_category_title);
				holder.tvMsgContent = (TextView) convertView
						.findViewById(R.id.tv_msg_content);
				holder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_msg_send_time);
				holder.unread_label_id=(TextView)convertView
						.findViewById(R.id.unread_label_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			//首页字体大小改变处理
			boolean isFontSizeLargeEnable = SettingUtils.getInstance(getActivity()).isFontLargeSizeEnable();

			if (isFontSizeLargeEnable) {
				holder.tvNew.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				holder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				holder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				holder.tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);	
			} else {
				holder.tvNew.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				holder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				holder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				holder.tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}
			HashMap<StateCategory, IMMessage> msgMap = 
					(HashMap<StateCategory, IMMessage>) dataList.get(position);
			Iterator<StateCategory> it =  msgMap.keySet().iterator();
			StateCategory cate = null;
			IMMessage imMessage = null;
			if(it.hasNext()){
				cate = it.next();
				imMessage = msgMap.get(cate);
			}
			SharedPreferences MycolorArray = getActivity()
					.getSharedPreferences("TitlecolorArray", Context.MODE_PRIVATE);
			if(MycolorArray!=null){
				String mycolor = MycolorArray.getString(imMessage.getCateName(), "");
				if(!mycolor.equals("")){
					holder.tvNew.setBackgroundColor(Color.parseColor(mycolor));
				}
				
			}
			if(imMessage!=null){
				String title="";
				try {
					title = substring(imMessage.getCateName(), 4,"GB2312");
				} catch (Exception e) {
					title="";
				}
				holder.tvNew.setText(title);
			}
			if (cate != null) {
				holder.tvCateTitle.setText(cate.getName());
				String key = cate.getCateId(); 
				refreshNewMarkSum(key,holder.unread_label_id);
			} else {
				holder.tvCateTitle.setText("");
				holder.unread_label_id.setVisibility(View.INVISIBLE);
			}
			if (imMessage != null) {
				holder.tvMsgContent.setText(imMessage.getContent());
				holder.tvSendTime.setText(imMessage
						.getSendTime());
			} else {
				holder.tvMsgContent.setText("");
				holder.tvSendTime.setText("");
			}
			return convertView;
		}
		//根据主题ID查询未读消息数目
		private void refreshNewMarkSum(final String key,final TextView tvMark) {
			tvMark.setTag(key);
			new NewMarkSumAsynTask(tvMark).execute(key);
		}
		public String substring(String text, int length, String encode) 
 				throws UnsupportedEncodingException { 
 		if (text != null) { 
 			int maxleng = length; 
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
 		return null; 
 	} 
 		public class ViewHolder {
			CircleView tvNew;
			TextView tvCateTitle;
			TextView tvMsgContent;
			TextView tvSendTime;
		    TextView unread_label_id;
		}

	}

	/**
	 * 用于显示搜索结果的Adapter
	 */
	public class SearchAdapter extends BaseAdapter {

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			return searchMsgDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return searchMsgDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.search_listview_item, null);
				holder.tvNew = (CircleView) convertView
						.findViewById(R.id.tv_unread_msg_label);
				holder.tvCateTitle = (TextView) convertView
						.findViewById(R.id.tv_category_title);
				holder.tvMsgContent = (TextView) convertView
						.findViewById(R.id.tv_msg_content);
				holder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_msg_send_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			//首页字体大小改变
			boolean isFontSizeLargeEnable = SettingUtils.getInstance(getActivity()).isFontLargeSizeEnable();
		    if (isFontSizeLargeEnable) {
		    	holder.tvNew.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				holder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				holder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				holder.tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);	
			} else {
				holder.tvNew.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				holder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				holder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				holder.tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}
			HashMap<StateCategory, IMMessage> msgMap = 
					(HashMap<StateCategory, IMMessage>) searchMsgDataList.get(position);
			Iterator<StateCategory> it =  msgMap.keySet().iterator();
			IMMessage imMessage = null;
			if(it.hasNext()){
				StateCategory cate= it.next();
				imMessage = msgMap.get(cate);
			}
			SharedPreferences MycolorArray = getActivity()
					.getSharedPreferences("TitlecolorArray", Context.MODE_PRIVATE);
			if(MycolorArray!=null){
				String mycolor = MycolorArray.getString(imMessage.getCateName(), "");
				if(!mycolor.equals("")){
					holder.tvNew.setBackgroundColor(Color.parseColor(mycolor));
				}
				
			}
			if(imMessage!=null){
				String title="";
				try {
					title = substring(imMessage.getCateName(), 4,"GB2312");
				} catch (Exception e) {
					title="";
				}
				holder.tvNew.setText(title);
			}
			holder.tvCateTitle.setText(imMessage.getCateName());
			if (imMessage.getMessageType()) {
				android.view.ViewGroup.LayoutParams laParams=holder.tvNew.getLayoutParams();
				laParams.height = 88;
				laParams.width = 88;
				holder.tvNew.setLayoutParams(laParams);
				holder.tvNew.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
				holder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
				holder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				holder.tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			} else {
				android.view.ViewGroup.LayoutParams laParams=holder.tvNew.getLayoutParams();
				laParams.height = 68;
				laParams.width = 68;
				holder.tvNew.setLayoutParams(laParams);
				holder.tvNew.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				holder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
				holder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				holder.tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			}
			if (imMessage != null) {
				holder.tvMsgContent.setText(imMessage.getContent());
				holder.tvSendTime.setText(imMessage
						.getSendTime().substring(5,16));
			} else {
				holder.tvMsgContent.setText("");
				holder.tvSendTime.setText("");
			}
			return convertView;
		}
		//根据主题ID查询未读消息数目
				private void refreshNewMarkSum(final String key,final TextView tvMark) {
					tvMark.setTag(key);
					new NewMarkSumAsynTask(tvMark).execute(key);
				}
				public String substring(String text, int length, String encode) 
 				throws UnsupportedEncodingException { 
 		if (text != null) { 
 			int maxleng = length; 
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
 		return null; 
 }

		public class ViewHolder {
			CircleView tvNew;
			TextView tvCateTitle;
			TextView tvMsgContent;
			TextView tvSendTime;

		}

	}

	@Override
	public void onMessageReceived(CChatMessage message) {
		if (message != null) {
			if(message.getContent().getType()==null||!message.getContent().getType().equals("1")){
				IMMessage msg = new IMMessage();
				msg.copyValue(getActivity(), message);
				SharedPreferences MycolorArray = getActivity()
						.getSharedPreferences("TitlecolorArray", Context.MODE_PRIVATE);
				if(MycolorArray!=null){
					if(MycolorArray.getString(msg.getCateName(), "null").equals("null")){
						SharedPreferences.Editor editor = MycolorArray.edit();
			        	int index = (int) (Math.random() * (arrColor.length));
			          	editor.putString(msg.getCateName(), arrColor[index]);
			          	editor.commit();
					}
				}else{
					SharedPreferences.Editor editor = MycolorArray.edit();
		        	int index = (int) (Math.random() * (arrColor.length));
		          	editor.putString(msg.getCateName(), arrColor[index]);
		          	editor.commit();
				}
				try {
					showNewMessage(msg);
				} catch (Exception e) {
				      e.printStackTrace();  
				}
			}
			
		}
		super.onMessageReceived(message);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_layout:
			onButtonSearchLayout(v);
			break;
		case R.id.right_delete_id:
			showDeleteDialog(dataList);
			break;
		}
	}
	public class NewMarkSumAsynTask extends AsyncTask<String, Integer, Integer> {
		private String key = null;
		private TextView tvMark;
		public NewMarkSumAsynTask(TextView tv) {
			tvMark = tv;
		}
		@Override
		protected Integer doInBackground(String... keyArr) {
			key = keyArr[0];
			int sum = MessageDBHandler.getInstance(getActivity()).queryNewMarkSum(key);			
			return sum;
		}
		@Override
		protected void onPostExecute(Integer result) {
			Object tag = tvMark.getTag();
			if (tag != null) {
				String markKey = tvMark.getTag().toString();
				if (key.equalsIgnoreCase(markKey)) {
					if (result <= 0) {
						tvMark.setVisibility(View.INVISIBLE);
					} else {
						tvMark.setText(result > 99 ? "99+" : "" + result);
						tvMark.setVisibility(View.VISIBLE);
					}
				}
			}
			super.onPostExecute(result);
		}
	}
}
