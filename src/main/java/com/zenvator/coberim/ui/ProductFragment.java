/*
 * Shows three product lists (ordered, unordered, apply-order) as pages of a pager, switched by a
 * radio group. Checking a radio button recolors the buttons and moves the pager. Selecting a page
 * asks that page's panel to load its products. Startup runs in order: onCreateView inflates the
 * root, onViewCreated builds the pages, and onActivityCreated loads the first page and starts its
 * server load. onResume reads the current user.
 */
package com.zenvator.coberim.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.widget.ApplyOrderProductListPanel;
import com.zenvator.coberim.widget.CustomViewPager;
import com.zenvator.coberim.widget.OrderedProductListPanel;
import com.zenvator.coberim.widget.UnOrderedProductListPanel;

import java.util.ArrayList;
import java.util.List;

public class ProductFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_tab_product,container,false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews relies on getView(), which already returns the root from onCreateView at this
        // point.
        initViews(view);
        super.onViewCreated(view, savedInstanceState);
    }

    RadioGroup radioGroup;
    private UnOrderedProductListPanel unOrderedProductListPanel;
    private OrderedProductListPanel orderedProductListPanel;
    private ApplyOrderProductListPanel applyOrderProductListPanel;
    private CustomViewPager pager;
    /**
     * The index order of this list is the page index: 0 ordered, 1 unordered, 2 apply order. Both
     * onCheckedChanged and onPageSelected depend on that order.
     */
    private List<View> pageViews;
    private void initViews(View view){
        radioGroup = (RadioGroup) findViewById(R.id.product_tab_view);
        radioGroup.setOnCheckedChangeListener(this);
        pageViews = new ArrayList<View>();
        LayoutInflater inflater =  LayoutInflater.from(this.getActivity());
        // This is inflated with no parent only to reach the three panels inside it; the wrapper
        // itself is then emptied and not used.
        View paper = inflater.inflate(R.layout.paper_home_cells, null);

        orderedProductListPanel  = (OrderedProductListPanel) paper.findViewById(R.id.orderedProductList);
        unOrderedProductListPanel = (UnOrderedProductListPanel) paper.findViewById(R.id.unoderedProductList);
        applyOrderProductListPanel = (ApplyOrderProductListPanel) paper.findViewById(R.id.applyOrderProductList);

        pageViews.add(paper.findViewById(R.id.orderedProductPanel));
        pageViews.add(paper.findViewById(R.id.unoderedProductPanel));
        pageViews.add(paper.findViewById(R.id.applyOrderProductPanel));
        // The pages move into the pager, which takes only views without a parent
        ((ViewGroup) paper).removeAllViews();

        // init viewpager
        pager = (CustomViewPager) getView().findViewById(R.id.view_pager);
        // The adapter keeps this same list, so the page views it adds and removes are always these
        // three instances.
        pager.setAdapter(new ViewPaperAdapter(pageViews));
        // A limit of 3 with only 3 pages keeps every page within range of any current page, so
        // pages stay attached and keep their loaded state.
        pager.setOffscreenPageLimit(3);
        // The listener is set after the adapter, so the initial page 0 gets no onPageSelected
        // call; onActivityCreated loads it instead.
        pager.setOnPageChangeListener(this);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Page 0 is the one shown first, so only the ordered panel is loaded here; the other
        // panels load when their page is selected.
        orderedProductListPanel.loadProducts();
        refreshOrderedProductList();
    }

    public void refreshOrderedProductList(){
        orderedProductListPanel.readyToLoadProductFromServer();
    }
    User self;
    @Override
    public void onResume() {
        // This is re-read on every resume, so a user change made elsewhere is picked up when the
        // screen returns.
        self = SettingUtils.getInstance(this.getActivity()).getCurrentUser();

        super.onResume();
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Child indexes 0 to 2 must match the page order. The checked button turns white and the
        // others blue. For example, unordered_model makes child 1 white, moves the pager to 1, and
        // the resulting onPageSelected(1) loads the unordered panel.
        switch (checkedId){
            case R.id.ordered_model: {
                ((RadioButton) group.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
                ((RadioButton) group.getChildAt(1)).setTextColor(Color.parseColor("#0079ff"));
                ((RadioButton) group.getChildAt(2)).setTextColor(Color.parseColor("#0079ff"));
                pager.setCurrentItem(0);
            }
            break;
            case R.id.unordered_model: {
                ((RadioButton) group.getChildAt(0)).setTextColor(Color.parseColor("#0079ff"));
                ((RadioButton) group.getChildAt(1)).setTextColor(Color.parseColor("#ffffff"));
                ((RadioButton) group.getChildAt(2)).setTextColor(Color.parseColor("#0079ff"));
                pager.setCurrentItem(1);
            }
            break;
            case R.id.apply_order_model:{
                ((RadioButton) group.getChildAt(0)).setTextColor(Color.parseColor("#0079ff"));
                ((RadioButton) group.getChildAt(1)).setTextColor(Color.parseColor("#0079ff"));
                ((RadioButton) group.getChildAt(2)).setTextColor(Color.parseColor("#ffffff"));
                pager.setCurrentItem(2);
            }
            break;
        }
    }
    public class ViewPaperAdapter extends PagerAdapter {
        List<View> pageViews;

        public ViewPaperAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the page key.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // The inherited result keeps every position unchanged, so notifyDataSetChanged does
            // not rebuild the pages.
            return super.getItemPosition(object);
        }

        /**
         * This removes the view by position from the shared list, so instantiateItem later re-adds
         * the same instance.
         */
        @Override
        public void destroyItem(View container, int position,
                                Object object) {
            ((ViewPager)container).removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    /**
     * No per-frame scroll handling is needed; only the final selection matters.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        // This runs after swipes as well as tab-driven moves. A swipe reloads the panel but leaves
        // the radio buttons unchanged.
        switch (index){
            case 0:
                orderedProductListPanel.loadProducts();
                break;
            case 1:
                unOrderedProductListPanel.loadProducts();
                break;
            case 2:
                applyOrderProductListPanel.loadProducts();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
