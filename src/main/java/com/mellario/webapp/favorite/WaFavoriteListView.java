/*
 * A plain ListView preset for the favorites list: fast scroll on, 2-pixel dividers, focusable item
 * children and the app's list selector, applied the same way by both constructors.
 */
package com.mellario.webapp.favorite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.mellario.webapp.R;

public class WaFavoriteListView extends ListView {

	public WaFavoriteListView(Context context) {
		super(context);
		init(context);
	}

	public WaFavoriteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setFastScrollEnabled(true);
		setDividerHeight(2);
		setItemsCanFocus(true);
		setSelector(R.drawable.announcement_listitem_bk);
	}
}
