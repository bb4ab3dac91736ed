/*
 * Checks start-up: the manifest's launcher resolves to MainActivity under MyApp with the expected
 * base URL. A logged-in OperateActivity builds its pages and menus.
 */
package com.elveren.guluyizhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.elveren.guluyizhan.activity.OperateActivity;
import com.elveren.guluyizhan.application.MyApp;

import org.junit.Test;

import java.util.List;

public class AppStartTest extends AppTest {

    @Test
    public void theLauncherIsMainActivityUnderMyApp() throws Exception {
        assertTrue(host.launch() instanceof MainActivity);
        assertTrue(AppHost.app() instanceof MyApp);
        // Port 7070 is where AppHost.freshBackend starts the backend before each test.
        assertEquals("http://api.example:7070/", ((MyApp) AppHost.app()).getBase_URL());
        assertTrue(host.screen().contains("LoginBtn: 登录"));
    }

    @Test
    public void operateActivityCreatesItsThreePages() throws Exception {
        OperateActivity operate = login();
        // Three fragments that each have a view show that every page was created, not just the one
        // on screen.
        List<Fragment> pages = operate.getSupportFragmentManager().getFragments();
        assertEquals(3, pages.size());
        for (Fragment page : pages) {
            assertNotNull(page.getView());
        }
        assertTrue(operate.findViewById(R.id.dashboard_swipe_refresh_layout) instanceof SwipeRefreshLayout);
        // AccountTest relies on this six-row menu when it taps index 3.
        assertEquals(6, ((ListView) operate.findViewById(R.id.user_info_listview)).getAdapter().getCount());
        assertTrue(host.screen().contains("toolbar_text: 反控"));
    }
}
