/*
 * Runs a two-page password reset: page one collects a phone number and VIN, and page two collects
 * the SMS code, the emergency-contact code and the new password. Each server call runs on its own
 * worker thread, and the result comes back through the shared handler, which is keyed by a result
 * code. The calls must go in order: a token request, then the SMS request (which returns a guid),
 * then the reset, which sends the token, the guid and hashed values. The fields token, guid,
 * mobile, key and pwd hold state between these steps, and a 45-second timer throttles the
 * send-code button.
 */
package com.elveren.guluyizhan.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.elveren.guluyizhan.MainActivity;
import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.bean.Token;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.MD5Util;
import com.elveren.guluyizhan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All five clickable views route to the single onClick, which tells them apart by comparing the
 * view reference.
 */
public class ForgetPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The two step containers are switched with setVisibility; onClick reads pageTwo's visibility
     * to decide what the back arrow does.
     */
    private View pageOne;
    private View pageTwo;
    private EditText phoneNumber;
    private EditText vinNumber;
    private Button nextButton;
    private EditText emergencyCode;
    private EditText messageCode;
    private EditText passward;
    private EditText confirm;
    private Button getCodeButton;
    private TextView not_contact;
    private Button finishButton;
    private ImageView Back;
    private Intent intent;
    /**
     * A single dialog is reused across the steps; getToken's caller and resetPwd show it, and the
     * handler cases dismiss it.
     */
    private ProgressDialog pd;
    //  与服务器联系的常量定义
    private String Forget_Pwd_URL = GlobalParameter.Base_URL + "gulu/forgetpwd?";
    /**
     * The SMS request is sent by POST to this URL, so its parameters go in the body rather than
     * after the trailing '?'.
     */
    private String SMS_BASE_URL = GlobalParameter.Base_URL + "gulu/preforgetpwd?";
    /**
     * The token request is sent by GET, with TOKEN_PARAMETER appended straight after the '?'.
     */
    private String Token_Base_URL = GlobalParameter.Base_URL + "token?";
    //连接网络的类
    private ConnectionUtil connectionUtil;
    //    各种工具类
    private Utils utils;
    private Gson gson;
    private Message message;
    private JSONObject jsonObject;

    /**
     * These query strings are rebuilt inside the worker threads just before each request, so they
     * always use the current values of token, mobile, vin, guid and key.
     */
    private String TOKEN_PARAMETER = "";
    private String SMS_PARAMETER = "";
    private String FORGET_PWD_PARAMETER = "";
    private String appid = "YOUR_APP_ID";
    /**
     * The token is filled only by a successful token response (handler case 0), and the SMS and
     * reset requests both send it.
     */
    private String token = "";
    private String mobile = "";
    private String vin = "";
    private String ower_code = "";
    private String emergency_code = "";
    /**
     * The guid is set from a successful SMS response (case 1); until then the reset request sends
     * it as an empty string.
     */
    private String guid = "";
    /**
     * The key is the MD5 of the SMS code followed directly by the emergency-contact code. For
     * example, "1234" and "5678" are hashed as "12345678".
     */
    private String key = "";
    /**
     * Holds the MD5 of the confirmed password; the plain password is never put into a request.
     */
    private String pwd = "";
    /**
     * TEMP counts the timer ticks elapsed, and RESIDUE_TIME is the seconds left (45 - TEMP) shown
     * on the send-code button.
     */
    private Integer TEMP = 0;
    private Integer RESIDUE_TIME = 0;
    private String token_error_code;

    private Token tokenBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        // The helpers are created before init() so that they exist before any click can start a
        // request.
        connectionUtil = new ConnectionUtil();
        utils = new Utils();
        gson = new Gson();
        init();
    }

    private void init() {
        pageOne = findViewById(R.id.forget_activity_step_one);
        pageTwo = findViewById(R.id.forget_activity_step_two);
        phoneNumber = findViewById(R.id.forgetpwd_page_one_phone);
        vinNumber = findViewById(R.id.forgetpwd_page_one_vin);
        nextButton = findViewById(R.id.forgetpwd_page_one_nextbtn);
        messageCode = findViewById(R.id.forgetpwd_page_two_message_code);
        emergencyCode = findViewById(R.id.forgetpwd_page_two_emergencyContact_code);
        passward = findViewById(R.id.forgetpwd_page_two_new_pwd);
        confirm = findViewById(R.id.forgetpwd_page_two_confirm_pwd);
        getCodeButton = findViewById(R.id.forgetpwd_page_two_getcode_btn);
        not_contact = findViewById(R.id.forgetpwd_page_two_cant_contact);
        finishButton = findViewById(R.id.forgetpwd_page_two_finish_btn);
        Back = findViewById(R.id.forget_activity_back);
        // The spinner dialog is built once here, and later steps only change its message and show
        // or dismiss it.
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("数据获取中....");
        Back.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        not_contact.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The next button checks the inputs in a fixed order: empty phone, then phone format
        // through utils.IsTel, then empty VIN. Only the first failing check shows a toast.
        if (v == nextButton) {
            mobile = phoneNumber.getText().toString().trim();
            vin = vinNumber.getText().toString().trim();
            if (TextUtils.isEmpty(mobile))
                Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
            else if (!utils.IsTel(mobile))
                Toast.makeText(this, "请输入11位手机号！", Toast.LENGTH_SHORT).show();
            else if (TextUtils.isEmpty(vin))
                Toast.makeText(this, "请输入车架号！", Toast.LENGTH_SHORT).show();
            else {
                // The dialog stays up through both the token and the SMS steps; on a successful
                // token, case 0 leaves it open and case 1 dismisses it.
                pd.show();
                getToken();
            }

        } else if (v == getCodeButton) {
            // A manual resend starts the countdown and sends a new SMS request with the token
            // already held; the token is not fetched again.
            Message_btn.start();
            getSMS();
        } else if (v == not_contact)
            new MaterialDialog.Builder(ForgetPasswordActivity.this)
                    .content("请携身份证到购车4S店进行密码找回!")
                    .positiveText("知道了")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();
        else if (v == finishButton) {
            // The checks run in order: password present, confirmation present, both equal, SMS
            // code present, emergency code present. The request is sent only if all five pass.
            if (TextUtils.isEmpty(passward.getText().toString()))
                Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT).show();
            else if (TextUtils.isEmpty(confirm.getText().toString()))
                Toast.makeText(this, "再次输入密码进行确认！", Toast.LENGTH_SHORT).show();
            else if (!passward.getText().toString().equals(confirm.getText().toString()))
                Toast.makeText(this, "两次输入密码不一致！", Toast.LENGTH_SHORT).show();
            else if (TextUtils.isEmpty(messageCode.getText().toString()))
                Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
            else if (TextUtils.isEmpty(emergencyCode.getText().toString()))
                Toast.makeText(this, "请输入紧急联系人验证码！", Toast.LENGTH_SHORT).show();
            else {
                // The confirmation field is hashed, which matches the password field because the
                // equality check above has already passed.
                pwd = MD5Util.getMD5String(confirm.getText().toString());
                key = MD5Util.getMD5String(messageCode.getText().toString() + emergencyCode.getText().toString());
                resetPwd();
            }
        } else if (v == Back) {
            // If page two is hidden, the back arrow leaves for MainActivity. If page two is shown,
            // it returns to page one without leaving the activity.
            if (pageTwo.getVisibility() == View.GONE) {
                Intent intents = new Intent(this, MainActivity.class);
                startActivity(intents);
                ForgetPasswordActivity.this.finish();
            } else if (pageTwo.getVisibility() == View.VISIBLE) {
                pageTwo.setVisibility(View.GONE);
                pageOne.setVisibility(View.VISIBLE);
            }
        }
    }

    //  获取token的子线程
    private void getToken() {
        // The network call is made off the main thread, and the outcome goes to the handler: what
        // 0 carries the response and what 400 marks an exception.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                // The mobile number read in onClick goes into the token request along with the
                // appid.
                TOKEN_PARAMETER = "type=0&appid=" + appid + "&secret=YOUR_SECRET&mobile=" + mobile;
                try {
                    Log.e("tag", "获取token" + Token_Base_URL);
                    message.obj = connectionUtil.Get(Token_Base_URL + TOKEN_PARAMETER);
                    message.what = 0;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    message.what = 400;
                    handler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 获取短信的子线程
    private void getSMS() {
        // This needs the token from case 0. The result goes to the handler as what 1 on success or
        // what 401 on an exception.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message message = new Message();
                try {
                    SMS_PARAMETER = "appid=" + appid + "&token=" + token + "&mobile=" + mobile + "&vin=" + vin;
                    Log.e("tag", "发送短信请求：" + SMS_BASE_URL);
                    // connectionUtil.Post takes the URL and the form body separately, unlike the
                    // GET path in getToken.
                    message.obj = connectionUtil.Post(SMS_BASE_URL, SMS_PARAMETER);
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    message.what = 401;
                    handler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        }).start();

    }

    // 重置密码的子线程
    public void resetPwd() {
        // The dialog is shown on the calling (main) thread before the worker starts. The handler
        // dismisses it in case 3 or case 403.
        try {
            pd.setMessage("重置中，请稍等");
            pd.show();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Message message = new Message();
                    // The pwd and key sent here were hashed in onClick, and the guid comes from
                    // the earlier SMS response.
                    FORGET_PWD_PARAMETER = "token=" + token + "&appid=" + appid + "&mobile=" + mobile + "&key=" + key + "&guid=" + guid + "&pwd=" + pwd;
                    try {
                        // The call is logged after Post returns, so an exception skips the log and
                        // goes straight to what 403.
                        message.obj = connectionUtil.Post(Forget_Pwd_URL, FORGET_PWD_PARAMETER);
                        Log.e("tag", "重置密码操作：" + Forget_Pwd_URL);
                        message.what = 3;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        message.what = 403;
                        handler.sendMessage(message);
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 处理子线程程序线程间信息通讯
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This Handler is created with the activity on the main thread, so every case runs
            // there and can touch views. The what values are 0, 1 and 3 for responses, and 400,
            // 401 and 403 for exceptions in the token, SMS and reset threads.
            switch (msg.what) {
                case 0: // 获取token的结果
                    try {
                        // A null response in case 0 shows the same failure toast as a non-zero
                        // error code.
                        if (msg.obj != null) {
                            Log.e("tag", "获取手机权限的msg:" + msg.obj.toString());
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            token_error_code = jsonObject.getString("error_code");
                            // error_code is compared as the string "0". If the key is missing,
                            // getString throws a JSONException, and the catch below dismisses the
                            // dialog and shows the failure toast.
                            if (token_error_code.equals("0")) {
                                // The access token is read from the first element of the result
                                // array; an empty array throws and falls to the catch.
                                token = jsonObject.getJSONArray("result").getJSONObject(0).getString("access_token");
                                // The timer is started here because moving to page two sends the
                                // first SMS right away, so the resend button begins locked.
                                Message_btn.start();
                                pageOne.setVisibility(View.GONE);
                                pageTwo.setVisibility(View.VISIBLE);
                                // The SMS request is chained directly from the token result, so
                                // the user reaches page two with a code already on its way.
                                getSMS();
                            } else {
                                pd.dismiss();
                                Toast.makeText(ForgetPasswordActivity.this, "没能成功获取短信验证码，请确认您的信息后重新获取！", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ForgetPasswordActivity.this, "没能成功获取短信验证码，请确认您的信息后重新获取！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        pd.dismiss();
                        Toast.makeText(ForgetPasswordActivity.this, "没能成功获取短信验证码，请确认您的信息后重新获取！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;

                case 1:// 获取短信信息处理
                    try {
                        // The dialog is dismissed before the response is examined, so it closes on
                        // every SMS outcome.
                        pd.dismiss();
                        if (msg.obj != null) {
                            Log.e("tag", "获取短信的msg:" + msg.obj.toString());
                            try {
                                // Responses of 20 characters or fewer are treated as failures
                                // without being parsed as JSON.
                                if (msg.obj.toString().length() > 20) {
                                    jsonObject = new JSONObject(msg.obj.toString());
                                    if (jsonObject.getString("error_code").equals("0")) {
                                        // The guid from result[0] is stored for the reset request;
                                        // a later resend overwrites it with the newest guid.
                                        guid = jsonObject.getJSONArray("result").getJSONObject(0).getString("guid");
                                        Toast.makeText(ForgetPasswordActivity.this, "短信发送成功，请耐心等待！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Two server codes get their own messages: 3002 (the daily
                                        // limit of three reset attempts) and 3005 (no emergency
                                        // contact on record). Any other code is shown as a number.
                                        if (jsonObject.getString("error_code").equals("3002"))
                                            Toast.makeText(ForgetPasswordActivity.this, "操作次数超出限制，一天最多进行3次密码找回操作！", Toast.LENGTH_SHORT).show();
                                        else if (jsonObject.getString("error_code").equals("3005"))
                                            Toast.makeText(ForgetPasswordActivity.this, "未查询到紧急联系人，请到购车4S店进行添加相关信息！", Toast.LENGTH_SHORT).show();
                                        else
                                            Toast.makeText(ForgetPasswordActivity.this, "未能获取到验证短信，错误码：" + jsonObject.getString("error_code"), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(ForgetPasswordActivity.this, "未能成功获取短信", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ForgetPasswordActivity.this, "未能成功获取短信", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else
                            Toast.makeText(ForgetPasswordActivity.this, "获取短信失败，请确认您的信息！", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Handles the reset response. Only error_code "0" leaves the activity; any other
                // code keeps the user on page two so they can retry.
                case 3:
                    try {
                        pd.dismiss();
                        if (msg.obj != null) {
                            Log.e("tag", "重置密码的msg:" + msg.obj.toString());
                            try {
                                jsonObject = new JSONObject(msg.obj.toString());
                                // On success the activity opens MainActivity and finishes itself,
                                // so the reset screen is not left on the back stack.
                                if (jsonObject.getString("error_code").equals("0")) {
                                    Toast.makeText(ForgetPasswordActivity.this, "重置密码成功,跳转到登录界面进行登录！", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ForgetPasswordActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    ForgetPasswordActivity.this.finish();
                                } else if (jsonObject.getString("error_code").equals("3003"))
                                    Toast.makeText(ForgetPasswordActivity.this, "APP未能找回密码，请确认您的用户信息！", Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(ForgetPasswordActivity.this, "重置密码操作不成功，错误码：" + jsonObject.getString("error_code"), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else
                            Toast.makeText(ForgetPasswordActivity.this, "重置密码操作不成功，请确认您输入的信息！", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // This case only dismisses the dialog and shows no message.
                case 404:
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Each of the exception cases (401, 403 and 400 below) dismisses the dialog and
                // shows a retry toast for its step.
                case 401:
                    try {
                        pd.dismiss();
                        Toast.makeText(ForgetPasswordActivity.this, "获取短信超时，请重试", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 403:
                    try {
                        pd.dismiss();
                        Toast.makeText(ForgetPasswordActivity.this, "重置超时，请重试", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 400:
                    try {
                        pd.dismiss();
                        Toast.makeText(ForgetPasswordActivity.this, "验证手机号超时，请重试", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            // The superclass call runs after every case, including the default case for codes with
            // no branch.
            super.handleMessage(msg);
        }

    };

    // 获取忘记密码短信的时间显示
    private CountDownTimer Message_btn = new CountDownTimer(45 * 1000, 1000) {
        // The timer lasts 45 seconds and ticks once a second. Each tick increments TEMP and shows
        // 45 - TEMP, so the first tick gives TEMP 1 and the text "44" seconds until resend. The
        // TEMP < 45 guard stops the count from going past zero.
        @Override
        public void onTick(long millisUntilFinished) {

            // The button is set unclickable on every tick rather than once, so it stays locked for
            // the whole countdown.
            if (TEMP < 45) {
                TEMP++;
                RESIDUE_TIME = 45 - TEMP;
                //设置不能点击
                getCodeButton.setClickable(false);
                getCodeButton.setBackgroundResource(R.drawable.btn_can_not_select);
                getCodeButton.setText(String.valueOf(RESIDUE_TIME) + "秒后重新发送");
                getCodeButton.setTextSize(10);
            }
        }

        //倒计时结束后执行
        @Override
        public void onFinish() {
            // TEMP is reset so that the next start() counts down from 45 again instead of
            // continuing from where the last run ended.
            TEMP = 0;
            getCodeButton.setClickable(true);
            getCodeButton.setBackgroundResource(R.drawable.btn_selector);
            getCodeButton.setText("发送");
            getCodeButton.setTextSize(16);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled so that no tick or finish callback runs against this activity's
        // views after it is destroyed.
        Message_btn.cancel();
    }

    //  监听手机的返回健，返回到主界面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key always goes to MainActivity, even from page two, unlike the
        // on-screen back arrow, which steps back to page one first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {    //按返回健
            intent = new Intent(ForgetPasswordActivity.this, MainActivity.class);
            startActivityForResult(intent, 1);
            ForgetPasswordActivity.this.finish();
        }
        // The method returns false for every key, including back, after it has already started
        // MainActivity and finished this activity.
        return false;
    }
}
