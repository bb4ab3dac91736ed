/*
 * Checks remote commands from the main screen against the backend's car record, keyed by the
 * seeded VIN. The tests cover waking a sleeping car, what each command changes and its cooldown
 * toast, a stopped backend, and the dialogs for unsupported features or a failed permission reply.
 * Car fields such as online are set before login, and each test then idles for 1.5 s so the main
 * screen can finish its start-up requests before anything is clicked.
 */
package com.elveren.guluyizhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elveren.guluyizhan.activity.OperateActivity;
import com.elveren.guluyizhan.bean.UserPermission;
import com.elveren.guluyizhan.util.Utils;
import com.google.gson.Gson;

import org.junit.Test;

import backend.BackendServer;

public class RemoteControlTest extends AppTest {

    /** Logs in, then opens the main screen again with these cached permission flags. */
    private void withPermissions(String errorCode, String flag) throws Exception {
        // login caches the seeded permissions first; the entry written below replaces them.
        login();
        // Puts the same flag into the central-lock, tracking and window-up fields;
        // withPermissions("0", "0") gives error code "0" with all three flags "0".
        String reply = "{\"error_code\":\"" + errorCode + "\",\"result\":[{\"CENTRAL_LOCK\":\"" + flag + "\",\"TRACKING\":\"" + flag
                + "\",\"WINDOW_UP\":\"" + flag + "\"}]}";
        Utils utils = new Utils();
        // Writes the entry in the same way the app reads it back: serialized under "permission" in
        // the USER_PERMISSION store.
        utils.setCache("permission", utils.serialize(new Gson().fromJson(reply, UserPermission.class)), AppHost.app(), "USER_PERMISSION");
        // The new OperateActivity becomes host.current; the earlier one stays in the host's list
        // and is destroyed by close.
        host.start(new Intent(AppHost.app(), OperateActivity.class));
        AppHost.idle(1500);
    }

    /**
     * Expects the click to open a dialog, because it dismisses host.dialog() afterwards so that
     * the next click starts with no dialog open.
     */
    private boolean clickShowsDialog(int id, String text) throws Exception {
        host.click(id);
        boolean shown = host.screen().contains(text);
        host.dialog().dismiss();
        return shown;
    }

    @Test
    public void aSleepingCarIsWokenFirst() throws Exception {
        // The seeded car is offline, so a command first opens the wake dialog, and waking it sets
        // the backend's online flag.
        login();
        AppHost.idle(1500);
        host.click(R.id.ac_control_max_hot);
        assertTrue(host.screen().contains("您的爱车处于休眠状态，请唤醒"));
        assertTrue(host.clickText("唤醒"));
        assertTrue(toastSays("操作成功！"));
        assertTrue(backend.cars.get(VIN).online);
    }

    @Test
    public void commandsChangeTheCarWithinTheirCooldowns() throws Exception {
        // The car record is the backend's live object, so setting it online skips the wake dialog,
        // and the changes that commands make show up in this same reference.
        BackendServer.Car car = backend.cars.get(VIN);
        car.online = true;
        login();
        AppHost.idle(1500);
        // Marks the time of the first command for the wait before the central-lock command.
        long start = System.currentTimeMillis();
        host.click(R.id.ac_control_max_hot);
        assertTrue(toastSays("操作成功！"));
        // Max heat sets acmode to "3", the same code that UtilsTest shows as max heat.
        assertEquals("3", car.acmode);
        // A second AC command inside the cooldown is refused at once with a toast, so the toast is
        // read without waiting.
        host.click(R.id.ac_control_max_cool);
        assertEquals("请不要频繁操作", toast());
        // The window command has its own cooldown, so it goes through even though the AC one is
        // still running.
        host.click(R.id.rc_control_window);
        assertTrue(toastSays("操作成功！"));
        assertEquals("0,0,0,0", car.windowOpen);
        host.click(R.id.rc_control_window);
        assertEquals("请不要频繁操作车窗，等待车窗动作完成", toast());
        host.click(R.id.rc_control_find_car);
        assertTrue(toastSays("操作成功！"));
        assertTrue(screenShows("ac_control_acstate_model: 空调模式：最大制热"));
        assertTrue(screenShows("rc_control_window_state: 关闭"));
        // Waits out the rest of 5.5 s from the first command; for example, if 2 s have passed,
        // this idles for 3500 ms. A negative value still runs one looper step.
        AppHost.idle(5500 - (System.currentTimeMillis() - start));
        host.click(R.id.rc_control_centrol_clock);
        assertTrue(toastSays("操作成功！"));
        assertEquals("1", car.centralLock);
    }

    @Test
    public void aCommandWithNoNetworkSaysSoAndStopsTheSpinner() throws Exception {
        backend.cars.get(VIN).online = true;
        login();
        AppHost.idle(1500);
        // With the backend stopped, the command's request fails; the failure toast appears and the
        // spinner's text view no longer shows.
        backend.stop();
        host.click(R.id.rc_control_centrol_clock);
        assertTrue(toastSays("操作未成功，请稍候再试！"));
        assertFalse(host.screen().contains("rc_animotion_text"));
    }

    @Test
    public void featuresTheCarLacksAndFailedPermissionsShowDialogs() throws Exception {
        backend.cars.get(VIN).online = true;
        // With every flag "0", each of the three controls opens its own dialog saying the car
        // lacks that feature.
        withPermissions("0", "0");
        assertTrue(clickShowsDialog(R.id.rc_control_centrol_clock, "您的爱车不支持中控落锁功能"));
        assertTrue(clickShowsDialog(R.id.rc_control_find_car, "亲！您的车型不支持一键寻车操作"));
        assertTrue(clickShowsDialog(R.id.rc_control_window, "很抱歉，您的爱车不支持升起车窗"));
        // Error code "1009" with flags "1" opens the device-fault dialog instead, for both central
        // lock and find-car.
        withPermissions("1009", "1");
        assertTrue(clickShowsDialog(R.id.rc_control_centrol_clock, "您好，设备故障，系统正在为您排查"));
        assertTrue(clickShowsDialog(R.id.rc_control_find_car, "您好，设备故障，系统正在为您排查"));
    }
}
