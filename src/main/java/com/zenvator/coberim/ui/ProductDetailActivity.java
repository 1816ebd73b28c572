/*
 * Lists the products of one category chosen by the "Type" intent extra, loaded from the local
 * FinalDb on a worker thread and handed to the main thread as mHandler message 10. A header row
 * opens an overlay search list whose query runs on each text change. Both lists use
 * ProductDetailAdapter; each row shows a color kept in the "colorArray" preferences under the
 * product name. Its book button sends an apply request over the network, and on a "200" reply the
 * product is saved as applied. initSearchContentView must create searchMsgAdapter before message
 * 10 is handled, because the handler uses it.
 */
package com.zenvator.coberim.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.db.StateCategoryDBHandler;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.StringUtil;

public class ProductDetailActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private List<StateCategory> searchMsgDataList;
	private ProductDetailAdapter searchMsgAdapter;
	private List<StateCategory> dataList;
	private ProductDetailAdapter adapter;
	private List<StateCategory> groupCateList;
	private Map<StateCategory, List<StateCategory>> childCateListMap;
	private List<Map<StateCategory, List<StateCategory>>> categoryDataList;
	private Button btnCancelSearch;
	private TextView search_text_id;
	private ListView lvSearch;
	private LinearLayout btnSearchLayout;
	private EditText etSearch;
	private View searchContentView;
	@ViewInject(click = "onButtonBackClick", id = R.id.btn_back)
	TextView btnBack;
	@ViewInject(id = R.id.tv_top_header_title)
	TextView tvTitle;
	@ViewInject(id = R.id.lv_product_List)
	ListView lv_product_List;
	private View headerView;
	private String keyboard;
	public static StateCategory category;
	private int typeValue = 0;
	private String[] arrColor = new String[] { "#DB7093", "#778899", "#5F9EA0",
			"#008000", "#40E0D0", "#20B2AA", "#48D1CC", "#FFA07A", "#9932CC",
			"#3CB371", "#FF6347", "#00CED1", "#F4A460", "#708090", "#228B22",
			"#DAA520", "#FA8072", "#708090", "#008080", "#6A5ACD", "#008B8B",
			"#FFA500", "#1E90FF", "#8B008B", "#2F4F4F" };

	@Override
	public void onCreate(Bundle save) {
		super.onCreate(save);
		setContentView(R.layout.main_tab_productndetail);
		Intent intent = getIntent();
		// Defaults to -1 when the extra is absent. No title is set in that case, and the query
		// looks for parentCateId "0".
		typeValue = intent.getIntExtra("Type", -1);
		init();
	}

	private void init() {
		// The null check keeps the header from being added to the list a second time if init runs
		// again.
		if (headerView == null) {
			headerView = LayoutInflater.from(this).inflate(
					R.layout.msg_content_header_view, null);
			lv_product_List.addHeaderView(headerView);
		}
		btnSearchLayout = (LinearLayout) headerView
				.findViewById(R.id.search_layout);
		btnSearchLayout.setOnClickListener(this);
		search_text_id = (TextView) headerView.findViewById(R.id.search_text_id);
		search_text_id.setText("搜索");
		searchContentView = findViewById(R.id.search_operation_layout);
		// dataList is still null here, so getCount returns 0 until message 10 supplies the list.
		adapter = new ProductDetailAdapter(dataList);
		lv_product_List.setAdapter(adapter);
		initSearchContentView();
		
		if (typeValue == 0) {
			tvTitle.setText("化工");
		} else if (typeValue == 1) {
			tvTitle.setText("油品");
		} else if (typeValue == 2) {
			tvTitle.setText("煤化工");
		} else if (typeValue == 3) {
			tvTitle.setText("化肥");
		} else if (typeValue == 4) {
			tvTitle.setText("橡塑");
		}
		loadProducts();
	}

	/**
	 * The handler is created on the main thread while the activity is built, so handleMessage runs
	 * there. Only what == 10 is acted on.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10: {
				List<StateCategory> stateCateList = (List<StateCategory>) msg.obj;
				// Both fields point at the same list object, so the main and search adapters start
				// from identical data.
				searchMsgDataList = stateCateList;
				dataList = stateCateList;
				
				// 为每个产品分配一个随机颜色并保存
				SharedPreferences MycolorArray = getSharedPreferences("colorArray", MODE_PRIVATE);
				if (MycolorArray != null) {
					for (int i = 0; i < dataList.size(); i++) {
						// A color is assigned only the first time a name is seen, so each name
						// keeps its color across launches. Products that share a name share a
						// color.
						String mycolor = MycolorArray.getString(dataList.get(i).getName(), "");
						if (mycolor.equals("")) {
							SharedPreferences.Editor editor = MycolorArray.edit();
							// Math.random() is below 1, so q ranges from 0 to 24. For example, 0.5
							// * 25 = 12.5 gives index 12.
							int q = (int) (Math.random() * arrColor.length);
							editor.putString(dataList.get(i).getName(), arrColor[q]);
							editor.commit();
						}
					}
				} else {
					SharedPreferences.Editor editor = MycolorArray.edit();
					for (int i = 0; i < dataList.size(); i++) {
						int q = (int) (Math.random() * arrColor.length);
						editor.putString(dataList.get(i).getName(), arrColor[q]);
						editor.commit();
					}
				}
				adapter.setData(dataList);
				searchMsgAdapter.setData(searchMsgDataList);
				adapter.notifyDataSetChanged();
			}
			}
		}
	};

	/**
	 * Backs both the main list and the search list. It holds the list given by setData without
	 * copying it, and a caller must call notifyDataSetChanged for the ListView to redraw.
	 */
	public class ProductDetailAdapter extends BaseAdapter {
		private List<StateCategory> Mydata;
		ProgressDialog pd;

		public ProductDetailAdapter(List<StateCategory> dataList) {
			 super();
			 Mydata = dataList;
		}

		public void modifyNewMessage(IMMessage msg) {

		}

		public boolean hasObject(StateCategory cate) {
			return false;
		}

		public void setData(List<StateCategory> param) {
			Mydata = param;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView can be bound before any data arrives.
			return (Mydata != null) ? Mydata.size() : 0;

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
			// The usual view-holder pattern: a view is inflated only when none is recycled, and
			// its child views are cached in the tag.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ProductDetailActivity.this)
						.inflate(R.layout.item_product_detail, null);
				holder.product_title_id = (CircleView) convertView
						.findViewById(R.id.product_title_id);
				holder.analysis_title_id = (TextView) convertView
						.findViewById(R.id.analysis_title_id);
				holder.book_id = (TextView) convertView.findViewById(R.id.book_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SharedPreferences MycolorArray = getSharedPreferences("colorArray", MODE_PRIVATE);
			if (MycolorArray != null) {
				// An empty string means no color is stored for this name, and the background is
				// then not set.
				String mycolor = MycolorArray.getString(Mydata.get(position).getName(), "");
				if (!mycolor.equals("")) {
					holder.product_title_id.setBackgroundColor(Color.parseColor(mycolor));
				}
			}
			
			String title ="";
			try {
				// Cuts the name to 4 GB2312 units for the round badge. If the encoding throws, the
				// badge text stays empty.
				title = substring(Mydata.get(position).getName(), 4, "GB2312");
			} catch (Exception e) {
			}
			holder.product_title_id.setText(title);
			holder.analysis_title_id.setText(Mydata.get(position).getName());
			// Final copies are needed so the click listener can use the row's position and
			// product.
			final int index = position;
			final StateCategory cate = Mydata.get(position);
			holder.book_id.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					readyToSubmitApply(typeValue, index, cate);
				}

			});
			return convertView;
		}
		public class ViewHolder {
			CircleView product_title_id;
			TextView analysis_title_id;
			TextView book_id;
			
		}
		/**
		 * 处理点击申请任务
		 */
		protected void readyToSubmitApply(final int groupPos,
				final int childPos, final StateCategory cate) {
			// The progress dialog shows first. The network call runs on a new thread, and every
			// outcome is posted back through mHandler so that dialogs and toasts are touched only
			// on the main thread.
			showRemDialog();
			new Thread() {
				@Override
				public void run() {
					NetworkUtil networkUtil = new NetworkUtil();
					String tel = SettingUtils.getInstance(
							ProductDetailActivity.this).getTelephoneNumber();
					String channel = cate.getCateId();
					String channelName = cate.getName();
					String statusCode = networkUtil.addChannel(tel, channel,
							channelName);
					// The status is read as a string: empty means no answer, "200" success, "404"
					// an unknown user, and anything else a generic failure.
					if (StringUtil.IsEmpty(statusCode)) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(ProductDetailActivity.this,
										"申请失败，请稍后再试", Toast.LENGTH_SHORT)
										.show();
							}

						});
					} else if ("200".equalsIgnoreCase(statusCode)) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								hideRemDialog();
								try {
									// The status is set on the object before saving. finally runs
									// even if saving throws, so RESULT_OK and the confirmation
									// dialog still follow.
									cate.setApplyStatus(ApplyStatus.Applied.GetValue());
									StateCategoryDBHandler.getInstance(
											ProductDetailActivity.this)
											.saveProduct(cate);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									setResult(RESULT_OK);
									readyToShowApplyRem(groupPos, childPos,
											cate);
								}

							}

						});
					} else if ("404".equalsIgnoreCase(statusCode)) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(ProductDetailActivity.this,
										"申请失败，用户不存在", Toast.LENGTH_SHORT)
										.show();
							}

						});
					} else {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(ProductDetailActivity.this,
										"申请失败，请稍后再试", Toast.LENGTH_SHORT)
										.show();
							}

						});
					}
				}

			}.start();
		}

		private void showRemDialog() {
			if (ProductDetailActivity.this.isFinishing()) {
				return;
			}
			// One dialog is kept per adapter. A new one is shown only if none is visible, so
			// repeated taps do not stack dialogs.
			if (pd == null || !pd.isShowing()) {
				pd = ProgressDialog.show(ProductDetailActivity.this, "", "");
			}
		}

		private void hideRemDialog() {
			if (pd != null && pd.isShowing()) {
				pd.cancel();
				// Clearing the reference makes the next showRemDialog create a fresh dialog.
				pd = null;
			}
		}

		private void readyToShowApplyRem(int groupPos, int childPos,
				final StateCategory cate) {
			String message = String.format(
					"申请开通%1$s已提交到服务器，我们会尽快给您开通，如有疑问，请尽快拨打免费客服电话（400-000-0000）.",
					cate.getName());
			AlertDialog dialog = new AlertDialog.Builder(
					ProductDetailActivity.this).setMessage(message)
					.setNeutralButton("好", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			// The dialog cannot be cancelled by back or outside touches, only by its neutral
			// button.
			dialog.setCancelable(false);
			if (dialog == null || isFinishing()) {
				return;
			}
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
		/**
		 * @param text
		 *            原始字符串
		 * @param length
		 *            截取长度(一个汉字长度按2算的)
		 * @param encode编码方式
		 * @return
		 * @throws UnsupportedEncodingException
		 */
		public String substring(String text, int length, String encode)
				throws UnsupportedEncodingException {
			// Each character adds its byte length in the given encoding, and each single-byte
			// character also lowers the limit by one, so it effectively costs two. With length 4,
			// "化工原料" gives 2, 4, then 6 > 4, which stops at "化工". "AB化" gives A (1 ≤ 3), B (2 ≤
			// 2), then 4 > 2, which stops at "AB". A null text returns null.
			if (text != null) {
				int currentLength = 0;
				int maxleng = length;
				StringBuilder sb = new StringBuilder();
				for (char c : text.toCharArray()) {
					currentLength += String.valueOf(c).getBytes(encode).length;
					if (String.valueOf(c).getBytes(encode).length == 1)
						maxleng--;
					if (currentLength > maxleng)
						break;
					else
						sb.append(c);
				}
				return sb.toString();
			}
			return null;

		}

	}

	/**
	 * Sorts cateList in place by parentCateId, then by cateId, on a worker thread. Each run of
	 * equal parents becomes a single-entry map from a newly built parent StateCategory to its
	 * children, and the maps are sent as message 20. Every element needs a non-null parentCateId
	 * and cateId.
	 */
	protected void readyToCheckCateList(final List<StateCategory> cateList) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				{
					Collections.sort(cateList, new Comparator<StateCategory>() {

						@Override
						public int compare(StateCategory lhs, StateCategory rhs) {
							String leftParentCateId = lhs.getParentCateId();
							String rightParentCateId = rhs.getParentCateId();
							if (!leftParentCateId
									.equalsIgnoreCase(rightParentCateId)) {
								return leftParentCateId
										.compareTo(rightParentCateId);
							} else {
								return lhs.getCateId().compareTo(rhs.getCateId());
							}
						}
					});

					List<Map<StateCategory, List<StateCategory>>> stateMapList = new ArrayList<Map<StateCategory, List<StateCategory>>>();
					StateCategory parentCategroy = null;
					List<StateCategory> tmpCateList = null;
					for (StateCategory stateCate : cateList) {
						// Grouping relies on the sort order. Parents A, A, B give two maps, one
						// holding both A children and one holding the B child.
						if ((parentCategroy != null)
								&& !stateCate.getParentCateId().equalsIgnoreCase(
										parentCategroy.getCateId())) { // 发现不一样的父类目,
							// 说明找到了一个新的父类目
							parentCategroy = null;
							tmpCateList = null;
						}
						if (parentCategroy == null) {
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

					{ // 发送一个Message
						Message msg = mHandler
								.obtainMessage(20);
						msg.obj = stateMapList;
						mHandler.sendMessage(msg);
					}
				}
			}
		};
		thread.start();
	}

	private void initSearchContentView() {
		etSearch = (EditText) searchContentView.findViewById(R.id.et_search);
		btnCancelSearch = (Button) searchContentView
				.findViewById(R.id.btn_search_cancel);
		btnCancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearchLayout();
			}
		});
		lvSearch = (ListView) searchContentView.findViewById(R.id.lv_search_msg);
		searchMsgAdapter = new ProductDetailAdapter(searchMsgDataList);
		lvSearch.setAdapter(searchMsgAdapter);

		final Drawable drawable = getResources().getDrawable(
				R.drawable.ic_menu_search_n);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		// Typing hides the left search icon and clearing restores it. Each non-empty text is
		// stored in keyboard and starts a new query.
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (count != 0) {
					etSearch.setCompoundDrawables(null, null, null, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					etSearch.setCompoundDrawables(drawable, null, null, null);
				}
				final String endText = s.toString();
				if (StringUtils.GetInstance(ProductDetailActivity.this).IsEmpty(
						endText)) {
					// Empty text starts no query, so the search list keeps its previous results.
					return;
				}
				keyboard = endText;
				readyToStartQuery(endText);
			}
		});
	}

	/**
	 * Matches products of the current type (parentCateId is typeValue + 1) whose name contains the
	 * text. The pattern is built from keyboard as it is when the thread runs.
	 */
	private void readyToStartQuery(final String key) {
		new Thread() {
			@Override
			public void run() {
				FinalDb fb = FinalDb.create(ProductDetailActivity.this);
				// 转义单引号，避免搜索内容破坏SQL语句
				final String likeStr = "%" + keyboard.replace("'", "''") + "%";
				final List<StateCategory> cateList = fb.findAllByWhere(
						StateCategory.class, "parentCateId='" + (typeValue + 1)
								+ "'" + " and (name like '" + likeStr + "')");
				// The list is replaced and refreshed only when the text has not changed since this
				// query began.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (key.equalsIgnoreCase(keyboard)) {
							searchMsgAdapter.setData(cateList);
							searchMsgAdapter.notifyDataSetChanged();
						}
					}
				});

			}
		}.start();
	}

	/**
	 * Undoes openSearchLayout: the search overlay hides and the header and product list show
	 * again.
	 */
	public void closeSearchLayout() {
		searchContentView.setVisibility(View.GONE);
		findViewById(R.id.conversation_header).setVisibility(View.VISIBLE);
		lv_product_List.setVisibility(View.VISIBLE);
	}

	/**
	 * 左上角返回
	 * 
	 * @param v
	 */
	public void onButtonBackClick(View v) {
		// The button stays disabled while finish runs, so a second tap in that window is ignored.
		// finally turns it back on even if finish throws.
		if (v.isEnabled()) {
			v.setEnabled(false);
			try {
				finish();
			} catch (Exception e) {
				Log.e("Tag", "onButtonBackClick Exception.", e);
			} finally {
				v.setEnabled(true);
			}
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//搜索功能
		case R.id.search_layout: {
			// Only the search header row is handled. Its click goes through the same
			// disable-and-restore guard as the back button.
			onButtonSearchLayout(v);
		}
			break;
		default:
			break;
		}
	}
	private void onButtonSearchLayout(View v) {
		if (v.isEnabled()) {
			v.setEnabled(false);
			try {
				openSearchLayout();
			} catch (Exception e) {
				Log.e("MsgContentFragment", "onButtonSearchLayout Exception.", e);
			} finally {
				v.setEnabled(true);
			}
		}
	}
	public void openSearchLayout() {
		// Clearing the text fires afterTextChanged with empty text, which restores the search icon
		// and starts no query.
		etSearch.setText("");
		findViewById(R.id.conversation_header).setVisibility(View.GONE);
		lv_product_List.setVisibility(View.GONE);
		searchContentView.setVisibility(View.VISIBLE);
	}

	/**
	 * The query uses typeValue + 1 as the parentCateId, so Type 2 loads the products under "3".
	 * The result reaches the main thread as message 10.
	 */
	public void loadProducts() {
		new Thread() {
			@Override
			public void run() {
				FinalDb fb = FinalDb.create(ProductDetailActivity.this);
				List<StateCategory> cateList = fb.findAllByWhere(StateCategory.class,
						"parentCateId='" + (typeValue + 1) + "'");
				Message msg = mHandler
						.obtainMessage(10);
				msg.obj = cateList;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
}
