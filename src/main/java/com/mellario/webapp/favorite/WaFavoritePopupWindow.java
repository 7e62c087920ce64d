/*
 * Shows a context popup for one favorite row and turns its two buttons into binder events: 4108
 * deletes that row and 4109 deletes all, and both carry the row position. Each button dismisses
 * the window before it dispatches.
 */
package com.mellario.webapp.favorite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaFavoriteBinder;
import com.mellario.webapp.main.WaUtils;

public class WaFavoritePopupWindow {

	static final int POPWINDOW_X_WIDTH = 195;
	static final int POPWINDOW_Y_OFFSET = 10;

	public static void showWindow(final Context context, final View anchor, final int position) {
		View v = View.inflate(context, R.layout.favorite_context_popup, null) ;
		final PopupWindow window = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.comment_popup_bk));
		window.setOutsideTouchable(true);
		window.setFocusable(true);
		// Pulls the popup up over the anchor row: with a 60-pixel row, yoff is -60 + 10 = -50. If
		// the row is partly scrolled above the list, with top -20, yoff becomes -50 + 20 + 10 =
		// -20.
		int yoff = -anchor.getHeight() + POPWINDOW_Y_OFFSET;
		if (anchor.getTop() < 0) {
			yoff = yoff - anchor.getTop() + POPWINDOW_Y_OFFSET;
		}
		// Shifts the 195-wide popup right of the anchor's left edge by half the spare width; on a
		// 480-wide display, (480 - 195) >> 1 gives 142.
		window.showAsDropDown(anchor, (WaUtils.getDisplayWidth() - POPWINDOW_X_WIDTH) >> 1, yoff);

		View delete = v.findViewById(R.id.contextFavoriteDelete) ;
		delete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				window.dismiss();
				WaFavoriteBinder.dispatchPushEvent(4108, 
						new WaBinder.BinderData().setInt(position), 0L);
			}
		});
		View deleteAll = v.findViewById(R.id.contextFavoriteDeleteAll) ;
		deleteAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				window.dismiss();
				WaFavoriteBinder.dispatchPushEvent(4109, 
						new WaBinder.BinderData().setInt(position), 0L);
			}
		});
		return;
	}

}
