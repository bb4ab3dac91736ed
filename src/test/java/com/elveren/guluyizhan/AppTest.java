package com.elveren.guluyizhan;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elveren.guluyizhan.activity.OperateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Each test runs the app in Robolectric against a stand-in backend in its seeded state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String OWNER = "13800138000", PASSWORD = "123456", VIN = "LEXAMPLE000000001";
    protected BackendServer backend;
    protected AppHost host;

    @Before
    public void startBackend() throws Exception {
        host = new AppHost();
        backend = AppHost.freshBackend();
    }

    @After
    public void closeActivities() {
        host.close();
    }

    /** Logs the seeded owner in through MainActivity and opens OperateActivity. */
    protected OperateActivity login() throws Exception {
        host.launch();
        host.type(R.id.TelNum, OWNER);
        host.type(R.id.userPwd, PASSWORD);
        host.click(R.id.LoginBtn);
        assertTrue(AppHost.waitFor(() -> startedIs(OperateActivity.class)));
        return (OperateActivity) host.follow();
    }

    /** Whether the next activity started (the system's permission screens aside) is this one. */
    protected boolean startedIs(Class<? extends Activity> type) {
        Intent next = AppHost.nextStarted();
        return next != null && next.getComponent().getClassName().equals(type.getName());
    }

    protected static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }

    protected boolean toastSays(String text) throws Exception {
        return AppHost.waitFor(() -> toast().startsWith(text));
    }

    protected boolean screenShows(String text) throws Exception {
        return AppHost.waitFor(() -> host.screen().contains(text));
    }
}
