/*
 * Fills the layout's "three" container with one text view per item from the alert's "3" key. An
 * item is either the whole object or one of the children numbered from "1", each with text "m", an
 * optional size "s" and an optional colour "c". A missing size falls back to 15, and a missing or
 * unparsable colour to white. Unlike Area12, the views are not single-line, so long text wraps.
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

public class Area3 extends LinearLayout {

	Context context;
	
	public Area3(Context context,int n,JSONObject alert) {
		super(context);
		this.context=context;		
		//布局配置
		View v = null;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inflater.inflate(R.layout.area3, this);
		LinearLayout three = (LinearLayout) v.findViewById(R.id.three);
		//数据导入
		try {
			JSONObject jthree = new JSONObject(alert.getString("3"));
			JSONObject json=jthree;
			for(int i = 0; i < jthree.length(); i++){
				if (jthree.has("1")) {
					json = new JSONObject(jthree.getString(i+1+""));
				}else{
					//判断当前对象是否有下级节点
					json=jthree;
					i=jthree.length();
				}
				TextView	tv = new TextView(context);
				tv.setText(json.getString("m"));
				try{tv.setTextSize(json.getInt("s"));} catch (Exception e) {tv.setTextSize(15);}
				try{tv.setTextColor(Color.parseColor(json.getString("c")));} catch (Exception e) {tv.setTextColor(Color.parseColor("#FFFFFF"));}
				tv.setPadding(5, 0, 0, 0);
				three.addView(tv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}				
	}

}
