/*
 * Drives the registration, forgotten-password and change-password screens end to end through
 * AppHost, checking the toasts each step shows and what the backend ends up storing. Values are
 * typed into view ids, and each click runs the main looper once. toastSays and waitFor poll
 * because backend replies arrive on worker threads. Passwords are compared as MD5 hex, so success
 * also shows that the screen hashed the password before sending it. AppTest restarts the backend
 * from its seed before each test, so no account created here carries over into the next test.
 */
package com.elveren.guluyizhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.elveren.guluyizhan.activity.ForgetPasswordActivity;
import com.elveren.guluyizhan.activity.OperateActivity;
import com.elveren.guluyizhan.activity.RegisterActivity;
import com.elveren.guluyizhan.activity.ResetPwdActivity;
import com.elveren.guluyizhan.util.MD5Util;

import org.junit.Test;

/** Register, forgotten password and change password. */
public class AccountTest extends AppTest {
    /**
     * NEW_OWNER has no seeded account and FREE_VIN is a car no one has bound, unlike OWNER and VIN
     * from AppTest, which are already bound to each other.
     */
    private static final String NEW_OWNER = "13700137000", FREE_VIN = "LEXAMPLE000000002";

    /**
     * Starts the screen directly from its class, skipping the launcher and login, so the test
     * begins on that screen's first step.
     */
    private void open(Class<?> screen) throws Exception {
        host.start(new Intent(AppHost.app(), screen));
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden. This is how the tests tell
     * which registration step is showing.
     */
    private boolean shown(int id) {
        return host.current.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A full registration: step one asks for an SMS, the code is read back from the backend's last
     * message to the new number, and success returns to MainActivity with the account stored under
     * that number.
     */
    @Test
    public void aNewOwnerRegistersAFreeCar() throws Exception {
        host.launch();
        host.click(R.id.register_btn);
        assertTrue(host.follow() instanceof RegisterActivity);
        host.type(R.id.register_pageOne_vin_number, FREE_VIN);
        host.type(R.id.register_pageOne_phone_number, NEW_OWNER);
        host.click(R.id.register_pageOne_next_btn);
        // toastSays polls, because the SMS request is answered on a worker thread and an immediate
        // toast() could still be empty.
        assertTrue(toastSays("获取短信成功！"));
        host.type(R.id.register_page_stepTwo_message_code, backend.lastSms(NEW_OWNER));
        host.type(R.id.register_page_stepTwo_input_pwd, "abc123");
        host.type(R.id.register_page_stepTwo_confrim_pwd, "abc123");
        host.click(R.id.register_page_stepTwo_finish);
        assertTrue(AppHost.waitFor(() -> startedIs(MainActivity.class)));
        // The backend keeps the MD5 of the password rather than the password itself, so the screen
        // must hash "abc123" before it is sent.
        assertEquals(MD5Util.getMD5String("abc123"), backend.accounts.get(NEW_OWNER).pwd);
        assertEquals(FREE_VIN, backend.accounts.get(NEW_OWNER).vin);
    }

    /**
     * Walks through the validations in their fixed order. The first empty or bad field blocks all
     * later checks, so each round fills just one more field before clicking again.
     */
    @Test
    public void registerRefusesMistakesAndStepsBack() throws Exception {
        open(RegisterActivity.class);
        // Nothing has been typed yet, so the VIN check fires first. Its toast appears during the
        // click itself, which is why toast() is read without waiting.
        host.click(R.id.register_pageOne_next_btn);
        assertEquals("请输入车架号！", toast());
        host.type(R.id.register_pageOne_vin_number, VIN);
        host.click(R.id.register_pageOne_next_btn);
        assertEquals("请输入手机号码", toast());
        // Ten digits, one short, so the 11-digit length rule rejects it.
        host.type(R.id.register_pageOne_phone_number, "1370013700");
        host.click(R.id.register_pageOne_next_btn);
        assertEquals("请输入11位手机号！", toast());
        host.type(R.id.register_pageOne_phone_number, NEW_OWNER);
        host.click(R.id.register_pageOne_next_btn);
        // VIN is already bound in the seed, yet step two still appears, as the next assertion
        // shows.
        assertTrue(toastSays("车主信息已绑定！"));
        assertTrue(shown(R.id.register_page_step_two));
        // On step two, this back control returns to step one instead of leaving the screen.
        host.click(R.id.register_activity_back);
        assertTrue(shown(R.id.register_page_step_one));
        host.type(R.id.register_pageOne_vin_number, "UNKNOWNVIN");
        host.click(R.id.register_pageOne_next_btn);
        assertTrue(toastSays("无数据！请检查输入信息"));
        // host.click calls performClick directly, which ignores visibility, so step two's button
        // can be driven even while step one is showing.
        host.click(R.id.register_page_stepTwo_finish);
        assertEquals("请写入密码", toast());
        host.type(R.id.register_page_stepTwo_input_pwd, "abc123");
        host.click(R.id.register_page_stepTwo_finish);
        assertEquals("请再次输入密码", toast());
        // A confirmation that differs by one character is caught on the phone, before any request.
        host.type(R.id.register_page_stepTwo_confrim_pwd, "abc124");
        host.click(R.id.register_page_stepTwo_finish);
        assertEquals("两次密码不一致", toast());
        host.type(R.id.register_page_stepTwo_confrim_pwd, "abc123");
        // A wrong code such as "000000" passes every local check and is refused only by the
        // backend, so the refusal toast is polled for.
        host.type(R.id.register_page_stepTwo_message_code, "000000");
        host.click(R.id.register_page_stepTwo_finish);
        assertTrue(toastSays("注册失败"));
        // The agreement opens in a dialog whose WebView loads a bundled asset; the shadow records
        // that URL without rendering the page.
        host.click(R.id.register_page_stepTwo_user_agreement);
        WebView agreement = (WebView) host.dialog().findViewById(R.id.user_agreement_webview);
        assertEquals("file:///android_asset/user_agreement.html", shadowOf(agreement).getLastLoadedUrl());
        host.dialog().dismiss();
        host.click(R.id.register_activity_back);
        host.click(R.id.register_activity_back);
        assertTrue(startedIs(MainActivity.class));
    }

    /**
     * Resetting a forgotten password needs two SMS codes, one for the owner and one for an
     * emergency-contact number, plus a matching new password. The backend then stores the new
     * password as MD5.
     */
    @Test
    public void theOwnerSetsANewPasswordWithBothCodes() throws Exception {
        open(ForgetPasswordActivity.class);
        host.type(R.id.forgetpwd_page_one_phone, OWNER);
        host.type(R.id.forgetpwd_page_one_vin, VIN);
        host.click(R.id.forgetpwd_page_one_nextbtn);
        assertTrue(toastSays("短信发送成功，请耐心等待！"));
        host.type(R.id.forgetpwd_page_two_message_code, backend.lastSms(OWNER));
        // The second code is the backend's last SMS to 13900139000, sent by the same page-one
        // request.
        host.type(R.id.forgetpwd_page_two_emergencyContact_code, backend.lastSms("13900139000"));
        host.type(R.id.forgetpwd_page_two_new_pwd, "new456");
        host.type(R.id.forgetpwd_page_two_confirm_pwd, "new456");
        host.click(R.id.forgetpwd_page_two_finish_btn);
        assertTrue(AppHost.waitFor(() -> startedIs(MainActivity.class)));
        assertEquals(MD5Util.getMD5String("new456"), backend.accounts.get(OWNER).pwd);
    }

    /**
     * Checks happen in a different order here than in registration: phone before VIN, then
     * password, match, SMS code and emergency code.
     */
    @Test
    public void forgetPasswordRefusesMistakes() throws Exception {
        open(ForgetPasswordActivity.class);
        host.click(R.id.forgetpwd_page_one_nextbtn);
        assertEquals("请输入手机号码！", toast());
        // Five digits fail the same 11-digit rule.
        host.type(R.id.forgetpwd_page_one_phone, "12345");
        host.click(R.id.forgetpwd_page_one_nextbtn);
        assertEquals("请输入11位手机号！", toast());
        host.type(R.id.forgetpwd_page_one_phone, OWNER);
        host.click(R.id.forgetpwd_page_one_nextbtn);
        assertEquals("请输入车架号！", toast());
        host.type(R.id.forgetpwd_page_one_vin, VIN);
        host.click(R.id.forgetpwd_page_one_nextbtn);
        assertTrue(toastSays("短信发送成功"));
        host.click(R.id.forgetpwd_page_two_finish_btn);
        assertEquals("请输入密码!", toast());
        host.type(R.id.forgetpwd_page_two_new_pwd, "new456");
        host.type(R.id.forgetpwd_page_two_confirm_pwd, "new457");
        host.click(R.id.forgetpwd_page_two_finish_btn);
        assertEquals("两次输入密码不一致！", toast());
        host.type(R.id.forgetpwd_page_two_confirm_pwd, "new456");
        host.click(R.id.forgetpwd_page_two_finish_btn);
        assertEquals("请输入验证码！", toast());
        host.type(R.id.forgetpwd_page_two_message_code, "000000");
        host.click(R.id.forgetpwd_page_two_finish_btn);
        assertEquals("请输入紧急联系人验证码！", toast());
        host.type(R.id.forgetpwd_page_two_emergencyContact_code, "000000");
        // Both codes are wrong but present, so only the backend refuses, and asynchronously.
        host.click(R.id.forgetpwd_page_two_finish_btn);
        assertTrue(toastSays("APP未能找回密码"));
        host.click(R.id.forgetpwd_page_two_cant_contact);
        // screen() also reads an open dialog, so the message is found whether it shows in the page
        // or in a dialog.
        assertTrue(host.screen().contains("请携身份证到购车4S店进行密码找回!"));
        // Counting the send from page one, the fourth SMS request is the first one refused.
        for (int i = 0; i < 2; i++) {
            host.click(R.id.forgetpwd_page_two_getcode_btn);
            assertTrue(toastSays("短信发送成功"));
        }
        host.click(R.id.forgetpwd_page_two_getcode_btn);
        assertTrue(toastSays("操作次数超出限制"));
        // With the backend stopped, the request fails at the network and the screen reports a
        // timeout.
        backend.stop();
        host.click(R.id.forgetpwd_page_two_getcode_btn);
        assertTrue(toastSays("获取短信超时，请重试"));
        // Back from page two returns to step one and must not open MainActivity.
        host.click(R.id.forget_activity_back);
        assertTrue(shown(R.id.forget_activity_step_one));
        assertFalse(startedIs(MainActivity.class));
    }

    /**
     * Changing the password from OperateActivity's menu. Row index 3 opens ResetPwdActivity, and a
     * wrong old password is refused only by the backend, after local checks and a valid SMS code.
     */
    @Test
    public void theOwnerChangesThePasswordFromTheMenu() throws Exception {
        OperateActivity operate = login();
        ListView menu = (ListView) operate.findViewById(R.id.user_info_listview);
        // Taps the fourth of the menu's six rows, with position and id both 3.
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        assertTrue(host.follow() instanceof ResetPwdActivity);
        host.click(R.id.resetpwd_page_confirm_btn);
        assertEquals("请输入旧密码！", toast());
        // A wrong old password passes the local checks; the first refusal it draws is the
        // backend's, further down.
        host.type(R.id.resetpwd_page_old_pwd, "wrong1");
        host.type(R.id.resetpwd_page_new_pwd, "new789");
        host.type(R.id.resetpwd_page_confirm_pwd, "new780");
        host.click(R.id.resetpwd_page_confirm_btn);
        assertEquals("两次输入的新密码不一致！", toast());
        host.type(R.id.resetpwd_page_confirm_pwd, "new789");
        host.click(R.id.resetpwd_page_confirm_btn);
        assertEquals("请输入验证码！", toast());
        host.click(R.id.resetpwd_page_get_code_btn);
        assertTrue(toastSays("获取验证码成功"));
        host.type(R.id.resetpwd_page_security_code, backend.lastSms(OWNER));
        host.click(R.id.resetpwd_page_confirm_btn);
        assertTrue(toastSays("当前操作用户身份验证不通过"));
        // The SMS code typed earlier is still in place, so only the old password changes before
        // the request succeeds.
        host.type(R.id.resetpwd_page_old_pwd, PASSWORD);
        host.click(R.id.resetpwd_page_confirm_btn);
        assertTrue(AppHost.waitFor(() -> startedIs(MainActivity.class)));
        assertEquals(MD5Util.getMD5String("new789"), backend.accounts.get(OWNER).pwd);
    }
}
