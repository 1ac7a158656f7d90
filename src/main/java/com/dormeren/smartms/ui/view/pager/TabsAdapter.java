/*
 * Contract for supplying a tab count and a view per position.
 */
package com.dormeren.smartms.ui.view.pager;

import android.view.View;

public interface TabsAdapter {
	public int getCount();

	public View getView(int position);
}
