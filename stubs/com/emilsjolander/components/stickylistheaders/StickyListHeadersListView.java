/*
 * Stand-in for the StickyListHeaders library's list (served only in another package, as an AAR):
 * each row shows its section's header above it where the section changes.
 */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter instanceof StickyListHeadersAdapter ? new SectionAdapter((StickyListHeadersAdapter) adapter) : adapter);
	}

	private static class SectionAdapter extends BaseAdapter {
		private final StickyListHeadersAdapter inner;

		SectionAdapter(StickyListHeadersAdapter inner) {
			this.inner = inner;
			inner.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		public int getCount() {
			return inner.getCount();
		}

		public Object getItem(int position) {
			return inner.getItem(position);
		}

		public long getItemId(int position) {
			return inner.getItemId(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = new LinearLayout(parent.getContext());
			row.setOrientation(LinearLayout.VERTICAL);
			// Headers here are only laid out inline above the first row of each section; the
			// library also pins the current section's header at the top of the list while it
			// scrolls.
			if (position == 0 || inner.getHeaderId(position) != inner.getHeaderId(position - 1)) {
				row.addView(inner.getHeaderView(position, null, row));
			}
			row.addView(inner.getView(position, null, row));
			return row;
		}
	}
}
