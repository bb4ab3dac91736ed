/*
 * Logs in through AppTest.login and then exercises OperateActivity: its bottom tabs and the back
 * key, the push icon, each row of the car-info menu, the update check with its download, and the
 * user-info, FAQ and feedback screens. Menu rows are clicked through the ListView's item click,
 * followed by a short run of the main looper. A screen is either entered with host.follow or only
 * checked with startedIs. Public fields of the backend, such as pushTokens, upgradeVersion and
 * feedbacks, are read to check what the app sent or set to change what it receives.
 */
package com.elveren.guluyizhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elveren.guluyizhan.activity.FAQActivity;
import com.elveren.guluyizhan.activity.FeedBackActivity;
import com.elveren.guluyizhan.activity.OperateActivity;
import com.elveren.guluyizhan.activity.ResetPwdActivity;
import com.elveren.guluyizhan.activity.UserInfoActivity;
import com.elveren.guluyizhan.singleton_pattern.RequestUtil;
import com.elveren.guluyizhan.util.Utils;
import com.elveren.guluyizhan.xg.activity.XGActivity;
import com.tencent.android.tpush.XGPushConfig;

import org.junit.Test;

import java.io.File;

/** The main screen, its car-info menu and the screens it opens. */
public class OperateTest extends AppTest {

    /**
     * Clicks the row as the user would, passing the row's child view, its position and the
     * position again as the id.
     */
    private void menu(OperateActivity operate, int position) throws Exception {
        ListView menu = (ListView) operate.findViewById(R.id.user_info_listview);
        menu.performItemClick(menu.getChildAt(position), position, position);
        // idle(0) still runs one 20 ms looper step and one full idle, because its loop checks the
        // clock only after each step.
        AppHost.idle(0);
    }

    /**
     * Reads the toolbar text of whichever activity is current, so it follows tab changes without a
     * new lookup.
     */
    private String title() {
        return ((TextView) host.current.findViewById(R.id.toolbar_text)).getText().toString();
    }

    @Test
    public void theMainScreenSwitchesPagesPostsThePushTokenAndAsksBeforeLeaving() throws Exception {
        OperateActivity operate = login();
        // The app posts the push library's token to the backend, which stores it keyed by the
        // owner's mobile; the test waits until that stored token matches.
        assertTrue(AppHost.waitFor(() -> XGPushConfig.getToken(operate).equals(backend.pushTokens.get(OWNER))));
        // The seeded backend offers a newer version, so the update dialog opens over the main
        // screen soon after login.
        assertTrue(screenShows("检查到新版本"));
        host.click(R.id.operate_bottom_meter);
        assertEquals("仪表", title());
        host.click(R.id.operate_bottom_userinfo);
        assertEquals("车况", title());
        host.click(R.id.operate_bottom_rc_img);
        assertEquals("反控", title());
        // The first back goes to the update dialog, because AppHost.back dispatches to an open
        // dialog before the screen. The second back asks whether to leave, and answering no keeps
        // the activity running.
        host.back();
        assertFalse(host.screen().contains("检查到新版本"));
        host.back();
        assertTrue(host.screen().contains("是否离开应用"));
        assertTrue(host.clickText("否"));
        assertFalse(operate.isFinishing());
    }

    @Test
    public void pushMessagesOpenFromTheIconAndLeadBack() throws Exception {
        OperateActivity operate = login();
        // The push icon finishes OperateActivity and starts XGActivity, which follow then brings
        // up.
        host.click(R.id.push_notification);
        assertTrue(operate.isFinishing());
        assertTrue(host.follow() instanceof XGActivity);
        host.click(R.id.xg_activity_back);
        // The back button on the message screen starts OperateActivity again instead of only
        // finishing.
        assertTrue(startedIs(OperateActivity.class));
    }

    @Test
    public void theMenuOpensEachScreen() throws Exception {
        OperateActivity operate = login();
        // Indexed by menu row; row 1 starts no activity (it runs the update check, as a later test
        // shows), and row 5 goes back to the login activity.
        Class<?>[] screens = {UserInfoActivity.class, null, FAQActivity.class, ResetPwdActivity.class, FeedBackActivity.class, MainActivity.class};
        for (int position = 0; position < 6; position++) {
            menu(operate, position);
            if (screens[position] != null) {
                assertTrue(startedIs((Class) screens[position]));
                // Pops the intent just checked, so that startedIs on the next row sees that row's
                // activity and not this one.
                shadowOf(AppHost.app()).getNextStartedActivity();
            }
        }
    }

