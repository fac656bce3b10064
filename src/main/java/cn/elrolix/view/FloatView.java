/*
 * Shares one set of window layout params among floating views, removes an attached floating view,
 * and drags a view by adding each finger movement to those params. The last touch point is static,
 * so a drag is tracked by one shared pair of coordinates. A view must be shown with params before
 * onTouchEvent moves it.
 */
package cn.elrolix.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * 悬浮窗：共用的窗口参数，关闭悬浮窗，手指拖动悬浮窗
 */
public class FloatView extends View {

	// 悬浮窗的窗口参数（FloatUtil、ShowView共用）
	public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	// 上一次触摸点的屏幕坐标
	private static float lastX;
	private static float lastY;

	public FloatView(Context context) {
		super(context);
	}

	// 关闭悬浮窗：把view从WindowManager中移除（没有显示过的view不处理）
	public static void close(Context context, View view) {
		// getParent is non-null only while the view is attached to a window, so calling close
		// twice does nothing the second time.
		if (view != null && view.getParent() != null) {
			WindowManager wm = (WindowManager) context.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(view);
		}
	}

	// 悬浮窗跟随手指移动
	public static void onTouchEvent(MotionEvent event, View view) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A drag starts here; MOVE events measure from this point and then from each previous
			// MOVE.
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The int cast drops the fraction of each step, and lastX and lastY are reset to the
			// raw values, so sub-pixel movement is lost instead of building up.
			params.x += (int) (event.getRawX() - lastX);
			params.y += (int) (event.getRawY() - lastY);
			lastX = event.getRawX();
			lastY = event.getRawY();
			WindowManager wm = (WindowManager) view.getContext().getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			wm.updateViewLayout(view, params);
			break;
		}
	}
}
