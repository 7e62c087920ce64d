/*
 * Shows the search history as colored word tiles in a flowing layout above a clear-history button.
 * loadSearchHistory rebuilds the tiles from SearchManager. Tapping a tile dispatches pop event
 * 4126 with its text, and the clear button wipes the history and pushes 4129 so the content view
 * reloads it. FlowDivView measures rows against the display width, then lays out each row by
 * stretching its tiles in proportion to their natural widths until the row spans the available
 * width.
 */
package com.mellario.webapp.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaSearchBinder;
import com.mellario.webapp.main.WaUtils;

import java.util.ArrayList;

public class WaSearchDivView extends LinearLayout {
	private static final int TEXTVIEW_MARGIN_X = 15;
	private static final int TEXTVIEW_MARGIN_Y = 20;
	private static final int TEXTVIEW_FONT_SIZE = 16;
	private static final int TEXTVIEW_BOTTOM_PADDING = 10;
	private static final int TEXTVIEW_TOP_PADDING = 10;
	/**
	 * Static, so the color cycle carries on across reloads and instances instead of restarting at
	 * the first color.
	 */
	static int mColorIndex = 0;
	protected static int [] COLORS = new int[] {0xff92b670, 0xffefadae, 0xffa5c7e0, 0xffe0c286, 0xffcc93ca, 
		0xff83bcab, 0xffef8eed, 0xffafc89e, 0xffc4b3df, 0xffeeeeee};	
	
	public static WaSearchDivView newWaSearchDivView(Context context) {
		return new WaSearchDivView(context);
	}

	Context mContext;
	FlowDivView mDivView;
	
