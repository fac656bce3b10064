/*
 * Shows a small overlay window, inflated from notification_bg and centred on screen, that closes
 * as soon as it is touched. show() sets up the layout parameters kept in FloatView.params and then
 * calls init(). init() first closes any view this instance already holds, so calling show() again
 * replaces the overlay rather than stacking a second one. The WindowManager is stored in a static
 * field that every instance overwrites.
 */
package cn.elrolix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.elrolix.baidu.R;
import cn.elrolix.view.FloatView;

public class FloatUtil implements View.OnClickListener{

	public static WindowManager wm;
	private Context context;
	private Button floatCloseBtn;
	private View rootView;
	LinearLayout topLayout = null;
	LinearLayout bottomLayout=null;
	private SharedPreferences prefs; 

	public FloatUtil(Context context){
		this.context = context;
		prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	// 显示悬浮窗
	public void show() {
		wm = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// This is the object held by FloatView and also used by ShowView, so the values set here
		// change it for that code too.
		WindowManager.LayoutParams params = FloatView.params;
		params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.format = 1;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.alpha = 25f;
		params.gravity = Gravity.CENTER;
		init();
		wm.addView(rootView, params);
	}

	// 悬浮窗需要填充的内容
	public void init() {
		// This runs before the new view is built, so the previous rootView, if any, is passed to
		// FloatView.close while the field still refers to it.
		closeShow();
		rootView = new FloatView(context);
		rootView = LayoutInflater.from(context).inflate(
				R.layout.notification_bg, null);
		// 触摸悬浮窗即关闭
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeShow();
				return false;
			}

		});
	}

	// 关闭悬浮框
	public void closeShow() {
		FloatView.close(context, rootView);
		topLayout = null;
	}

	@Override
	public void onClick(View v) {
	}
	
}
