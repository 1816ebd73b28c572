/*
 * Stand-in for the StickyListHeaders library's adapter type (served only in another package, as an
 * AAR): items grouped in sections, each section with a header view.
 */
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
	View getHeaderView(int position, View convertView, ViewGroup parent);

	long getHeaderId(int position);
}
