/*
 * Tests the nearby-customer map (ZhouBianKHActivity) and the customer visit screen
 * (DingDianBFActivity) against the test server after login. Every test sets the phone's position
 * before building the screen, because both screens locate as they start. Nearby tests pick a range
 * from a dialog and check the markers on the BaiduMap. Visit tests use three steps: visit, which
 * opens the screen once locating ends; search, which types a name and waits for the progress bar;
 * and choose, which taps a result. They then read the status text, the enabled state of the
 * sign-in and mark buttons, and the server's sign and customer records.
 */
package cn.elrolix.baidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.elrolix.TestSupport;
import cn.elrolix.server.CrmServer;

/** Jobs 5 and 6: nearby customers (ZhouBianKHActivity) and the customer visit (DingDianBFActivity). */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
	private CrmServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		TestSupport.login();
	}

	/* ---------- job 5: nearby customers ---------- */

	@Test
	public void nearbyCustomersShowAsMarkersWithTheirDetails() throws Exception {
		TestSupport.locate(39.915, 116.404);
		ZhouBianKHActivity a = Robolectric.buildActivity(ZhouBianKHActivity.class).setup().get();
		final BaiduMap map = ((MapView) a.findViewById(R.id.zbkh_bmapsView)).getMap();
		// The range button turns on only once locating has finished.
		TestSupport.waitFor(() -> a.findViewById(R.id.zbkh_zb).isEnabled());
		// 重新定位 before the range: the position must still go out in degrees
		a.findViewById(R.id.zbkh_cxdw).performClick();
		a.findViewById(R.id.zbkh_zb).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 500米
		TestSupport.waitFor(() -> !map.getMarkers().isEmpty());
		// The 500 m query returns these two customers and no others.
		assertEquals(2, map.getMarkers().size()); // 东方商贸 and 华北电器, about 200 m and 400 m away
		// marker() compares coordinates exactly, so these must equal the customer's stored
		// position digit for digit.
		Marker m = marker(map, 39.9165, 116.4055);
		// Clicking the marker opens an info window whose view is a Button; its text joins company,
		// address and phone with CRLF line breaks.
		assertTrue(map.clickMarker(m));
		assertEquals("公司：东方商贸\r\n地址：北京市东城区南河沿大街8号\r\n电话：010-65000001",
				((Button) map.getInfoWindow().getView()).getText().toString());
		// 换个范围再查：只留新结果的标记
		a.findViewById(R.id.zbkh_zb).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 1000米
		// The range query is done once its progress dialog closes; two markers then remain, not
		// four.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, map.getMarkers().size());
	}

	@Test
	public void noCustomerNearSaysSo() throws Exception {
		// This point is far from every test customer, so even the 10000 m query finds nothing.
		TestSupport.locate(31.23, 121.47);
		ZhouBianKHActivity a = Robolectric.buildActivity(ZhouBianKHActivity.class).setup().get();
		TestSupport.waitFor(() -> a.findViewById(R.id.zbkh_zb).isEnabled());
		a.findViewById(R.id.zbkh_zb).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // 10000米
		TestSupport.waitFor(() -> "没有查找到周边客户".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(((MapView) a.findViewById(R.id.zbkh_bmapsView)).getMap().getMarkers().isEmpty());
	}

	/* ---------- job 6: customer visit ---------- */

	@Test
	public void visitSignsInAtANearCustomer() throws Exception {
		DingDianBFActivity a = visit(39.915, 116.404);
		search(a, "东方");
		choose(a, "东方商贸");
		assertTrue(a.findViewById(R.id.ddbf_qd).isEnabled());
		int before = server.signs().size();
		a.findViewById(R.id.ddbf_qd).performClick();
		TestSupport.waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject row = null;
		// A visit may add other sign rows, so only rows added since the click are scanned, and the
		// last one with sign_type "6" is kept.
		for (JSONObject s : server.signs().subList(before, server.signs().size())) {
			if ("6".equals(s.optString("sign_type"))) {
				row = s;
			}
		}
		assertNotNull(row);
		assertEquals("tx_timekeeper", row.getString("dtname"));
		// 东方商贸 is customer 1, the owner is the logged-in user 1001, and the latitude is the
		// phone's.
		assertEquals("1", row.getString("cutomer_id"));
		assertEquals("1001", row.getString("owner"));
		assertEquals(39.915, row.getDouble("latitude"), 1e-9);
	}

	@Test
	public void unmarkedCustomerIsMarkedAndThenSignable() throws Exception {
		// 在新店门口（离总部1公里多，不进周边客户500米的结果）
		DingDianBFActivity a = visit(39.925, 116.41);
		search(a, "新开");
		choose(a, "新开便利店");
		// An unmarked customer shows this status and cannot be signed at until it is marked.
		assertEquals("(*未打标)", ((TextView) a.findViewById(R.id.ddbf_kh_status)).getText().toString());
		assertFalse(a.findViewById(R.id.ddbf_qd).isEnabled());
		// Marking stores the phone's current position on the server as the customer's location.
		a.findViewById(R.id.ddbf_db).performClick();
		TestSupport.waitFor(() -> "标记成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(39.925, server.customer(4).getDouble("latitude"), 1e-6);
		// The list must be searched again to load the new location; only then is the status
		// cleared and sign-in enabled.
		search(a, "新开");
		choose(a, "新开便利店");
		assertEquals("", ((TextView) a.findViewById(R.id.ddbf_kh_status)).getText().toString());
		assertTrue(a.findViewById(R.id.ddbf_qd).isEnabled());
	}

	@Test
	public void emptySearchFarCustomerAndExpiredSession() throws Exception {
		DingDianBFActivity a = visit(39.915, 116.404);
		// An empty name is refused before any search is sent.
		search(a, "");
		assertEquals("请填写客户名", ShadowToast.getTextOfLatestToast());
		search(a, "东方");
		search(a, "没有这家");
		assertEquals("没有找到符合条件的客户", ShadowToast.getTextOfLatestToast());
		// A search with no match also clears the earlier results.
		assertEquals(0, ((ListView) a.findViewById(R.id.ddbf_lisetview)).getCount());
		search(a, "远郊");
		choose(a, "远郊农资");
		// A customer more than 2000 m away can be neither signed at nor marked.
		assertEquals("（*大于2000米）", ((TextView) a.findViewById(R.id.ddbf_kh_status)).getText().toString());
		assertFalse(a.findViewById(R.id.ddbf_qd).isEnabled());
		assertFalse(a.findViewById(R.id.ddbf_db).isEnabled());
		search(a, "东方");
		choose(a, "东方商贸");
		// Sessions expire after the customer is chosen, so only the sign-in upload meets it.
		server.expireSessions();
		a.findViewById(R.id.ddbf_qd).performClick();
		TestSupport.waitFor(() -> "上传失败,您的登录过时,正在进行重新登录".equals(ShadowToast.getTextOfLatestToast()));
		boolean sent = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sent |= "cn.elrolix.baidu.BR_Login".equals(i.getAction());
		}
		assertTrue(sent);
	}

	/* ---------- steps ---------- */

	// 定点拜访，定位完成
	private static DingDianBFActivity visit(double lat, double lng) throws Exception {
		TestSupport.locate(lat, lng);
		DingDianBFActivity a = Robolectric.buildActivity(DingDianBFActivity.class).setup().get();
		// The progress bar shows while locating; the screen is ready once it is hidden.
		TestSupport.waitFor(() -> !a.pBar.isShowing());
		return a;
	}

	private static void search(DingDianBFActivity a, String name) throws Exception {
		((EditText) a.findViewById(R.id.searchet)).setText(name);
		a.findViewById(R.id.searchbtn).performClick();
		// The same progress bar covers the search request.
		TestSupport.waitFor(() -> !a.pBar.isShowing());
	}

	private static void choose(DingDianBFActivity a, String name) {
		ListView list = a.findViewById(R.id.ddbf_lisetview);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(((Map<?, ?>) adapter.getItem(i)).get("cu_name"))) {
				// A row view built from the adapter is passed with position and id both set to i.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		}
		fail(name + " not listed");
	}

	private static Marker marker(BaiduMap map, double lat, double lng) {
		for (Marker m : map.getMarkers()) {
			// Exact double comparison, since the expected values are the stored coordinates
			// themselves.
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) {
				return m;
			}
		}
		throw new AssertionError("no marker at " + lat + "," + lng);
	}
}
