/*
 * Shows, grouped under their parent category, the categories that are not yet ordered or applied
 * for, and lets the user submit an apply request for each one. loadProducts reads the rows from
 * the local database on a worker thread and posts them to mHandler as message 10. The handler
 * passes them to readyToCheckCateList, which sorts and groups them on another thread and posts the
 * result back as message 20. The handler then fills groupCateList and childCateListMap, which the
 * adapter reads. A successful apply request removes the row through a confirmation dialog. The
 * context is cast to Activity throughout, so the panel must live inside an Activity.
 */
package com.zenvator.coberim.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.db.StateCategoryDBHandler;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.StringUtil;

public class UnOrderedProductListPanel extends ExpandableListView implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener{

	/**
	 * Group headers in display order; each entry is also the key for its children in
	 * childCateListMap.
	 */
	private List<StateCategory> groupCateList;
	private Map<StateCategory, List<StateCategory>> childCateListMap;

	/**
	 * One single-entry map per group, in the same order as groupCateList, so a group can be
	 * removed by index in readyToShowApplyRem.
	 */
	private List<Map<StateCategory, List<StateCategory>>> categoryDataList;
	
	private UnorderProductAdapter adapter;
	
	private Context context;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the panel, so worker
	 * threads post here and the shared lists and adapter change only on that thread.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:{
				List<StateCategory> stateCateList = (List<StateCategory>) msg.obj;
				// A null or empty result leaves the current list unchanged.
				if(stateCateList!=null && stateCateList.size()>0){
					readyToCheckCateList(stateCateList);
				}
				break;}
							
