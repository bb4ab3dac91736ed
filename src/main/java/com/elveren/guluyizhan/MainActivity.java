/*
 * Runs the login screen: it checks the agreement toggle and the form input, then runs a four-step
 * network chain before opening OperateActivity. Each step runs on its own background thread and
 * posts its reply to the shared handler with a code: 1 for sid, 2 for token, 3 for permission, 4
 * for login and 404 for any exception. The handler checks the reply, caches what it got and starts
 * the next step. The steps must run in this order because each one reads fields set by the step
 * before it. Any failed step hides the progress view and re-enables the login button. On creation
 * it also sets the server base URL, builds the endpoint strings and asks for storage write
 * permission, and a run of logo taps can swap the base URL.
 */
package com.elveren.guluyizhan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.elveren.guluyizhan.activity.ForgetPasswordActivity;
import com.elveren.guluyizhan.activity.OperateActivity;
import com.elveren.guluyizhan.activity.RegisterActivity;
import com.elveren.guluyizhan.application.MyApp;
import com.elveren.guluyizhan.bean.Token;
import com.elveren.guluyizhan.bean.UserPermission;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.MD5Util;
import com.elveren.guluyizhan.util.Utils;
import com.elveren.guluyizhan.util.WifiAdmin;
import com.tencent.android.tpush.XGPushConfig;

import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as its own click listener for the login, register, reset, logo and agreement views, and
 * receives the EasyPermissions callbacks for the storage request.
 */
