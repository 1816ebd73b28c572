/*
 * Side menu that loads category definitions from an assets XML file, groups them under their
 * parent categories and shows them in an expandable list. Work flows through mHandler. A
 * background parse is handed the handler with code 0, and message 0 carrying a flat list starts a
 * second background thread that sorts and groups it. The grouped result comes back as message 1, a
 * list of single-entry parent-to-children maps, and the handler copies it into groupCateList and
 * childCateListMap, which CategoryAdapter reads directly. Loading starts in onActivityCreated
 * after the adapter is attached, and taps on the header, a group title or a child call
 * switchFragment.
 */
package com.zenvator.coberim.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.parse.MenuDataWithoutGroupParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.brileno.lib.bean.StateCategory;

public class LeftMenuFragment extends Fragment {

  private static final String TAG = LeftMenuFragment.class.getSimpleName();
  
  private TextView tvAllMsg;
  private ExpandableListView lvMenu;
  private CategoryAdapter categoryAdapter;
  private List<StateCategory> groupCateList;
  private Map<StateCategory, List<StateCategory>> childCateListMap;

	/**
	 * Created with the fragment, so it handles messages on the looper of the thread that built the
	 * fragment; both background threads hand their results to it.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
	    public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 0 carries the flat parsed list, and only a non-empty list is passed on for
			// grouping.
			case 0:
				List<StateCategory> stateCateList = (List<StateCategory>) msg.obj;
				if(stateCateList != null && stateCateList.size() > 0){
					readyToCheckCateList(stateCateList);
				}
				break;
			case 1:
				//Update left menu data.
				categoryDataList = (List<Map<StateCategory, List<StateCategory>>>) msg.obj;
				if(categoryDataList != null && categoryDataList.size() > 0){
					// Each map from readyToCheckCateList holds one parent key, so walking the list
					// in order rebuilds the group order while cateMap gathers every
					// parent-to-children mapping.
					List<StateCategory> cateList = new ArrayList<StateCategory>();
					Map<StateCategory, List<StateCategory>> cateMap = new HashMap<StateCategory, List<StateCategory>>();
					for(Map<StateCategory, List<StateCategory>> tmpCateMap: categoryDataList){
						cateMap.putAll(tmpCateMap);
						Iterator<StateCategory> it = tmpCateMap.keySet().iterator();
						while(it.hasNext()){
							StateCategory cate = (StateCategory) it.next();
							cateList.add(cate);
						}
					}
					
					// Once the list and map exist, the same objects are refilled instead of being
					// replaced.
					if(groupCateList == null){
						groupCateList = cateList;
					}else{
						groupCateList.clear();
						groupCateList.addAll(cateList);
					}
					
					if(childCateListMap == null){
						childCateListMap = cateMap;
					}else{
						childCateListMap.clear();
						childCateListMap.putAll(cateMap);
					}
					
					//Update list view.
					categoryAdapter.notifyDataSetChanged();
					
				}
				
				break;

			default:
				break;
			}
		}
	};
  /**
   * The last grouped data received, kept as delivered by message 1.
   */
  private List<Map<StateCategory, List<StateCategory>>> categoryDataList;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.left_menu_view, container, false);
   return view;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    tvAllMsg = (TextView) view.findViewById(R.id.tv_all_msg);
    lvMenu   = (ExpandableListView) view.findViewById(R.id.lv_menu);
    
    tvAllMsg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Disabling the view during the switch ignores repeated taps, and the finally block
        // re-enables it even when switching throws.
        if (v.isEnabled()) {
          try {
            v.setEnabled(false);
            switchFragment(null);
          } catch (Exception ex) {
        	  Log.e(TAG, "check all msg. Exception.", ex);
          } finally {
            v.setEnabled(true);
          }
        }
      }
     });
    
    lvMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// Returning false leaves expand and collapse to the list view's default handling.
			return false;
		}
	});
    
    lvMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
	        // Returning true below marks the child click as handled.
	        StateCategory category = (StateCategory) categoryAdapter.getChild(groupPosition, childPosition);
	        switchFragment(category);
			return true;
		}
	});
  }
  
  private void switchFragment(StateCategory category){
  	// Does nothing unless the fragment is attached to a MainActivity.
  	if (getActivity() == null
  				|| !(getActivity() instanceof MainActivity)) {
  		return;
  	}

  	MainActivity mainActivity = (MainActivity) getActivity();
 	Fragment newContent = new MsgContentFragment(category);
  }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created before loading starts, so it exists by the time message 1 calls
		// notifyDataSetChanged.
		categoryAdapter = new CategoryAdapter();
		lvMenu.setAdapter(categoryAdapter);
		readyToLoadMenuData();
	}

	/**
	 * readyToLoad local category xml from assets.
	 */
	public void readyToLoadMenuData(){
			new Thread(){
				@Override
				public void run() {
					// The parser receives mHandler and the code 0, which matches the handler case
					// that starts grouping.
					MenuDataWithoutGroupParser parser = new MenuDataWithoutGroupParser(getActivity(), mHandler, 0);
					try {
						// Parsing runs off the main thread; on any exception the stack trace is
						// printed and the menu stays empty.
						InputStream in = getActivity().getAssets().open("enterprise_default_config.xml");
						parser.parseMenu(in);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}.start();
	   
	   }
	
	/**
	 * Sorts the categories and groups them by parent category.
	 * @param cateList categories to group.
	 */
	protected void readyToCheckCateList(final List<StateCategory> cateList) {
		// Sorting and grouping run on their own thread, and the result goes back to the handler as
		// message 1.
		new Thread(){
		@Override
		public void run() {
			// Sorts the caller's list in place by parent id, then by category id when the parent
			// ids match ignoring case; both ids must be non-null.
			Collections.sort(cateList, new Comparator<StateCategory>() {
				@Override
				public int compare(StateCategory lhs, StateCategory rhs) {
					String leftParentCateId = lhs.getParentCateId();
					String rightParentCateId = rhs.getParentCateId();
					if(!leftParentCateId.equalsIgnoreCase(rightParentCateId)){
						return leftParentCateId.compareTo(rightParentCateId);
					}else{
						return lhs.getCateId().compareTo(rhs.getCateId());
					}
				}
			});
			
			List<Map<StateCategory, List<StateCategory>>> stateMapList = new ArrayList<Map<StateCategory, List<StateCategory>>>();
			StateCategory parentCategroy = null;
			List<StateCategory> tmpCateList = null;
			// Sorting places children of one parent next to each other, so a new group starts
			// whenever the parent id differs from the current group's. Example: A and B under P1
			// and C under P2 give [{P1:[A,B]}, {P2:[C]}].
			for(StateCategory stateCate: cateList){
				if(parentCategroy != null){
					if(!stateCate.getParentCateId().equalsIgnoreCase(parentCategroy.getCateId())){
						parentCategroy = null;
						tmpCateList = null;
					}
				}
				if(parentCategroy == null){
					// The group header is a new StateCategory built from the child's parent id and
					// parent name.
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
			Message msg = mHandler.obtainMessage(1);
			msg.obj = stateMapList;
			mHandler.sendMessage(msg);
		}
	}.start();
		
	}
	
	/**
	 * Reads groupCateList and childCateListMap directly, so it shows whatever the handler last
	 * stored.
	 */
	public class CategoryAdapter extends BaseExpandableListAdapter{
    	
    	private LayoutInflater inflater;
    	
    	public CategoryAdapter() {
    		inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getGroupCount() {
			// Zero until the first grouped data arrives.
			return groupCateList == null ? 0 : groupCateList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Assumes every group has an entry in childCateListMap, which the handler fills
			// together with the group list.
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

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, which is why hasStableIds reports false.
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
			if(convertView == null){
				convertView = inflater.inflate(R.layout.group_listview_item, null);
			}
			 TextView tvCateTitle = (TextView) convertView.findViewById(R.id.tv_group_cate_title);
	         final StateCategory category = (StateCategory) getGroup(groupPosition);
	        tvCateTitle.setText(category == null ? "" : category.getName());
	        
	        ImageView ivExpandIcon = (ImageView) convertView.findViewById(R.id.iv_arrow_right);
	        // The arrow image follows the expanded state passed in for this bind.
	        if(isExpanded){
	        	ivExpandIcon.setBackgroundResource(R.drawable.ic_listitem_arrow_down);
	        }else{
	        	ivExpandIcon.setBackgroundResource(R.drawable.ic_listitem_arrow_right);
	        }
	         //区别item的焦点变化方式，改为界面切换
	         convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
	         //tvCateTitle事件
	         final int groupPos = groupPosition;
	         final boolean isExpand = isExpanded;
	         tvCateTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchFragment(category);
				}
			});
	     //accord箭头处item的焦点变化方式，改为折叠、展开
	     convertView.findViewById(R.id.arrow_right_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles according to the state captured when this view was bound.
				if(isExpand){
					lvMenu.collapseGroup(groupPos);
				}else{
					lvMenu.expandGroup(groupPos);
				}
			}
		});
	        
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.child_listview_item, null);
			}
	        TextView tvCateTitle = (TextView) convertView.findViewById(R.id.tv_child_cate_title);
	        final StateCategory category = (StateCategory) getChild(groupPosition, childPosition);
	        // Shows empty text when no category is found at that position.
	        tvCateTitle.setText(category == null ? "" : category.getName());
	        return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

    }

}
