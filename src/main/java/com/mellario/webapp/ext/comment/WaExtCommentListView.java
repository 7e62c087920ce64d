/*
 * A ListView for comments with a pull-down header and a load-more footer, driven by one header
 * state: 3 at rest, 0 while pulling, 1 once pulled past the threshold, and 2 while refreshing.
 * While the list shows its first row, onTouchEvent moves the header by changing its top padding.
 * On release it either collapses the header or bounces it to the loading position and then
 * dispatches event 4145. onScroll records the visible range, and onScrollStateChanged uses it to
 * dispatch 4147 when scrolling stops at the bottom. handleEvent takes results back: 4146 collapses
 * the header and 4148 settles the footer.
 */
package com.mellario.webapp.ext.comment;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.OverScroller;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.comment.CommentConstant;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaExtCommentBinder;
import com.mellario.webapp.main.WaUtils;

/**
 * 评论列表控制控件,支持滚动事件和回弹动作
 */
public class WaExtCommentListView extends ListView implements AbsListView.OnScrollListener {
    /** 所定位的第一项item */
    int mFirstVisibleItem = -1;

    /** 列表项包含的数量 */
    int mVisibleItemCount = 0;

    /** 列表项总的数量 */
    int mTotalItemCount = 0;

    /** 数据项为拉动状态 */
    static final int DATA_STATE_FREE = 0;

    /** 数据项为初始化或回弹状态 */
    static final int DATA_STATE_INIT = 3;

    /** 控件所在位置 */
    int mStartY = 0;

    /** 下拉高度 */
    int mHeaderHeight = 0;

    /** 头部状态 */
    int mHeaderState = 0;

    /** 头部资源 */
    View mHeaderView = null;

    /** 更多数据资源 */
    View mFooterView = null;

    /** 更多数据提示状态 */
    TextView mFooterText = null;

    /** loading状态偏移 */
    int mLoadingStateOffset = 0;

    RotateAnimation mReverseAnimation = null;

    RotateAnimation mNormalAnimation = null;

    TextView mUpdateText = null;

    ProgressBar mProgressBar = null;

    TextView mIndicatorText = null;

    View mFooterProgress = null;

    ImageView mIndicatorImage = null;

    /* scroller，用于做回弹动画 */
    OverScroller mScroller = null;

    /**
     * Sets up everything the touch and scroll handlers use, so both constructors call it after
     * super. The header is measured before it is added so its height is known. It is then hidden
     * above the list with a top padding of minus that height: a 60 px header gets -60, and pulling
     * raises this toward 0 and beyond.
     */
    private void init(Context context) {
        setOnScrollListener(this);
        // 设置初始的数据项状态
        mHeaderState = DATA_STATE_INIT;
        // 初始化scroller
        mScroller = new OverScroller(context);
        // 设置fast滑动
        setFastScrollEnabled(true);
        // 设置选项的divider
        setDivider(context.getResources().getDrawable(R.drawable.list_divider));
        // 禁用footerdivider
        setFooterDividersEnabled(false);
        // 计算loading偏移
        mLoadingStateOffset = WaUtils.dipsToPixels(20.0f);
        // 创建并设置头部
        mHeaderView = View.inflate(context, R.layout.scroll_head, null);
        mFooterView = View.inflate(context, R.layout.ext_comment_list_foot,
                null);
        mFooterProgress = mFooterView.findViewById(R.id.footerProgress);
        mFooterText = (TextView) mFooterView.findViewById(R.id.footerText);
        measureView(mHeaderView);
        setItemsCanFocus(false);
        addHeaderView(mHeaderView, null, false);
        addFooterView(mFooterView);

        mHeaderHeight = mHeaderView.getMeasuredHeight();
        mHeaderView.setPadding(0, -1 * mHeaderHeight, 0, 0);
        mHeaderView.invalidate();

        mUpdateText = (TextView) mHeaderView.findViewById(R.id.head_UpdateText);
        mProgressBar = (ProgressBar) mHeaderView
                .findViewById(R.id.head_progressBar);
        mIndicatorText = (TextView) mHeaderView
                .findViewById(R.id.head_indicatorText);
        mIndicatorImage = (ImageView) mHeaderView
                .findViewById(R.id.head_indicatorImage);

        // Both rotations turn the indicator image about its centre for 200 ms at linear speed and
        // keep their end angle. The normal one turns it from 0 to -180 when a pull passes the
        // threshold, and the reverse one turns it back.
        mReverseAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseAnimation.setInterpolator(new LinearInterpolator());
        mReverseAnimation.setDuration(200);
        mReverseAnimation.setFillAfter(true);

        mNormalAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mNormalAnimation.setInterpolator(new LinearInterpolator());
        mNormalAnimation.setDuration(200);
        mNormalAnimation.setFillAfter(true);
    }

