/*
 * ListView subclass that adds a hidden header row and turns a downward drag at the top of the list
 * into pull-to-refresh. onTouchEvent tracks vertical movement and grows the header through
 * setVisibleHeight, which positions the header with a negative top padding and also picks the hint
 * text. Releasing past the header's full height sets mPullRefreshing and calls the listener's
 * onRefresh; the caller ends the cycle with stopRefresh, which collapses the header. Every touch
 * event is still passed on to ListView, so normal scrolling and clicks keep working.
 */
package cn.elrolix.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrolix.baidu.R;

/**
 * 下拉刷新的ListView
 * 第0行是下拉刷新的头部（列表项的position要减1）
 */
public class XListView extends ListView {

	// 下拉距离与头部露出高度的比例
	private final static float OFFSET_RADIO = 1.8f;

	/**
	 * Must be set before the first release past full height, because the release path calls
	 * onRefresh on it without a null check.
	 */
	private IXListViewListener mListViewListener;

	// 头部
	private View mHeaderView;
	private TextView mHeaderHintTextView;
	private TextView mHeaderTimeView;
	// 头部内容的高度，下拉超过这个高度松开即刷新
	private int mHeaderHeight;
	/**
	 * While this is true, drags are ignored and the hint stays on the refreshing text until
	 * stopRefresh clears it.
	 */
	private boolean mPullRefreshing = false;
	/**
	 * -1 means there is no reference point yet; it is reset on any event other than down or move.
	 */
	private float mLastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderHintTextView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// 头部内容是固定高度，用顶部负的padding把它藏起来
		mHeaderHeight = mHeaderView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		// The header is fully hidden before it is added, so the first layout shows no header.
		setVisibleHeight(0);
		// 头部不可选，点击它不会触发列表项点击
		addHeaderView(mHeaderView, null, false);
	}

	/**
	 * 是否显示“查看更多”（没有加载更多，调用方都传false）
	 */
	public void setPullLoadEnable(boolean enable) {
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void stopRefresh() {
		// Does nothing if no refresh is running. The flag is cleared before collapsing so that
		// setVisibleHeight shows the pull hint instead of the refreshing one.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setVisibleHeight(0);
		}
	}

	/**
	 * 加载更多结束
	 */
	public void stopLoadMore() {
	}

	/**
	 * 上次刷新的时间
	 */
	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	private int getVisibleHeight() {
		// Top padding is negative while the header is partly hidden. With a content height of 60,
		// padding -60 gives 0 and padding 10 gives 70.
		return mHeaderView.getPaddingTop() + mHeaderHeight;
	}

	// 头部露出的高度，并按高度显示提示文字
	private void setVisibleHeight(int height) {
		// Negative heights clamp to 0, so pushing up never hides the header further than fully
		// hidden. For the hint, refreshing takes priority; above full height shows release, while
		// exactly full height still shows pull.
		if (height < 0)
			height = 0;
		mHeaderView.setPadding(0, height - mHeaderHeight, 0, 0);
		if (mPullRefreshing) {
			mHeaderHintTextView.setText("正在刷新");
		} else if (height > mHeaderHeight) {
			mHeaderHintTextView.setText("松开刷新");
		} else {
			mHeaderHintTextView.setText("下拉刷新");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no reference point starts from its own position, so its delta is 0.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 在列表顶部下拉时拉出头部
			if (!mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// Runs only at the top of the list and only while not refreshing: a downward move
				// opens the header, and once it is open, an upward move shrinks it. Drag distance
				// is divided by OFFSET_RADIO, so a 90-pixel pull reveals 50 pixels.
				// setSelection(0) keeps the header pinned at the top.
				setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				setSelection(0);
			}
			break;
		default:
			// Up, cancel and every other action end the drag. For example, with a content height
			// of 60, a visible height of 70 starts a refresh and snaps back to 60, while a visible
			// height of 40 collapses to 0.
			mLastY = -1;
			if (!mPullRefreshing && getVisibleHeight() > 0) {
				if (getVisibleHeight() > mHeaderHeight) {
					// 超过头部高度松开：开始刷新
					mPullRefreshing = true;
					setVisibleHeight(mHeaderHeight);
					mListViewListener.onRefresh();
				} else {
					setVisibleHeight(0);
				}
			}
			break;
		}
		// Always passes the event to ListView, so scrolling and item clicks still see it.
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新、加载更多的监听
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
