/*
 * Lists the titles of products the current user has applied for. loadProducts reads them from the
 * database on a new thread and posts them to a handler. The handler replaces the shown data and
 * refreshes the adapter, or shows a one-button notice when the list is null or empty. addData
 * appends a category without refreshing the view. The adapter reads the same dataList field that
 * both paths change.
 */
package com.zenvator.coberim.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.StateCategoryDBHandler;
import com.zenvator.coberim.util.SettingUtils;

import java.util.ArrayList;
import java.util.List;

import org.brileno.lib.bean.StateCategory;

/** 
 * 产品申请列表
 */
public class ApplyOrderProductListPanel extends ListView {
	private Context ctx;
	private ApplyProductAdapter adapter;
	private User self;
	/**
	 * Created during field initialization, so it runs on the looper of the thread that constructs
	 * the view, normally the main thread, where adapter and dialog updates must happen.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// product list loaded
			case 20:
				List<StateCategory> cateList = (List<StateCategory>) msg.obj;
				if(cateList != null && cateList.size() > 0){
					// Replaces the old entries instead of appending, so a reload never duplicates
					// rows.
					dataList.clear();
					dataList.addAll(cateList);
					
					adapter.notifyDataSetChanged();
					
				}else{
					readyToShowApplyRem();
				}
				break;
			default:
				break;
			}
		};
	};
	public ApplyOrderProductListPanel(Context context) {
		super(context);
		init(context);
	}
	
	public ApplyOrderProductListPanel(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		ctx = context;
		self = SettingUtils.getInstance(ctx).getCurrentUser();
		adapter = new ApplyProductAdapter();
		setAdapter(adapter);
	}

	private List<StateCategory> dataList = new ArrayList<StateCategory>();
	
	public void addData(StateCategory cate){
		boolean isContain = false;
		for(StateCategory tmpCate: dataList){
			// Entries match by category id, ignoring case. A category whose id is already present
			// is dropped, and the caller must notify the adapter for additions to appear.
			if(tmpCate.getCateId().equalsIgnoreCase(cate.getCateId())){
				isContain = true;
				break;
			}
		}
		
		if(!isContain){
			dataList.add(cate);
		}
	}
	
	public void loadProducts(){
		new Thread(){
			public void run() {
				List<StateCategory> cateList = StateCategoryDBHandler.getInstance(ctx).getApplyOrderProductList();
				// Message code 20 is the one handleMessage treats as a loaded list, and the list
				// travels in msg.obj.
				Message msg = mHandler.obtainMessage(20);
				msg.obj = cateList;
				mHandler.sendMessage(msg);
			};
		}.start();
	}
	
	
	private void readyToShowApplyRem() {
		String message = String.format("您还没有申请任何产品，如果申请产品，请到'申请订阅'中申请.");
        AlertDialog dialog = new AlertDialog.Builder(ctx)
        .setMessage(message)
        .setNeutralButton("好", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
        .create();
        dialog.setCancelable(false);
        // ctx must be an Activity here, and the dialog is shown only while that Activity is not
        // finishing.
        if(dialog != null && !((Activity)ctx).isFinishing() && !dialog.isShowing())
        	dialog.show();
	}
	
	public class ApplyProductAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		public ApplyProductAdapter(){
			inflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() {
			return dataList==null ? 0 : dataList.size();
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
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.product_listview_item, parent, false);
				
				holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
				holder.btnApplyStatus = (Button)convertView.findViewById(R.id.btn_apply_status);
				// The status button is hidden once, when a row view is inflated; reused rows keep
				// that state.
				holder.btnApplyStatus.setVisibility(View.GONE);
				convertView.setTag(holder);
			}else
				holder = (ViewHolder)convertView.getTag();
			
			StateCategory cate = dataList.get(position);
			holder.tvTitle.setText(cate.getName());
			
			return convertView;
		}
		
		public class ViewHolder{
			TextView tvTitle;
			Button btnApplyStatus;
		}
		
	}
}
