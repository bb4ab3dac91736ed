// Stand-in for the push service's XGPushConfig: gives this device one token, made on first use
// and kept in the app's preferences.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushConfig {

    public static String getToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("XG_PUSH", Context.MODE_PRIVATE);
        String token = pref.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString("token", token).commit();
        }
        return token;
    }
}
