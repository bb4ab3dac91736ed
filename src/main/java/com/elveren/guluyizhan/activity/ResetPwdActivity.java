/*
 * Lets a signed-in user change their password. On create it reads sid, token and mobile from the
 * "SID_MOBILE_TOKEN" cache, then checks the form and sends either a verification-code GET or a
 * reset POST on a background thread. Each thread posts its reply to the handler, which is created
 * on the main thread. The message's what value picks the case: 1 is a reset reply, 2 a code reply,
 * 401 a failed reset and 402 a failed code request. The handler then reads error_code from the
 * JSON and shows a toast. A 45-second CountDownTimer disables the send-code button after each
 * request. The back button and the back key both return to OperateActivity.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elveren.guluyizhan.MainActivity;
import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.MD5Util;
import com.elveren.guluyizhan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Ends with "?" because the code request appends its query string directly to this URL.
     */
    private String Reset_Get_Code_URL = GlobalParameter.Base_URL + "gulu/verifycode?";
    /**
     * Also ends with "?", but the reset parameters are passed separately to connectionUtil.Post.
     */
    private String Reset_Pwd_URL = GlobalParameter.Base_URL + "gulu/resetpwd?";
    private String appid = "100000";
    private String token = "";
    private String sid = "";
    private String mobile = "";
    /**
     * oldpwd and newpwd hold MD5 digests of the typed passwords, and code holds the typed code.
     * All three are filled on the main thread just before the reset thread starts.
     */
    private String oldpwd = "";
    private String newpwd = "";
    private String code = "";
    /**
     * Built inside the reset thread from the fields above, so it reflects their values at the
     * moment the thread runs.
     */
    private String parameter;
    private Button resetpwd_get_code_btn;
    private Button resetpwd_confirm_btn;
    private ProgressDialog progressDialog;
    private ProgressDialog pd;
    private EditText new_pwd;
    private EditText confirm_pwd;
    private EditText old_pwd;
    private EditText security_code;
    private ConnectionUtil connectionUtil;
    private Message message;
    private Intent intent;
    private JSONObject jsonObject;
    private ImageView Back;
    private Utils utils;

    /**
     * Counts timer ticks since the last start. onFinish sets it back to 0 so the next countdown
     * starts from 45 again.
     */
    private Integer TEMP = 0;

    /**
     * Seconds shown on the button, always 45 - TEMP. For example, after the third tick it is 42.
     */
    private Integer RESIDUE_TIME = 0;

    /**
     * Runs on the main thread so it can touch views and dialogs. The background threads only
     * deliver results here through sendMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reply to the reset POST. The spinner shown before the request is dismissed on every
            // branch, whether obj is null or not.
            if (msg.what == 1) {
                if (msg.obj != null) {
                    progressDialog.dismiss();
                    Log.e("tag", "修改密码的msg:" + msg.obj.toString());
                    try {
                        jsonObject = new JSONObject(msg.obj.toString());
                        // Only "0" counts as success. It opens MainActivity and calls finish() so
                        // that Back does not return to this form.
                        if (jsonObject.getString("error_code").equals("0")) {
                            Toast.makeText(ResetPwdActivity.this, "修改密码成功,跳转到登录界面进行登录！", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(ResetPwdActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (jsonObject.getString("error_code").equals("1007")) {
                            Toast.makeText(ResetPwdActivity.this, "当前操作用户身份验证不通过！请确认您输入的信息", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ResetPwdActivity.this, "未能成功重置密码，错误码：" + jsonObject.getString("error_code"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ResetPwdActivity.this, "修改密码失败，请确认您输入的信息！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                } else {
                    progressDialog.dismiss();
                    Toast.makeText(ResetPwdActivity.this, "修改密码失败，请确认您输入的信息！", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 2) {
                if (msg.obj != null) {
                    Log.e("tag", "获取验证码的msg:" + msg.obj.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        if (jsonObject.getString("error_code").equals("0")) {
                            Toast.makeText(ResetPwdActivity.this, "获取验证码成功，请注意查收短信！", Toast.LENGTH_SHORT).show();
                        } else if (jsonObject.getString("error_code").equals("1011")) {
                            Toast.makeText(ResetPwdActivity.this, "获取验证码失败，请重新点击获取！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ResetPwdActivity.this, "获取验证码失败，请重试！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ResetPwdActivity.this, "获取验证码失败，请重试！", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 401) {
                try {
                    progressDialog.dismiss();
                    Toast.makeText(ResetPwdActivity.this, "重置未成功，请重试", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 402) {
                try {
                    Toast.makeText(ResetPwdActivity.this, "获取短信超时，请重试", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpwd);
        connectionUtil = new ConnectionUtil();
        utils = new Utils();
//        动态读取token
        sid = utils.getCache("sid", this, "SID_MOBILE_TOKEN");
        token = utils.getCache("token", this, "SID_MOBILE_TOKEN");
        mobile = utils.getCache("mobile", this, "SID_MOBILE_TOKEN");
        init();
    }


    /**
     * 初始化
     */
    private void init() {
        // Created once and reused for every reset attempt.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("努力加载中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        old_pwd = findViewById(R.id.resetpwd_page_old_pwd);
        new_pwd = findViewById(R.id.resetpwd_page_new_pwd);
        security_code = findViewById(R.id.resetpwd_page_security_code);
        confirm_pwd = findViewById(R.id.resetpwd_page_confirm_pwd);
        resetpwd_get_code_btn = findViewById(R.id.resetpwd_page_get_code_btn);
        resetpwd_confirm_btn = findViewById(R.id.resetpwd_page_confirm_btn);
        Back = findViewById(R.id.reset_activity_back);
        Back.setOnClickListener(this);
        resetpwd_get_code_btn.setOnClickListener(this);
        resetpwd_confirm_btn.setOnClickListener(this);
    }


    //    控件监听
    @Override
    public void onClick(View v) {
        // Checks run in order: old password, new password, confirmation, match, then code. The
        // first failure shows its toast and nothing is sent. For example, new "a1" with confirm
        // "a2" reports the mismatch even when the code is empty.
        if (v == resetpwd_confirm_btn) {
            if (TextUtils.isEmpty(old_pwd.getText().toString())) {
                Toast.makeText(this, "请输入旧密码！", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(new_pwd.getText().toString())) {
                Toast.makeText(this, "请输入新密码！", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(confirm_pwd.getText().toString())) {
                Toast.makeText(this, "再次输入新密码进行确认！", Toast.LENGTH_SHORT).show();
            } else if (!new_pwd.getText().toString().equals(confirm_pwd.getText().toString())) {
                Toast.makeText(this, "两次输入的新密码不一致！", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(security_code.getText().toString())) {
                Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
            } else {
                oldpwd = MD5Util.getMD5String(old_pwd.getText().toString());
                // Hashes confirm_pwd, which equals new_pwd after the match check above.
                newpwd = MD5Util.getMD5String(confirm_pwd.getText().toString());
                code = security_code.getText().toString();
                progressDialog.show();
                // The network call runs off the main thread, and its result returns only through
                // the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        message = new Message();
                        parameter = "token=" + token + "&appid=" + appid + "&mobile=" + mobile + "&code=" + code + "&oldpwd=" + oldpwd + "&newpwd=" + newpwd;
                        try {
                            // If Post throws, what becomes 401 and obj stays null.
                            message.obj = connectionUtil.Post(Reset_Pwd_URL, parameter);
                            Log.e("tag", "重置密码操作：" + Reset_Pwd_URL);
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
        } else if (v == Back){
            // Calls the private no-argument startActivity below, not
            // Activity.startActivity(Intent).
            startActivity();
        } else if (v == resetpwd_get_code_btn){
            // The countdown starts before the request is sent, so the button is disabled whether
            // the request succeeds or fails.
            Message_btn.start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    // Sent as a GET query string. Unlike the reset request, it carries no code or
                    // passwords.
                    String parameter = "token=" + token + "&appid=" + appid + "&mobile=" +mobile;
                    try {
                        message.obj = connectionUtil.Get(Reset_Get_Code_URL + parameter);
                        Log.e("tag", "获取验证码操作：" + Reset_Get_Code_URL);
                        message.what = 2;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        message.what = 402;
                        handler.sendMessage(message);
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both the back key and the back button route through the same navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity();
        }
        return false;
    }

    /**
     * Opens OperateActivity and finishes this screen, so it is not kept on the back stack.
     */
    private void startActivity() {
        Intent intent = new Intent(this, OperateActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so its callbacks stop changing the button after the activity is gone.
        Message_btn.cancel();
    }

    /**
     * Runs for 45 000 ms, calling onTick once per 1 000 ms.
     */
    private CountDownTimer Message_btn = new CountDownTimer(1000 * 45, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // The guard stops TEMP at 45, so RESIDUE_TIME never goes below 0.
            if (TEMP < 45) {
                TEMP++;
                RESIDUE_TIME = 45 - TEMP;
                // Makes the button ignore taps while the countdown runs. onFinish makes it
                // clickable again.
                resetpwd_get_code_btn.setClickable(false);
                resetpwd_get_code_btn.setBackgroundResource(R.drawable.btn_can_not_select);
                resetpwd_get_code_btn.setText(String.valueOf(RESIDUE_TIME) + "秒后重新发送");
                resetpwd_get_code_btn.setTextSize(10);
            }
        }

        @Override
        public void onFinish() {
            TEMP = 0;
            resetpwd_get_code_btn.setClickable(true);
            resetpwd_get_code_btn.setBackgroundResource(R.drawable.btn_selector);
            resetpwd_get_code_btn.setText("发送");
            resetpwd_get_code_btn.setTextSize(16);
        }
    };


}