	private WaSearchDivView(Context context) {
		super(context);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		mDivView = new FlowDivView(context);
		View clear = View.inflate(mContext, R.layout.search_clear_history, null);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT, 1);
		addView(mDivView, param);
		param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_HORIZONTAL;
		addView(clear, param);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchManager.cleanAllSearchHistory();
				WaSearchBinder.dispatchPushEvent(4129, null, 0);
			}
		});
	}
	
	/**
	 * Clears the old tiles before reading the history, and returns false when there is nothing to
	 * show so the caller can skip adding this view.
	 */
	public boolean loadSearchHistory() {
		boolean ret = true;
		mDivView.removeAllViews();
		String [] hisString = SearchManager.getAllSearchHistory();
		if (null == hisString || hisString.length == 0) {
			ret = false;
		} else {
			for (int i = 0; i < hisString.length; ++i) {
				TextView hisText = new TextView(mContext);
				String strText = hisString[i];
				hisText.setText(strText);
				// Post-increment, then wrap: the tile using index 9 takes the last color and
				// resets the index to 0 for the next tile.
				hisText.setBackgroundColor(COLORS[mColorIndex++]);
				if (mColorIndex >= COLORS.length) {
					mColorIndex = 0;
				}
				hisText.setGravity(Gravity.CENTER);
				hisText.setTextSize(TEXTVIEW_FONT_SIZE);
				hisText.setTextColor(0xffffffff);
				hisText.setSingleLine(true);
				hisText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				hisText.setPadding(0, TEXTVIEW_TOP_PADDING, 0, TEXTVIEW_BOTTOM_PADDING);
				mDivView.addView(hisText);
				hisText.setOnClickListener(new TextView.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView t = (TextView) v;
						WaSearchBinder.dispatchPopEvent(
								4126, 
								new WaBinder.BinderData().setString(t.getText().toString()), 
								0);
					}
				});
			}
		}
		return ret;
	}

	// Flows children into rows and stretches each row across the available width
    protected class FlowDivView extends ViewGroup {
    	/**
    	 * Tiles of the row currently being built; onLayout fills it and layoutLinesChild consumes
    	 * it.
    	 */
    	ArrayList <View> mLineViews = new ArrayList<View>();
    	
        FlowDivView(Context context) {
            super(context);
        }
 
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int index = 0;
            int nCount = 0;
            int nHeight = 0;
            int nLengthX = TEXTVIEW_MARGIN_X;
			for (index = 0; index < getChildCount(); ++index) {
				View child = getChildAt(index);
				// Unconstrained specs give each tile its natural single-line width, which later
				// sets its share of the row.
				child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int nWidth = child.getMeasuredWidth();
				nHeight = child.getMeasuredHeight();
				// The running x counts a leading margin plus each tile's width and trailing
				// margin. With display width 480 and three tiles 200 wide: 230, then 445, then 660
				// > 480, so the third tile starts a second row and x restarts at 230.
				nLengthX += nWidth + TEXTVIEW_MARGIN_X;
				if (nLengthX > WaUtils.getDisplayWidth()) {
					++nCount;
					nLengthX = nWidth + TEXTVIEW_MARGIN_X + TEXTVIEW_MARGIN_X;
				}
			}
			// Every row is sized by the last child's height. The three-tile example gives 2 ×
			// (height + 20). With no children the result is 20.
			int nTotalHeight = (nCount + 1) * (nHeight + TEXTVIEW_MARGIN_Y);
			// The width is always the display width, whatever the parent's spec allows.
			setMeasuredDimension(WaUtils.getDisplayWidth(), nTotalHeight);
        }
 
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        	mLineViews.clear();
        	int nStartY = TEXTVIEW_MARGIN_Y;
        	int nStartX = TEXTVIEW_MARGIN_X;
    		int count = getChildCount();
        	for (int i = 0; i < count; i++) {
        		View child = getChildAt(i);
    			int nWidth = child.getMeasuredWidth();
    			int nHeight = child.getMeasuredHeight();
    			nStartX += nWidth + TEXTVIEW_MARGIN_X;
    			// Uses the same wrap rule as onMeasure but compares against r. When a tile
    			// overflows, the row built so far is laid out first, and the overflowing tile then
    			// opens the next row.
    			if (nStartX > r) {
    				layoutLinesChild(nStartY, r);
    				mLineViews.clear();
    				nStartY += nHeight + TEXTVIEW_MARGIN_Y;
        			nStartX = nWidth + TEXTVIEW_MARGIN_X + TEXTVIEW_MARGIN_X;
    			}
        		mLineViews.add(child);
        	}
        	// Lays out the final row, which the loop never flushes.
        	layoutLinesChild(nStartY, r);
        }
        
        protected void layoutLinesChild(int nStartY, int nWidth) {
        	int nTotalWidth = 0;
        	int nLineStartX = TEXTVIEW_MARGIN_X;
        	int nLinesCount = mLineViews.size();
        	// Width left for tiles after both outer margins and the gaps between them. With width
        	// 480 and tiles of 100 and 200: 480 − 30 − 15 = 435, giving widths 145 and 290 at x 15
        	// and 175, ending at 465.
        	int nComputeSize = nWidth - TEXTVIEW_MARGIN_X - TEXTVIEW_MARGIN_X - 
        			(nLinesCount - 1) * TEXTVIEW_MARGIN_X;

        	int j = 0;
        	for (; j < nLinesCount; ++j) {
        		nTotalWidth += mLineViews.get(j).getMeasuredWidth();
        	}
        	for (j = 0; j < nLinesCount; ++j) {
        		// Every child is a TextView added by loadSearchHistory, which is what this cast
        		// depends on.
        		TextView lineChild = (TextView) mLineViews.get(j);
        		int nLineWidth = lineChild.getMeasuredWidth();
        		nLineWidth = (int)(nLineWidth * 1.0/nTotalWidth * nComputeSize);
        		lineChild.layout(nLineStartX, nStartY, nLineStartX + nLineWidth, 
        				nStartY + lineChild.getMeasuredHeight());
    			// Reapplies the tile text style on every layout pass.
    			lineChild.setTextColor(0xffffffff);
    			lineChild.setSingleLine(true);
    			lineChild.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	            nLineStartX += nLineWidth + TEXTVIEW_MARGIN_X;
        	}
        }
    }
}
