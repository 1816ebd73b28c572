/*
 * Lists the product categories stored locally with an applied status. readyToLoadMenuData queries
 * the FinalDb table on a background thread and posts the result to mHandler with what = 0. The
 * handler runs on the main thread and either copies the rows into dataList and refreshes
 * ApplyProductAdapter, or shows a reminder dialog when nothing was found. dataList is shared by
 * the handler and the adapter.
 */
package com.zenvator.coberim.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.StateCategory;

public class ApplyProductActivity extends BaseActivity {

	private final static String TAG=ApplyProductActivity.class.getSimpleName();
	/**
	 * Filled from layout id lv_apply_product by the ViewInject annotation rather than by a
	 * findViewById call.
	 */
	@ViewInject(id=R.id.lv_apply_product)
	ListView lvApplyProduct;
	private List<StateCategory> dataList=new ArrayList<StateCategory>();
	private ApplyProductAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_product);
		
		init();
	}
	
	private void init(){
		findViewById(R.id.btn_menu_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		adapter=new ApplyProductAdapter();
		
		lvApplyProduct.setAdapter(adapter);
		
		readyToLoadMenuData();
	}
	
	
	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * may change views and dataList.
	 */
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 0:
				List<StateCategory> cateList=(List<StateCategory>)msg.obj;
				
				// A null or empty result leaves the old list as it is and shows the reminder
				// instead; for example zero matching rows leads to the dialog, whose button closes
				// the activity.
				if(cateList!=null && cateList.size()>0){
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
			
			
			super.handleMessage(msg);
		}
		
		
		
	};
	
	private void readyToLoadMenuData(){
		new Thread(){

			@Override
			public void run() {
				FinalDb db=FinalDb.create(ApplyProductActivity.this);
				// The where clause joins the column name to the Applied status value, so only rows
				// stored with that value are returned.
				List<StateCategory> cateList=db.findAllByWhere(StateCategory.class, "applyStatus="+ApplyStatus.Applied.GetValue());
				
				// What code 0 is the only one handleMessage acts on; any other code is ignored.
				Message msg=mHandler.obtainMessage(0);
				msg.obj=cateList;
				mHandler.sendMessage(msg);
				
				super.run();
			}
			
			
			
		}.start();
	}
	
	private void readyToShowApplyRem(){
		
		String message=String.format("您还没有申请任何产品，如果申请产品，请到'未订阅'中申请.");
		AlertDialog newVersionDialog=new AlertDialog.Builder(ApplyProductActivity.this)
		.setMessage(message)
		.setNeutralButton("好", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create();
		
		// Not cancelable, so the only way out is the button, which finishes the activity.
		newVersionDialog.setCancelable(false);
		// Skipped when the activity is already finishing, because showing a dialog on a closing
		// window can throw.
		if(newVersionDialog!=null && !isFinishing() && !newVersionDialog.isShowing()){
			newVersionDialog.show();
		}
	}
	
	public class ApplyProductAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		public ApplyProductAdapter(){
			inflater=LayoutInflater.from(ApplyProductActivity.this);
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Row count follows dataList, and getItem reads the same list, so positions always
			// match.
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
				// Rows are inflated once and their views cached in a ViewHolder tag. Recycled rows
				// reuse that tag, so the status button hidden here stays hidden in every row.
				convertView=inflater.inflate(R.layout.product_listview_item, parent,false);
				holder.tvTitle=(TextView) convertView.findViewById(R.id.tv_title);
				holder.btnApplyStatus=(Button) convertView.findViewById(R.id.btn_apply_status);
				holder.btnApplyStatus.setVisibility(View.GONE);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			StateCategory cate=(StateCategory)dataList.get(position);
			
			holder.tvTitle.setText(cate.getName());
			
			return convertView;
		}
		
		public class ViewHolder{
			TextView tvTitle;
			Button btnApplyStatus;
		}
	}
	
}
