/*
 * Shows an overlay that summarises pushed messages held in a JSON object keyed "0" up to length-1.
 * show() places the window from the stored "x" and "y" values and calls init(). init() fills the
 * top and the three and four areas from the highest key, and lists up to four earlier entries
 * below it. Taps on those areas, the logo or the arrow call goLook(), which starts an activity
 * chosen by the newest entry in the "message" preference. The close button hides the window and
 * resets that preference.
 */
package cn.elrolix.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrolix.baidu.B_TripActivity;
import cn.elrolix.baidu.OutTaskActivity;
import cn.elrolix.baidu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowView implements View.OnClickListener{

	public static WindowManager wm;
	private Context context;
	private Button floatCloseBtn;
	private View rootView;
	LinearLayout topLayout = null;
	LinearLayout bottomLayout=null;
	private SharedPreferences prefs; 

	public ShowView(Context context){
		this.context = context;
		prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	// 显示悬浮窗
	public void show(JSONObject data) {
		wm = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// This object is shared with FloatUtil through FloatView, so the gravity and position set
		// here stay in it.
		WindowManager.LayoutParams params = FloatView.params;
		params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.format = 1;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.alpha = 25f;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		// Subtracts 450 and 260 from the stored values and halves the rest; with the defaults 480
		// and 800 this gives x=15 and y=270.
		params.x = (prefs.getInt("x", 480)-450)/2;
		params.y = (prefs.getInt("y", 800)-260)/2;
		init(data);
		wm.addView(rootView, params);
	}

	// 悬浮窗需要填充的内容
	public void init(JSONObject data) {
		closeShow();
		rootView = new FloatView(context);
		rootView = LayoutInflater.from(context).inflate(
				R.layout.notification_bg1, null);
		//点击跳转
		LinearLayout three = (LinearLayout) rootView.findViewById(R.id.three);
		three.setOnClickListener(this);
		LinearLayout four = (LinearLayout) rootView.findViewById(R.id.four);
		four.setOnClickListener(this);
		ImageView imglogo=(ImageView)rootView.findViewById(R.id.nlogo);
		imglogo.setOnClickListener(this);
		ImageView img = (ImageView) rootView.findViewById(R.id.njt);
		img.setOnClickListener(this);
		floatCloseBtn = (Button) rootView.findViewById(R.id.floatCloseIB);
		topLayout = (LinearLayout) rootView.findViewById(R.id.n_linearlayout);
		bottomLayout = (LinearLayout) rootView.findViewById(R.id.n_linearlayout1);
		//数据导入
		try{
			int length = data.length();
			if (length>0) {
				
				JSONObject j = new JSONObject(data.getString(length-1+""));
				if(j.getString("ver").equals("v1")&&j.getString("type").equals("1")){
					JSONObject alert =new JSONObject(j.getString("alert"));
					View v12 = new Area12(context, 0,alert);
					topLayout.addView(v12);
					View v3 = new Area3(context, 0,alert);
					three.addView(v3);
					View v4 = new Area4(context, 0,alert);
					four.addView(v4);
				}
				// Walks older entries from newest to oldest. With length 7 it adds keys 5, 4, 3
				// and 2; at key 1 the difference is 5, which exceeds 4, so n_d shows "......" and
				// the loop stops.
				for(int i = length-2;i>=0; i--){
					if ((length-1-i)>4) {
						TextView text=(TextView)rootView.findViewById(R.id.n_d);
						text.setText("......");
						break;
					}				
					JSONObject j1 = new JSONObject(data.getString(i+""));
					// Entries are shown only when "ver" is "v1" and "type" is "1". Entries that
					// are skipped still count toward the four-entry limit.
					if(j1.getString("ver").equals("v1")&&j1.getString("type").equals("1")){
						JSONObject alert =new JSONObject(j1.getString("alert"));
						View v12 = new Area12(context, 1,alert);
						bottomLayout.addView(v12);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// These listeners are set after the catch, so they are attached even when the data failed
		// to parse.
		floatCloseBtn.setOnClickListener(this);
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				FloatView.onTouchEvent(event, rootView);
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.three:
			goLook(); break;
		case R.id.four:
			goLook(); break;
		case R.id.nlogo:
			goLook(); break;
		case R.id.njt:
			goLook(); break;
		case R.id.floatCloseIB:
			closeShow();
			// Storing "{}" means a later goLook() finds no entries and starts nothing.
			prefs.edit().putString("message", "{}").commit();
			break;
		}
	}

	// 关闭悬浮框
	public void closeShow() {
		FloatView.close(context, rootView);
		topLayout = null;
	}
	
	//根据提示消息内容跳转页面
	public void goLook() {
		try{
			SharedPreferences sp = context.getSharedPreferences("UserInfo",Context.MODE_PRIVATE);
			JSONObject data =new JSONObject(sp.getString("message", "{}"));
			if (data.length()>0) {
				// The newest entry's "url" value is itself a JSON string whose "tp" selects the
				// screen: 7 opens OutTaskActivity, 8 opens B_TripActivity, and any other value
				// opens nothing.
				String url=new JSONObject(data.getString((data.length()-1)+"")).getString("url");
				int tp=new JSONObject(url).getInt("tp");
				Intent intent =null;
				switch (tp) {
				case 7:intent = new Intent();	
					intent.setClass(context, OutTaskActivity.class);
					break;
				case 8:intent = new Intent();	
					intent.setClass(context, B_TripActivity.class);
					break;

				default:
					break;
				}				
				if(intent!=null){
					// The context may not be an activity, and starting an activity from a
					// non-activity context requires FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}		    
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
}
