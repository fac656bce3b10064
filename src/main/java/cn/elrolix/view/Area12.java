/*
 * Builds a two-part block of single-line text views from an alert JSON object, using key "1" for
 * the first part and key "2" for the second. Each part is either one item object or an object of
 * items numbered from "1". Every item gives text "m", an optional size "s" and an optional colour
 * "c". ShowView passes n=0 for the newest message and n=1 for older ones.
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

public class Area12 extends LinearLayout {

	Context context;
	
	public Area12(Context context,int n,JSONObject alert) {
		super(context);
		this.context=context;
		//布局配置
		View v = null; 
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// n must be 0 or 1, because the lookups below need an inflated view.
		if (n==0) {
			v = inflater.inflate(R.layout.area12, this);
		}else if (n==1) {
			v = inflater.inflate(R.layout.area12_1, this);
			
		}
		LinearLayout one = (LinearLayout) v.findViewById(R.id.one);
		LinearLayout two = (LinearLayout) v.findViewById(R.id.two);
		//第一部分数据导入
		try {
			JSONObject jone = new JSONObject(alert.getString("1"));
			JSONObject json=jone;
			for(int i = 0; i < jone.length(); i++){
				// With a "1" key, the items must be numbered "1" up to length. For
				// {"1":{"m":"A"},"2":{"m":"B","s":12}} this adds A at size 18 and B at size 12.
				// Without a "1" key, the part itself is the item and i is set to length, so the
				// loop runs once.
				if (jone.has("1")) {
					json= new JSONObject(jone.getString(i+1+""));
				}else{
					//判断当前对象是否有下级节点
					json=jone;
					i=jone.length();
				}
				TextView tv = new TextView(context);
				tv.setText(json.getString("m"));
				try{tv.setTextSize(json.getInt("s"));} catch (Exception e) {tv.setTextSize(18);}
				try{tv.setTextColor(Color.parseColor(json.getString("c")));} catch (Exception e) {tv.setTextColor(Color.parseColor("#FFFFFF"));}
				tv.setPadding(5, 0, 0, 0);
				tv.setSingleLine();
				one.addView(tv);
			}	
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		//第二部分数据导入
		try {
			
			JSONObject jtwo = new JSONObject(alert.getString("2"));
			JSONObject json=jtwo;
			for(int i = 0; i < jtwo.length(); i++){
				if (jtwo.has("1")) {
					json = new JSONObject(jtwo.getString(i+1+""));
				}else{
					//判断当前对象是否有下级节点
					json=jtwo;
					i=jtwo.length();
				}
				TextView	tv = new TextView(context);
				tv.setText(json.getString("m"));
				try{tv.setTextSize(json.getInt("s"));} catch (Exception e) {tv.setTextSize(15);}
				try{tv.setTextColor(Color.parseColor(json.getString("c")));} catch (Exception e) {tv.setTextColor(Color.parseColor("#FFFF00"));}
				tv.setPadding(5, 0, 0, 0);
				tv.setSingleLine();
				two.addView(tv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		
	}

}
