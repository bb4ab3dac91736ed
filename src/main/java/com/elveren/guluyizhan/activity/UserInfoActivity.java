/*
 * Shows the signed-in user's vehicle details. On create it reads sid, token and mobile from the
 * "SID_MOBILE_TOKEN" cache, shows a spinner and fetches personal-info JSON with a GET on a
 * background thread. The main-thread handler parses replies longer than 100 characters with Gson.
 * It fills the text views from the first result entry, Base64-decoding the brand, model and plate.
 * Short replies, parse errors and network failures open a dialog whose negative button calls
 * getUserInfo again. Both the back button and the back key return to OperateActivity.
 */
package com.elveren.guluyizhan.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.bean.userinfo.UserInfomation;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.SerializeTool;
import com.elveren.guluyizhan.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class UserInfoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Ends with "?" so getUserInfo can append the query string directly.
     */
    private String QUERY_USER_INFO_BASE_URL = GlobalParameter.Base_URL + "gulu/personal?";
    private TextView userName;
    private TextView carModel;
    private TextView carPlate;
    private TextView carVin;
    private TextView carActiveDate;
    private TextView carBrand;
    private ImageView carPortrait;
    private CircleImageView userPortrait;
    private TextView emergencyPhone;
    private ImageView Back;
    private String QUERY_PARAMETER = "";
    private String token = "";
    private String mobile = "";
    private String sid = "";
    private ConnectionUtil connectionUtil;
    private Message message;
    private JSONObject jsonObject;
    private ProgressDialog progressDialog;
    private Utils utils;
    private Gson gson;
    private SerializeTool tool;
    private UserInfomation userInfomation;
    private Integer HaveCache = 1;
    private String ERROR_CODE = "";

    /**
     * Created on the main thread, so the views are updated here rather than in the request thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 means Get returned without throwing. The spinner is dismissed before the
            // reply is examined.
            if (msg.what == 0) {
                progressDialog.dismiss();
                Log.e("tag", "个人信息：" + msg.obj.toString());
                try {
                    // A reply of 100 characters or fewer is treated as having no data. For
                    // example, a short 40-character error JSON opens the retry dialog instead of
                    // being parsed.
                    if (msg.obj.toString().length() > 100) {
                        userInfomation = gson.fromJson(msg.obj.toString(), UserInfomation.class);
                        // Brand, model and plate arrive Base64-encoded and are decoded into
                        // Strings. VIN and activation date are shown as received. An empty result
                        // list makes get(0) throw, and the catch below opens the dialog.
                        carBrand.setText(new String(Base64.decode(userInfomation.getResult().get(0).getBrand().getBytes(), Base64.DEFAULT)));
                        carModel.setText(new String(Base64.decode(userInfomation.getResult().get(0).getModel().getBytes(), Base64.DEFAULT)));
                        carPlate.setText(new String(Base64.decode(userInfomation.getResult().get(0).getPlate().getBytes(), Base64.DEFAULT)));
                        carVin.setText(userInfomation.getResult().get(0).getVin());
                        carActiveDate.setText(userInfomation.getResult().get(0).getActivation());
                        // Concatenating with "" turns the emergency value into text whatever its
                        // type.
                        emergencyPhone.setText("" + userInfomation.getResult().get(0).getEmergency());
                    } else {
                        showDialog();
                    }
                    Log.e("tag", "个人信息返回值的长度" + msg.obj.toString().length());
                } catch (Exception e) {
                    showDialog();
                    e.printStackTrace();
                }
            } else if (msg.what == 404) {
                try {
                    progressDialog.dismiss();
                    showDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the window feature to take effect.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_infomation);
        utils = new Utils();
        connectionUtil = new ConnectionUtil();
        gson = new Gson();
        tool = new SerializeTool();
//        动态读取token
        sid = utils.getCache("sid", this, "SID_MOBILE_TOKEN");
        token = utils.getCache("token", this, "SID_MOBILE_TOKEN");
        mobile = utils.getCache("mobile", this, "SID_MOBILE_TOKEN");
        init();
        // Must follow init(), because getUserInfo shows the progressDialog that init() creates.
        getUserInfo();
    }

    private void init() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("努力加载中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        userPortrait = findViewById(R.id.user_activity_user_img);
        Back = findViewById(R.id.user_activity_back);
        userName = findViewById(R.id.user_activity_user_name);
        carModel = findViewById(R.id.user_activity_car_model);
        carPlate = findViewById(R.id.user_activity_car_plate);
        carVin = findViewById(R.id.user_activity_car_vin);
        carActiveDate = findViewById(R.id.user_activity_car_active_date);
        carBrand = findViewById(R.id.user_activity_car_brand);
        emergencyPhone = findViewById(R.id.user_activity_emergency_contact);
        Back.setOnClickListener(this);
        userPortrait.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the back view triggers anything. Clicks on other views pass through without effect.
        if (view == Back) {
            startActivity();
        }
    }

    /**
     * Called on create and again from the dialog's retry button. Each call shows the spinner and
     * starts a new thread, and the handler dismisses the spinner on both outcomes.
     */
    private void getUserInfo() {
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    message = new Message();
                    // Rebuilt on every call from the cached credentials, with appid fixed inline.
                    QUERY_PARAMETER = "appid=100000" + "&token=" + token + "&mobile=" + mobile + "&sid=" + sid;
                    Log.e("tag", "个人信息查询" + QUERY_USER_INFO_BASE_URL);
                    message.obj = connectionUtil.Get(QUERY_USER_INFO_BASE_URL + QUERY_PARAMETER);
                    message.what = 0;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    message.what = 404;
                    handler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        }).start();

    }


    /**
     * The negative button ("好的") retries the fetch. The positive callback is empty and leaves the
     * screen as it is.
     */
    public void showDialog() {
        new MaterialDialog.Builder(this)
                .title("提醒")
                .content("未能获取到及时信息！")
                .positiveColor(Color.rgb(204, 204, 204))
                .negativeColor(Color.rgb(6, 174, 255))
                .negativeText("好的")
                .positiveText("不用了")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        getUserInfo();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                }).show();
    }

    /**
     * Opens OperateActivity and then still passes the event to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startActivity() {
        Intent intent = new Intent(this, OperateActivity.class);
        // Adds a "DrawerLayout" extra of "1" when opening OperateActivity. ResetPwdActivity's
        // version of this method adds no extra.
        intent.putExtra("DrawerLayout", "1");
        startActivity(intent);
        finish();
    }
}
