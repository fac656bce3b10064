package cn.elrolix.baidu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 未上传轨迹列表适配器，每行是TX_TimekeeperDB.selectStatu的一项(date, statu)
 */
public class GuiJiDetailBA extends BaseAdapter {
	private Context mContext;
	private List<Map<String, Object>> list;

	public GuiJiDetailBA(Context context, List<Map<String, Object>> list) {
		mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.guijidetailba, parent, false);
		}
		TextView date = (TextView) convertView.findViewById(R.id.gjdetailBA_date);
		TextView statu = (TextView) convertView.findViewById(R.id.gjdetailBA_statu);
		Map<String, Object> item = list.get(position);
		date.setText((String) item.get("date"));
		statu.setText((String) item.get("statu"));
		return convertView;
	}
}
