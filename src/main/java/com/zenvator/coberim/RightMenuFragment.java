/*
 * Builds a side menu whose four clickable rows open other screens, plus a label showing the stored
 * telephone number. onViewCreated registers this fragment as the click listener for every row and
 * keeps the label. Each onResume then refreshes the label from SettingUtils, so a number changed
 * on the phone-setting screen shows when the user comes back. Three rows start their screen for a
 * result with its own request code; onActivityResult here only passes the result to the
 * superclass.
 */
package com.zenvator.coberim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvator.coberim.ui.AboutUsActivity;
import com.zenvator.coberim.ui.ApplyProductActivity;
import com.zenvator.coberim.ui.SettingPhoneNumberActivity;
import com.zenvator.coberim.ui.UnorderProductActivity;
import com.zenvator.coberim.util.SettingUtils;

public class RightMenuFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = RightMenuFragment.class.getSimpleName();
	
	/**
	 * Request codes 1001, 1002 and 1003 are distinct, so a returned result can be matched to the
	 * screen that produced it.
	 */
	private static final int REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER = 1003;
	
	private final int REQUEST_CODE_FOR_UNORDER_PRODUCT = 1001;
	private final int REQUEST_CODE_FOR_APPLY_PRODUCT = 1002;
	
	private TextView tvPhone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.right_menu_view, container, false);

	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.unorder_product_layout).setOnClickListener(this);
		view.findViewById(R.id.apply_product_layout).setOnClickListener(this);
		view.findViewById(R.id.setting_layout).setOnClickListener(this);
		view.findViewById(R.id.phone_setting_layout).setOnClickListener(this);
		
		// Kept in a field because onResume needs it, and onResume runs after onViewCreated in the
		// fragment lifecycle.
		tvPhone = (TextView) view.findViewById(R.id.tv_phone_number);

	}
	
	@Override
	public void onResume() {
		// Re-reads the stored number on every resume, so the label updates even though
		// onActivityResult does no work.
		tvPhone.setText(SettingUtils.getInstance(getActivity()).getTelephoneNumber());

		super.onResume();
	}

	@Override
	public void onClick(View v) {

		// Dispatches on the clicked view's id; ids other than the four registered rows fall
		// through and do nothing.
		switch (v.getId()) {
			case R.id.unorder_product_layout:
			{
				Intent mIntent = new Intent(getActivity(), UnorderProductActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_FOR_UNORDER_PRODUCT);
			}
				break;
			case R.id.apply_product_layout:
			{
				Intent mIntent = new Intent(getActivity(), ApplyProductActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_FOR_APPLY_PRODUCT);
			}
				break;
	
			case R.id.setting_layout:
			{
				Intent mIntent = new Intent(getActivity(), AboutUsActivity.class);
				// Started without a request code because no result is expected from this screen.
				startActivity(mIntent);
			}
				break;
			case R.id.phone_setting_layout:
			{
				Intent mIntent = new Intent(getActivity(), SettingPhoneNumberActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER);
			}
				break;
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
}
