/*
 * Unit checks of Utils helpers, with Robolectric supplying the resources and the application
 * context. They cover phone-number validation, state and error texts, the shaping of dashboard
 * numbers and icons, GPS and time formatting, the round trip of permissions through the cache, and
 * RcAdapter's eight grid items before and after an AIO refresh. Item texts are read by having
 * getView inflate each item against a GridView parent.
 */
package com.elveren.guluyizhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elveren.guluyizhan.adapter.RcAdapter;
import com.elveren.guluyizhan.bean.AIO;
import com.elveren.guluyizhan.bean.UserPermission;
import com.elveren.guluyizhan.util.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * JUnit creates a new test instance for each test method, so this Utils is fresh in every
     * test.
     */
    private final Utils utils = new Utils();

    @Test
    public void isTelTakesElevenDigitsOfTheListedPrefixes() {
        // The prefixes 138, 170 and 147 are accepted, while 154 and 171 are rejected; ten or
        // twelve digits fail even with a good prefix.
        assertTrue(utils.IsTel("13800138000"));
        assertTrue(utils.IsTel("17012345678"));
        assertTrue(utils.IsTel("14712345678"));
        assertFalse(utils.IsTel("15412345678"));
        assertFalse(utils.IsTel("17112345678"));
        assertFalse(utils.IsTel("1380013800"));
        assertFalse(utils.IsTel("138001380001"));
    }

    @Test
    public void statesAreNamedByTheirLabel() {
        // Each label has its own code table. Code "7" for AC_MODEL gives the no-data text, "2"
        // gives empty under PARK_BREAK but "pulled" under EPB, and the unknown "5" under
        // OPEN_CLOSE comes back unchanged.
        assertEquals("已锁", utils.getState("1", "CLOCK_UNCLOCK"));
        assertEquals("关闭", utils.getState("0", "OPEN_CLOSE"));
        assertEquals("最大制冷", utils.getState("2", "AC_MODEL"));
        assertEquals("无数据", utils.getState("7", "AC_MODEL"));
        assertEquals("拉上", utils.getState("1", "PARK_BREAK"));
        assertEquals("拉上", utils.getState("2", "EPB"));
        assertEquals("", utils.getState("2", "PARK_BREAK"));
        assertEquals("5", utils.getState("5", "OPEN_CLOSE"));
        // setTire has text only for "1" and "2"; any other code, known or not, gives empty.
        assertEquals("胎压过高", utils.setTire("1"));
        assertEquals("建议补气", utils.setTire("2"));
        assertEquals("", utils.setTire("0"));
        assertEquals("", utils.setTire("9"));
        // Code 1019 has no message, while 1007 and 2000 map to the named Utils constants.
        assertEquals("", utils.GetErrorMsg(1019));
        assertEquals(Utils.ERROR_AUTH_FAILED, utils.GetErrorMsg(1007));
        assertEquals(Utils.ERROR_WAKEUP_FAILED, utils.GetErrorMsg(2000));
    }

    @Test
    public void numbersAreShapedForTheDashboard() {
        // handleDate keeps the whole-number part and pads it to two digits; "12.7" gives "12" and
        // "3.5" gives "03", so it truncates rather than rounds, and empty input gives "00".
        assertEquals("00", utils.handleDate(""));
        assertEquals("05", utils.handleDate("5"));
        assertEquals("12", utils.handleDate("12.7"));
        assertEquals("03", utils.handleDate("3.5"));
        // "1239" is padded on the left with two zero icons to make six; "1234567" gives seven
        // icons, so longer input is not cut.
        assertEquals(Arrays.asList(R.mipmap.math_0, R.mipmap.math_0, R.mipmap.math_1, R.mipmap.math_2, R.mipmap.math_3, R.mipmap.math_9),
                utils.getIcon("1239"));
        assertEquals(7, utils.getIcon("1234567").size());
        // A character that is not a digit, such as '.', maps to the zero icon.
        assertEquals(R.mipmap.math_0, (int) utils.setIco('.'));
        // setDoor picks the image from the door position and the state, "0" for closed and "1" for
        // open.
        assertEquals(R.mipmap.left_center_door_close, (int) utils.setDoor("FL", "0"));
        assertEquals(R.mipmap.right_center_door_open, (int) utils.setDoor("FR", "1"));
        assertEquals(R.mipmap.left_behind_door_close, (int) utils.setDoor("RL", "0"));
        assertEquals(R.mipmap.right_behind_door_open, (int) utils.setDoor("RR", "1"));
        // The second argument is the number of digits before the point: "31234567" with 2 gives
        // "31.234567".
        assertEquals("31.234567", utils.getGPS("31234567", 2));
        TimeZone zone = TimeZone.getDefault();
        // getStrTime formats in the default zone, so UTC is set for the check and restored after
        // it; 86400000 ms is one day past the epoch, which formats as midnight on the second day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("1970年01月02日00:00:00", Utils.getStrTime("86400000"));
        TimeZone.setDefault(zone);
        assertNull(Utils.getStrTime(null));
    }

    @Test
    public void permissionsSurviveTheCacheThroughSerialization() throws Exception {
        UserPermission permission = new Gson().fromJson("{\"error_code\":\"0\",\"result\":[{\"CENTRAL_LOCK\":\"1\",\"SUNROOF\":\"0\"}]}", UserPermission.class);
        // The cache starts with no permission entry, so the value read back below can only come
        // from this write.
        assertNull(utils.getCache("permission", AppHost.app(), "USER_PERMISSION"));
        utils.setCache("permission", utils.serialize(permission), AppHost.app(), "USER_PERMISSION");
        // The round trip is serialize, setCache, getCache and then deserialize, the same path the
        // app and RemoteControlTest use.
        UserPermission back = utils.deserialize(utils.getCache("permission", AppHost.app(), "USER_PERMISSION"));
        assertEquals("0", back.getError_code());
        assertEquals("1", back.getResult().get(0).getCENTRAL_LOCK());
        assertEquals("0", back.getResult().get(0).getSUNROOF());
    }

    @Test
    public void rcAdapterShowsEightItemsWithTheAioStates() {
        // Before any refresh there are eight items; position 0 shows the not-open text and the
        // others show "---".
        RcAdapter adapter = new RcAdapter(AppHost.app(), utils);
        GridView grid = new GridView(AppHost.app());
        assertEquals(8, adapter.getCount());
        assertEquals("（功能未开放）", state(adapter, grid, 0));
        assertEquals("---", state(adapter, grid, 1));
        assertEquals("---", state(adapter, grid, 6));
        // After the refresh, positions 0 and 4 keep the not-open text, position 7 becomes empty
        // rather than "---", and the other positions show state texts for the AIO fields given
        // here.
        adapter.refresh(new Gson().fromJson("{\"error_code\":\"0\",\"result\":[{\"acmode\":\"3\",\"iswindowmove\":\"1\","
                + "\"iscentrallock\":\"1\",\"isenginerunning\":\"1\",\"istrunkopen\":\"0\"}]}", AIO.class));
        assertEquals("最大制热", state(adapter, grid, 1));
        assertEquals("车窗运动", state(adapter, grid, 2));
        assertEquals("已锁", state(adapter, grid, 3));
        assertEquals("（功能未开放）", state(adapter, grid, 4));
        assertEquals("关闭", state(adapter, grid, 5));
        assertEquals("运行中", state(adapter, grid, 6));
        assertEquals("", state(adapter, grid, 7));
    }

    private static String state(RcAdapter adapter, GridView grid, int position) {
        // A null convertView makes getView inflate a new item on each call; the grid serves only
        // as the parent.
        View item = adapter.getView(position, null, grid);
        return ((TextView) item.findViewById(R.id.rc_item_state)).getText().toString();
    }
}
