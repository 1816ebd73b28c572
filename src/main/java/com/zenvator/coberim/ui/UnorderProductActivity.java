/*
 * Lists the categories whose stored apply status is None, grouped under sticky headers by parent
 * category, and lets the user apply for one. A worker thread reads the rows from the local FinalDb
 * store and hands them to mHandler. mHandler then fills dataList, the one list shared by the
 * adapter, the handler and the dialog callback, and all of them change it only on the main thread.
 * Tapping an item's button sends the application over the network from a second thread and posts
 * the outcome back through mHandler. On success it marks the row Applied, sets RESULT_OK and, once
 * the user confirms the dialog, drops the row from the list.
 */
package com.zenvator.coberim.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.StringUtil;

public class UnorderProductActivity extends BaseActivity {
	private static final String TAG=UnorderProductActivity.class.getSimpleName();
	@ViewInject(id = R.id.lv_unorder_product)
	StickyListHeadersListView lvUnorderProduct;

	/**
	 * Rows shown by the adapter; every change to it must be followed by refreshHeaderInfo and then
	 * notifyDataSetChanged, or the section arrays point at stale positions.
	 */
	private List<StateCategory> dataList = new ArrayList<>();
	
	private UnorderProductAdapter adapter;		//listview适配器

	/**
	 * Progress dialog shown while an application request runs; null whenever nothing is showing.
	 */
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unorder_product);
		init();
	}
	
	private void init() {
		findViewById(R.id.btn_menu_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UnorderProductActivity.this.finish();
			}
		});
		
		adapter=new UnorderProductAdapter();
		lvUnorderProduct.setAdapter(adapter);
		lvUnorderProduct.setEmptyView(findViewById(R.id.empty_view));
		
		readyToLoadMenuData();
	}
	
	/**
	 * Runs the database query off the main thread and delivers the result as a what=0 message,
	 * because the adapter may only be touched on the main thread.
	 */
	private void readyToLoadMenuData() {
		new Thread() {
			@Override
			public void run() {
				FinalDb fb = FinalDb.create(UnorderProductActivity.this);
				List<StateCategory> cateList = fb.findAllByWhere(StateCategory.class,"applyStatus="+ApplyStatus.None.GetValue());
				Message msg = mHandler.obtainMessage(0);
				msg.obj = cateList;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Created as an activity field, so it is bound to the main thread's looper and every message
	 * and posted Runnable runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					List<StateCategory> cateList = (List<StateCategory>) msg.obj;
					// An empty or null result leaves dataList as it was rather than clearing it,
					// so the empty view stays up only when nothing was ever loaded.
					if (cateList != null && cateList.size() > 0) {
						dataList.clear();
						dataList.addAll(cateList);
						adapter.refreshHeaderInfo();
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
	};
	
	/**
	 * The guard keeps a second dialog from stacking over a visible one and avoids showing a window
	 * on a finishing activity.
	 */
	private void showRemDialog() {
		if (!isFinishing() && (pd == null || !pd.isShowing())) {
			pd = ProgressDialog.show(this, "", "");
		}
	}

	private void hideRemDialog() {
		if (pd != null && pd.isShowing()) {
			pd.cancel();
			pd = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any open progress dialog before the activity goes away, so its window is not
		// left attached.
		hideRemDialog();
		super.onDestroy();
	}

	public class UnorderProductAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{
		private LayoutInflater inflater;
		/**
		 * Start position of each header group in dataList, in ascending order; null while the list
		 * is empty.
		 */
		private int[] sectionIndices;
		/**
		 * First character of each group's parent name, one per entry in sectionIndices.
		 */
		private String[] sectionLetters;

		public UnorderProductAdapter(){
			inflater=LayoutInflater.from(UnorderProductActivity.this);
			refreshHeaderInfo();
		}

		/**
		 * Order matters: getStartingLetters reads the sectionIndices just computed.
		 */
		public void refreshHeaderInfo()
		{
			sectionIndices=getSectionIndices();
			sectionLetters=getStartingLetters();
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		private String[] getStartingLetters(){
			String[] res=null;
			if(sectionIndices==null||sectionIndices.length==0)
			{
				res=null;
			}
			else
			{
				res = new String[sectionIndices.length];
				for (int i = 0; i < sectionIndices.length; i++)
				{
					res[i] = dataList.get(sectionIndices[i]).getParentCateName().substring(0, 1);
				}
			}
			return res;
		}

		/**
		 * A new section starts wherever the parent id differs, ignoring case, from the previous
		 * row's, so only adjacent runs merge. For parent ids A, A, B, B, A the result is {0, 2,
		 * 4}.
		 */
		private int[] getSectionIndices(){
			int[] res = null;
			if (getCount() <= 0)
			{
				res = null;
			}
			else
			{
				ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
				String lastFirstChar = dataList.get(0).getParentCateId();
				sectionIndices.add(0);
				for (int i = 1; i < dataList.size(); i++)
				{
					if (!dataList.get(i).getParentCateId().equalsIgnoreCase(lastFirstChar))
					{
						lastFirstChar = dataList.get(i).getParentCateId();
						sectionIndices.add(i);
					}
				}

				res = new int[sectionIndices.size()];
				for (int i = 0; i < sectionIndices.size(); i++)
				{
					res[i] = sectionIndices.get(i);
				}
			}
			return res;
		}

		@Override
		public int getCount() {
			return dataList==null?0:dataList.size();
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
			ViewHolder holder=null;
			if(convertView==null){
				holder=new ViewHolder();
				convertView=inflater.inflate(R.layout.product_listview_item, parent, false);
				
				holder.tvTitle=(TextView)convertView.findViewById(R.id.tv_title);
				holder.btnApplyStatus=(Button)convertView.findViewById(R.id.btn_apply_status);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			
			// The final row is captured by the click listener below, which is reassigned on each
			// bind, so a recycled view never applies for the row it showed before.
			final StateCategory cate=dataList.get(position);
			holder.tvTitle.setText(cate.getName());
			
			String applyStatus="";
			ApplyStatus status=ApplyStatus.ToApplyStatus(cate.getApplyStatus());
			switch (status) {
			case Applied:
				applyStatus="正在申请";
				break;
			case OK:
				applyStatus="已经申请";
				break;
			default:
				applyStatus="点击申请";
				break;
			}
			holder.btnApplyStatus.setText(applyStatus);
			holder.btnApplyStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					readyToSubmitApply(cate);
				}
			});
			return convertView;
		}

		/**
		 * Outcomes by status code: an empty result or any code other than 200 or 404 gives the
		 * generic failure toast, 404 reports a missing user, and 200 updates the row. Each branch
		 * hides the progress dialog on the main thread.
		 */
		protected void readyToSubmitApply(final StateCategory cate) {
			showRemDialog();
			new Thread(){
				public void run() {
					NetworkUtil networkUtil=new NetworkUtil();
					String tel=SettingUtils.getInstance(UnorderProductActivity.this).getTelephoneNumber();
					String channel=cate.getCateId();
					String channelName=cate.getName();
					final String statusCode=networkUtil.addChannel(tel, channel, channelName);
					if(StringUtil.IsEmpty(statusCode)){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(UnorderProductActivity.this, "申请失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						});
					}else if("200".equalsIgnoreCase(statusCode)){//申请成功
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								try {
									cate.setApplyStatus(ApplyStatus.Applied.GetValue());
									FinalDb fb = FinalDb.create(UnorderProductActivity.this);
									fb.update(cate);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// In finally so the caller still gets RESULT_OK and the
									// confirmation dialog even if the local update throws.
									UnorderProductActivity.this.setResult(RESULT_OK);
									readyToShowApplyRem(cate);
								}
							}
						});
					}else if("404".equalsIgnoreCase(statusCode)){//申请失败,用户不存在
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(UnorderProductActivity.this, "申请失败，用户不存在", Toast.LENGTH_SHORT).show();
							}
						});
					}else{//申请失败,其他原因
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(UnorderProductActivity.this, "申请失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						});
					}
				};
			}.start();
		}

		/**
		 * The dialog cannot be cancelled, so its single button is the only way out. That button
		 * removes the now-applied row, which no longer has status None, and rebuilds the sections.
		 */
		private void readyToShowApplyRem(final StateCategory cate) {
			String message=String.format("申请开通%1$s已提交到服务器，我们会尽快给您开通，如有疑问，请尽快拨打免费客服电话（400-0000-000）.", cate.getName());
			AlertDialog dialog=new AlertDialog.Builder(UnorderProductActivity.this)
					.setMessage(message)
					.setNeutralButton("好", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dataList.remove(cate);
							refreshHeaderInfo();
							notifyDataSetChanged();
						}
					})
					.create();
			dialog.setCancelable(false);
			if (dialog != null && !isFinishing() && !dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		public Object[] getSections() {
			return sectionLetters;
		}

		/**
		 * Clamps out-of-range sections to the first or last one; with sectionIndices {0, 3, 7},
		 * section 5 becomes 2 and returns 7.
		 */
		@Override
		public int getPositionForSection(int section) {
			if (section >= sectionIndices.length)
				section = sectionIndices.length - 1;
			else if (section < 0) section = 0;
			return sectionIndices[section];
		}

		/**
		 * Returns the section whose start is the last one not above the position. With {0, 3, 7},
		 * position 5 stops at i=2 (5 < 7) and returns 1, while position 8 finds no larger start
		 * and returns 2.
		 */
		@Override
		public int getSectionForPosition(int position) {
			for (int i = 0; i < sectionIndices.length; i++)
			{
				if (position < sectionIndices[i]) return i - 1;
			}
			return sectionIndices.length - 1;
		}

		//下面为附加的方法
		@Override
		public View getHeaderView(int position, View convertView,
								  ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null)
			{
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.header_view_layout, parent, false);
				holder.tvHeader = (TextView) convertView.findViewById(R.id.tv_header);
				convertView.setTag(holder);
			}
			else
			{
				holder = (HeaderViewHolder) convertView.getTag();
			}
			//set header text as the parent category name
			String headerText = dataList.get(position).getParentCateName();
			holder.tvHeader.setText(headerText);
			return convertView;
		}

		/**
		 * Rows sharing a parent id get one header. This matches the grouping in getSectionIndices
		 * only when ids differ by more than letter case.
		 */
		@Override
		public long getHeaderId(int position){
			//headers are grouped by parent category id
			return Integer.parseInt(dataList.get(position).getParentCateId());
		}

		/**
		 * Maps a position to the first row of its group; with {0, 3, 7}, position 5 gives 3.
		 */
		public int getSectionStart(int itemPosition){
			return getPositionForSection(getSectionForPosition(itemPosition));
		}

		//基本的viewHolder
		class HeaderViewHolder
		{
			TextView tvHeader;
		}

		public class ViewHolder{
			TextView tvTitle;
			Button btnApplyStatus;
		}
	}
}
