/*
 * Loads one page of stored messages in the background and merges it into the owning
 * MsgListActivity's chat list on the UI thread. The activity's currentPage chooses the page. Page
 * 1 replaces the list, later pages are added and the whole list is resorted with
 * ChatRecordTimeAscComparator, and an empty result decrements currentPage.
 */
package com.zenvator.coberim.ui;

import android.os.AsyncTask;

import com.zenvator.coberim.db.MessageDBHandler;

import java.util.Collections;
import java.util.List;

import org.brileno.lib.bean.IMMessage;

public class LoadLocalPagingRecordTask extends AsyncTask<String, Void, List<IMMessage>>{
	private MsgListActivity mActivity;
	private boolean isLoadPrevious = false;
	private boolean isParentCategory = false;
	
	public LoadLocalPagingRecordTask(MsgListActivity msgListActivity, boolean isLoadPrevious, boolean isParentCategory) {
		this.mActivity = msgListActivity;
		this.isLoadPrevious = isLoadPrevious;
		this.isParentCategory = isParentCategory;
	}
	
	@Override
	protected List<IMMessage> doInBackground(String... params) {
		// params[0] is passed along with the category flag and the activity's current page number.
		return MessageDBHandler.getInstance(mActivity).queryMessage(params[0], isParentCategory, mActivity.currentPage);
	}
	
	@Override
	protected void onPostExecute(List<IMMessage> result) {
		mActivity.lvChatMsg.previousComplete();
		if(result != null && !result.isEmpty()){
			//Clear list.
			if(mActivity.currentPage == 1){
				mActivity.chatMsgList.clear();
			}
			
			//Add new record.
			mActivity.chatMsgList.addAll(result);
			Collections.sort(mActivity.chatMsgList, new ChatRecordTimeAscComparator());
			mActivity.chatListViewAdapter.notifyDataSetChanged();
			// A previous-page load jumps to the top, page 1 jumps to the last item, and other
			// pages jump to index result.size().
			if(isLoadPrevious){
				mActivity.lvChatMsg.setSelection(mActivity.lvChatMsg.getTop());
			}else if(mActivity.currentPage == 1){
				mActivity.lvChatMsg.setSelection(mActivity.chatMsgList.size() - 1);
			}else{
				mActivity.lvChatMsg.setSelection(result.size());
			}
			
		}else{//Do not forget minus one.
			// A null or empty page rolls currentPage back, so the same page number is requested
			// next time.
			--mActivity.currentPage;
		}
		
		 cancel(true);
		super.onPostExecute(result);
	}

}
