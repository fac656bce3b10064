/*
 * Lists the current user's photo records from TX_TimekeeperDB, choosing uploaded or not-uploaded
 * rows by the upload_flag string, and opens WaiQinPZPhotoActivity for a tapped row. Each record
 * name holds a stored file name and a display name separated by the first underscore. getView
 * splits it, loads the file from FileManager.kpPath with rounded corners and passes the parts and
 * dates to the detail screen.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.bean.TX_Timekeeper;
import cn.elrolix.db.TX_TimekeeperDB;
import cn.elrolix.util.FileManager;
import cn.elrolix.util.ImageUtil;

import java.io.File;
import java.util.List;

/**
 * 位置拍照列表适配器
 */
// upload_flag上传的标识：upload（已上传数据），其他值为未上传数据
public class WQPZListPhotoBaseAdapter extends BaseAdapter {
	private Activity mContent;
	private List<TX_Timekeeper> list;
	private TX_TimekeeperDB TXDb;
	private TextView name;
	private TextView poi;
	private TextView time;
	private ImageView imageView;
	private String PHOTO64_64DIR = FileManager.kpPath;// 位置拍照的照片
	private String upload_flag;

	public WQPZListPhotoBaseAdapter(Activity content, SharedPreferences sp,
			String upload_flag) {
		mContent = content;
		TXDb = new TX_TimekeeperDB(mContent);
		this.upload_flag = upload_flag;
		// Only the exact string upload selects flag 1; any other value selects 0.
		if (this.upload_flag.equals("upload")) {
			list = TXDb.selectFile(sp.getString("part", null), 1);
		} else {
			list = TXDb.selectFile(sp.getString("part", null), 0);
		}
		// With no rows, the host activity shows a toast and finishes, and the adapter keeps its
		// empty list.
		if (list.size() == 0) {
			Toast.makeText(mContent, "\u6ca1\u6709\u76f8\u7247\uff0c\u8bf7\u5f00\u59cb\u62cd\u7167\u5427", 2000).show();
			mContent.finish();
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call, so convertView is never reused and getBYid repoints
		// the shared view fields at this row.
		convertView = LayoutInflater.from(mContent).inflate(R.layout.waiqinpzlistphoto, null);
		getBYid(convertView);
		// Names must contain an underscore: abc.jpg_Shop gives comname Shop and filename abc.jpg,
		// while a name without one makes the filename substring throw.
		final String comname = (list.get(position).getName())
				.substring((list.get(position).getName()).indexOf("_") + 1);
		name.setText(comname);
		final String po = list.get(position).getPoi();
		poi.setText(po);
		// preset_date is passed on as uploadtime, while upload_date is shown and passed as time.
		final String uploadtime = list.get(position).getPreset_date();
		final String t = list.get(position).getUpload_date();
		time.setText(t);
		final String filename = list.get(position).getName()
				.substring(0, (list.get(position).getName()).indexOf("_"));// 存储的文件名称
		// 取出（存到imageView），name，poi，date
		if (new File(PHOTO64_64DIR + filename).exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(PHOTO64_64DIR + filename,
					options);
			bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, 10.0F);
			imageView.setImageBitmap(bitmap);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContent, WaiQinPZPhotoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("filename", filename);
				bundle.putString("comname", comname);
				bundle.putString("poi", po);
				bundle.putString("time", t);
				bundle.putString("upload_flag", upload_flag);
				bundle.putString("uploadtime", uploadtime);
				intent.putExtras(bundle);
				// Request code 2 lets the host activity recognise the return from this screen.
				mContent.startActivityForResult(intent, 2);
			}
		});
		return convertView;
	}

	/**
	 * Stores the row's views in the adapter fields, which getView fills right after.
	 */
	public void getBYid(View view) {
		name = (TextView) view.findViewById(R.id.wqlistphoto_name);
		poi = (TextView) view.findViewById(R.id.wqlistphoto_poi);
		time = (TextView) view.findViewById(R.id.wqlistphoto_time);
		imageView = (ImageView) view.findViewById(R.id.wqlistphoto_image);
	}
}
