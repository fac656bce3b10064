/*
 * Starts or stops periodic location and upload work from the current user's track settings.
 * onStartCommand reads the user rows for the part preference and fills the static working days and
 * hours that S_DingWei reads. When tracking is on and not switched off by hand, it posts the
 * ongoing notification and schedules repeating alarms for S_DingWei and S_Update; otherwise it
 * cancels them. getService builds an equal PendingIntent on each call, which lets later calls
 * replace or cancel those alarms.
 */
package cn.elrolix.baidu;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;

import cn.elrolix.db.UserDB;
import cn.elrolix.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 轨迹服务：读取当前用户(user_info)的轨迹设置，轨迹开关开启时用AlarmManager
 * 每location_rate分钟启动S_DingWei定位，每location_upload分钟启动S_Update回传。
 */
public class LBS_Service extends Service {

	public static NotificationManager notificationManager;
	public static Notification notification;
	/**
	 * 工作日，每项是DateUtil.getWeekOfDate对那一天的返回值，S_DingWei拿今天的值与之比较。
	 */
	public static List<String> list1 = new ArrayList<String>();
	/**
	 * 上下班时间(user_info的open_date/close_date，"HH:mm"，与DateUtil.TimeStamp2Date(long)同格式)，S_DingWei按文本比较。
	 */
	public static String open;
	public static String close;

	// task_cycle按位置表示周一到周日
	private static final int[] WEEK = { Calendar.MONDAY, Calendar.TUESDAY,
			Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
			Calendar.SATURDAY, Calendar.SUNDAY };

	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx.getApplicationContext(), LBS_Service.class);
		i.setAction("cn.elrolix.baidu.LBS_Service");
		ctx.getApplicationContext().startService(i);
	}

	// 取消定位和回传的定时任务
	public static void stopLBSService(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getService(ctx, S_DingWei.class));
		am.cancel(getService(ctx, S_Update.class));
	}

	// 轨迹开关开启时的常驻通知(id 1)，点击进入轨迹开关
	public static void inintNotification(Context ctx) {
		notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent i = new Intent(ctx, GuiJiKGActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.icon)
				.setTicker("轨迹开关已开启")
				.setContentTitle("轨迹开关已开启")
				.setContentText("正在按设置的频率记录位置")
				.setContentIntent(pi)
				.setOngoing(true)
				.build();
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent for the same class
	 * each time, so setRepeating replaces an earlier alarm and cancel finds it.
	 */
	private static PendingIntent getService(Context ctx, Class<?> cls) {
		Intent i = new Intent(ctx.getApplicationContext(), cls);
		return PendingIntent.getService(ctx.getApplicationContext(), 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// Cleared first so no working days remain when the user has no rows.
		list1.clear();
		boolean on = false;
		int rate = 0, upload = 0;
		UserDB d = new UserDB(this);
		Cursor cur = d.queryByPart(sp.getString("part", null));
		// 与GuiJiKGActivity一样取最后一行
		while (cur.moveToNext()) {
			// open_flag为"0"表示关闭，其它为开启
			on = !cur.getString(cur.getColumnIndex("open_flag")).equals("0");
			// Each row overwrites on, rate, upload, list1 and the hours, so the last row wins; no
			// rows leave tracking off.
			rate = Integer.parseInt(cur.getString(cur.getColumnIndex("location_rate")));
			upload = Integer.parseInt(cur.getString(cur.getColumnIndex("location_upload")));
			list1.clear();
			open = cur.getString(cur.getColumnIndex("open_date"));
			close = cur.getString(cur.getColumnIndex("close_date"));
			char[] task_cycle = cur.getString(cur.getColumnIndex("task_cycle")).toCharArray();
			Calendar c = Calendar.getInstance();
			// Each '1' at position i adds WEEK[i]; for example, "1111100" gives Monday to Friday,
			// and characters past the seventh are ignored.
			for (int i = 0; i < task_cycle.length && i < WEEK.length; i++) {
				if (task_cycle[i] == '1') {
					// Moves c to that weekday within the current week so getWeekOfDate yields the
					// matching day string.
					c.set(Calendar.DAY_OF_WEEK, WEEK[i]);
					list1.add(DateUtil.getWeekOfDate(c.getTime()));
				}
			}
		}
		cur.close();
		d.close();
		// 保存的gjkg为false(手动关闭)时不开启；没有保存时按open_flag
		if (on && sp.getBoolean("gjkg", true)) {
			// Stores true so later starts keep tracking on until it is turned off by hand.
			sp.edit().putBoolean("gjkg", true).commit();
			inintNotification(getApplicationContext());
			notificationManager.notify(1, notification);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			long now = System.currentTimeMillis();
			// Minutes become milliseconds in long arithmetic: rate 5 gives a first run 300000 ms
			// from now, then one every 300000 ms.
			am.setRepeating(AlarmManager.RTC_WAKEUP, now + rate * 60000L, rate * 60000L,
					getService(this, S_DingWei.class));
			am.setRepeating(AlarmManager.RTC_WAKEUP, now + upload * 60000L, upload * 60000L,
					getService(this, S_Update.class));
		} else {
			stopLBSService(this);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
