/*
 * Runs a product tab: five category entries open ProductDetailActivity with a type code, a list
 * shows the user's ordered products from the local database, and a search panel finds saved
 * categories by name as the user types. When the activity is created, a background thread fetches
 * the user's ordered products from a server, marks the matching local categories as approved (or
 * creates them under a fallback parent), then sends message 1 so the handler reloads the ordered
 * list. Both lists use the inner adapter, which gives each product name a random color kept in the
 * "colorArray" preferences and draws a short title badge. In search mode the adapter also shows a
 * button that sends an apply request. Background work runs on plain threads, and results return to
 * the UI thread through runOnUiThread or mHandler.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.bean.OrderedProductResponse;
import com.zenvator.coberim.bean.OrderedProductResponse.OrderedProduct;
import com.zenvator.coberim.db.StateCategoryDBHandler;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.SettingUtil;
import org.brileno.lib.util.StringUtil;

/**
 * Handles clicks for the five category entries and the search bar itself; the cancel button inside
 * the search panel has its own listener.
 */
public class ProductFragmentNew extends BaseFragment implements OnClickListener {
	@ViewInject(id = R.id.tv_top_header_title)
	TextView tvTitle;
	@ViewInject(id = R.id.right_delete_id)
	TextView right_delete_id;

	private TextView chemical_id;
	private TextView oil_id;
	private TextView fertilizer_id;
	private TextView coalification;
	private TextView plastic_rubber_id;
	private ListView booked_listview_id;
	private TextView search_text_id;
	private ProductDetailAdapter OrderAdapter;
	@ViewInject(id = R.id.search_layout)
	LinearLayout btnSearchLayout;
	private TextView search_label;
	private ListView lvSearch;
	private EditText etSearch;
	private Button btnCancelSearch;
	/**
	 * Latest non-empty search text. Each query thread reads it when it builds its LIKE pattern,
	 * and each UI callback compares its own key against it so that stale results are dropped.
	 */
	private String keyboard;
	private View searchContentView;
	/**
	 * The field and the search adapter always hold the same list reference, because every
	 * assignment sets both; clearing the field therefore also empties the adapter.
	 */
	private List<StateCategory> searchMsgDataList = new ArrayList<StateCategory>();
	private List<StateCategory> OrderList = new ArrayList<StateCategory>();
	private ProductDetailAdapter searchMsgAdapter;
	/**
	 * Palette for product badges. A new name gets arrColor[(int)(Math.random() * 25)], so the
	 * index always falls between 0 and 24.
	 */
	private String[] arrColor = { "#DB7093", "#778899", "#5F9EA0", "#008000",
			"#40E0D0", "#20B2AA", "#48D1CC", "#FFA07A", "#9932CC", "#3CB371",
			"#FF6347", "#00CED1", "#F4A460", "#708090", "#228B22", "#DAA520",
			"#FA8072", "#708090", "#008080", "#6A5ACD", "#008B8B", "#FFA500",
			"#1E90FF", "#8B008B", "#2F4F4F" };
	/**
	 * Built on the thread that creates the fragment, normally the main thread, so handleMessage
	 * and every runnable posted here run where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// The server sync has stored the ordered products: show them while the tab is shown
				if (isAdded()) {
					loadOrderProducts();
				}
				break;
			// Replaces the search results with the List carried in msg.obj.
			case 10:
				List<StateCategory> stateCateList = (List<StateCategory>) msg.obj;
				searchMsgDataList = stateCateList;
				searchMsgAdapter.setData(searchMsgDataList);
				break;
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.main_tab_productnew, container, false);
	}

	/**
	 * The search panel is located before initSearchContentView runs, because that method looks up
	 * its child views inside it.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tvTitle.setText("产品");
		btnSearchLayout.setOnClickListener(this);
		search_label = (TextView) findViewById(R.id.search_text_id);
		search_label.setText("搜索产品");
		searchContentView = findViewById(R.id.search_operation_layout);
		right_delete_id.setVisibility(View.GONE);

		chemical_id = (TextView) findViewById(R.id.chemical_id);
		oil_id = (TextView) findViewById(R.id.oil_id);
		fertilizer_id = (TextView) findViewById(R.id.fertilizer_id);
		coalification = (TextView) findViewById(R.id.coalification);
		plastic_rubber_id = (TextView) findViewById(R.id.plastic_rubber_id);
		booked_listview_id = (ListView) findViewById(R.id.booked_listview_id);
		// Passing false hides the apply button in every row of the ordered list.
		OrderAdapter = new ProductDetailAdapter(OrderList, false);
		booked_listview_id.setAdapter(OrderAdapter);
		chemical_id.setOnClickListener(this);
		oil_id.setOnClickListener(this);
		fertilizer_id.setOnClickListener(this);
		coalification.setOnClickListener(this);
		plastic_rubber_id.setOnClickListener(this);
		initSearchContentView();
		// onResume also calls loadOrderProducts, so on the first display the database is read
		// twice.
		loadOrderProducts();

	}

	private void initSearchContentView() {
		etSearch = (EditText) searchContentView.findViewById(R.id.et_search);
		btnCancelSearch = (Button) searchContentView
				.findViewById(R.id.btn_search_cancel);
		btnCancelSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeSearchLayout();
			}
		});
		lvSearch = (ListView) searchContentView.findViewById(R.id.lv_search_msg);
		searchMsgAdapter = new ProductDetailAdapter(searchMsgDataList, true);
		lvSearch.setAdapter(searchMsgAdapter);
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
				// Empty text starts no query, so the results from the previous text stay on
				// screen.
				if (StringUtils.GetInstance(getActivity()).IsEmpty(endText)) {

				} else {
					keyboard = endText;
					// Every non-empty edit starts its own query thread; several can run at once.
					readyToStartQuery(endText);
				}
			}
		});
	}

	/**
	 * The activity is captured before the thread starts, because getActivity can return null once
	 * the fragment is detached.
	 */
	public void loadOrderProducts() {
		final Activity activity = getActivity();
		new Thread() {
			public void run() {
			
				final List<StateCategory> cateList = StateCategoryDBHandler
						.getInstance(activity).getOrderedProductList();
				SharedPreferences MycolorArray = activity
						.getSharedPreferences("colorArray", 0);
				// Gives each product name a color before the list is drawn. Names that already
				// have an entry keep it, so a product shows the same color every time.
				if (MycolorArray != null) {
					for (int i = 0; i < cateList.size(); i++) {
						if (MycolorArray.getString(cateList.get(i).getName(), "")
								.equals("")) {
							Editor editor = MycolorArray.edit();
							int index = (int) (Math.random() * (arrColor.length));
							editor.putString(cateList.get(i).getName(),
									arrColor[index]);
							// commit writes synchronously, which is acceptable here because this
							// runs off the UI thread.
							editor.commit();
						}
					}
				} else {
					Editor editor = MycolorArray.edit();

					for (int i = 0; i < cateList.size(); i++) {
						int index = (int) (Math.random() * (arrColor.length));
						editor.putString(cateList.get(i).getName(),
								arrColor[index]);
						editor.commit();
					}
				}
				// The list is swapped and the adapter notified on the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// setData only swaps the reference, so the explicit notify is what redraws
						// the list.
						OrderAdapter.setData(cateList);
						OrderAdapter.notifyDataSetChanged();
					}
				});

			};
		}.start();
	}

	/**
	 * key is the text this query was started for; it is used only in the staleness check on the UI
	 * thread.
	 */
	private void readyToStartQuery(final String key) {
		final Activity activity = getActivity();
		new Thread() {
			public void run() {
				FinalDb fb = FinalDb.create(activity);
				// Built from the keyboard field at run time, not from key. For example, keyboard
				// "ab" gives "%ab%", which matches any name containing "ab".
				String likeStr = "%" + keyboard + "%";
				// single quotes are doubled so the search text stays inside the SQL literal
				final List<StateCategory> found = fb.findAllByWhere(StateCategory.class,
						"name like '" + likeStr.replace("'", "''") + "'");
				// Assigns colors to found names that have none, in the same way as
				// loadOrderProducts.
				SharedPreferences MycolorArray = activity
						.getSharedPreferences("colorArray", 0);
				if (MycolorArray != null) {
					for (int i = 0; i < found.size(); i++) {
						if (MycolorArray.getString(
								found.get(i).getName(), "").equals(
								"")) {
							Editor editor = MycolorArray.edit();
							int index = (int) (Math.random() * (arrColor.length));
							editor.putString(found.get(i).getName(),
									arrColor[index]);
							editor.commit();
						}
					}
				} else {
					Editor editor = MycolorArray.edit();
					for (int i = 0; i < found.size(); i++) {
						int index = (int) (Math.random() * (arrColor.length));
						editor.putString(found.get(i).getName(),
								arrColor[index]);
						editor.commit();
					}
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Only the query matching the latest typed text replaces and refreshes the
						// list, so a slower older query cannot redraw over newer results.
						if (key.equalsIgnoreCase(keyboard)) {
							searchMsgDataList = found;
							searchMsgAdapter.setData(searchMsgDataList);
							searchMsgAdapter.notifyDataSetChanged();
						}

					}
				});
			};
		}.start();
	}

	/**
	 * Reverses openSearchLayout: it shows the header, product and booked sections again and
	 * restores the bottom bar. The host activity must be a MainActivity for the cast to succeed.
	 */
	public void closeSearchLayout() {
		searchContentView.setVisibility(View.GONE);
		findViewById(R.id.conversation_header).setVisibility(View.VISIBLE);
		findViewById(R.id.product_id).setVisibility(View.VISIBLE);
		findViewById(R.id.booked_id).setVisibility(View.VISIBLE);
		((MainActivity)getActivity()).showBottomBar();
	}

	/**
	 * The fertilizer entry sends Type 3 and the coal-chemical entry sends Type 2, so the codes do
	 * not follow the order in which the views are wired.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chemical_id:
			Intent mIntent = new Intent(getActivity(),
					ProductDetailActivity.class);
			// Type values 0 to 4 are the groups ProductDetailActivity titles: 化工, 油品, 煤化工, 化肥, 橡塑.
			mIntent.putExtra("Type", 0);
			startActivity(mIntent);
			break;
		case R.id.oil_id:
			Intent mIntent1 = new Intent(getActivity(),
					ProductDetailActivity.class);
			mIntent1.putExtra("Type", 1);
			startActivity(mIntent1);
			break;
		case R.id.fertilizer_id:
			Intent mIntent2 = new Intent(getActivity(),
					ProductDetailActivity.class);
			mIntent2.putExtra("Type", 3);
			startActivity(mIntent2);
			break;
		case R.id.coalification:
			Intent mIntent3 = new Intent(getActivity(),
					ProductDetailActivity.class);
			mIntent3.putExtra("Type", 2);
			startActivity(mIntent3);
			break;
		case R.id.plastic_rubber_id:
			Intent mIntent4 = new Intent(getActivity(),
					ProductDetailActivity.class);
			mIntent4.putExtra("Type", 4);
			startActivity(mIntent4);
			break;
		case R.id.search_layout:
			onButtonSearchLayout(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Downloads the user's ordered products with a synchronous GET that sends the stored user id
	 * as a query parameter, then mirrors them into the local category tables.
	 */
	public void readyToLoadProductFromServer() {
		final Activity activity = getActivity();
		new Thread() {
			@Override
			public void run() {
				String uid = SettingUtil.GetInstance().GetUserId(activity);
				String url = "http://push.example/GetUserInfo.ashx?handphone=" + uid;
				
				FinalHttp fh = new FinalHttp();
				Object responseObj = fh.getSync(url);

				List<StateCategory> cateList = new ArrayList<StateCategory>();
				// A null response skips parsing, but the reload message is still sent.
				if (responseObj != null) {
					String response = responseObj.toString();
				
					try {
						Gson gson = new Gson();
						OrderedProductResponse orderProdRsp = gson.fromJson(
								response, OrderedProductResponse.class);
						if (orderProdRsp != null
								&& orderProdRsp.getProduce() != null) {
							List<OrderedProduct> prodList = orderProdRsp
									.getProduce();
							// Ordered flags are reset only when the server returns at least one
							// product, so an empty list leaves the local ordered state unchanged.
							if (prodList.size() > 0) {
								StateCategoryDBHandler.getInstance(
										activity)
										.resetAllOrderedProducts();
								FinalDb fb = FinalDb.create(activity);
								// Each server product is looked up by cateId. Existing rows are
								// marked approved and saved. Otherwise a new category is made
								// under parent "-1000" and saved with FinalDb, then saved again
								// through the handler with its approved status.
								for (OrderedProduct orderProd : prodList) {
									List<StateCategory> orderCateList = fb
											.findAllByWhere(StateCategory.class,
													"cateId='"
															+ String.valueOf(orderProd.getId()).replace("'", "''")
															+ "'");
									if (orderCateList != null
											&& orderCateList.size() > 0) {
										for (StateCategory stateCategory : orderCateList) {
											stateCategory
													.setApplyStatus(ApplyStatus.OK
															.GetValue());
											StateCategoryDBHandler.getInstance(
													activity)
													.saveProduct(stateCategory);
										}
									} else {
										StateCategory cate = new StateCategory();
										cate.setCateId(orderProd.getId());
										cate.setName(orderProd.getName());
										cate.setParentCateId("-1000");
										cate.setParentCateName("其他");
										fb.save(cate);
										cate.setApplyStatus(ApplyStatus.OK
												.GetValue());
										StateCategoryDBHandler.getInstance(
												activity).saveProduct(
												cate);
									}
								}
							}
						}
					} catch (Exception e) {
						// A parse or database error is logged, and the code still falls through to
						// the reload message.
						Log.e("OrderedProdListPanel",
								"readyToLoadProductFromServer Exception.", e);
					}
				}

				// The message is sent on every path. Case 1 ignores msg.obj and reads the database
				// again.
				Message msg = mHandler.obtainMessage(1);
				msg.obj = cateList;
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Disables the bar while the panel opens so repeated taps cannot re-enter; finally re-enables
	 * it even if opening throws.
	 */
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
		// Clearing the text fires afterTextChanged with empty text, which starts no query.
		etSearch.setText("");
		searchMsgDataList.clear();
		searchMsgAdapter.notifyDataSetChanged();

		// 隐藏主界面显示
		findViewById(R.id.conversation_header).setVisibility(View.GONE);
		findViewById(R.id.product_id).setVisibility(View.GONE);
		findViewById(R.id.booked_id).setVisibility(View.GONE);
		((MainActivity)getActivity()).hideBottomBar();
		searchContentView.setVisibility(View.VISIBLE);
	}

	/**
	 * The server sync runs once per activity creation, not on each resume.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		readyToLoadProductFromServer();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the database so the list matches stored state each time the tab comes back.
		loadOrderProducts();
	};

	/**
	 * Adapter shared by the ordered list and the search list. The constructor flag decides whether
	 * each row shows the apply button.
	 */
	public class ProductDetailAdapter extends BaseAdapter {

		private List<StateCategory> Mydata;
		/**
		 * Progress dialog shared by apply requests; showRemDialog and hideRemDialog manage it.
		 */
		ProgressDialog pd;
		private boolean bookVisible = true;

		public ProductDetailAdapter(List<StateCategory> dataList, boolean flag) {
			this.Mydata = dataList;
			this.bookVisible = flag;

		}

		public void modifyNewMessage(IMMessage msg) {

		}

		public class ViewHolder {
			CircleView product_title_id;
			TextView analysis_title_id;
			TextView book_id;

		}

		public boolean hasObject(StateCategory cate) {
			return false;
		}

		/**
		 * Does not notify; callers must call notifyDataSetChanged afterwards.
		 */
		public void setData(List<StateCategory> param) {
			Mydata = param;
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		};

		@Override
		public int getCount() {
			// A null list counts as empty; getItem and getView index into Mydata directly.
			return Mydata != null ? Mydata.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return Mydata.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through ViewHolder tags, so every row property must be set again on
		 * each call.
		 */
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_product_detail, null);
				holder.product_title_id = (CircleView) convertView
						.findViewById(R.id.product_title_id);
				holder.analysis_title_id = (TextView) convertView
						.findViewById(R.id.analysis_title_id);
				holder.book_id = (TextView) convertView.findViewById(R.id.book_id);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			// Both branches are needed because a recycled row keeps the visibility from its last
			// use.
			if (!bookVisible) {
				holder.book_id.setVisibility(View.GONE);
			} else {
				holder.book_id.setVisibility(View.VISIBLE);
			}

			SharedPreferences MycolorArray = getActivity()
					.getSharedPreferences("colorArray", 0);
			if (MycolorArray != null) {
				String mycolor = MycolorArray.getString(Mydata.get(position)
						.getName(), "");
				// An empty string means no color is stored yet; the badge then keeps its current
				// background.
				if (!mycolor.equals("")) {
					holder.product_title_id.setBackgroundColor(Color
							.parseColor(mycolor));
				}

			}
			String title = "";
			try {
				// The badge shows a short prefix that fits in about four GB2312 bytes; if encoding
				// fails, the title stays empty.
				title = substring(Mydata.get(position).getName(), 4, "GB2312");
			} catch (Exception e) {

			}
			holder.product_title_id.setText(title);
			holder.analysis_title_id.setText(Mydata.get(position).getName());
			// Position and item are captured in finals so the click handler acts on this row even
			// after scrolling.
			final int index = position;
			final StateCategory cate = Mydata.get(position);
			holder.book_id.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// The group argument is always 1.
					readyToSubmitApply(1, index, cate);
				}
			});
			return convertView;
		}

		/**
		 * Shows a progress dialog, then calls addChannel off the UI thread with the stored phone
		 * number, cateId and name. An empty status or any code other than "200" or "404" gives the
		 * same failure toast, and "404" gives its own toast. "200" marks the category applied,
		 * saves it, sets RESULT_OK and shows the confirmation dialog; every UI change is posted
		 * through mHandler.
		 */
		protected void readyToSubmitApply(final int groupPos,
				final int childPos, final StateCategory cate) {
			showRemDialog();
			final Activity activity = getActivity();
			new Thread() {
				@Override
				public void run() {
					NetworkUtil networkUtil = new NetworkUtil();
					String tel = SettingUtils.getInstance(activity)
							.getTelephoneNumber();
					String channel = cate.getCateId();
					String channelName = cate.getName();
					String statusCode = networkUtil.addChannel(tel, channel,
							channelName);
					if (StringUtil.IsEmpty(statusCode)) {
						mHandler.post(new Runnable() {

							public void run() {
								hideRemDialog();
								Toast.makeText(activity,
										("\u7533\u96b8\uff77\u5931\u96cd\uff65\uff0c\u96b8\uff77\u7a0d\u540e\u518d\u96b8\u9ade\u0080"), Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else {
						if ("200".equalsIgnoreCase(statusCode)) {
							mHandler.post(new Runnable() {
								public void run() {
									
									hideRemDialog();
									try {
										cate.setApplyStatus(ApplyStatus.Applied
												.GetValue());
										StateCategoryDBHandler.getInstance(
												activity).saveProduct(cate);
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										// Runs in finally, so the result and confirmation appear
										// even if saving the status throws.
										activity.setResult(
												Activity.RESULT_OK);
										readyToShowApplyRem(groupPos, childPos,
												cate);
									}

								}
							});

						} else if ("404".equalsIgnoreCase(statusCode)) {
							mHandler.post(new Runnable() {
								public void run() {
									hideRemDialog();
									Toast.makeText(activity,
											("\u7533\u96b8\uff77\u5931\u96cd\uff65\uff0c\u7528\u8b0c\uff77\u4e0d\u5b58\u5728"),
											Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							mHandler.post(new Runnable() {
								public void run() {
									hideRemDialog();
									Toast.makeText(activity,
											("\u7533\u96b8\uff77\u5931\u96cd\uff65\uff0c\u96b8\uff77\u7a0d\u540e\u518d\u96b8\u9ade\u0080"),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}
			}.start();
		}

		/**
		 * Shows nothing while the activity is finishing, and reuses a dialog that is already
		 * showing instead of stacking a second one.
		 */
		private void showRemDialog() {
			if (getActivity().isFinishing()) {
				return;
			}

			if (pd == null || !pd.isShowing()) {
				pd = ProgressDialog.show(getActivity(), "", "");
			}
		}

		/**
		 * Sets the field to null so the next request creates a fresh dialog.
		 */
		private void hideRemDialog() {
			if (pd != null && pd.isShowing()) {
				pd.cancel();
				pd = null;
			}
		}

		/**
		 * Inserts the category name into the %1$s slot of the message. The dialog cannot be
		 * cancelled, so the user must close it with the neutral button.
		 */
		private void readyToShowApplyRem(final int groupPos, int childPos,
				final StateCategory cate) {
			String message = String.format(
					("\u7533\u96b8\uff77\u8811\u0080\u901a%1$s\u5df2\u63d0\u4ea4\u5230\u670d\u8709\uff61\u5668\uff0c\u6211\u8389\uff6c\u4f1a\u5c3d\u5feb\u6248\u544e\u304a\u8811\u0080\u901a\uff0c\u5982\u6709\u7591\u9ae3\uff6e\uff0c\u96b8\uff77\u5c3d\u5feb\u8ae1\uff68\u6253\u514d\u96cd\uff79\u5ba2\u670d\u9015\uff75\u96b8\u63bei400-1677-365\uff09."),
					cate.getName());
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setNeutralButton(("好"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									
								}
							}).create();
			dialog.setCancelable(false);
			if (dialog != null && !getActivity().isFinishing()
					&& !dialog.isShowing()) {
				dialog.show();
			}
		}

		/**
		 * Walks the text character by character, adding each character's encoded byte count. Each
		 * single-byte character also lowers the limit by one, so ASCII is counted twice as
		 * heavily. For "ABCDE" with length 4: A gives 1 ≤ 3, B gives 2 ≤ 2, and C gives 3 > 1,
		 * which stops the loop, so the result is "AB". Two-byte characters fit two at a time: 2 ≤
		 * 4, 4 ≤ 4, 6 > 4. A null text returns null.
		 */
		public String substring(String text, int length, String encode)
				throws UnsupportedEncodingException {
			if (text != null) {
				int maxleng = length;
				StringBuilder sb = new StringBuilder();
				int currentLength = 0;
				for (char c : text.toCharArray()) {
					currentLength += String.valueOf(c).getBytes(encode).length;
					if (String.valueOf(c).getBytes(encode).length == 1) {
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

	}

}