    public WaExtCommentListView(Context context) {
        super(context);
        init(context);
    }

    public WaExtCommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * State 2 is reported as 3, and so is a pull whose padding is still below minus the loading
     * offset, so 2 is never returned. With a 40 px offset, padding -50 gives -10 and counts as at
     * rest, while padding -30 gives 10 and stays 0.
     */
    public int getViewState() {
        // 1. 头部若处于自动回弹状态，则认为是初始状态，否则保持原样
        int state = mHeaderState;
        if (2 == mHeaderState) {
            state = DATA_STATE_INIT;
        } else if (DATA_STATE_FREE == mHeaderState
                && (mHeaderView.getPaddingTop() + mLoadingStateOffset < 0)) {
            // 2. 若在下拉过程中放弃，则也当作初始状态
            // 当前头部高度
            state = DATA_STATE_INIT;
        }
        return state;
    }

    // 测量view大小
    private void measureView(View child) {
        // The header is inflated with no parent, so it carries no layout params and these defaults
        // are used.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;

        int childHeightSpec;
        // A positive fixed height is measured exactly; wrap or match values get an unbounded spec,
        // so the header reports its natural height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }

        child.measure(childWidthSpec, childHeightSpec);
    }

    // 列表项，滚动状态变化
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acts only when scrolling stops and the adapter, whose count includes the header and
        // footer rows, holds more than those two.
        if ((OnScrollListener.SCROLL_STATE_IDLE == scrollState)
                && (null != mFooterView) && getAdapter().getCount() > 2) {
            // True when the last row is visible: first 5, 6 visible and 11 in total gives 11 >=
            // 11.
            if (mFirstVisibleItem + mVisibleItemCount >= mTotalItemCount) {
                int footerVisibility = mFooterView.getVisibility();
                int progressVisibility = mFooterProgress.getVisibility();
                // A load starts only if the footer is hidden (the last load succeeded) or shows
                // text without progress (the last load failed). A visible progress means a load is
                // pending, so no second 4147 is sent.
                if (View.GONE == footerVisibility
                        || (View.VISIBLE == footerVisibility && View.GONE == progressVisibility)) {
                    mFooterView.setVisibility(View.VISIBLE);
                    mFooterProgress.setVisibility(View.VISIBLE);
                    mFooterText.setText(R.string.ext_content_more_loading);
                    // 触发加载更多数据
                    WaExtCommentBinder.dispatchPushEvent(4147, null, 0);
                }
            }
        }
    }

    /**
     * Caches the range for the scroll-state and touch handlers; mFirstVisibleItem stays -1 until
     * the first call, and touches skip the header logic while it is not 0.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
        mTotalItemCount = totalItemCount;
    }

    // 监控头部拖动事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // While refreshing, or when the first row is not at the top, the gesture goes straight to
        // the list and the header is left alone.
        if ((2 == mHeaderState) || (0 != mFirstVisibleItem)) {
            ret = super.onTouchEvent(event);
        } else {
            int action = event.getAction();
            switch (action) {
            // 初始化控件的位置
            case MotionEvent.ACTION_DOWN:
                mStartY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Release in state 1 starts the refresh as state 2; release while pulling or at
                // rest collapses the header. State 2 never gets here because of the check above.
                if (DATA_STATE_FREE != mHeaderState && DATA_STATE_INIT != mHeaderState) {
                    mHeaderState = 2;
                } else{
                    mHeaderState = DATA_STATE_INIT;
                }
                updateHeaderViewByState(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int nTempY = (int) event.getY();
                // Finger travel is divided by 1.5 so the header lags the finger: 180 px down gives
                // 120.
                int nInterval = (int) ((nTempY - mStartY) / 1.5f);
                // 处于重设状态，处理offset，判断是否切换为放松刷新的状态
                if (DATA_STATE_INIT == mHeaderState) {
                    // 往下拉，状态改变
                    if (nTempY > mStartY && mFirstVisibleItem <= 0) {
                        mHeaderState = DATA_STATE_FREE;
                    }
                }

                // With a 60 px header and a 40 px offset, 120 gives padding 60, which passes 40
                // and switches to state 1. Dragging back until padding drops under 40 returns to
                // state 0.
                int nHeaderPadding = nInterval - mHeaderHeight;
                if (mHeaderState == DATA_STATE_FREE) {
                    mHeaderView.setPadding(0, nHeaderPadding, 0, 0);
                    // 状态切换为松开刷新
                    if (nHeaderPadding > mLoadingStateOffset) {
                        mHeaderState = 1;
                        startAnimation(mNormalAnimation);
                    }
                    updateHeaderViewByState(false);
                    // Consuming the move stops the list from scrolling while the header is
                    // dragged.
                    return true;
                } else if (1 == mHeaderState) {
                    mHeaderView.setPadding(0, nHeaderPadding, 0, 0);
                    // 状态切换为下拉刷新
                    if (nHeaderPadding < mLoadingStateOffset) {
                        mHeaderState = DATA_STATE_FREE;
                        startAnimation(mReverseAnimation);
                    }
                    updateHeaderViewByState(false);
                    return true;
                }
                break;
            default:
                break;
            }
            // Down, up and moves the header did not take still reach ListView, so scrolling and
            // clicks keep working.
            ret = super.onTouchEvent(event);
        }
        return ret;
    }

    protected void startAnimation(RotateAnimation animator) {
        // 清除已经存在的动画
        mIndicatorImage.clearAnimation();
        mIndicatorImage.startAnimation(animator);
    }

    // 根据状态更新view
    private void updateHeaderViewByState(boolean bounceView) {
        switch (mHeaderState) {
        case DATA_STATE_FREE://数据项处于下拉状态
            mProgressBar.setVisibility(View.GONE);
            mIndicatorText.setVisibility(View.VISIBLE);
            mIndicatorImage.setVisibility(View.VISIBLE);
            mIndicatorText.setText(R.string.pull_refresh);
            break;
        case 1://数据项处于可释放刷新状态
            mIndicatorImage.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mIndicatorText.setVisibility(View.VISIBLE);
            mIndicatorText.setText(R.string.release_refresh);
            break;
        case 2://数据处于刷新状态
            if (bounceView) {
                mStartY = mHeaderView.getPaddingTop();
                // The bounce runs over 600 ms from the current padding to the loading offset; from
                // 60 to 40 the scroller moves by -20. mStartY is reused to hold that start, and
                // the next ACTION_DOWN resets it.
                mScroller.startScroll(0, mStartY, 0, mLoadingStateOffset
                        - mStartY, 600);
                // Started once the scroller is set, so the task never sees the last run's end.
                (new BounceHeaderTask()).execute();
            } else {
                // Without a bounce the header jumps to the loading position and no 4145 is
                // dispatched.
                mHeaderView.setPadding(0, mLoadingStateOffset, 0, 0);
            }

            mIndicatorImage.clearAnimation();
            mProgressBar.setVisibility(View.VISIBLE);
            mIndicatorImage.setVisibility(View.GONE);
            mIndicatorText.setText(R.string.loading);
            break;
        case DATA_STATE_INIT://数据处于回弹结束状态
            mHeaderView.setPadding(0, mHeaderHeight * -1, 0, 0);
            mProgressBar.setVisibility(View.GONE);
            mIndicatorText.setText(R.string.pull_refresh);
            break;
        default:
            break;
        }
    }

    /**
     * Always returns -1. For 4148, an int of GET_COMMENT_SUCCESS hides the footer. Any other value hides the
     * progress and shows the failure text, which lets the next idle scroll to the bottom retry.
     */
    public int handleEvent(int nEvent, WaBinder.BinderData data) {
        if (4146 == nEvent) {
            // 重新加载结束
            mHeaderState = DATA_STATE_INIT;
            updateHeaderViewByState(false);
        } else if (4148 == nEvent) {
            if (CommentConstant.GET_COMMENT_SUCCESS == data.getInt()) {
                // A hidden footer counts as finished, so reaching the bottom again dispatches 4147
                // again.
                mFooterView.setVisibility(View.GONE);
            } else {
                mFooterProgress.setVisibility(View.GONE);
                mFooterText.setText(R.string.ext_comment_more_loadfail);
            }
        }
        return -1;
    }

    /**
     * Polls the scroller on a worker thread and publishes each current Y. onProgressUpdate and
     * onPostExecute run on the UI thread, so the padding changes are made there, and 4145 is
     * dispatched there once the scroller reports it has finished.
     */
    class BounceHeaderTask extends AsyncTask<Void, Integer, Integer> {
        // Moves the header padding along the scroller until it finishes
        @Override
        protected Integer doInBackground(Void... params) {
            while (mScroller.computeScrollOffset()) {
                publishProgress(mScroller.getCurrY());
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... paddingTop) {
            mHeaderView.setPadding(0, paddingTop[0], 0, 0);
        }

        @Override
        protected void onPostExecute(Integer topMargin) {
            WaExtCommentBinder.dispatchPushEvent(4145, null, 0);
        }
    }
}
