/*
 * A ListView of subscribed products, one title per row. Both loads run on a new thread and pass
 * their list to mHandler, which replaces dataList and refreshes the adapter on the handler's
 * thread. readyToLoadProductFromServer first writes the server's subscriptions into the local
 * database, then always calls loadProducts, so the shown list comes from the database either way.
 */
package com.zenvator.coberim.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.bean.OrderedProductResponse;
import com.zenvator.coberim.bean.OrderedProductResponse.OrderedProduct;
import com.zenvator.coberim.db.StateCategoryDBHandler;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;

import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.SettingUtil;

/**
 * 已订阅产品列表：本地已订阅的产品，并可从服务器同步用户的订阅。
 */
public class OrderedProductListPanel extends ListView {
	private Context ctx;
	private final List<StateCategory> dataList = new ArrayList<StateCategory>();
	private ArrayAdapter<StateCategory> adapter;

	/**
	 * A Handler made without a Looper is bound to the thread that creates the panel, so list
	 * changes happen there and not on the worker threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dataList.clear();
			dataList.addAll((List<StateCategory>) msg.obj);
			adapter.notifyDataSetChanged();
		}
	};

	public OrderedProductListPanel(Context context) {
		super(context);
		init(context);
	}

	public OrderedProductListPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		ctx = context;
		// Layout resource 0 is never inflated because getView supplies its own row layout.
		adapter = new ArrayAdapter<StateCategory>(context, 0, dataList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(ctx).inflate(R.layout.product_listview_item, parent, false);
					// The apply-status button is hidden only when a row is first inflated;
					// recycled rows keep it hidden.
					convertView.findViewById(R.id.btn_apply_status).setVisibility(View.GONE);
				}
				((TextView) convertView.findViewById(R.id.tv_title)).setText(getItem(position).getName());
				return convertView;
			}
		};
		setAdapter(adapter);
	}

	public void loadProducts() {
		new Thread() {
			public void run() {
				mHandler.sendMessage(mHandler.obtainMessage(0, StateCategoryDBHandler.getInstance(ctx).getOrderedProductList()));
			}
		}.start();
	}

	/**
	 * 同步服务器上的订阅；服务器返回产品时才重置本地订阅标记。
	 */
	public void readyToLoadProductFromServer() {
		new Thread() {
			public void run() {
				String uid = SettingUtil.GetInstance().GetUserId(ctx);
				Object response = new FinalHttp().getSync("http://push.example/GetUserInfo.ashx?handphone=" + uid);
				try {
					OrderedProductResponse rsp = response == null ? null
							: new Gson().fromJson(response.toString(), OrderedProductResponse.class);
					if (rsp != null && rsp.getProduce() != null && rsp.getProduce().size() > 0) {
						StateCategoryDBHandler handler = StateCategoryDBHandler.getInstance(ctx);
						// Local subscription marks are reset before the loop re-marks each product
						// the server returned.
						handler.resetAllOrderedProducts();
						FinalDb fb = FinalDb.create(ctx);
						for (OrderedProduct prod : rsp.getProduce()) {
							StateCategory cate = fb.findById(prod.getId(), StateCategory.class);
							// A product unknown locally is saved under the fixed parent id "-1000"
							// named "Other", then marked subscribed like the rest.
							if (cate == null) {
								cate = new StateCategory();
								cate.setCateId(prod.getId());
								cate.setName(prod.getName());
								cate.setParentCateId("-1000");
								cate.setParentCateName("其他");
								fb.save(cate);
							}
							cate.setApplyStatus(ApplyStatus.OK.GetValue());
							handler.saveProduct(cate);
						}
					}
				} catch (Exception e) {
					// Errors are only printed; loadProducts below still runs and shows the local
					// list.
					e.printStackTrace();
				}
				loadProducts();
			}
		}.start();
	}
}
