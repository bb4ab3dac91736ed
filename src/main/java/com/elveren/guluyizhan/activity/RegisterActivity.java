/*
 * Runs a two-step registration screen. Step one takes a VIN and a phone number, then fetches an
 * access token. Step two asks for an SMS code, takes the password twice and submits it. Each
 * request runs on a new background thread and sends its raw response to the handler, tagged by
 * `what`: 0 for the token, 1 for the SMS request, 3 for registration, and 400/401/403 when that
 * request throws. The handler parses the JSON on the main thread and moves the UI forward. Plain
 * string fields carry data between the steps, so the token request must succeed before preBinding
 * or regist can send a usable TOKEN.
 */
package com.elveren.guluyizhan.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.elveren.guluyizhan.MainActivity;
import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.MD5Util;
import com.elveren.guluyizhan.util.Utils;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private ProgressDialog progress;
    private EditText phoneNumber;
    private EditText vinNumber;
    private Button nextBtn;
    private View stepTwo;
    private View stepOne;
    private EditText inputPwd;
    private EditText confirmPwd;
    private Button registerBtn;
    private WebView userAgreementContent;
    private Gson gson;
    private ConnectionUtil connectionUtil;
    private Utils utils;
    /**
     * Request URLs are built once from GlobalParameter.Base_URL and end in "?". Each request
     * method appends its own query or body parameters.
     */
    private String Token_Base_URL = GlobalParameter.Base_URL + "token?";// token
    private String PREBINDING_BASE_URL = GlobalParameter.Base_URL + "gulu/guluprebind?";
    private String REGISTER_BASE_URL = GlobalParameter.Base_URL + "gulu/guluregister?";
    private String TOKEN_PARAMETER = "";
    private String BINDING_PARAMETER = "";
    private String PREBINDING_PARAMETER = "";
    private String REGISTER_PARAMETER = "";
    /**
     * TOKEN stays empty until handler case 0 stores the access_token from a successful token
     * response. preBinding and regist send whatever value is held here.
     */
    private String TOKEN = "";
    private String PHONE_NUMBER = "";
    private String PWD = "";
    private String VIN_NUMBER = "";
    private String CODE = "";
    private String KEY = "";
    private String OWNER = "";
    private String SID = "";
    /**
     * TEMP counts the countdown ticks that have passed, and RESIDUE_TIME is 45 - TEMP. For
     * example, after 3 ticks TEMP is 3 and the button shows 42.
     */
    private Integer TEMP = 0;
    private Integer RESIDUE_TIME = 0;
    private ImageView Back;
    private TextView userAgreement;
    private View contentView;
    private ImageView agreeImg;
    private int IS_AGREE = 1;
    private Message message;
    private EditText codeNumber;
    private Button getCodeBtn;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        gson = new Gson();
        connectionUtil = new ConnectionUtil();
        utils = new Utils();
        init();
    }

    /**
     * 初始化控件
     */
    private void init() {
        // This dialog is shown before the token and register requests. It is dismissed only by
        // handler cases 1, 3 and the 400/401/403 error cases.
        progress = new ProgressDialog(this);
        progress.setMessage("努力加载中...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        /**首页控件*/
        stepOne = findViewById(R.id.register_page_step_one);
        vinNumber = stepOne.findViewById(R.id.register_pageOne_vin_number);
        phoneNumber = stepOne.findViewById(R.id.register_pageOne_phone_number);
        nextBtn = stepOne.findViewById(R.id.register_pageOne_next_btn);
        /**二级页面控件*/
        stepTwo = findViewById(R.id.register_page_step_two);
        // getCodeBtn and agreeImg are looked up in the whole activity layout, not inside stepTwo
        // like the other step-two widgets.
        getCodeBtn = findViewById(R.id.resetpwd_page_getcode_btn);
        inputPwd = stepTwo.findViewById(R.id.register_page_stepTwo_input_pwd);
        confirmPwd = stepTwo.findViewById(R.id.register_page_stepTwo_confrim_pwd);
        codeNumber = stepTwo.findViewById(R.id.register_page_stepTwo_message_code);
        userAgreement = stepTwo.findViewById(R.id.register_page_stepTwo_user_agreement);
        agreeImg = findViewById(R.id.register_page_stepTwo_user_agreement_check);
        registerBtn = stepTwo.findViewById(R.id.register_page_stepTwo_finish);
        /**返回按钮*/
        Back = findViewById(R.id.register_activity_back);
        Back.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        getCodeBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        userAgreement.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Checks run in order: VIN present, phone present, phone format via utils.IsTel. Only when
        // all pass are the trimmed values stored and the token requested. The emptiness checks use
        // untrimmed text, so a VIN of only spaces passes and is stored as "".
        if (view == nextBtn) {
            if (TextUtils.isEmpty(vinNumber.getText().toString())) {
                Toast.makeText(getApplicationContext(), "请输入车架号！", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(phoneNumber.getText().toString()))
                Toast.makeText(RegisterActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            else if (utils.IsTel(phoneNumber.getText().toString()) == false)
                Toast.makeText(getApplicationContext(), "请输入11位手机号！", Toast.LENGTH_SHORT).show();
            else {
                VIN_NUMBER = vinNumber.getText().toString().trim();
                PHONE_NUMBER = phoneNumber.getText().toString().trim();
                progress.show();
                getToken();
            }


        } else if (view == getCodeBtn) {
            // Restarting the countdown disables the button again. preBinding then re-sends the SMS
            // request using the TOKEN already held.
            Message_btn.start();
            preBinding();
        } else if (view == registerBtn) {
            // Both password checks compare trimmed text. PWD keeps the untrimmed confirm text, so
            // any surrounding spaces become part of the password that regist hashes.
            if (TextUtils.isEmpty(inputPwd.getText().toString().trim()))
                Toast.makeText(RegisterActivity.this, "请写入密码", Toast.LENGTH_SHORT).show();
            else if (TextUtils.isEmpty(confirmPwd.getText().toString().trim()))
                Toast.makeText(RegisterActivity.this, "请再次输入密码", Toast.LENGTH_SHORT).show();

            else if (!inputPwd.getText().toString().trim().equals(confirmPwd.getText().toString().trim()))
                Toast.makeText(RegisterActivity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
            else {
                CODE = codeNumber.getText().toString().trim();
                // KEY is the MD5 of the code, phone and VIN joined with no separator in that
                // order. Changing the order changes the hash sent as "key".
                KEY = MD5Util.getMD5String(codeNumber.getText().toString().trim() + PHONE_NUMBER + VIN_NUMBER);
                PWD = confirmPwd.getText().toString();
                try {
                 progress.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                regist();
            }

        } else if (view == userAgreement) {
            // The agreement view and its WebView are inflated again on each tap. The page loads
            // from the app's assets, with GBK as the default text encoding. No callback is
            // attached to the agree button, so agreeing changes no state in this activity.
            contentView = LayoutInflater.from(this).inflate(R.layout.layout_user_agreement, null);
            userAgreementContent = contentView.findViewById(R.id.user_agreement_webview);
            userAgreementContent.getSettings().setDefaultTextEncodingName("GBK");
            userAgreementContent.loadUrl("file:///android_asset/user_agreement.html");
            new MaterialDialog.Builder(this)
                    .title("用户协议")
                    .customView(contentView, true)
                    .positiveText("同意")
                    .show();

        } else if (view == Back) {
            try {
                // In step two, Back only swaps the panels; the entered fields and TOKEN are kept.
                // In step one, it opens MainActivity and finishes this activity.
                if (stepTwo.getVisibility() == View.VISIBLE) {
                    stepOne.setVisibility(View.VISIBLE);
                    stepTwo.setVisibility(View.GONE);

                } else {
                    intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 获取token
     */
    public void getToken() {


        // Network I/O runs off the main thread. The GET response, possibly null, goes to the
        // handler as what 0, and any exception sends 400 instead. The log line prints only the
        // mobile part of the URL, not the app credentials.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message message = new Message();
                    Log.e("tag", "token请求地址：" + Token_Base_URL + "mobile=" + PHONE_NUMBER);
                    message.obj = connectionUtil.Get(Token_Base_URL + "type=0&appid=YOUR_APP_ID&secret=YOUR_APP_SECRET&mobile=" + PHONE_NUMBER);
                    message.what = 0;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(400);
                }
            }
        }).start();

    }


    /**
     * 前台请求短信Post方法
     */
    private void preBinding() {

        // TOKEN and VIN_NUMBER are read when this thread runs, so the values used are the ones
        // stored at that moment. The POST response is sent as what 1, and failures are sent as
        // 401.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message message = new Message();
                    message.what = 1;
                    PREBINDING_PARAMETER = "token=" + TOKEN + "&appid=YOUR_APP_ID&vin=" + VIN_NUMBER;
                    Log.e("tag", PREBINDING_BASE_URL);
                    message.obj = connectionUtil.Post(PREBINDING_BASE_URL, PREBINDING_PARAMETER);
                    handler.sendMessage(message);
                } catch (Exception e) {
                    handler.sendEmptyMessage(401);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void regist() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message message = new Message();
                    // The password is MD5-hashed here just before sending. KEY was already hashed
                    // in onClick. The response is sent as what 3, and exceptions as 403.
                    REGISTER_PARAMETER = "token=" + TOKEN + "&appid=YOUR_APP_ID&mobile=" + PHONE_NUMBER
                            + "&vin=" + VIN_NUMBER
                            + "&code=" + CODE
                            + "&key=" + KEY
                            + "&pwd=" + MD5Util.getMD5String(PWD);
                    Log.e("tag", "注册的接口：" + REGISTER_BASE_URL);
                    message.obj = connectionUtil.Post(REGISTER_BASE_URL, REGISTER_PARAMETER);
                    message.what = 3;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    handler.sendEmptyMessage(403);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created during field initialisation on the main thread, so the handler runs there and can
     * touch views and toasts. Messages from all three request threads end up here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // An error_code of "0" takes access_token from result[0], hides step one and shows
                // step two. It then starts the countdown and asks for the SMS code without a tap.
                // The progress dialog stays up until case 1 dismisses it. A JSON failure or a
                // non-zero code dismisses it here with a toast.
                case 0:
                    try {

                        if (msg.obj != null) {
                            Log.e("tag", "注册页面获取的token：" + msg.obj.toString());
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            if (jsonObject.getString("error_code").equals("0")) {
                                TOKEN = jsonObject.getJSONArray("result").getJSONObject(0).getString("access_token");
                                stepOne.setVisibility(View.GONE);
                                stepTwo.setVisibility(View.VISIBLE);
                                Message_btn.start();
                                preBinding();
                            } else {
                                progress.dismiss();
                                Toast.makeText(getApplicationContext(), "验证手机失败！请检查您的网络", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), "验证手机失败！请检查您的网络", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
                // Dismisses progress and maps error_code to a toast. "0" means the SMS was sent,
                // "1012" means the owner is already bound, and "1008" means no data was found. Any
                // other code shows a generic failure message.
                case 1:
                    if (msg.obj != null) {
                        progress.dismiss();
                        Log.e("tag", "获取验证码按钮的msg:"+msg.obj.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            if (jsonObject.getString("error_code").equals("0")) {
                                Toast.makeText(getApplicationContext(), "获取短信成功！", Toast.LENGTH_SHORT).show();
                            } else if (jsonObject.getString("error_code").equals("1012")) {
                                Toast.makeText(getApplicationContext(), "车主信息已绑定！", Toast.LENGTH_SHORT).show();
                            } else if (jsonObject.getString("error_code").equals("1008")) {
                                Toast.makeText(getApplicationContext(), "无数据！请检查输入信息", Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(getApplicationContext(), "获取短信失败！请重新获取",Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // On error_code "0", service_id from result[0] is stored in SID. On "1013" a
                // binding-failure toast is shown.
                case 2:
                    if (msg.obj != null) {
                        Log.e("tag", "绑定按钮的msg:"+msg.obj.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            if (jsonObject.getString("error_code").equals("0")) {
                                SID = jsonObject.getJSONArray("result").getJSONObject(0).getString("service_id");
                            } else if (jsonObject.getString("error_code").equals("1013")) {
                                Toast.makeText(getApplicationContext(),"车主信息绑定失败！请重新绑定",Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // On "0", shows a toast, opens MainActivity and finishes this activity. On "3004",
                // shows a failure toast. Any other code dismisses the dialog without a message.
                case 3:
                    if (msg.obj != null) {

                        Log.e("tag", "注册按钮的msg:"+msg.obj.toString() );
                        try {
                            progress.dismiss();
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            if (jsonObject.getString("error_code").equals("0")) {
                                Toast.makeText(getApplicationContext(), "注册成功，跳转到登录界面进行登录！", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            } else if (jsonObject.getString("error_code").equals("3004")) {
                                Toast.makeText(getApplicationContext(), "注册失败，请检查注册信息，重新注册！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Each exception code (400 token, 401 SMS, 403 register) dismisses progress and
                // shows its own retry toast.
                case 400:
                    try {

                        progress.dismiss();
                        Toast.makeText(RegisterActivity.this, "验证手机未成功，请重试", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 401:
                    try {

                        progress.dismiss();
                        Toast.makeText(RegisterActivity.this, "获取短信超时，请稍后重试", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
               case 403:
                    try {

                        progress.dismiss();
                        Toast.makeText(RegisterActivity.this, "注册超时，请稍后重试", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Runs for 45 s with 1 s ticks. CountDownTimer calls onTick as soon as it starts, so the first
     * tick sets TEMP to 1 and the button shows "44秒后重新发送". The TEMP < 45 guard stops the count
     * from going past zero.
     */
    private CountDownTimer Message_btn = new CountDownTimer(45000L, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

            if (TEMP < 45) {
                TEMP++;
                RESIDUE_TIME = 45 - TEMP;
                getCodeBtn.setClickable(false);
                getCodeBtn.setBackgroundResource(R.drawable.btn_can_not_select);
                getCodeBtn.setText(String.valueOf(RESIDUE_TIME) + "秒后重新发送");
                getCodeBtn.setTextSize(10);
            }
        }

        @Override
        public void onFinish() {
            // TEMP is reset so the next countdown starts again from 44 seconds. The button is
            // re-enabled with its normal background and text.
            TEMP = 0;
            getCodeBtn.setClickable(true);
            getCodeBtn.setBackgroundResource(R.drawable.btn_selector);
            getCodeBtn.setText("发送");
            getCodeBtn.setTextSize(16);
        }
    };




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops any pending ticks from updating getCodeBtn after the activity is gone.
        Message_btn.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key always goes to MainActivity and finishes this activity, even from
        // step two. The on-screen back button returns to step one instead. The event is still
        // passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intents = new Intent(RegisterActivity.this, MainActivity.class);
            startActivityForResult(intents, 1);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
