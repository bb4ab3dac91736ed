package com.elveren.guluyizhan.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveren.guluyizhan.AppHost;
import com.elveren.guluyizhan.AppTest;
import com.elveren.guluyizhan.MainActivity;
import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.activity.OperateActivity;
import com.elveren.guluyizhan.util.Utils;

import org.junit.Test;

import backend.BackendServer;

public class DashboardTest extends AppTest {
    private static final String SHORT_FULL_REPLY = "{\"error_code\":\"0\",\"error_msg\":\"ok\",\"ts\":\"0\",\"result\":[{\"headlight\":\"1\","
            + "\"fuelinst\":\"1\",\"speed\":\"2\",\"totalkm\":\"3\",\"parkbrake\":\"0\",\"door\":\"0,0,0,0\",\"rpm\":\"4\",\"fuelvolume\":\"55\"}]}";

    private Fragmnet_dashboard dashboard(OperateActivity operate) {
        for (Fragment page : operate.getSupportFragmentManager().getFragments()) {
            if (page instanceof Fragmnet_dashboard) {
                return (Fragmnet_dashboard) page;
            }
        }
        throw new AssertionError("no dashboard");
    }

    private int image(int id) {
        return shadowOf(((ImageView) host.current.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theDashboardShowsTheCarAndRefreshesOnSwipe() throws Exception {
        BackendServer.Car car = backend.cars.get(VIN);
        car.headlight = "1";
        car.doors = "1.0,0.0,0.0,1.0";
        OperateActivity operate = login();
        host.click(R.id.operate_bottom_meter);
        assertTrue(screenShows("meter_fuelolume_text: 62%"));
        String screen = host.screen();
        assertTrue(screen.contains("meter_times: 刷新于:"));
        assertTrue(screen.contains("meter_speed_text: 00"));
        assertTrue(screen.contains("meter_fuelinst_text: 0.0ml/s"));
        assertTrue(screen.contains("meter_erp_text: 拉上"));
        assertTrue(screen.contains("left_lamp_state_title: 大灯已开"));
        assertEquals(R.mipmap.math_0, image(R.id.meter_km_shiwan));
        assertEquals(R.mipmap.math_1, image(R.id.meter_km_wan));
        assertEquals(R.mipmap.math_5, image(R.id.meter_km_ge));
        assertEquals(R.mipmap.left_center_door_open, image(R.id.left_door_state_img));
        assertEquals(R.mipmap.right_behind_door_open, image(R.id.right_behind_door_state_img));
        car.fuel = 40;
        car.totalkm = 246802;
        dashboard(operate).onRefresh();
        assertTrue(screenShows("meter_fuelolume_text: 40%"));
        assertEquals(R.mipmap.math_2, image(R.id.meter_km_shiwan));
    }

    @Test
    public void aSwipeAfterAFailedOneIsSentAgain() throws Exception {
        Fragmnet_dashboard dashboard = dashboard(login());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) host.current.findViewById(R.id.dashboard_swipe_refresh_layout);
        backend.stop();
        swipe.setRefreshing(true);
        dashboard.onRefresh();
        assertTrue(toastSays("没能获取到实时数据，正在重新获取"));
        AppHost.freshBackend();
        swipe.setRefreshing(true);
        dashboard.onRefresh();
        assertTrue(AppHost.waitFor(() -> !swipe.isRefreshing()));
    }

    @Test
    public void anExpiredTokenAsksToLogInAgain() throws Exception {
        login();
        new Utils().setCache("token", "expired", AppHost.app(), "SID_MOBILE_TOKEN");
        host.start(new Intent(AppHost.app(), OperateActivity.class));
        host.click(R.id.operate_bottom_meter);
        assertTrue(screenShows("请重新登录"));
        assertTrue(host.clickText("好的"));
        assertTrue(startedIs(MainActivity.class));
    }

    @Test
    public void pollAndRefreshRepliesAreReadByTheirOwnRules() throws Exception {
        Fragmnet_dashboard dashboard = dashboard(login());
        send(dashboard, 1, "{\"error_code\":\"1009\"}");
        assertEquals("没能获取到实时数据，请重新登录", toast());
        send(dashboard, 1, SHORT_FULL_REPLY);
        assertEquals("没能获取到实时数据，请重新登录", toast());
        assertEquals("", text(R.id.meter_fuelolume_text));
        send(dashboard, 2, SHORT_FULL_REPLY);
        assertEquals("55%", text(R.id.meter_fuelolume_text));
        assertEquals("松开", text(R.id.meter_erp_text));
        send(dashboard, 404, null);
        assertEquals("没能获取到实时数据，正在重新获取", toast());
    }

    private String text(int id) {
        return ((TextView) host.current.findViewById(id)).getText().toString();
    }

    private static void send(Fragmnet_dashboard dashboard, int what, String reply) {
        org.robolectric.shadows.ShadowToast.reset();
        Message message = Message.obtain(dashboard.mHandler, what, reply);
        dashboard.mHandler.handleMessage(message);
    }
}