    @Test
    public void anUpdateIsDownloadedAndRefusedWhenNotSignedLikeTheApp() throws Exception {
        // Granting write access before login lets the update download start without a permission
        // request.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        // The update dialog states the APK size before the download is offered.
        assertTrue(screenShows("本次更新的APK大小为1M"));
        assertTrue(host.clickText("更新"));
        // The download runs to its end and then fails; the progress dialog shows the full 1500000
        // as both max and progress, and no APK is left in Downloads.
        assertTrue(screenShows("未能获取到服务器资源，我们正在紧急排查"));
        ProgressDialog progress = (ProgressDialog) host.dialog();
        assertEquals(1500000, progress.getMax());
        assertEquals(1500000, progress.getProgress());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "demoapp.apk").exists());
    }

    @Test
    public void theMenuChecksForAnUpdateAndDownloadsItOnceAllowed() throws Exception {
        OperateActivity operate = login();
        assertTrue(screenShows("检查到新版本"));
        // Dismissing the dialog that login opened makes sure the next update dialog comes from
        // menu row 1.
        host.dialog().dismiss();
        menu(operate, 1);
        assertTrue(screenShows("检查到新版本"));
        assertTrue(host.clickText("更新"));
        // Without the permission, the update button only toasts and requests it; allowPermissions
        // grants it and calls onRequestPermissionsResult, which is what starts the download.
        assertEquals("没获取读取权限", toast());
        host.allowPermissions();
        assertTrue(screenShows("未能成功获取服务器资源，下载更新未成功"));
        assertEquals(1500000, ((ProgressDialog) host.dialog()).getProgress());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "examplecar.apk").exists());
        // Changing upgradeVersion on the backend changes its version reply, after which the same
        // menu row reports that the app is up to date.
        backend.upgradeVersion = 1;
        host.dialog().dismiss();
        menu(operate, 1);
        assertTrue(screenShows("当前为最新版本"));
    }

    @Test
    public void userInfoShowsTheDecodedCarAndGoesBack() throws Exception {
        // Row 0 opens the user-info screen; screen() prefixes each text with its view's resource
        // entry name, which gives the "name: value" lines checked below.
        menu(login(), 0);
        host.follow();
        assertTrue(screenShows("user_activity_car_brand: 示例"));
        String screen = host.screen();
        assertTrue(screen.contains("user_activity_car_model: S1 2.0T 豪华版"));
        assertTrue(screen.contains("user_activity_car_plate: 京A12345"));
        assertTrue(screen.contains("user_activity_car_vin: " + VIN));
        assertTrue(screen.contains("user_activity_car_active_date: 2019-05-01"));
        assertTrue(screen.contains("user_activity_emergency_contact: 13900139000"));
        host.click(R.id.user_activity_back);
        assertTrue(startedIs(OperateActivity.class));
    }

    @Test
    public void theFaqPageLoadsWithTheTokenAndMobile() throws Exception {
        menu(login(), 2);
        host.follow();
        // The token is the one login cached in the same store as the mobile; the FAQ URL is built
        // from the base URL, an appid, this token and the mobile.
        String token = new Utils().getCache("token", AppHost.app(), "SID_MOBILE_TOKEN");
        String url = shadowOf((WebView) host.current.findViewById(R.id.faq_webview)).getLastLoadedUrl();
        assertEquals("http://api.example:7070/gulu/faq?appid=100000&token=" + token + "&mobile=" + OWNER, url);
        // Fetches the same URL through the app's own request helper to check that the page served
        // there holds the FAQ text.
        assertTrue(RequestUtil.getConnectionUtil().Get(url).contains("如何唤醒车辆？"));
        // Back from the FAQ screen starts OperateActivity again.
        host.back();
        assertTrue(startedIs(OperateActivity.class));
    }

    /** Opens feedback from the menu and waits for its categories. */
    private ListView feedbackCategories() throws Exception {
        // Row 4 opens feedback. The category list gets its adapter only after the backend answers,
        // so the wait is on the adapter, not on the view.
        menu(login(), 4);
        ListView categories = (ListView) host.follow().findViewById(R.id.feedback_class);
        assertTrue(AppHost.waitFor(() -> categories.getAdapter() != null));
        return categories;
    }

    @Test
    public void feedbackIsSentInTheChosenCategory() throws Exception {
        ListView categories = feedbackCategories();
        // The categories come from the backend; position 1 holds the second category.
        assertEquals("车辆故障", categories.getAdapter().getItem(1));
        // Clicks by position alone, with no row view passed.
        categories.performItemClick(null, 1, 1);
        host.click(R.id.feedback_page_confirm_btn);
        assertEquals("请描述你的问题！", toast());
        host.type(R.id.feedback_content, "空调不制冷");
        host.click(R.id.feedback_page_confirm_btn);
        assertTrue(toastSays("成功提交，谢谢你的反馈"));
        assertTrue(startedIs(OperateActivity.class));
        // The stored record holds the mobile, the category sent as "2" for list position 1, an
        // empty field and the typed text.
        assertEquals("[13800138000, 2, , 空调不制冷]", java.util.Arrays.toString(backend.feedbacks.get(0)));
    }

    @Test
    public void feedbackStepsBackToTheCategoriesThenLeaves() throws Exception {
        ListView categories = feedbackCategories();
        // Choosing a category moves to the second step, which shows the chosen category's name.
        categories.performItemClick(null, 0, 0);
        assertTrue(host.screen().contains("feedback_page_problem: 功能建议"));
        // The first back only returns to step one, so no activity is started; the second back
        // leaves for OperateActivity.
        host.click(R.id.feedback_activity_back);
        assertEquals(android.view.View.VISIBLE, host.current.findViewById(R.id.feedback_activity_step_one).getVisibility());
        assertFalse(startedIs(OperateActivity.class));
        host.click(R.id.feedback_activity_back);
        assertTrue(startedIs(OperateActivity.class));
    }
}
