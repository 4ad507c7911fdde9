package com.quavevia.maxstone.ui.subview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Horizontal scroller over a LinearLayout of five TextView tabs. Once scrolling settles, it snaps
 * to one of the tab stops worked out at first layout.
 */
public class HScrollView extends HorizontalScrollView {

    private static final String TAG = "HScrollView";
    private static final int STICKY_TIME = 500;
    private Scroller mScroller;
    private int mPosition;// current position
    private int mWidth;
    private float mItem2, mItem3, mItem4, mItem5;
    private TextView tabViewA, tabViewB, tabViewC, tabViewD,tabViewE;
    private int tabAWidth, tabBWidth, tabBMidpoint, tabCWidth, tabCMidpoint,
            tabDWidth, tabDMidpoint,tabEWidth, tabEMidpoint;
    private int tabAScrollX, tabBScrollX, tabCScrollX, tabDScrollX,tabEScrollX;

    private ScrollThread mScrollThread = new ScrollThread();

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public HScrollView(Context context) {
        super(context);
        init(context);
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        mScroller = new Scroller(context);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, int oldl,
                                   final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // snap to the nearest tab once scrolling has settled
        mHandler.removeCallbacks(mScrollThread);
        // Reposting on every scroll change restarts the 300 ms delay, so ScrollThread runs only
        // after no scroll change has arrived for 300 ms.
        mHandler.postDelayed(mScrollThread, 300);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
            // mScrollX is the target of the running scroll. The animation stops as soon as the
            // current X reaches it.
            if (mScroller.getCurrX() == mScrollX) {
                mScroller.abortAnimation();
            }
        }

        super.computeScroll();
    }

    private boolean mAttachedToWindow;
    private boolean mLayouted;
    private LinearLayout mllContent;
    private View mFirstView;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Log.d("View", "onAttachedToWindow-------->");
        // Tabs are cached on the first attach only. The first child must be a LinearLayout whose
        // first five children are TextViews.
        if (!mAttachedToWindow) {
            mllContent = (LinearLayout) getChildAt(0);

            tabViewA = (TextView) mllContent.getChildAt(0);
            tabViewB = (TextView) mllContent.getChildAt(1);
            tabViewC = (TextView) mllContent.getChildAt(2);
            tabViewD = (TextView) mllContent.getChildAt(3);
            tabViewE = (TextView) mllContent.getChildAt(4);
            mAttachedToWindow = true;
        }
    }

    private int mScrollX;
    /** The stop that the first layout goes to: 2 unless one was asked for before it. */
    private int mFirstStop = 2;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
        Log.d("View", "onLayout--------->");
        // Widths and stops are measured once, at the first layout. Later changes to tab text or
        // size are not picked up.
        if (!mLayouted) {
            mLayouted = true;
            tabAWidth = tabViewA.getMeasuredWidth();
            tabBWidth = tabViewB.getMeasuredWidth();
            tabCWidth = tabViewC.getMeasuredWidth();
            tabDWidth = tabViewD.getMeasuredWidth();
            tabEWidth = tabViewE.getMeasuredWidth();
            // Midpoints are the switch points between snap targets. For example, if A is 100 wide
            // and B is 80, tabBMidpoint is 140.
            tabBMidpoint = tabAWidth + tabBWidth / 2;
            tabCMidpoint = tabAWidth + tabBWidth + tabCWidth / 2;
            tabDMidpoint = tabAWidth + tabBWidth + tabCWidth + tabDWidth / 2;
            tabEMidpoint = tabAWidth + tabBWidth + tabCWidth + tabDWidth + tabEWidth / 3;
            

        
            float tabATextWidth = tabViewA.getPaint().measureText(
                    tabViewA.getText().toString());
            // For example, if tab A is 120 wide and its text measures 60, B's stop is 120 - 60 -
            // 10 = 50.
            tabBScrollX = (int) (tabAWidth - tabATextWidth) - 10;
            float tabBTextWidth = tabViewB.getPaint().measureText(
                    tabViewB.getText().toString());
            tabCScrollX = (int) (tabBWidth - tabBTextWidth + tabAWidth);
            float tabCTextWidth = tabViewC.getPaint().measureText(
                    tabViewC.getText().toString());
            tabDScrollX = (int) (tabCWidth - tabCTextWidth + tabAWidth + tabBWidth) - 10;
            float tabDTextWidth = tabViewD.getPaint().measureText(
                    tabViewD.getText().toString());
            tabEScrollX = (int) (tabDWidth - tabDTextWidth + tabAWidth + tabBWidth + tabCWidth);
            
            Log.v(TAG, "mBCDEY:"+tabBScrollX+","+tabCScrollX+","+tabDScrollX+","+tabEScrollX);
            
            // One second after the first layout, the view scrolls to the first stop, which is
            // also its position, even when the scroll is already there.
            postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    Log.v(TAG, "scrollY():"+getScrollY());
                    mPosition = mFirstStop;
                    scrollTo(mFirstStop);
                    postInvalidate();
                }
            }, 1000);
        }
    }

    /**
     * Positions 0 to 4 map to the stored stops, which become the scroll's target. Any other value
     * animates to the current X, which means no movement. mPosition is not changed here. Before
     * the first layout, the stops are not known yet: the position is kept for the first layout to
     * go to and to take as its own.
     */
    public void scrollTo(int position) {
        if (!mLayouted) {
            mFirstStop = position;
            return;
        }
        int x = 0;
        switch (position) {
            case 0:
                x = 0;
                break;
            case 1:
                x = tabBScrollX;
                break;
            case 2:
                x = tabCScrollX;
                break;
            case 3:
                x = tabDScrollX;
                break;
            case 4:
                x =tabEScrollX ;
                break;
            default:
                x = getScrollX();
        }
        mScrollX = x;
        mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(),
                getScrollY());
        postInvalidate();

    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Not a thread: it runs on the UI thread through mHandler. Below B's stop it snaps to 0; below
     * each midpoint it snaps to the stop for that range. At or past D's midpoint it snaps to E's
     * stop, position 4.
     */
    private final class ScrollThread implements Runnable {
        @Override
        public void run() {
            int mx = getScrollX();
            if (mx < tabBScrollX) {
                mPosition = 0;
                mScrollX = 0;
                mScroller.startScroll(mx, getScrollY(), mScrollX - mx,
                        getScrollY(), STICKY_TIME);
                postInvalidate();
            } else if (mx >= tabBScrollX && mx < tabBMidpoint) {
                mPosition = 1;
                mScrollX = tabBScrollX;
                mScroller.startScroll(mx, getScrollY(), mScrollX - mx,
                        getScrollY(), STICKY_TIME);
                postInvalidate();
            } else if (mx >= tabBMidpoint && mx < tabCMidpoint) {
                mPosition = 2;
                mScrollX = tabCScrollX;
                mScroller.startScroll(mx, getScrollY(), mScrollX - mx,
                        getScrollY(), STICKY_TIME);
                postInvalidate();
            } else if (mx >= tabCMidpoint && mx < tabDMidpoint) {
                mPosition = 3;
                mScrollX = tabDScrollX;
                mScroller.startScroll(mx, getScrollY(), mScrollX - mx,
                        getScrollY(), STICKY_TIME);
                postInvalidate();
            } else{
                mPosition = 4;
                mScrollX = tabEScrollX;
                mScroller.startScroll(mx, getScrollY(), mScrollX - mx,
                        getScrollY(), STICKY_TIME);
                postInvalidate();
            }
        }
    }
}
