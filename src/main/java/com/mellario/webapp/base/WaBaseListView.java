/*
 * ListView with a pull-down refresh header and a load-more footer. Touch moves drive a four-state
 * header (pull, release, refreshing, done) that is shown and hidden through its top padding.
 * Releasing past a threshold starts an OverScroller bounce that the internal handler steps message
 * by message, and onRefresh is called when the bounce ends. Stopping at the last row shows the
 * footer and calls onLoadMore. The owner ends each operation by messaging the handler returned by
 * getHandler: 4162 ends a refresh, and 4163 ends loading, with arg1 0 meaning success.
 */
package com.mellario.webapp.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import com.mellario.webapp.main.WaUtils;

public class WaBaseListView extends ListView implements AbsListView.OnScrollListener {

    View mFooterView;
    View mFooterProgress;
    TextView mFooterText;
    View mHeaderView;
    TextView mUpdateText; // 更新时间
    RotateAnimation mReverseAnimation;
    RotateAnimation mNormalAnimation;
    ProgressBar mProgressBar; // 刷新时候的进度条
    TextView mIndicatorText; // 刷新提醒文字
    ImageView mIndicatorImage; // 刷新箭头
    /**
     * Y of the last touch-down taken while the header can be dragged; the bounce also reuses it to
     * hold its start padding.
     */
    int mStartY;
    // 头部状态：0 下拉刷新，1 松开刷新，2 正在刷新，3 完成
    int mHeaderState;
    /**
     * Top padding of 20 dp, converted to pixels, that a drag must pass to arm a refresh; the
     * header also rests at this padding while refreshing.
     */
    int mLoadingStateOffset;
    /**
     * Natural header height; a top padding of minus this value pushes the header fully out of
     * sight.
     */
    int mHeaderHeight;
    /**
     * Milliseconds from System.currentTimeMillis at the latest ACTION_DOWN, recorded whatever
     * state the header is in.
     */
    long mLastActionDownTime;

    int mTotalItemCount = 0;
    int mVisibleItemCount = 0;
    /**
     * These are cached by onScroll. The first visible item starts at -1, so the header cannot be
     * dragged before the first scroll callback.
     */
    int mFirstVisibleItem = -1;

    OverScroller mScroller;

    WaBaseListViewCallback mListViewCallback;

    public WaBaseListView(Context context) {
        super(context);
        init(context);
    }

    public WaBaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public long getLastActionDownTime() {
        return mLastActionDownTime;
    }

    /**
     * Clearing first restarts the arrow even if the other rotation is still running; fill-after
     * keeps the arrow at its final angle.
     */
    protected void startAnimation(RotateAnimation animation) {
        mIndicatorImage.clearAnimation();
        mIndicatorImage.startAnimation(animation);
    }

