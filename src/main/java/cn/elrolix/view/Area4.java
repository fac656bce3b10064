/*
 * Fills the layout's "four" container with one text view per item from the alert's "4" key. An
 * item is either the whole object or one of the children numbered from "1", each with text "m", an
 * optional size "s" and an optional colour "c". A missing size falls back to 15, and a missing or
 * unparsable colour to white. The views are not single-line, so long text wraps.
 */
package cn.elrolix.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrolix.baidu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Area4 extends LinearLayout {

	Context context;
	
	public Area4(Context context,int n,JSONObject alert) {
		super(context);
		this.context=context;		
		//布局配置
		View v = null; 
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inflater.inflate(R.layout.area4, this);
		LinearLayout four = (LinearLayout) v.findViewById(R.id.four);
		//数据导入
		try {
			JSONObject jfour = new JSONObject(alert.getString("4"));
			JSONObject json=jfour;
			for(int i = 0; i < jfour.length(); i++){
				if (jfour.has("1")) {
					json = new JSONObject(jfour.getString(i+1+""));
				}else{
					//判断当前对象是否有下级节点
					json=jfour;
					i=jfour.length();
				}
				TextView	tv = new TextView(context);
				tv.setText(json.getString("m"));
				try{tv.setTextSize(json.getInt("s"));} catch (Exception e) {tv.setTextSize(15);}
				try{tv.setTextColor(Color.parseColor(json.getString("c")));} catch (Exception e) {tv.setTextColor(Color.parseColor("#FFFFFF"));}
				tv.setPadding(5, 0, 0, 0);
				four.addView(tv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

}
