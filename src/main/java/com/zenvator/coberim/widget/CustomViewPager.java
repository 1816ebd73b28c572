/*
 * Only the two-argument constructor exists, so it can be inflated from XML but not built in code
 * from a Context alone.
 */
package com.zenvator.coberim.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 产品页的ViewPager。
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
