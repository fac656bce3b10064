/*
 * Lets a field user find their own position, search customers on a server, and then either sign in
 * at a chosen customer or mark that customer's position. Locating registers a listener on the
 * application's shared Baidu LocationClient; each fix stores the coordinates and accuracy, then a
 * reverse geocode fills in the address text. A search runs on a worker thread that queries the
 * server, downloads and unzips a gzip file into a per-ccn folder on external storage, and parses
 * the customer rows. Selecting a row allows signing only within 2000 m of a stored position, or
 * marking only when the customer has none. Sign and mark uploads also run on worker threads, and
 * every worker reports back as an integer code to a main-thread Handler that closes the progress
 * dialog and updates the screen.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.bean.TX_Timekeeper;
import cn.elrolix.util.FileManager;
import cn.elrolix.util.FileUtil;
import cn.elrolix.util.GZIP;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.JsonUtil;
import cn.elrolix.util.WifiUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定点拜访
 */
public class DingDianBFActivity extends Activity implements OnGetGeoCoderResultListener {
    
    /**
     * Shared by every long operation: initProgressDialog opens it, and either the location
     * listener or the handler case picked by a worker's result code closes it.
     */
    ProgressDialog pBar;
    /**
     * Taken from the application in dingwei, so other code can hold the same client; this activity
     * only adds and removes its own listener.
     */
    LocationClient mLocClient;
    /**
     * The "UserInfo" store supplies sid, ssn, ccn, part and server_domain for every request built
     * here.
     */
    SharedPreferences prefs;
    TX_Timekeeper tx_timekeeper;
    Button locateButton,signButton,markButton,searchbtn;
    EditText searchet;
    // 搜索到的客户ID,位置,名字
    int cu_id;
    /**
     * Latest fix in degrees, written by the location listener; both stay 0 until the first fix,
     * and they are what sign and mark upload and where the distance check starts.
     */
    double latitude_bz, longitude_bz;
    /**
     * longitude, latitude and cu_name hold the clicked row's values as strings; cu_name stays
     * empty until a row is clicked, and that empty value is what blocks the sign and mark buttons.
     */
    String longitude = "", latitude = "", cu_name = "", poi;
    float accuracy;
    TextView poiText, accuracyText, customerText, kh_status;
    ListView listView;
    /**
     * Backs the list view and is read by position in the click listener; find replaces it only on
     * the main thread.
     */
    private ArrayList<HashMap<String, Object>> listitems = new ArrayList<HashMap<String, Object>>();
    /**
     * A single instance, so dingwei can unregister it before registering again and the shared
     * client never calls it twice per fix.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    GeoCoder mSearch = null;
    MapApplication app = null;
    String searchtext;
    private static String SDpath;
    /**
     * Runs on the main thread; workers report only through msg.what, and every case first cancels
     * the progress dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes come from up() and find(): 1 no network, 3 no match, 4 results ready, 5
            // signed, 6 upload failed, 7 marked, 8 no SD card, 9 session expired.
            switch (msg.what) {
            case 0:
                pBar.cancel();
                poiText.setText(poi);
                accuracyText.setText(accuracy + "米");
                break;
            case 1:
                pBar.cancel();
                Toast.makeText(DingDianBFActivity.this, "网络异常", Toast.LENGTH_LONG).show();
                break;
            case 2:
                pBar.cancel();
                Toast.makeText(DingDianBFActivity.this, "暂时没有获取信息，请重新定位！", Toast.LENGTH_LONG).show();
                break;
            case 3:
                pBar.cancel();
                Toast.makeText(DingDianBFActivity.this, "没有找到符合条件的客户", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                pBar.cancel();
                // Binds only the cu_name key of each row; find queued its list swap on this looper
                // before sending code 4, so listitems is already the new list here.
                SimpleAdapter adapter = new SimpleAdapter(DingDianBFActivity.this, listitems, R.layout.ddbf_listview, new String[] { "cu_name" }, new int[] { R.id.cu_name });
                listView.setAdapter(adapter);
                break;
            case 5:
                pBar.cancel();
                Toast.makeText(DingDianBFActivity.this, "签到成功", Toast.LENGTH_SHORT).show();
                break;
            case 6:
                pBar.cancel();
                Toast.makeText(DingDianBFActivity.this, "上传失败,可能跟您的网络有关。", Toast.LENGTH_SHORT).show();
                break;
            case 7:
                pBar.cancel();
                // After a successful mark the customer counts as located, so marking is turned off
                // and signing on.
                markButton.setEnabled(false);
                signButton.setEnabled(true);
                kh_status.setText("");
                Toast.makeText(DingDianBFActivity.this, "标记成功", Toast.LENGTH_SHORT).show();
                break;
            case 8:
                pBar.cancel();
                Toast.makeText(getApplicationContext(), "未插入SD卡，客户信息未能保存", Toast.LENGTH_SHORT).show();
                break;
            case 9:
                pBar.cancel();
                Toast.makeText(DingDianBFActivity.this, "上传失败,您的登录过时,正在进行重新登录", Toast.LENGTH_LONG).show();
                // 自动登录
                Intent intentLogin = new Intent("cn.elrolix.baidu.BR_Login");
                // Asks whatever receiver handles the BR_Login action to log in again; the failed
                // upload is not retried here.
                sendBroadcast(intentLogin);
                break;
            }
        };
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dingdianbf);
        pBar = new ProgressDialog(this);
        prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
        // Cached in a static field and rebuilt on each onCreate from the current ccn; downloaded
        // search files land here.
        SDpath = Environment.getExternalStorageDirectory() + File.separator + "xtools/dtx/" + prefs.getString("ccn", null) + "/sync/";
        app = (MapApplication) this.getApplication();
        poiText = (TextView) findViewById(R.id.ddbf_poi);
        accuracyText = (TextView) findViewById(R.id.ddbf_jd);
        customerText = (TextView) findViewById(R.id.ddbf_kh);
        kh_status = (TextView) findViewById(R.id.ddbf_kh_status);
        listView = (ListView) findViewById(R.id.ddbf_lisetview);
        // 列表子项点击
        listView.setOnItemClickListener(new ItemClickListener());
        searchet = (EditText) findViewById(R.id.searchet);
        searchbtn = (Button) findViewById(R.id.searchbtn);
        searchbtn.setOnClickListener(new SearchClickListener());
        // 定位
        locateButton = (Button) findViewById(R.id.ddbf_cdw);
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dingwei();
            }
        });
        // 签到
        signButton = (Button) findViewById(R.id.ddbf_qd);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A customer must have been clicked first, since cu_id and the button states come
                // from that click.
                if (cu_name.equals("")) {
                    Toast.makeText(DingDianBFActivity.this, "请选择客户", Toast.LENGTH_SHORT).show();
                } else {
                    initProgressDialog(3);
                    signIn();
                }
            }
        });
        // 打标
        markButton = (Button) findViewById(R.id.ddbf_db);
        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cu_name.equals("")) {
                    Toast.makeText(DingDianBFActivity.this, "请选择客户", Toast.LENGTH_SHORT).show();
                } else {
                    initProgressDialog(3);
                    dabiao();
                }
            }
        });
        // Starts locating as soon as the screen opens, so a fix is usually there before a customer
        // is picked.
        dingwei();
    }
    /**
     * 签到时记录的方法
     */
    private void signIn() {
        tx_timekeeper = new TX_Timekeeper();
        tx_timekeeper.setOwner(prefs.getString("part", null));
        // Type 6 selects the sign path in up() and update().
        tx_timekeeper.setType(6);
        tx_timekeeper.setPoi(poiText.getText().toString());
        tx_timekeeper.setSign_date("");
        tx_timekeeper.setLatitude(latitude_bz);
        tx_timekeeper.setLongitude(longitude_bz);
        tx_timekeeper.setCustomer_id(cu_id);
        tx_timekeeper.setNote("");
        tx_timekeeper.setKq_note("");
        // The network work is kept off the main thread; only the result code crosses back, through
        // the handler.
        new Thread() {
            @Override
            public void run() {
                String Json = SB_QD(tx_timekeeper).toString();
                int code = up(Json, 6);
                handler.sendEmptyMessage(code);
            }
        }.start();
    }
    /**
     * 执行上传数据,并返回结果码
     */
    protected int up(String Json, int mode) {
        // 上传失败
        int code = 6;
        // 有网络可以进行连接
        String message = WifiUtil.HttpTest(DingDianBFActivity.this);
        // Nothing is sent unless WifiUtil reports "ok"; any other answer yields code 1.
        if (message.equals("ok")) {
            // Example: a sign whose server reply has two keys gives upjson 1, update 5, and here
            // code 5, the "签到成功" toast.
            if (mode == 6) {
                int num = update(Json, 6);
                // 未登录，需要重新登录
                if (8 == num) {
                    code = 9;
                    // 成功签到
                } else if (5 == num) {
                    code = 5;
                } else if (6 == num) {
                    code = 6;
                }
                // 标记打标
            } else if (mode == 4) {
                // For marks the same update value 5 is turned into 7, so the handler also switches
                // the buttons.
                int num = update(Json, 4);
                // 成功打标
                if (5 == num) {
                    code = 7;
                    // 未登录，需要重新登录
                } else if (8 == num) {
                    code = 9;
                } else if (6 == num) {
                    code = 6;
                }
            }
        } else {
            // 网络连接异常
            code = 1;
        }
        // Any update result other than 5, 6 or 8, or any mode other than 4 or 6, leaves the
        // default 6.
        return code;
    }
    /**
     * 打标时记录的方法
     */
    private void dabiao() {
        tx_timekeeper = new TX_Timekeeper();
        tx_timekeeper.setOwner(prefs.getString("part", null));
        // Type 4 selects the mark path; unlike signIn, note and kq_note are left unset.
        tx_timekeeper.setType(4);
        tx_timekeeper.setPoi(poiText.getText().toString());
        tx_timekeeper.setSign_date("");
        tx_timekeeper.setLatitude(latitude_bz);
        tx_timekeeper.setLongitude(longitude_bz);
        tx_timekeeper.setCustomer_id(cu_id);
        new Thread() {
            @Override
            public void run() {
                String Json = SB_DB(tx_timekeeper).toString();
                int code = up(Json, 4);
                handler.sendEmptyMessage(code);
            }
        }.start();
    }
    /**
     * 执行更新数据的接口
     */
    private int update(String data, int type) {
        // 上传错误
        int code = 6;
        String sql = null;
        // Type 6 posts cmd tx_sign and type 4 cmd tx_map; both carry the session keys from prefs
        // and the URL-encoded JSON as data.
        if (type == 6) {
            // 数据包
            sql = "cmd=tx_sign&sid=" + prefs.getString("sid", null) + "&ssn=" + prefs.getString("ssn", null) + "&ccn=" + prefs.getString("ccn", null) + "&data=" + URLEncoder.encode(data);
        } else if (type == 4) {
            // 数据包
            sql = "cmd=tx_map&sid=" + prefs.getString("sid", null) + "&ssn=" + prefs.getString("ssn", null) + "&ccn=" + prefs.getString("ccn", null) + "&data=" + URLEncoder.encode(data);
        }
        // 网络执行上传的方法
        int j = upjson(sql, tx_timekeeper);
        // 未登录
        if (j == 0) {
            // upjson 0 means the server reported no login; 1 means success; its default 2 falls
            // through to 6.
            code = 8;
        } else if (1 == j) {
            // 上传成功
            code = 5;
        }
        return code;
    }
    /**
     * 签到时json转换
     */
    public StringBuffer SB_QD(TX_Timekeeper tx_timekeeper) {
        // Writes every value as a quoted string, numbers included, and fixes sign_type at "6"
        // whatever the record's type holds.
        StringBuffer SB = new StringBuffer();
        SB.append("{\"dtname\":\"tx_timekeeper\",").append("\"row\":").append("{\"sign_date\":\"").append(tx_timekeeper.getSign_date() + "\",").append("\"note\":\"").append(tx_timekeeper.getNote() + "\",").append("\"longitude\":\"").append(tx_timekeeper.getLongitude() + "\",").append("\"owner\":\"")
                .append(tx_timekeeper.getOwner() + "\",").append("\"latitude\":\"").append(tx_timekeeper.getLatitude() + "\",").append("\"sign_type\":\"").append("6" + "\",").append("\"cutomer_id\":\"").append(tx_timekeeper.getCustomer_id() + "\",").append("\"kq_note\":\"")
                .append(tx_timekeeper.getKq_note() + "\",").append("\"poi\":\"").append(tx_timekeeper.getPoi() + "\"").append("}}");
        return SB;
    }
    /**
     * 打标时json转换
     */
    public StringBuffer SB_DB(TX_Timekeeper tx_timekeeper) {
        // Coordinates are sent scaled by 1E6 as x and y: a longitude of 116.404 becomes the double
        // 1.16404E8, which Java prints as "1.16404E8".
        StringBuffer SB = new StringBuffer();
        SB.append("{\"dtname\":\"map\",").append("\"row\":").append("{\"sign_date\":\"").append(tx_timekeeper.getSign_date() + "\",").append("\"x\":\"").append(tx_timekeeper.getLongitude() * 1E6 + "\",").append("\"owner\":\"").append(tx_timekeeper.getOwner() + "\",")
                .append("\"y\":\"").append(tx_timekeeper.getLatitude() * 1E6 + "\",").append("\"cu_id\":\"").append(tx_timekeeper.getCustomer_id() + "\",").append("\"sign_type\":\"").append("4" + "\",").append("\"poi\":\"").append(tx_timekeeper.getPoi() + "\"").append("}}");
        return SB;
    }
    /**
     * 返回码值 更新数据的方法
     */
    public int upjson(String sql, TX_Timekeeper tx_timekeeper) {
        // 返回码值
        int result = 2;
        // Blocking call, so it must stay on a worker thread.
        String json = HttpUtil.sync_u_elrolix(prefs.getString("server_domain", null), sql);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A one-key reply without "err" makes getString throw; the catch then leaves result at
            // 2, as does any reply with other key counts.
            if (jsonObject.length() == 1 && jsonObject.getString("err").equals("NO LOGIN未登录")) {
                // 没登录，进行重新登录
                result = 0;
            } else if (jsonObject.length() == 3 || jsonObject.length() == 2) {
                // 上传成功
                result = 1;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }
    /**
     * Reached on open and from the locate button; the listener, not this method, closes the
     * dialog.
     */
    private void dingwei() {
        initProgressDialog(1);
        mLocClient = ((MapApplication) getApplication()).mLocationClient;
        // Removing before adding keeps repeated taps from stacking the same listener on the shared
        // client.
        mLocClient.unRegisterLocationListener(myListener);
        mLocClient.registerLocationListener(myListener);
        mLocClient.start();
        mLocClient.requestLocation();
    }
    /**
     * 客户查找的方法
     */
    private int find() {
        // 同步数据
        String message = sync_d_cu(searchtext);
        // 3 is also returned when sync_d_cu gives null: no match, a download or unzip failure, or
        // an unusable file name.
        int code = 3;
        final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        // 更新本地数据
        if (message != null) {
            // "SD" and "no login" are sentinel strings from sync_d_cu, not JSON.
            if (message.equals("SD")) {
                code = 8;
            } else if (message.equals("no login")) {
                code = 9;
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(message.toString());
                    // Expects a "count" key plus keys "0" to count-1, each holding a "row" object;
                    // if parsing stops midway, the rows read so far are kept and the code is still
                    // 4.
                    for (int i = 0; i < jsonObject.getInt("count"); i++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        JSONObject jObject = new JSONObject(jsonObject.getString(i + ""));
                        JSONObject row = new JSONObject(jObject.getString("row"));
                        map.put("cu_name", row.getString("cu_name"));
                        map.put("id", row.getString("id"));
                        map.put("longitude", row.getString("longitude"));
                        map.put("latitude", row.getString("latitude"));
                        items.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 在主线程换上新列表
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Swapped on the main thread because the adapter and click listener read
                        // listitems there.
                        listitems = items;
                    }
                });
                code = 4;
            }
        }
        return code;
    }
    /**
     * 加载对话框
     */
    private void initProgressDialog(int type) {
        // 1 locating, 2 searching, 3 uploading; any other value shows the dialog with its last
        // title.
        if (type == 1) {
            pBar.setTitle("正在进行定位");
            pBar.setMessage("请稍候...");
        } else if (type == 2) {
            pBar.setTitle("正在进行查找");
            pBar.setMessage("请稍候...");
        } else if (type == 3) {
            pBar.setTitle("正在上传");
            pBar.setMessage("请稍候...");
        }
        pBar.show();
    }
    /**
     * Returns "no login", "SD", null, or the text JsonUtil reads from the unpacked file.
     */
    public String sync_d_cu(String cu_name) {
        String st = null, filemd = null, message = null;
        // ls_stamp is the current time in milliseconds, sent with each query.
        String sql = "cmd=sync_d_cu_m&sid=" + prefs.getString("sid", null) + "&ssn=" + prefs.getString("ssn", null) + "&ccn=" + prefs.getString("ccn", null) + "&cuname=" + URLEncoder.encode(cu_name) + "&ls_stamp=" + new Date().getTime();
        st = HttpUtil.sync_d_mp(prefs.getString("server_domain", null), sql);
        try {
            JSONObject jsonObject = new JSONObject(st);
            // A one-key reply is either the no-login error or an empty result; a lone key other
            // than "err" throws and ends with null.
            if (jsonObject.length() == 1 && jsonObject.getString("err").equals("NO LOGIN未登录")) {
                // 没登录，进行重新登录
                return "no login";
            } else if (jsonObject.length() == 1) {
                // 没有查到数据
                return null;
            } else {
                // filemd names the file to fetch and becomes part of local paths, hence the checks
                // below.
                filemd = jsonObject.getString("filemd");
                if (!FileManager.isSD()) {
                    return "SD";
                }
                FileManager.createDir(SDpath);
                // Both the unpacked name and its .gz name must resolve under SDpath, or the search
                // gives null.
                if (!isInsideDir(SDpath, filemd) || !isInsideDir(SDpath, filemd + ".gz")) {
                    return null;
                }
                String fileUrl = SDpath + filemd + ".gz";
                // The gzip lands at SDpath/filemd.gz; decompression writes SDpath/filemd, which is
                // parsed and then both files are deleted.
                if (HttpUtil.sync_d_mp_file(prefs.getString("server_domain", null), filemd, fileUrl)) {
                    // 解压成功
                    if (GZIP.doUncompressFile(fileUrl)) {
                        String path = SDpath + filemd;
                        message = JsonUtil.sync_d_cu(path);
                        FileUtil.deleteFile(fileUrl);
                        FileUtil.deleteFile(path);
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return message;
    }
    /**
     * Example: with base ".../sync/", "a1" gives ".../sync/a1" and passes; "../a1" gives ".../a1"
     * outside sync and fails; "." resolves to the base itself and also fails.
     */
    private static boolean isInsideDir(String base, String name) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(base, name).getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * 执行百度地图执行的方法
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }
    @Override
    protected void onDestroy() {
        // Stops the client for every user of it, then drops this screen's listener.
        mLocClient.stop();
        mLocClient.unRegisterLocationListener(myListener);
        mSearch.destroy();
        super.onDestroy();
    }
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // Fills the address line each time a fix triggers a reverse geocode.
        poiText.setText(result.getAddress());
    }
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix is ignored, so the dialog stays open until a real one arrives.
            if (location == null)
                return;
            latitude_bz = location.getLatitude();
            longitude_bz = location.getLongitude();
            accuracy = location.getRadius();
            // Closes the locating dialog; the address shows later, when the reverse geocode
            // returns.
            pBar.cancel();
            accuracyText.setText(location.getRadius() + "米");
            // 位置结果
            LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());
            // Asynchronous; the answer comes to onGetReverseGeoCodeResult.
            mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
        }
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
    /**
     * 列表子项点击执行的方法
     */
    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // 获取序列号中每个数据
            longitude = listitems.get(position).get("longitude").toString();
            latitude = listitems.get(position).get("latitude").toString();
            cu_name = listitems.get(position).get("cu_name").toString();
            // A value of at least two characters counts as a stored position; it is divided by 1E6
            // to match the scale SB_DB sends, and gps2m measures from the current fix.
            if (longitude.length() >= 2 && latitude.length() >= 2) {
                // 计算两点之间的距离
                double distance = KaoQinQDActivity.gps2m(latitude_bz, longitude_bz, Double.parseDouble(latitude) / 1E6, Double.parseDouble(longitude) / 1E6);
                // 距离大于2000米
                if (!(distance <= 2000)) {
                    // Written as a negated test, so a NaN distance is also treated as too far.
                    customerText.setText(cu_name);
                    kh_status.setText("（*大于2000米）");
                    kh_status.setTextColor(Color.RED);
                    // Too far from the stored position: neither marking nor signing is allowed.
                    markButton.setEnabled(false);
                    signButton.setEnabled(false);
                } else {
                    // 没大于2000米
                    customerText.setText(cu_name);
                    customerText.setTextColor(Color.WHITE);
                    kh_status.setText("");
                    // Already located and near enough, so only signing is offered.
                    markButton.setEnabled(false);
                    signButton.setEnabled(true);
                }
            } else {
                // 位置未打标，进行打标操作
                customerText.setText(cu_name);
                // No usable stored position, so only marking is offered.
                kh_status.setText("(*未打标)");
                kh_status.setTextColor(Color.RED);
                signButton.setEnabled(false);
                markButton.setEnabled(true);
            }
            // Set for every branch; a non-numeric id throws here, after the buttons have already
            // changed.
            cu_id = Integer.parseInt(listitems.get(position).get("id").toString());
        }
    }
    /**
     * 查找客户
     */
    private class SearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clears the old results right away, before the network check, so a failed search
            // leaves an empty list.
            listitems.clear();
            listView.setAdapter(null);
            searchtext = searchet.getText().toString();
            if (!searchtext.equals("")) {
                String message = WifiUtil.HttpTest(DingDianBFActivity.this);
                if (message.equals("ok")) {
                    // The network test runs on the main thread before the dialog opens; only
                    // find() moves to a worker.
                    initProgressDialog(2);
                    new Thread() {
                        @Override
                        public void run() {
                            int code = find();
                            handler.sendEmptyMessage(code);
                        }
                    }.start();
                } else {
                    Toast.makeText(DingDianBFActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(DingDianBFActivity.this, "请填写客户名", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
