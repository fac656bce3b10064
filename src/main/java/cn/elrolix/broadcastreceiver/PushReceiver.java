/*
 * Handles push broadcasts in two ways. A payload broadcast appends the message to a JSON log
 * stored in the UserInfo preferences, posts a status-bar notification and refreshes a shared popup
 * from that log. A client-id broadcast reports the id to the server. Both paths act only when the
 * stored "login" value is exactly "true". showView relies on onReceive having set context and sp
 * first. The notification text, its click target and the popup all come from the newest log entry,
 * found under the key equal to the log's size minus one.
 */
package cn.elrolix.broadcastreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.elrolix.baidu.B_TripActivity;
import cn.elrolix.baidu.OutTaskActivity;
import cn.elrolix.baidu.R;
import cn.elrolix.util.BaseUtils;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.MD;
import cn.elrolix.view.ShowView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 方法说明 :接收个推消息
 *
 * @类名 ：PushReceiver
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * Reset on every onReceive so that showView and Notification use the context of the broadcast
     * being handled.
     */
    private Context context;
    private SharedPreferences sp;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        sp = context.getSharedPreferences("UserInfo",
                Context.MODE_PRIVATE);
        Bundle bundle = intent.getExtras();
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
        // Action 10001 carries a message payload as bytes and 10002 carries the client id; any
        // other action is ignored.
        switch (bundle.getInt("action")) {
            // 透传消息
            case 10001: {
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {

                    // Bytes are decoded with the platform default charset.
                    String data = new String(payload);

                    if (sp.getString("login", "").equals("true")) {
                        showView(data);
                    }

                }
            }
            break;
            // 获取到clientid
            case 10002: {
                String cid = bundle.getString("clientid");
                if (cid.length() > 0) {
                    if (sp.getString("login", "").equals("true")) {
                        // Reports cid to the server under the saved ccn and part, signed by getMD
                        // over the same three values plus the command name.
                        upClientID(
                                BaseUtils.getLocalProperty("URL", context) + "/inf2/index.xt",
                                "reflushMSG", sp.getString("ccn", ""),
                                sp.getString("part", ""), cid, getMD(
                                        sp.getString("ccn", ""),
                                        sp.getString("part", ""), cid,
                                        "reflushMSG"));
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Static, so one popup is reused across broadcasts and keeps the context of the broadcast that
     * first created it.
     */
    private static ShowView popupView = null;

    private void showView(String str) {
        Log.i("#######data", str);
        JSONObject json;
        try {
            json = new JSONObject(str);

            // The log is a JSON object keyed "0", "1", and so on. The new message goes under the
            // current size, so with "0" and "1" stored it lands under "2" and becomes the newest.
            JSONObject old = new JSONObject(sp.getString("message", "{}"));
            old.put(old.length() + "", json.toString());
            // commit writes synchronously, so the re-reads below already see the new entry.
            sp.edit().putString("message", old.toString()).commit();

            Notification(context, new JSONObject(sp.getString("message", "{}")));
            if (popupView == null) {
                popupView = new ShowView(context);
                popupView.show(new JSONObject(sp.getString("message", "{}")));
            } else {
                popupView.show(new JSONObject(sp.getString("message", "{}")));
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void Notification(Context context, JSONObject str) {
        // 创建一个NotificationManager的引用
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // 定义Notification的各种属性
        Notification notification = new Notification();
        // Null unless the newest message's tp is 7 or 8, in which case the notification gets no
        // click action.
        Intent inten = getIntent(context, str);
        notification.icon = R.drawable.icon; // 设置任务栏中显示的图标文件
        String grp = "";
        try {
            // A parse failure leaves the ticker and body text empty instead of stopping the post.
            grp = getStr(str);
        } catch (Exception e2) {
            grp = "";
            e2.printStackTrace();
        }
        notification.tickerText = grp; // 设置状态栏的提示文字

        notification.defaults = Notification.DEFAULT_SOUND; // 使用系统的默认声音

        // 用户单击启动任务栏的notification的响应
        if (inten != null) {
            PendingIntent pendIntent = PendingIntent.getActivity(context, 0,
                    inten, 0);
            notification.setLatestEventInfo(context, "打天下", grp, pendIntent);

        } else {
            notification.setLatestEventInfo(context, "打天下", grp, null);
        }

        // Fixed id 1, so each new message replaces the previous notification instead of adding
        // another.
        notificationManager.notify(1, notification);
    }

    private String getStr(JSONObject str) throws JSONException {
        String grp = "";
        // Reads the newest entry, whose "alert" field is itself a JSON string.
        JSONObject json = new JSONObject(str.getString(str.length() - 1 + ""));
        String strs = json.getString("alert");
        JSONObject json2 = new JSONObject(strs);
        // Entries are read by keys "1" to n, so alert keys must run from 1 without gaps.
        for (int i = 0; i < json2.length(); i++) {
            JSONObject json3 = new JSONObject(
                    json2.getString((i + 1) + ""));
            // An entry with its own "1" key is a group whose sub-entries' "m" values are joined
            // with no separator. Otherwise the entry's own "m" is added followed by two spaces.
            // For example, {"1":{"m":"a"},"2":{"m":"b"}} yields "a  b  ".
            if (json3.has("1")) {
                for (int j = 0; j < json3.length(); j++) {
                    JSONObject json4 = new JSONObject(json3.getString((1 + j) + ""));
                    grp += json4.getString("m");
                }
            } else {
                JSONObject json2_s = new JSONObject(
                        json2.getString((i + 1) + ""));
                grp += json2_s.getString("m") + "  ";
            }
        }
        return grp;
    }

    private Intent getIntent(Context context, JSONObject str) {
        Intent intent = null;
        if (str.length() > 0) {
            int tp = 0;
            try {
                JSONObject json = new JSONObject(str.getString(str.length() - 1 + ""));
                String url = json.getString("url");
                JSONObject json2 = new JSONObject(url);
                // The "url" field is also a JSON string. A parse failure leaves tp at 0, which
                // matches no case below.
                tp = json2.getInt("tp");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            switch (tp) {
                case 7:
                    intent = new Intent();
                    intent.setClass(context, OutTaskActivity.class);
                    break;
                case 8:
                    intent = new Intent();
                    intent.setClass(context, B_TripActivity.class);
                    break;
            }
            if (intent != null) {
                // Starting an activity from a receiver's context, which is not an activity,
                // requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        return intent;
    }

    public String upClientID(String URL, String cmd, String comuser,
                             String part, String clientid, String md) {
        String result = "";
        try {
            // comuser, part and clientid are URL-encoded, while cmd and md are sent as given;
            // appid is fixed at 3.
            String p = "cmd=" + cmd + "&comuser=" + URLEncoder.encode(comuser)
                    + "&part=" + URLEncoder.encode(part) + "&clientid="
                    + URLEncoder.encode(clientid) + "&md=" + md + "&appid=3";
            result = HttpUtil.Get(URL, p);
            Log.i("##debug", "upClientID: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the server's response, or "" if the request threw.
        return result;
    }

    private static String getMD(String comuser, String part, String clientid,
                                String cmd) {
        // The hash input is cmd, comuser, part, clientid in that order, unlike the parameter
        // order. Only the first five characters of the MD5 string are sent.
        String md = MD.getMD5Str(cmd + comuser + part + clientid)
                .substring(0, 5);
        return md;
    }

}