			case 20:{				
				
				categoryDataList = (List<Map<StateCategory, List<StateCategory>>>) msg.obj;
				
				if(categoryDataList!=null && categoryDataList.size()>0){
					
					List<StateCategory> cateList = new ArrayList<StateCategory>();
					Map<StateCategory, List<StateCategory>> cateMap = new HashMap<StateCategory, List<StateCategory>>();
					
					// Each map from readyToCheckCateList holds exactly one parent key, so walking
					// the keys appends groups in sorted order; cateMap is a HashMap with no order,
					// which is why a separate list is built.
					for (Map<StateCategory, List<StateCategory>> tmpCateMap : categoryDataList) {
						
						cateMap.putAll(tmpCateMap);
						Iterator<StateCategory> it = tmpCateMap.keySet().iterator();
						
						while(it.hasNext()){
							StateCategory cate = it.next();
							cateList.add(cate);
						}						
					}
					
					// On later loads the existing collections are cleared and refilled in place
					// rather than replaced.
					if(groupCateList==null)
						groupCateList = cateList;
					else{
						groupCateList.clear();
						groupCateList.addAll(cateList);
					}
					
					if(childCateListMap==null)
						childCateListMap = cateMap;
					else{
						childCateListMap.clear();
						childCateListMap.putAll(cateMap);
					}					
					
					adapter.notifyDataSetChanged();
				}
				break;
			}
			default:
				break;
			}
		}					
	};	

	public UnOrderedProductListPanel(Context context) {
		super(context);
		init(context);
	}
	
	public UnOrderedProductListPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void readyToCheckCateList(final List<StateCategory> cateList) {
		
		new Thread(){

			@Override
			public void run() {
				
				// Sorts the caller's list itself, by parent id and then by category id, so that
				// children of the same parent end up next to each other.
				Collections.sort(cateList, new Comparator<StateCategory>() {

					@Override
					public int compare(StateCategory lhs, StateCategory rhs) {
						
						String leftParentCateId = lhs.getParentCateId();
						String rightParentCateId = rhs.getParentCateId();
						
						if(!leftParentCateId.equalsIgnoreCase(rightParentCateId))
							return leftParentCateId.compareTo(rightParentCateId);
						
						return lhs.getCateId().compareTo(rhs.getCateId());
					}
				});
				
				List<Map<StateCategory, List<StateCategory>>> stateMapList = new ArrayList<Map<StateCategory, List<StateCategory>>>();
				
				StateCategory parentCategroy = null;
				List<StateCategory> tmpCateList = null;
								
				// Groups consecutive runs: sorted rows A1(P1), A2(P1), B1(P2) give group P1 with
				// [A1, A2], then the parent id changes at B1, so the state resets and group P2
				// with [B1] is built.
				for (StateCategory stateCate : cateList) {
					
					if(parentCategroy!=null && !stateCate.getParentCateId().equalsIgnoreCase(parentCategroy.getCateId())){
						parentCategroy = null;
						tmpCateList = null;
					}

					if(parentCategroy==null){
						// The group header is a new object holding only the parent id and parent
						// name copied from the child row.
						parentCategroy = new StateCategory();	
						parentCategroy.setCateId(stateCate.getParentCateId());
						parentCategroy.setName(stateCate.getParentCateName());
						
						Map<StateCategory, List<StateCategory>> tmpCateMap = new HashMap<StateCategory, List<StateCategory>>();
						
						tmpCateList = new ArrayList<StateCategory>();
						tmpCateMap.put(parentCategroy, tmpCateList);
						
						stateMapList.add(tmpCateMap);
					}
					tmpCateList.add(stateCate);
				}
				
				Message msg = mHandler.obtainMessage(20);
				msg.obj = stateMapList;
				mHandler.sendMessage(msg);
			}			
		}.start();
	}

	private void init(Context ctx) {
		
		context = ctx;
		init();
		
	}

	public void init(){
		
		adapter = new UnorderProductAdapter();	
		setAdapter(adapter);	
		setOnChildClickListener(this);
		setOnGroupClickListener(this);
	}
	
	public void loadProducts(){
		
		new Thread(){

			@Override
			public void run() {
				
				String orderCateIds = StateCategoryDBHandler.getInstance(context).getOrderedAndAppliedProductIds();
				
				FinalDb fb = FinalDb.create(context);
								
				List<StateCategory> cateList = null;
								
				// With no ordered or applied ids, every category is loaded; otherwise the id
				// string is placed inside "not in (...)", so it must already be a comma-separated
				// list that is valid in SQL.
				if(StringUtil.IsEmpty(orderCateIds))
					cateList = fb.findAll(StateCategory.class);
				else 
					cateList = fb.findAllByWhere(StateCategory.class, "cateId not in (" + orderCateIds + ")");
				
				Message msg = mHandler.obtainMessage(10);
				msg.obj = cateList;
				mHandler.sendMessage(msg);
			}
			
		}.start();
		
	}
	
	/**
	 * Reads the outer panel's lists directly; only getGroupCount tolerates data that is not loaded
	 * yet.
	 */
	public class UnorderProductAdapter extends BaseExpandableListAdapter {

		private LayoutInflater inflater = LayoutInflater.from(context);
		ProgressDialog pd;
		
		@Override
		public int getGroupCount() {
			return groupCateList==null? 0 : groupCateList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Assumes that every group key has a child list, which holds because message 20 fills
			// both structures from the same maps.
			return childCateListMap.get(groupCateList.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupCateList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childCateListMap.get(groupCateList.get(groupPosition)).get(childPosition);
		}

		/**
		 * Ids are positions and not stable, so the list rebinds rows by position after a removal.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group_listview_item, null);
			}
					
			TextView tvCateTitle = (TextView)convertView.findViewById(R.id.tv_group_cate_title);
			StateCategory category = (StateCategory)getGroup(groupPosition);
			tvCateTitle.setText(category==null? "" : category.getName());
			
			ImageView ivExpandIcon = (ImageView)convertView.findViewById(R.id.iv_arrow_right);
			if(isExpanded)
				ivExpandIcon.setBackgroundResource(R.drawable.ic_listitem_arrow_down);
			else
				ivExpandIcon.setBackgroundResource(R.drawable.ic_listitem_arrow_right);
			
			return convertView;
		}


		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			// Recycled child rows keep their views in a ViewHolder tag to avoid repeated
			// findViewById calls.
			ViewHolder holder;
			if(convertView==null){
				
				holder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.product_listview_item, parent, false);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.btnApplyStatus = (Button) convertView.findViewById(R.id.btn_apply_status);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final StateCategory cate = (StateCategory) getChild(groupPosition, childPosition);
			holder.tvTitle.setText(cate.getName());
			
			String applyStatus;
			// Maps the stored status to the button label: OK and Applied each get their own label,
			// and any other value shows the prompt to apply.
			ApplyStatus status = ApplyStatus.ToApplyStatus(cate.getApplyStatus());
			switch(status){
			case OK:
				applyStatus = "已经申请";
				break;
				
			case Applied:
				applyStatus = "正在申请";
				break;
			default:
				applyStatus =  "点击申请";
			}
			
			holder.btnApplyStatus.setText(applyStatus);
		
			// The click listener is rebound on every bind because recycled rows change position
			// and category.
			final int groupPos = groupPosition;
			final int childPos = childPosition;
			holder.btnApplyStatus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					readyToSubmitApply(groupPos, childPos, cate);
				}
			});
			return convertView;
		}
		
		/**
		 * Shows the progress dialog, sends the request on a worker thread and posts each outcome
		 * to mHandler. An empty status code and unlisted codes give the same retry toast, "404"
		 * gives the user-not-found toast, and "200" marks the category as Applied before
		 * confirming.
		 */
		protected void readyToSubmitApply(final int groupPos, final int childPos, final StateCategory cate) {
			
			showRemDialog();
			new Thread(){

				@Override
				public void run() {
					
					NetworkUtil networkUtil = new NetworkUtil(); 
					String tel = SettingUtils.getInstance(context).getTelephoneNumber();
					
					String channel = cate.getCateId();
					String channelName = cate.getName();
					
					final String statusCode = networkUtil.addChannel(tel, channel, channelName);
					
					if(StringUtil.IsEmpty(statusCode)){
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(context, "申请失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						});						
						
					}else if("200".equalsIgnoreCase(statusCode)){
						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								
								hideRemDialog();
								
								// A failed local save is only printed; the finally block still
								// sets RESULT_OK and shows the confirmation, so the row is removed
								// either way.
								try{
									cate.setApplyStatus(ApplyStatus.Applied.GetValue());
									StateCategoryDBHandler.getInstance(context).saveProduct(cate);
								}catch(Exception e){
									e.printStackTrace();
								}finally{	
									((Activity)context).setResult(Activity.RESULT_OK);
									readyToShowApplyRem(groupPos, childPos, cate);									
								}
							}
						});					
											
					}
					else if("404".equalsIgnoreCase(statusCode)){
						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								
								hideRemDialog();								
								Toast.makeText(context, "申请失败，用户不存在", Toast.LENGTH_SHORT).show();
							}
						});
					}
					else {
						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(context, "申请失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						});
					}
					
				}
				
			}.start();
			
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		public class ViewHolder {
			TextView tvTitle;
			Button btnApplyStatus;
		}
		
		private void showRemDialog(){
			
			// Shows a dialog only when the activity is not finishing and none is already up, so
			// overlapping submits share one dialog.
			if(!((Activity)context).isFinishing() && (pd==null || !pd.isShowing()))
				pd = ProgressDialog.show(context, "", "");
		}
		
		private void hideRemDialog(){
			
			if(pd!=null && pd.isShowing()){
				pd.cancel();
				// Clearing pd lets the next showRemDialog create a fresh dialog.
				pd = null;
			}
		}
		
		private void readyToShowApplyRem(final int groupPos, final int childPos, final StateCategory cate){
			
			String message = String.format("申请开通%1$s已提交到服务器，我们会尽快给您开通，如有疑问，请尽快拨打免费客服电话（400-0000-000）.", cate.getName());
			AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(message)
				.setNeutralButton("好", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Uses the positions captured when the row was bound. Removing the last
						// child also drops the group from all three structures, and
						// categoryDataList is removed by index, which relies on it matching
						// groupCateList's order.
						StateCategory groupCategory = groupCateList.get(groupPos);
						List<StateCategory> cateList = childCateListMap.get(groupCategory); 
						cateList.remove(cate);
						
						if(cateList.size()==0){
							
							categoryDataList.remove(groupPos);
							groupCateList.remove(groupCategory);
							childCateListMap.remove(groupCategory);
						}
						
						notifyDataSetChanged();
					}
				}).create();
				
			// Not cancelable, so the dialog closes only through the button, and the row removal
			// always runs when it is dismissed.
			dialog.setCancelable(false);
			
			// The dialog is not shown if the activity is already finishing.
			if(dialog!=null && !((Activity)context).isFinishing() && !dialog.isShowing()){
				
				dialog.show();
			}
			
		}
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		
		// Returning false keeps the default expand and collapse behaviour.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		// Returning false adds no handling; applying is started only from the row's button.
		return false;
	}
}