public class MainActivity extends Activity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private WebView userAgreementContent;
    /**
     * Endpoint strings start empty and are filled in onCreate from the base URL; the logo switch
     * rebuilds them when it changes that URL.
     */
    private String SID_URL = "";
    private String TOKEN_URL = "";
    private String LOGIN_URL = "";
    private String QUERY_USER_PERMISSION = "";
    private String PERMISSION_PARAMETER = "";
    /**
     * Copied from the input fields only after every check in onClick passes, so the background
     * steps use the submitted values and not later edits.
     */
    private String mobile = " ", pwd = " ";
    private String token = "";
    private ImageView logo;
    private JSONObject jsonObject;
    private String LOGIN_ERROR_CODE;
    /**
     * 1 means the agreement box is ticked and 0 means it is not; while it is 0, onClick blocks
     * every button, including register and reset.
     */
    private int IS_AGREEMENT = 1;
    private ImageView isAgree;
    private EditText telNum;
    private EditText userPwd;
    private Button LoginBtn;
    private TextView register_btn;
    private TextView forgetPwd;
    private TextView use_agreement;
    private LinearLayout login_animotion;
    public Utils utils;
    private UserPermission userPermission;
    private MyApp myApp;
    private NetworkInfo mWifi;
    private WifiAdmin wifiAdmin;
    private String telCatch = "";
    private Intent intent;
    private Gson gson;
    private Message message;
    /**
     * Counts logo taps; it is reset only in startActivitys after a successful login, so taps keep
     * adding up across failed logins.
     */
    private Integer inner = 0;
    private Boolean IS_AGREE = true;
    private Token tokenBean;
    private ConnectivityManager connManager;
    private ConnectionUtil connUtils;
    private String LOGIN_PARAMETER = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApp) getApplication();
        myApp.setBase_URL("http://api.example:7070/");
        // Stores the base URL in both the application object and GlobalParameter, so the two hold
        // the same value.
        GlobalParameter.Base_URL = myApp.getBase_URL();
        // Each endpoint is the base URL plus a fixed path. They are built after the base URL is
        // assigned because they copy its value now and do not follow later changes by themselves.
        SID_URL = GlobalParameter.Base_URL + "vehicle/refreshsid?mobile=";
        TOKEN_URL = GlobalParameter.Base_URL + "token?";
        LOGIN_URL = GlobalParameter.Base_URL + "gulu/login?";
        QUERY_USER_PERMISSION = GlobalParameter.Base_URL + "vehicle/query/remotefeature?";
        Log.i("初始BaseURL变量", "InitBaseURL:" + myApp.getBase_URL());
        setContentView(R.layout.activity_main);
        // Asks for storage write permission; the answer comes later through the permission
        // callbacks.
        getSDcard();
        utils = new Utils();
        gson = new Gson();
        // Reads the mobile number that the sid step of an earlier login cached under the same key
        // and group, so the phone field can be prefilled.
        telCatch = utils.getCache("mobile", this, "SID_MOBILE_TOKEN");
        connUtils = new ConnectionUtil();
        // Must run after setContentView so the view lookups succeed, and after telCatch is read so
        // the prefill has a value.
        init();

        wifiAdmin = new WifiAdmin(this);
    }

    private void init() {
        logo = findViewById(R.id.main_activity_logo);
        login_animotion = findViewById(R.id.login_page_animotion);
        telNum = findViewById(R.id.TelNum);
        userPwd = findViewById(R.id.userPwd);
        LoginBtn = findViewById(R.id.LoginBtn);
        register_btn = findViewById(R.id.register_btn);
        forgetPwd = findViewById(R.id.reset_pwd);
        use_agreement = findViewById(R.id.main_activity_use_agreement);
        isAgree = findViewById(R.id.login_page_isagree);
        LoginBtn.setOnClickListener(this);
        register_btn.setOnClickListener(this);
        forgetPwd.setOnClickListener(this);
        logo.setOnClickListener(this);
        use_agreement.setOnClickListener(this);
        isAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between 1 and 0 and swaps the checkbox image to match, so the image always
                // shows the flag's state.
                if (IS_AGREEMENT == 1) {
                    IS_AGREEMENT = 0;
                    isAgree.setImageResource(R.mipmap.checkbox_uncheck);
                } else {
                    IS_AGREEMENT = 1;
                    isAgree.setImageResource(R.mipmap.checkbox_check);
                }
            }
        });
        try {
            // A null cache result leaves the field empty instead of passing null to setText.
            if (telCatch == null) {
                telNum.setText("");
            } else {
                telNum.setText(telCatch);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        if (IS_AGREEMENT == 0) {
            Toast.makeText(this, "您还未同意示例出行的用户协议", Toast.LENGTH_SHORT).show();
        } else {
            if (v == LoginBtn) {
                if (IS_AGREE) {
                    // Reads the active network at click time; a null result means there is no
                    // connection, and the login stops before any thread starts.
                    connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    mWifi = connManager.getActiveNetworkInfo();
                    // Checks run in order: empty phone, phone format through utils.IsTel, empty
                    // password, then network. The first failure shows its toast and stops.
                    if (TextUtils.isEmpty(telNum.getText().toString())) {
                        Toast.makeText(getApplicationContext(), "请输入手机号码！", Toast.LENGTH_SHORT).show();
                    } else if (!utils.IsTel(telNum.getText().toString())) {
                        Toast.makeText(getApplicationContext(), "请输入正确的11位手机号！", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(userPwd.getText().toString())) {
                        Toast.makeText(getApplicationContext(), "请输入密码！", Toast.LENGTH_SHORT).show();
                    } else if (mWifi == null) {
                        Toast.makeText(getApplicationContext(), "当前未连接任何网络！", Toast.LENGTH_SHORT).show();
                    } else {
                        mobile = telNum.getText().toString();
                        pwd = userPwd.getText().toString();
                        // Shows the progress view and locks the button before the first request,
                        // so a second tap cannot start another chain. Every failure path in the
                        // handler undoes both.
                        setAnimotion(1);
                        setCLickable(0);
                        writeSID();
                    }
                } else {
                    Toast.makeText(this, "您需要同意APP的用户协议，否则我们无法为您提供服务", Toast.LENGTH_SHORT).show();
                }

            } else if (v == register_btn) {
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                // Finishing removes the login screen, so pressing back from the next screen does
                // not return here.
                finish();
            } else if (v == forgetPwd) {
                Intent intent = new Intent(this, ForgetPasswordActivity.class);
                startActivity(intent);
                finish();
            } else if (v == logo) {
                // Hidden switch: 7 logo taps select the test server, 20 taps show the push token
                inner++;
                Log.e("tag", inner + "inner");
                // Equality makes the switch fire once, on the seventh tap. Taps 8 to 19 do
                // nothing, and so does every tap after the 20th, until the counter is reset.
                if (inner == 7) {
                    myApp.setBase_URL("http://test.example:7070/");
                    Log.i("修改BaseURL变量", "ChangeBaseURL:" + myApp.getBase_URL());
                    GlobalParameter.Base_URL = myApp.getBase_URL();
                    // Rebuilds all four endpoints so that later requests in the chain go to the
                    // new base URL.
                    SID_URL = GlobalParameter.Base_URL + "vehicle/refreshsid?mobile=";
                    TOKEN_URL = GlobalParameter.Base_URL + "token?";
                    LOGIN_URL = GlobalParameter.Base_URL + "gulu/login?";
                    QUERY_USER_PERMISSION = GlobalParameter.Base_URL + "vehicle/query/remotefeature?";
                    Toast.makeText(this, "现在进入内部测试版！", Toast.LENGTH_LONG).show();
                } else if (inner == 20) {
                    new MaterialDialog.Builder(this)
                            .content("设备token" + XGPushConfig.getToken(this))
                            .show();
                }

            } else if (v == use_agreement) {
                // Inflates the agreement view again on each tap and sets GBK as the WebView's
                // default text encoding for the local page. The positive button has no callback
                // attached, so it does not change IS_AGREEMENT.
                contentView = LayoutInflater.from(this).inflate(R.layout.layout_user_agreement, null);
                userAgreementContent = contentView.findViewById(R.id.user_agreement_webview);
                userAgreementContent.getSettings().setDefaultTextEncodingName("GBK");
                userAgreementContent.loadUrl("file:///android_asset/user_agreement.html");
                new MaterialDialog.Builder(this)
                        .title("用户协议")
                        .customView(contentView, true)
                        .positiveText("同意")
                        .show();
            }
        }
    }

    private View contentView;

    /**
     * Last step of a successful login: opens OperateActivity with the DrawerLayout extra set to
     * "0", blanks the token field, resets the tap counter and finishes this screen.
     */
    public void startActivitys() {
        intent = new Intent(this, OperateActivity.class);
        intent.putExtra("DrawerLayout", "0");
        token = " ";
        startActivity(intent);
        inner = 0;
        finish();
    }

    /**
     * Fourth step, started by handler case 3 once the permission data is cached. It posts the
     * mobile number and the MD5Util digest of the password, then sends the reply as code 4.
     */
    public void LoginJudge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The message is created before the request, so the catch block can still send
                    // it with code 404.
                    message = new Message();
                    LOGIN_PARAMETER = "appid=YOUR_APP_ID&mobile=" + mobile + "&pwd=" + MD5Util.getMD5String(pwd);
                    Log.e("tag", "login_url" + LOGIN_URL);
                    message.obj = connUtils.Post(LOGIN_URL, LOGIN_PARAMETER);
                    message.what = 4;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = 404;
                    handler.sendMessage(message);
                }

            }
        }).start();
    }

    /**
     * Second step, started by case 1 after the sid is cached. It fetches a token for the submitted
     * mobile number and sends the raw reply as code 2.
     */
    public void getToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    message.obj = connUtils.Get(TOKEN_URL + "type=0&appid=YOUR_APP_ID&secret=YOUR_APP_SECRET&mobile=" + mobile);
                    Log.e("tag", "token请求地址：" + TOKEN_URL + "mobile=" + mobile);
                    message.what = 2;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = 404;
                    handler.sendMessage(message);
                }

            }
        }).start();
    }

    /**
     * First step of the chain, started from onClick. It requests a sid for the mobile number and
     * sends the raw reply as code 1; any exception becomes code 404.
     */
    public void writeSID() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    Log.e("tag", "SID_URL：" + SID_URL + mobile);
                    message.obj = connUtils.Get(SID_URL + mobile);
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = 404;
                    handler.sendMessage(message);
                }

            }
        }).start();

    }

    /**
     * Third step. It needs the token from case 2 and the sid from case 1, so it must not start
     * before both are set, and it sends the reply as code 3.
     */
    private void queryPermission() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    PERMISSION_PARAMETER = "token=" + token + "&appid=YOUR_APP_ID&sid=" + sid;
                    Log.e("tag", "登录时候用户的权限" + QUERY_USER_PERMISSION);
                    message.obj = connUtils.Get(QUERY_USER_PERMISSION + PERMISSION_PARAMETER);
                    message.what = 3;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = 404;
                    handler.sendMessage(message);
                }

            }
        }).start();

    }

    private String sid;
    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread and may
     * change views even though every request runs on a worker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        // A reply of 10 characters or fewer counts as a failed lookup; for
                        // example, an 8-character reply stops the chain with the phone-number
                        // toast.
                        if (msg.obj.toString().length() > 10) {
                            Log.e("tag", "sid:" + msg.obj.toString());
                            sid = msg.obj.toString();
                            utils.setCache("sid", sid, MainActivity.this, "SID_MOBILE_TOKEN");
                            // The mobile number cached here is what onCreate reads back to prefill
                            // the phone field on the next launch.
                            utils.setCache("mobile", mobile, MainActivity.this, "SID_MOBILE_TOKEN");
                            getToken();
                        } else {
                            setAnimotion(0);
                            setCLickable(1);
                            Toast.makeText(MainActivity.this, "登录不成功，请确认您的手机号码！", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        setAnimotion(0);
                        setCLickable(1);
                        Toast.makeText(MainActivity.this, "没有获取到您的个人信息，请确认您的手机号码！\n", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    try {
                        if (msg.obj != null) {
                            Log.e("tag", "handleMessage: " + msg.obj);
                            // A parse failure, or an empty result list making get(0) throw, lands
                            // in the catch below, which resets the UI like the other failures.
                            tokenBean = gson.fromJson(msg.obj.toString(), Token.class);
                            // Compares error_code with the string "0"; any other code is shown in
                            // the toast.
                            if (tokenBean.getError_code().equals("0")) {
                                token = tokenBean.getResult().get(0).getAccess_token();
                                // A token of 10 characters or fewer is rejected like a missing
                                // reply; a longer one is cached before the permission step reads
                                // it from the field.
                                if (token.length() > 10) {
                                    utils.setCache("token", token, MainActivity.this, "SID_MOBILE_TOKEN");
                                    queryPermission();
                                } else {
                                    setAnimotion(0);
                                    setCLickable(1);
                                    Toast.makeText(MainActivity.this, "没获取到您的信息，请重新登录！\n", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                setAnimotion(0);
                                setCLickable(1);
                                Toast.makeText(MainActivity.this, "获取登录权限失败，错误码：" + tokenBean.getError_code(), Toast.LENGTH_SHORT).show();

                            }
                        } else {
                            setAnimotion(0);
                            setCLickable(1);
                            Toast.makeText(MainActivity.this, "没获取到您的信息，请重新登录！\n", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        setAnimotion(0);
                        setCLickable(1);
                        Toast.makeText(MainActivity.this, "没获取到您的信息，请重新登录！\n", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        if (msg.obj != null) {
                            // Replies of 80 characters or fewer count as no owner data. Longer
                            // replies are parsed into UserPermission, serialized and cached in a
                            // separate USER_PERMISSION group.
                            if (msg.obj.toString().length() > 80) {
                                Log.e("tag", "用户权限" + msg.obj.toString());
                                userPermission = gson.fromJson(msg.obj.toString(), UserPermission.class);
                                utils.setCache("permission", utils.serialize(userPermission), MainActivity.this, "USER_PERMISSION");
                                LoginJudge();
                            } else {
                                setAnimotion(0);
                                setCLickable(1);
                                Toast.makeText(MainActivity.this, "未能获取车主信息", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A null reply resets the UI without showing a toast.
                            setAnimotion(0);
                            setCLickable(1);

                        }
                    } catch (Exception e) {
                        setAnimotion(0);
                        setCLickable(1);
                        Toast.makeText(MainActivity.this, "未能获取车主信息", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    if (msg.obj != null) {
                        try {
                            Log.e("tag", "登录的返回值：" + msg.obj.toString());
                            // A non-JSON reply or a missing error_code throws and lands in the
                            // catch, which resets the UI.
                            jsonObject = new JSONObject(msg.obj.toString());
                            LOGIN_ERROR_CODE = jsonObject.getString("error_code");
                            // Only error_code "0" completes the login; every other value keeps the
                            // user on this screen with the form unlocked.
                            if (LOGIN_ERROR_CODE.equals("0")) {
                                startActivitys();
                            } else {
                                Toast.makeText(MainActivity.this, "请确认您的个人信息! \n", Toast.LENGTH_SHORT).show();
                                setAnimotion(0);
                                setCLickable(1);
                            }

                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, "没有获取到您的个人信息，请重新登录！\n", Toast.LENGTH_SHORT).show();
                            setAnimotion(0);
                            setCLickable(1);
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(MainActivity.this, "没有获取到您的个人信息，请重新登录！\n", Toast.LENGTH_SHORT).show();
                        setAnimotion(0);
                        setCLickable(1);
                    }

                    break;
                case 404:
                    // Every worker step turns an exception into this code, so the same timeout
                    // toast appears whichever step failed.
                    setAnimotion(0);
                    setCLickable(1);
                    Toast.makeText(MainActivity.this, "登陆超时，请检查您的网络！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 0 shows the busy label and disables clicks, 1 restores the normal label and clicks, and any
     * other value is ignored.
     */
    public void setCLickable(int state) {
        if (state == 0) {
            LoginBtn.setText("登录中....");
            LoginBtn.setClickable(false);
        } else if (state == 1) {
            LoginBtn.setText("登录");
            LoginBtn.setClickable(true);
        }

    }


    /**
     * Only switches between VISIBLE and GONE; if the view is INVISIBLE, neither branch changes it.
     */
    public void setAnimotion(int animotion) {
        if (animotion == 0) {
            if (login_animotion.getVisibility() == View.VISIBLE)
                login_animotion.setVisibility(View.GONE);
        } else if (animotion == 1) {
            if (login_animotion.getVisibility() == View.GONE)
                login_animotion.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Tagged with request code 2, so EasyPermissions calls this method again once that request is
     * granted; if the permission is already held, it does nothing.
     */
    @AfterPermissionGranted(2)
    public void getSDcard() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "没能获取到读取存储卡权限", Toast.LENGTH_SHORT).show();
            EasyPermissions.requestPermissions(this, "这个权限，是APP版本更新的必要，请点击确定", 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and reruns the tagged method on grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(this, "请不要拒绝该权限，这样会APK版本升级会失败", Toast.LENGTH_SHORT).show();
        // The retry button asks again through getSDcard; refusing finishes the activity and ends
        // the process with System.exit.
        new AlertDialog.Builder(this)
                .setMessage("请不要拒绝该权限，这样会影响APk版本升级")
                .setPositiveButton("重新获取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getSDcard();
                    }
                }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
                System.exit(0);
            }
        }).show();
    }
}