    private void init(Context context) {
        mListViewCallback = null;
        setOnScrollListener(this);

        // header
        mHeaderState = 3;

        mScroller = new OverScroller(context);

        // no divider
        setDivider(null);
        setFooterDividersEnabled(false);

        mLoadingStateOffset = WaUtils.dipsToPixels(20.0f);

        // header
        mHeaderView = View.inflate(context, R.layout.scroll_head, null);

        // footer
        mFooterView = View.inflate(context, R.layout.ext_comment_list_foot, null);
        mFooterProgress = mFooterView.findViewById(R.id.footerProgress);
        mFooterText = (TextView) mFooterView.findViewById(R.id.footerText);

        // The header has no parent yet, so it is measured by hand here to learn its height before
        // it is hidden.
        measureView(mHeaderView);
        this.setItemsCanFocus(false);

        this.addHeaderView(mHeaderView, null, false);

        this.addFooterView(mFooterView, null, false);

        // A 60 px header, for example, gets a top padding of -60 and stays invisible until it is
        // dragged.
        mHeaderHeight = mHeaderView.getMeasuredHeight();
        mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
        mHeaderView.invalidate();

        mUpdateText = (TextView) mHeaderView.findViewById(R.id.head_UpdateText);
        mProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.head_progressBar);
        mIndicatorText = (TextView) mHeaderView.findViewById(R.id.head_indicatorText);
        mIndicatorImage = (ImageView) mHeaderView.findViewById(R.id.head_indicatorImage);
        // The reverse animation turns the arrow from -180 back to 0 degrees and the normal one
        // turns it from 0 to -180, each over 200 ms around the arrow's centre.
        mReverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseAnimation.setInterpolator(new LinearInterpolator());
        mReverseAnimation.setDuration(200);
        mReverseAnimation.setFillAfter(true);
        mNormalAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mNormalAnimation.setInterpolator(new LinearInterpolator());
        mNormalAnimation.setDuration(200);
        mNormalAnimation.setFillAfter(true);
    }

    @Override
    public Handler getHandler() {
        // Returns the list's own handler rather than the view's, so messages 4162 and 4163 reach
        // handleMessage below.
        return mHandler;
    }

    public void setListViewCallback(WaBaseListViewCallback aCallback) {
        mListViewCallback = aCallback;
    }

    /**
     * Takes the width spec from the layout params against an unspecified zero-size parent. The
     * height is exact when the params give a positive height and unspecified otherwise, so
     * getMeasuredHeight reports the natural height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only an idle list can load more. getAdapter returns the wrapping adapter once a header
        // and footer are added, so a count above 3 means at least two data rows.
        if (scrollState == SCROLL_STATE_IDLE && mFooterView != null) {
            if (getAdapter().getCount() > 3) {
                // True when the last row is on screen; for example, 5 as the first visible row
                // plus 6 visible rows reaches a total of 11.
                if (mFirstVisibleItem + mVisibleItemCount >= mTotalItemCount) {
                    int visible = mFooterView.getVisibility();
                    int progress = mFooterProgress.getVisibility();
                    // Loading fires when the footer is hidden or already showing progress. After a
                    // failure the progress is hidden, so idling does not retry.
                    if ((GONE == visible)
                            || ((VISIBLE == visible) && (VISIBLE == progress))) {
                        mFooterView.setVisibility(VISIBLE);
                        mFooterProgress.setVisibility(VISIBLE);
                        mFooterText
                                .setText(R.string.ext_content_more_loading);

                        if (mListViewCallback != null) {
                            mListViewCallback.onLoadMore();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        mTotalItemCount = totalItemCount;
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is bound to the thread that built the view.
            int uWhat = msg.what;
            if (4162 == uWhat) { // 刷新完成
                mHeaderState = 3;
                updateHeaderViewByState(false);
            } else if (4163 == uWhat) { // 加载更多结束
                // A value of 0 hides the footer so the next idle at the end can load again; any
                // other value keeps the footer with the failure text.
                if (msg.arg1 == 0) {
                    mFooterView.setVisibility(GONE);
                } else {
                    // 操作失败显示
                    mFooterProgress.setVisibility(GONE);
                    mFooterText.setText(R.string.ext_comment_more_loadfail);
                }
            } else if (4176 == uWhat) { // 头部回弹
                // Each message applies one scroller step and queues the next. onRefresh runs only
                // once the scroller has finished, so the refresh starts after the header settles.
                if (mScroller.computeScrollOffset()) {
                    mHeaderView.setPadding(0, mScroller.getCurrY(), 0, 0);
                    this.sendEmptyMessage(4176);
                } else {
                    mListViewCallback.onRefresh();
                }
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays true only for moves that drag the header; every other path returns the ListView's
        // own result.
        boolean bRet = true;
        int uStatus = ev.getAction();

        if (uStatus == MotionEvent.ACTION_DOWN) {
            mLastActionDownTime = System.currentTimeMillis();
        }

        // The header reacts only while no refresh is running and the first row, the header, is at
        // the top.
        if (2 != mHeaderState && mFirstVisibleItem == 0) {
            switch (uStatus) {
                case MotionEvent.ACTION_UP:
                    // The outer check excludes state 2, so only state 1, a release past the
                    // threshold, starts a refresh; a release in state 0 or 3 hides the header.
                    if ((mHeaderState != 0)
                            && (3 != mHeaderState)) {
                        mHeaderState = 2;
                    } else {
                        mHeaderState = 3;
                    }
                    updateHeaderViewByState(true);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    int nTempY = (int) ev.getY();
                    // The drag distance is damped by 1.5, so a 180 px drag counts as 120.
                    int nInterval = (int) ((nTempY - mStartY) / 1.5f);
                    // A done header wakes only when the finger is below its start point; otherwise
                    // the move falls through to normal scrolling.
                    if (3 == mHeaderState) {
                        if (nTempY <= mStartY || mFirstVisibleItem > 0) {
                            break;
                        } else {
                            mHeaderState = 0;
                        }
                    }
                    // With a 60 px header and a 40 px threshold, a 120 px damped drag gives 120 -
                    // 60 = 60, which passes 40 and switches to release-to-refresh.
                    int nHeaderPadding = nInterval - mHeaderHeight;
                    if (mHeaderState == 0) {
                        mHeaderView.setPadding(0, nHeaderPadding, 0, 0);
                        if (nHeaderPadding > mLoadingStateOffset) {
                            mHeaderState = 1;
                            startAnimation(mNormalAnimation);
                        }
                        updateHeaderViewByState(false);
                    } else if (1 == mHeaderState) {
                        mHeaderView.setPadding(0, nHeaderPadding, 0, 0);
                        if (nHeaderPadding < mLoadingStateOffset) {
                            mHeaderState = 0;
                            startAnimation(mReverseAnimation);
                        }
                        updateHeaderViewByState(false);
                    }
                    // 拖动头部时不交给列表处理
                    return bRet;
                }
                case MotionEvent.ACTION_DOWN:
                    mStartY = (int) ev.getY();
                    break;
                default:
                    break;
            }
            // Taps, touch-downs and non-dragging moves still reach the ListView, so clicking and
            // scrolling keep working.
            bRet = super.onTouchEvent(ev);

        } else {
            bRet = super.onTouchEvent(ev);
        }

        return bRet;
    }

    /**
     * The flag matters only in state 2, where it chooses between an animated bounce and an
     * immediate jump.
     */
    private void updateHeaderViewByState(boolean aBouncingPullDown) {
        switch (mHeaderState) {
            case 0: // 下拉刷新
                mProgressBar.setVisibility(GONE);
                mIndicatorText.setVisibility(VISIBLE);
                mIndicatorImage.setVisibility(VISIBLE);
                mIndicatorText.setText(R.string.pull_refresh);
                break;
            case 1: // 松开刷新
                mIndicatorImage.setVisibility(VISIBLE);
                mProgressBar.setVisibility(GONE);
                mIndicatorText.setVisibility(VISIBLE);
                mIndicatorText.setText(R.string.release_refresh);
                break;
            case 2: // 正在刷新
                if (aBouncingPullDown) {
                    // bouncing
                    mStartY = mHeaderView.getPaddingTop();
                    // Scrolls from the current padding to the threshold; for example, padding 60
                    // and a threshold of 40 give a dy of -20 over 600 ms.
                    mScroller.startScroll(0, mStartY, 0, mLoadingStateOffset - mStartY,
                            600);
                    mHandler.sendEmptyMessage(4176);
                } else {
                    // Jumps straight to the resting padding without starting the 4176 loop, so
                    // this path does not call onRefresh.
                    mHeaderView.setPadding(0, mLoadingStateOffset, 0, 0);
                }

                mIndicatorImage.clearAnimation();
                mProgressBar.setVisibility(VISIBLE);
                mIndicatorImage.setVisibility(GONE);
                mIndicatorText.setText(R.string.loading);
                break;

            case 3: // 完成
                // Only the padding, progress bar and text are reset; the arrow keeps its last
                // visibility and angle.
                mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
                mProgressBar.setVisibility(GONE);
                mIndicatorText.setText(R.string.pull_refresh);
                break;
            default:
                break;
        }
    }

    /**
     * onRefresh runs after the header settles into its refreshing place, and onLoadMore runs when
     * the footer starts loading.
     */
    public interface WaBaseListViewCallback {

        // 刷新
        public void onRefresh();

        // 加载更多数据
        public void onLoadMore();
    }
}
