/*
 * Shows stored IMMessage records for one StateCategory, or for every category when none is given,
 * in a paged list read from FinalDb, with a header entry that opens an in-memory search panel.
 * Pages of 20 rows ordered by timestamp are read on a worker thread and appended to msgDataList on
 * the UI thread through mHandler. Messages arriving through onMessageReceived are saved and put at
 * the top. Typing in the search box filters msgDataList on another thread into searchMsgDataList.
 * Both adapters share the delete dialog and the mark-read-then-open-detail action, and
 * onViewCreated must run before onActivityCreated because the latter uses lvMsg and lvSearch.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;
import com.zenvator.coberim.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

public class MsgContentFragment extends BaseFragment implements RefreshListView.RefreshListener, OnClickListener {
	
	/**
	 * Results of the latest search, filled and cleared on the UI thread and shown by
	 * SearchMsgAdapter.
	 */
	private List<IMMessage> searchMsgDataList = new ArrayList<IMMessage>();
	/**
	 * Loaded messages: arrivals go in at index 0 and page rows are appended at the end; MsgAdapter
	 * shows this list and the search scans only this list.
	 */
	private List<IMMessage> msgDataList = new ArrayList<IMMessage>();
	/** Messages added on arrival rather than by a page load; the page offset leaves them out. */
	private int receivedCount;
	/**
	 * Null means all categories; a category with an empty parentCateId is treated as a parent and
	 * matched on parentCateId, otherwise on cateId.
	 */
	private StateCategory category;
	
	private View headerView;
	
	private View searchContentView;
	
	private RefreshListView lvMsg;
	private MsgAdapter msgAdapter;
	
	private View titleBar;
	private View btnSearchLayout;
	
	private EditText etSearch;
	private Button btnCancelSearch;
	
	private FinalDb finalDb;
	
	/**
	 * Latest non-empty text typed in the search box; each finished query compares its own key with
	 * it so that only the newest query's results are kept.
	 */
	private String keyboard;
	
	/**
	 * Codes: 0 redraws the main list after a page load, 1 also closes the list footer and then
	 * falls into case 0 to redraw, 2 redraws the search list.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:
					lvMsg.finishFootView();
				case 0:
					msgAdapter.notifyDataSetChanged();
					break;
				case 2:
					//实时刷新搜索列表内容
					searchMsgAdapter.notifyDataSetChanged();
					break;
			}
		}
	};
	
	private ListView lvSearch;
	private SearchMsgAdapter searchMsgAdapter;
	
	public MsgContentFragment(){
	}
	
	public MsgContentFragment(StateCategory cate) {
		this.category = cate;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_content_view, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initTitle(view);
		
		lvMsg = (RefreshListView)view.findViewById(R.id.lv_msg);
		// The header is inflated and added only once per list view.
		if(lvMsg.getHeaderViewsCount() == 0){
			//添加搜索按钮
			headerView = LayoutInflater.from(getActivity()).inflate(R.layout.msg_content_header_view, null);
			lvMsg.addHeaderView(headerView);
		}
		// Tapping the search entry in the header goes through onClick to open the search panel.
		btnSearchLayout = headerView.findViewById(R.id.search_layout);
		btnSearchLayout.setOnClickListener(this);
		
		searchContentView = view.findViewById(R.id.search_operation_layout);
		initSearchContentView();
	}
	
	private void initSearchContentView(){
		etSearch = (EditText)searchContentView.findViewById(R.id.et_search);
		btnCancelSearch = (Button)searchContentView.findViewById(R.id.btn_search_cancel);
		btnCancelSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearchLayout();
			}
		});
		
		lvSearch = (ListView)searchContentView.findViewById(R.id.lv_search_msg);
		searchMsgAdapter = new SearchMsgAdapter();
		lvSearch.setAdapter(searchMsgAdapter);
		
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String endText = s.toString();
				// Empty text starts no query, so clearing the box leaves the previous results
				// shown. Typing "ab" starts one query for "a" and one for "ab"; keyboard ends as
				// "ab", so only the "ab" results survive.
				if(!StringUtils.GetInstance(getActivity()).IsEmpty(endText)){
					keyboard = endText;
					readyToStartQuery(endText);
				}
			}
		});
	}
	
	/**
	 * Matching is a case-insensitive substring test on category name, title or content: key "Sale"
	 * matches a title "Summer SALE". msgDataList is read from the worker thread.
	 */
	protected void readyToStartQuery(final String key){
		final Activity activity = getActivity();
		new Thread(){
			@Override
			public void run() {
				String likeStr = key.toLowerCase();
				final List<IMMessage> msgList = new ArrayList<IMMessage>();
				if(msgDataList != null && msgDataList.size()>0){
					for(IMMessage imMsg:msgDataList){
						if(imMsg.getCateName().toLowerCase().contains(likeStr)
								||imMsg.getTitle().toLowerCase().contains(likeStr)
								||imMsg.getContent().toLowerCase().contains(likeStr)){
							msgList.add(imMsg);
						}
					}
				}
				// The list is changed on the UI thread, before message 2 redraws it. Results are kept
				// only if the key is still the latest typed text, so a slower, older query leaves the
				// list empty rather than showing stale matches.
				mHandler.post(new Runnable() {
					public void run() {
						searchMsgDataList.clear();
						if(msgList!=null && msgList.size()>0 && key.equalsIgnoreCase(keyboard)){
							searchMsgDataList.addAll(msgList);
						}
					}
				});
				// Sent after the post, so the handler queue runs the list update before the
				// redraw.
				mHandler.sendEmptyMessage(2);
			}
		}.start();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Replaces the SearchMsgAdapter set in initSearchContentView. finalDb must exist before
		// readyToLoadMessage starts, because its thread queries it.
		msgAdapter = new MsgAdapter();
		lvMsg.setAdapter(msgAdapter);
		lvMsg.setOnRefreshListener(this);
		searchMsgAdapter = new SearchMsgAdapter();
		lvSearch.setAdapter(searchMsgAdapter);
		finalDb = FinalDb.create(getActivity());
		readyToLoadMessage();
	}
	
	/**
	 * Resets receivedCount along with the list so the next page starts at offset 0, then loads the
	 * first page again.
	 */
	public void refreshMsgList(){
		msgDataList.clear();
		receivedCount = 0;
		msgAdapter.notifyDataSetChanged();
		readyToLoadMessage();
	}
	
	private void readyToLoadMessage(){
		final Activity activity = getActivity();
		new Thread(){
			@Override
			public void run() {
				// The offset is the number already loaded by pages. With 40 loaded, the limit
				// "40,20" fetches rows 41 to 60.
				int startIndex = msgDataList.size() - receivedCount;
				int size = 20;
				String telephone = SettingUtils.getInstance(activity).getTelephoneNumber();
				final List<IMMessage> msgList;
				// Every query here is limited to rows with the stored telephone number; the limit
				// string is "offset,count".
				if(category == null){
					msgList = finalDb.findAllByWhere(IMMessage.class, "telephone='"+telephone+"'", "timestamp", startIndex+","+size);
				}else{
					//判断是否是父菜单
					if(StringUtils.GetInstance(activity).IsEmpty(category.getParentCateId())){
						msgList = finalDb.findAllByWhere(IMMessage.class, "parentCateId='"+category.getCateId()+"' and telephone='"+telephone+"'", "timestamp", startIndex+","+size);
					}else{
						msgList = finalDb.findAllByWhere(IMMessage.class, "cateId='"+category.getCateId()+"' and telephone='"+telephone+"'", "timestamp", startIndex+","+size);
					}
				}
				// Added on the UI thread, before message 0 redraws the list.
				mHandler.post(new Runnable() {
					public void run() {
						if(msgList!=null && msgList.size()>0){
							msgDataList.addAll(msgList);
						}
					}
				});
				mHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * Both menu buttons only return when the activity is gone. The title is the category name, or
	 * a fixed label when there is no category.
	 */
	private void initTitle(View view){
		titleBar = view.findViewById(R.id.top_title_bar);
		view.findViewById(R.id.btn_menu_list).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity()==null){
					return ;
				}
			}
		});
		view.findViewById(R.id.btn_menu_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity()==null){
					return ;
				}
			}
		});
		TextView tvTitle = (TextView)view.findViewById(R.id.tv_cate_title);
		if(category!=null){
			String title = category.getName();
			tvTitle.setText(title);
		}else{
			tvTitle.setText("所有消息");
		}
	}
	
	/**
	 * Pull-to-refresh returns null and refreshed does nothing, so only more() loads extra rows
	 * from the list.
	 */
	@Override
	public Object refreshing() {
		return null;
	}

	@Override
	public void refreshed(Object obj) {
	}

	/**
	 * Rows come from msgDataList; row taps and delete buttons act on the message bound to that
	 * row.
	 */
	public class MsgAdapter extends BaseAdapter{

		private LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		@Override
		public int getCount() {
			return msgDataList==null?0:msgDataList.size();
		}

		@Override
		public Object getItem(int position) {
			if(position>=1){
				// header view
				position = position-1;
			}
			return msgDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are reused through the ViewHolder tag; listeners are bound again on every
			// call so they act on the message now shown.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.msg_listview_item, null);
				holder = new ViewHolder();
				holder.ivStatus = (ImageView)convertView.findViewById(R.id.iv_read_status);
				holder.tvCategory = (TextView)convertView.findViewById(R.id.tv_category_title);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_msg_title);
				holder.tvSendTime = (TextView)convertView.findViewById(R.id.tv_msg_send_time);
				holder.tvContent = (TextView)convertView.findViewById(R.id.tv_msg_content);
				holder.btnDelete = (Button)convertView.findViewById(R.id.btn_delete_msg);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			final IMMessage msg = msgDataList.get(position);
			if(msg.isReaded()){
				holder.ivStatus.setVisibility(View.INVISIBLE);
			}else{
				holder.ivStatus.setVisibility(View.VISIBLE);
			}
			holder.tvCategory.setText(msg.getCateName());
			holder.tvTitle.setText(msg.getTitle());
			holder.tvSendTime.setText(msg.getSendTime());
			holder.tvContent.setText(msg.getContent());
			
			holder.btnDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					readyToShowDeleteDialog(msg);
				}
			});
			
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The read flag is saved to the database before the detail screen opens, and
					// that screen reloads the message by msgId.
					if(!msg.isReaded()){
						msg.setReaded(true);
						finalDb.update(msg);
						msgAdapter.notifyDataSetChanged();
					}
					//进入详细界面
					Intent mIntent = new Intent(getActivity(),MsgDetailActivity.class);
					mIntent.putExtra(MsgDetailActivity.KEY_EXTRA_MSG_ID, msg.getMsgId());
					startActivity(mIntent);
				}
			});
			
			return convertView;
		}
		
		
		public class ViewHolder{
			ImageView ivStatus;
			TextView tvCategory;
			TextView tvTitle;
			TextView tvSendTime;
			TextView tvContent;
			Button btnDelete;
		}
	}
	
	/**
	 * Same row layout and actions as MsgAdapter, over the search results. Both lists hold the same
	 * IMMessage objects, so marking one read here also changes the main list, and both adapters
	 * are notified.
	 */
	public class SearchMsgAdapter extends BaseAdapter{

		private LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		@Override
		public int getCount() {
			return searchMsgDataList==null?0:searchMsgDataList.size();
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
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.msg_listview_item, null);
				holder = new ViewHolder();
				holder.ivStatus = (ImageView)convertView.findViewById(R.id.iv_read_status);
				holder.tvCategory = (TextView)convertView.findViewById(R.id.tv_category_title);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_msg_title);
				holder.tvSendTime = (TextView)convertView.findViewById(R.id.tv_msg_send_time);
				holder.tvContent = (TextView)convertView.findViewById(R.id.tv_msg_content);
				holder.btnDelete = (Button)convertView.findViewById(R.id.btn_delete_msg);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			final IMMessage msg = searchMsgDataList.get(position);
			if(msg.isReaded()){
				holder.ivStatus.setVisibility(View.INVISIBLE);
			}else{
				holder.ivStatus.setVisibility(View.VISIBLE);
			}
			holder.tvCategory.setText(msg.getCateName());
			holder.tvTitle.setText(msg.getTitle());
			holder.tvSendTime.setText(msg.getSendTime());
			holder.tvContent.setText(msg.getContent());
			
			holder.btnDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					readyToShowDeleteDialog(msg);
				}
			});
			
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!msg.isReaded()){
						msg.setReaded(true);
						finalDb.update(msg);
						searchMsgAdapter.notifyDataSetChanged();
						msgAdapter.notifyDataSetChanged();
					}
					//进入详细界面
					Intent mIntent = new Intent(getActivity(),MsgDetailActivity.class);
					mIntent.putExtra(MsgDetailActivity.KEY_EXTRA_MSG_ID, msg.getMsgId());
					startActivity(mIntent);
				}
			});
			
			return convertView;
		}
		
		
		public class ViewHolder{
			ImageView ivStatus;
			TextView tvCategory;
			TextView tvTitle;
			TextView tvSendTime;
			TextView tvContent;
			Button btnDelete;
		}
	}
	
	/**
	 * The positive button only cancels; the negative button deletes the message from the database
	 * and from both lists, then redraws both.
	 */
	private void readyToShowDeleteDialog(final IMMessage msg){
		new AlertDialog.Builder(getActivity()).setMessage("是否要删除此消息")
			.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.setNegativeButton("删除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finalDb.delete(msg);
					searchMsgDataList.remove(msg);
					msgDataList.remove(msg);
					msgAdapter.notifyDataSetChanged();
					searchMsgAdapter.notifyDataSetChanged();
				}
			})
			.create()
			.show();
	}
	
	@Override
	public void onMessageReceived(CChatMessage message) {
		// A null message or null content goes only to the base class.
		if(message == null || message.getContent() == null){
			super.onMessageReceived(message);
			return;
		}
		CChatMessage.MsgContentRsp msgContentRsp = message.getContent();
		if(msgContentRsp != null){
			//插入本地数据库
			IMMessage imMessage = new IMMessage();
			imMessage.copyValue(getActivity(), message);
			finalDb.save(imMessage);
			//判断是否在当前消息列表中
			String cateName = msgContentRsp.getProducename();
			// The message is always saved, but it is listed only when there is no category or its
			// product name equals, ignoring case, the category name or the parent category name.
			// receivedCount keeps page offsets right: with 20 loaded and 1 received the list holds
			// 21, and the next page still starts at 20.
			if(category == null 
					|| cateName.equalsIgnoreCase(category.getName()) 
					|| cateName.equalsIgnoreCase(category.getParentCateName())){
				msgDataList.add(0, imMessage);
				receivedCount++;
				msgAdapter.notifyDataSetChanged();
			}
		}
		super.onMessageReceived(message);
	}
	
	
	public IMMessage getIMMsgFromCChatMsg(CChatMessage message ){
		
		return new IMMessage();
	}
	
	@Override
	public void onGetHistorySuccessful(HistoryRecordModel history) {
		super.onGetHistorySuccessful(history);
	}
	
	@Override
	public void onGetHistoryFailed(Exception e) {
		super.onGetHistoryFailed(e);
	}

	/**
	 * Called by the list when it needs more rows. It queries on the calling thread, filters by
	 * category only, and sends 1 so the footer closes before the redraw.
	 */
	@Override
	public void more() {
		int startIndex = msgDataList.size() - receivedCount;
		int size = 20;
		List<IMMessage> msgList;
		if(category == null){
			msgList = finalDb.findAllByWhere(IMMessage.class, null, "timestamp", startIndex+","+size);
		}else{
			//判断是否是父菜单
			if(StringUtils.GetInstance(getActivity()).IsEmpty(category.getParentCateId())){
				msgList = finalDb.findAllByWhere(IMMessage.class, "parentCateId='"+category.getCateId()+"'", "timestamp", startIndex+","+size);
			}else{
				msgList = finalDb.findAllByWhere(IMMessage.class, "cateId='"+category.getCateId()+"'", "timestamp", startIndex+","+size);
			}
		}
		if(msgList!=null && msgList.size()>0){
			msgDataList.addAll(msgList);
		}
		mHandler.sendEmptyMessage(1);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_layout:
				onButtonSearchLayout(v);
				break;
			default:
				break;
		}
	}
	
	/**
	 * The view is disabled while the panel opens, so repeated taps are ignored; finally enables it
	 * again even if opening throws.
	 */
	private void onButtonSearchLayout(View v) {
		if(v.isEnabled()){
			v.setEnabled(false);
			try {
				openSearchLayout();
			} catch (Exception e) {
				Log.e("MsgContentFragment", "onButtonSearchLayout Exception.", e);
			}finally{
				v.setEnabled(true);
			}
		}
	}
	
	public boolean isDisplaySearch(){
		return searchContentView.getVisibility()==View.VISIBLE;
	}
	
	/**
	 * Hides the panel and shows the title bar and list again; the search text and results stay
	 * until the next open.
	 */
	public void closeSearchLayout(){
		searchContentView.setVisibility(View.GONE);
		titleBar.setVisibility(View.VISIBLE);
		lvMsg.setVisibility(View.VISIBLE);
	}
	
	public void openSearchLayout(){
		// Setting empty text calls afterTextChanged, which starts no query for empty text, and the
		// results are then cleared here.
		etSearch.setText("");
		searchMsgDataList.clear();
		searchMsgAdapter.notifyDataSetChanged();
		titleBar.setVisibility(View.GONE);
		lvMsg.setVisibility(View.GONE);
		searchContentView.setVisibility(View.VISIBLE);
	}
}
