/*
 * Calls ConnectionUtil directly, with no screens, to pin down what each request returns. Token,
 * online state, login and binding each give back the backend's value or error code as a string, or
 * null when the request fails. GetToken takes no URL, so Base_URL is set at the start of each test
 * before any call.
 */
package com.elveren.guluyizhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.MD5Util;

import org.junit.Test;

public class ConnectionUtilTest extends AppTest {
    private static final String BASE = "http://api.example:7070/";

    @Test
    public void theDirectCallsReturnErrorCodeOnlineStateAndTokenNeverAStaleOne() throws Exception {
        GlobalParameter.Base_URL = BASE;
        ConnectionUtil connection = new ConnectionUtil();
        String token = connection.GetToken("0", GlobalParameter.APPID, GlobalParameter.SECRET, OWNER);
        // A token that was issued is 32 characters long.
        assertEquals(32, token.length());
        // The sid comes from a plain GET and is passed separately as queryData's second argument.
        String sid = connection.Get(BASE + "vehicle/refreshsid?mobile=" + OWNER);
        String online = BASE + "vehicle/query/isonline?appid=100000&token=" + token + "&sid=";
        assertEquals("0", connection.queryData(online, sid));
        // An expired sid gives null rather than an error code, so callers cannot tell it apart
        // from a failed request.
        assertNull(connection.queryData(online, "expired"));
        // Marking the seeded car online changes the answer from "0" to "1" with the same sid.
        backend.cars.get(VIN).online = true;
        assertEquals("1", connection.queryData(online, sid));
        assertEquals("0", connection.Login(BASE + "gulu/login?", "mobile=" + OWNER + "&pwd=" + MD5Util.getMD5String(PASSWORD)));
        assertEquals("0", connection.BindAPI(BASE + "gulu/guluprebind?", "token=" + token + "&vin=LEXAMPLE000000002"));
        // Once the backend stops, login and bind return null instead of throwing.
        backend.stop();
        assertNull(connection.Login(BASE + "gulu/login?", "mobile=" + OWNER + "&pwd=" + MD5Util.getMD5String(PASSWORD)));
        assertNull(connection.BindAPI(BASE + "gulu/guluprebind?", "token=" + token + "&vin=LEXAMPLE000000002"));
    }

    @Test
    public void refusalsComeBackAsTheirErrorCodes() throws Exception {
        GlobalParameter.Base_URL = BASE;
        ConnectionUtil connection = new ConnectionUtil();
        // Refusals come back as codes: the wrong password draws "1007".
        assertEquals("1007", connection.Login(BASE + "gulu/login?", "mobile=" + OWNER + "&pwd=" + MD5Util.getMD5String("654321")));
        // An unknown mobile number gets an empty token, not null.
        assertEquals("", connection.GetToken("0", GlobalParameter.APPID, GlobalParameter.SECRET, "12345"));
        assertNull(connection.queryData(BASE + "vehicle/query/isonline?token=expired&sid=", "none"));
        String token = connection.GetToken("0", GlobalParameter.APPID, GlobalParameter.SECRET, OWNER);
        // Binding the already-bound VIN and binding an unknown VIN draw different codes.
        assertEquals("1012", connection.BindAPI(BASE + "gulu/guluprebind?", "token=" + token + "&vin=" + VIN));
        assertEquals("1008", connection.BindAPI(BASE + "gulu/guluprebind?", "token=" + token + "&vin=UNKNOWN"));
    }
}
