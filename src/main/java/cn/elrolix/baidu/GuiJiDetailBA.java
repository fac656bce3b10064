/*
 * Binds each map's date and statu values to the two text views of one list row.
 */
package cn.elrolix.baidu;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 未上传轨迹列表适配器，每行是TX_TimekeeperDB.selectStatu的一项(date, statu)
 */
public class GuiJiDetailBA extends SimpleAdapter {

	public GuiJiDetailBA(Context context, List<Map<String, Object>> list) {
		super(context, list, R.layout.guijidetailba, new String[] { "date", "statu" },
				new int[] { R.id.gjdetailBA_date, R.id.gjdetailBA_statu });
	}
}
