/*
 * Drives the login screen against the backend seeded by AppTest's setup. One test logs the seeded
 * owner in and checks what the login cached. Another walks the login checks in the order the app
 * applies them, each with its toast. The last two cover the agreement tick box that gates the
 * agreement dialog, and the logo taps that switch the base address and then show the push token.
 */
package com.elveren.guluyizhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.elveren.guluyizhan.application.MyApp;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.Utils;
import com.tencent.android.tpush.XGPushConfig;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void theOwnerLogsIn() throws Exception {
        // login() has already asserted that OperateActivity was started; a non-null result means
        // host.follow started it.
        assertNotNull(login());
        Utils utils = new Utils();
        // After login, the store named SID_MOBILE_TOKEN holds the typed phone number under the key
        // "mobile".
        assertEquals(OWNER, utils.getCache("mobile", AppHost.app(), "SID_MOBILE_TOKEN"));
        // The permission entry is a serialized string, so it has to pass through deserialize
        // before the flags can be read; the first result's central-lock flag is "1" in the
        // backend's seeded reply.
        assertEquals("1", utils.deserialize(utils.getCache("permission", AppHost.app(), "USER_PERMISSION")).getResult().get(0).getCENTRAL_LOCK());
    }

    @Test
    public void theLoginChainRefusesMistakes() throws Exception {
        host.launch();
        // Both fields are empty here, so only the first check can fail; each later step fills in
        // just enough to get past one more check.
        host.click(R.id.LoginBtn);
        assertEquals("请输入手机号码！", toast());
        // This number has eleven digits, but its prefix is one that IsTel rejects (see UtilsTest),
        // so it passes the empty check and fails the format check.
        host.type(R.id.TelNum, "15412345678");
        host.click(R.id.LoginBtn);
        assertEquals("请输入正确的11位手机号！", toast());
        host.type(R.id.TelNum, OWNER);
        host.click(R.id.LoginBtn);
        assertEquals("请输入密码！", toast());
        // From here on the checks depend on the backend's reply, which arrives on a worker thread,
        // so the toast is waited for with toastSays rather than read at once.
        host.type(R.id.userPwd, "654321");
        host.click(R.id.LoginBtn);
        assertTrue(toastSays("请确认您的个人信息"));
        // The number now has a valid format but is not the seeded owner, while the wrong password
        // is still typed in; the backend's reply yields a different toast.
        host.type(R.id.TelNum, "13912345678");
        host.click(R.id.LoginBtn);
        assertTrue(toastSays("登录不成功，请确认您的手机号码"));
        // With no active network, the click fails before any request is sent, so the toast can be
        // read at once with assertEquals.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.click(R.id.LoginBtn);
        assertEquals("当前未连接任何网络！", toast());
        // After all these failures the button is back to its idle label.
        assertEquals("登录", ((android.widget.Button) host.current.findViewById(R.id.LoginBtn)).getText().toString());
    }

    @Test
    public void theAgreementTickBoxGatesTheScreenAndTheAgreementShows() throws Exception {
        host.launch();
        // The box starts ticked, so this click unticks it and the agreement link then only toasts;
        // the second click ticks it again.
        host.click(R.id.login_page_isagree);
        host.click(R.id.main_activity_use_agreement);
        assertEquals("您还未同意示例出行的用户协议", toast());
        host.click(R.id.login_page_isagree);
        host.click(R.id.main_activity_use_agreement);
        // dialog() returns the dialog owned by the current activity, so this finds the agreement's
        // WebView inside it.
        WebView agreement = (WebView) host.dialog().findViewById(R.id.user_agreement_webview);
        assertEquals("file:///android_asset/user_agreement.html", shadowOf(agreement).getLastLoadedUrl());
        // The asset is decoded as GBK; read in another charset, the contains check on the Chinese
        // text would fail.
        assertTrue(new String(AppHost.app().getAssets().open("user_agreement.html").readAllBytes(), "GBK").contains("用户协议"));
    }

    @Test
    public void logoTapsSwitchToTheTestServerAndShowThePushToken() throws Exception {
        host.launch();
        // Six taps leave the base URL unchanged; the seventh tap switches it, both in MyApp and in
        // GlobalParameter.
        for (int i = 0; i < 6; i++) {
            host.click(R.id.main_activity_logo);
        }
        assertEquals("http://api.example:7070/", GlobalParameter.Base_URL);
        host.click(R.id.main_activity_logo);
        assertEquals("现在进入内部测试版！", toast());
        assertEquals("http://test.example:7070/", ((MyApp) AppHost.app()).getBase_URL());
        assertEquals("http://test.example:7070/", GlobalParameter.Base_URL);
        // This loop runs from 7 to 19, which is 13 more taps, so the logo has been tapped 20 times
        // in all before the token line is checked.
        for (int i = 7; i < 20; i++) {
            host.click(R.id.main_activity_logo);
        }
        assertTrue(host.screen().contains("设备token" + XGPushConfig.getToken(AppHost.app())));
        host.type(R.id.TelNum, OWNER);
        host.type(R.id.userPwd, PASSWORD);
        // Login still reaches OperateActivity after the switch to the test base URL.
        host.click(R.id.LoginBtn);
        assertTrue(AppHost.waitFor(() -> startedIs(com.elveren.guluyizhan.activity.OperateActivity.class)));
    }
}
