/*
 * A favorites header inflated from a layout, whose back button dispatches pop event 4099 with no
 * data. handleEvent ignores every event and returns -1, so the root view's forwarding has no
 * effect here.
 */
package com.mellario.webapp.favorite;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaFavoriteBinder;

public class WaFavoriteTopView extends FrameLayout {

	public static WaFavoriteTopView newWaFavoriteTopView(Context context) {
		return new WaFavoriteTopView(context);
	}

	private WaFavoriteTopView(Context context) {
		super(context);
		View v = View.inflate(context, R.layout.top_favorite, null);
		addView(v);
		View back =  v.findViewById(R.id.topBack);
		back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WaFavoriteBinder.dispatchPopEvent(4099, null, 0L);
					}
		});
	}

	/*
	 * @see WaFavoriteRootView
	 */
	public int handleEvent(int nEvent, WaBinder.BinderData data) {

		return -1;
	}

}
