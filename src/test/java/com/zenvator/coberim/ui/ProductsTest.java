/*
 * Covers the product screens after a login made through Host. It books a product and confirms
 * through the server's HTTP API that the booking went out, then relaunches the app to see the sync
 * show it. It also tests product search, the sectioned not-ordered list and the apply flow, and
 * shows that a sync replaces local ordered flags only when the server returns bookings. name reads
 * a row's title and ordered finds the booked list. The Callable form of ordered polls the stored
 * ordered products.
 */
package com.zenvator.coberim.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.Host;
import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.SplashActivity;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.db.StateCategoryDBHandler;

import java.util.concurrent.Callable;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.StateCategory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	/**
	 * The row is inflated fresh from the adapter, as in the other helpers, so index i counts any
	 * header rows.
	 */
	static String name(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.analysis_title_id)).getText().toString();
	}

	/**
	 * The booked list lives inside the product fragment's view, so the fragment must already have
	 * created it.
	 */
	static ListView ordered(MainActivity main) {
		return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.productFragment).getView().findViewById(R.id.booked_listview_id);
	}

	@Test
	public void groupListsItsProductsAndABookingShowsAfterTheNextSync() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginAs("13500000001");
		host.settle();
		assertEquals(0, ordered(main).getAdapter().getCount()); // nothing booked yet

		// Opening the fertilizer group shows that group's products under its own title.
		main.findViewById(R.id.fertilizer_id).performClick();
		assertTrue(host.showing(ProductDetailActivity.class));
		assertEquals("化肥", ((TextView) host.top().findViewById(R.id.tv_top_header_title)).getText().toString());
		ListView products = (ListView) host.top().findViewById(R.id.lv_product_List);
		// The group's three products appear below a header row, so the first product is at index
		// 1.
		assertTrue(host.until(Host.rows(products, 4), 5000)); // header and three products
		assertEquals("尿素", name(products, 1));
		products.getAdapter().getView(1, null, products).findViewById(R.id.book_id).performClick();
		// Booking goes to the server. The test polls the user record over HTTP until the product
		// name appears in it.
		assertTrue(host.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Host.http("GET", "/GetUserInfo.ashx?handphone=13500000001", null).contains("尿素");
			}
		}, 5000));
		// Both activities are finished so the relaunch through SplashActivity starts a fresh
		// MainActivity, whose sync must bring the booking back.
		host.top().finish();
		main.finish();
		host.settle();

		host.launch(SplashActivity.class);
		assertTrue(host.showing(MainActivity.class));
		main = (MainActivity) host.top();
		final ListView booked = ordered(main);
		assertTrue(host.until(Host.rows(booked, 1), 8000)); // the relaunch's sync stored the booking and shows it
		assertEquals("尿素", name(booked, 0));
	}

	@Test
	public void productSearchFindsByName() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginAs("13500000002");
		View tab = main.getSupportFragmentManager().findFragmentById(R.id.productFragment).getView();
		tab.findViewById(R.id.search_layout).performClick();
		EditText search = (EditText) tab.findViewById(R.id.et_search);
		ListView found = (ListView) tab.findViewById(R.id.lv_search_msg);
		// A partial name is enough: the search matches on part of the product name.
		search.setText("聚丙");
		assertTrue(host.until(Host.rows(found, 1), 5000));
		assertEquals("聚丙烯", name(found, 0));
		search.setText("钢材");
		assertTrue(host.until(Host.rows(found, 0), 5000));
	}

	@Test
	public void notOrderedListHasSectionHeadersAndApplyingMovesAProductToTheAppliedList() throws Exception {
		Host host = new Host();
		host.loginAs("13500000003");
		host.top().startActivity(new Intent(host.app, UnorderProductActivity.class));
		assertTrue(host.showing(UnorderProductActivity.class));
		ListView list = (ListView) host.top().findViewById(R.id.lv_unorder_product);
		// The list holds 16 rows in all, counting rows that carry a section header.
		assertTrue(host.until(Host.rows(list, 16), 5000));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("化工", ((TextView) first.findViewById(R.id.tv_header)).getText().toString());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals(null, second.findViewById(R.id.tv_header)); // same section: no header
		first.findViewById(R.id.btn_apply_status).performClick();
		// ProgressDialog is itself an AlertDialog, so the wait skips it and ends only when the
		// result dialog replaces it.
		assertTrue(host.until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && !(d instanceof android.app.ProgressDialog);
			}
		}, 5000));
		// Pressing the neutral button closes the result. The applied product leaves this list, so
		// 16 rows become 15.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(host.until(Host.rows(list, 15), 5000));

		host.top().startActivity(new Intent(host.app, ApplyProductActivity.class));
		assertTrue(host.showing(ApplyProductActivity.class));
		ListView applied = (ListView) host.top().findViewById(R.id.lv_apply_product);
		// The product just applied appears in the applied list.
		assertTrue(host.until(Host.rows(applied, 1), 5000));
	}

	@Test
	public void syncReplacesOrderedFlagsOnlyWhenTheServerReturnsProducts() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginAs("13500000004");
		ProductFragmentNew products = (ProductFragmentNew) main.getSupportFragmentManager().findFragmentById(R.id.productFragment);
		// Product 301 is marked ordered locally only, so the first sync has to decide whether to
		// keep that flag.
		StateCategory local = FinalDb.create(host.app).findById("301", StateCategory.class);
		local.setApplyStatus(ApplyStatus.OK.GetValue());
		assertTrue(StateCategoryDBHandler.getInstance(host.app).saveProduct(local));

		products.readyToLoadProductFromServer(); // the server has no bookings: local state stays
		host.settle();
		assertEquals(1, StateCategoryDBHandler.getInstance(host.app).getOrderedProductList().size());

		// After the server records a booking for 502, the next sync replaces the local flags. 301
		// is reset and 502 is the only ordered product.
		Host.http("POST", "/users/add-channel", "{\"tel\":\"13500000004\",\"id\":\"502\",\"name\":\"聚丙烯\"}");
		products.readyToLoadProductFromServer();
		assertTrue(host.until(ordered(host, "聚丙烯"), 8000)); // 301 reset, 502 alone ordered
	}

	/** Holds once the stored ordered products are the one product of this name. */
	static Callable<Boolean> ordered(final Host host, final String name) {
		// Checks both the size and the name, so an extra ordered product, or the right count with
		// the wrong product, keeps it false.
		return new Callable<Boolean>() {
			public Boolean call() {
				java.util.List<StateCategory> ordered = StateCategoryDBHandler.getInstance(host.app).getOrderedProductList();
				return ordered.size() == 1 && name.equals(ordered.get(0).getName());
			}
		};
	}
}
