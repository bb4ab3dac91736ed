/*
 * Hosts three fragments in a ViewPager, and keeps the bottom bar icons, label colours and toolbar
 * title in step with the selected page. Background threads send their results back through one
 * main-thread Handler, keyed by message code. On creation the activity reads the cached session
 * values, posts the device push token and runs a silent update check. Token posts are retried
 * through the handler on a non-zero error code, with at most four posts in all. An update prompt
 * leads to a storage permission check, then an APK download whose progress (code 3), finished file
 * (code 2) or failure (404) return to the handler, and the file is installed only if its package
 * and signatures match the running app.
 */
package com.elveren.guluyizhan.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.adapter.FragmentsAdapter;
import com.elveren.guluyizhan.bean.Update;
import com.elveren.guluyizhan.fragment.Fragment_RC;
import com.elveren.guluyizhan.fragment.Fragment_carInfomation;
import com.elveren.guluyizhan.fragment.Fragmnet_dashboard;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.Utils;
import com.elveren.guluyizhan.xg.activity.XGActivity;
import com.tencent.android.tpush.XGPushConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * One instance is its own click, page-change and permission listener, so bottom bar taps, swipes
 * and the storage permission flow all end up in the methods below.
 */
public class OperateActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        EasyPermissions.PermissionCallbacks {
    private Toolbar toolbar;
    private TextView Toolbar_title;
    private ViewPager viewPager;
    public Intent intent;
    private ImageView meterBtn, rcBtn, userBtn, push_notification;
    private TextView meterText, carInfoText, rcText;
    private LinearLayout meters, carinfos;
    private FragmentsAdapter adapter;
    /**
     * Page index follows insertion order: 0 dashboard, 1 remote control, 2 car info; onClick and
     * onPageSelected hard-code these indexes.
     */
    private List<Fragment> list_fragment;//fragment？意思是片段，在android中 它是一种非常重要的UI实现 它来自于活动这种UI模型中 但既不属于活动也不属于布局

    private ConnectionUtil connectionUtil;
    private Gson gson;
    private Utils utils;
    private Update update;
    private Message message;
    /**
     * Message code for the next update-check result: 0 for the silent check at startup, 1 for a
     * check whose result is always reported. It is stored here and read later inside the worker
     * thread.
     */
    private Integer WHAT;
    private ProgressDialog pd;
    /**
     * Holds the URL passed to downLoadApk so the anonymous download thread can read it.
     */
    private String DOWNLOAD_BASE_URL = "";
    private String QueryVersion_urls = GlobalParameter.Base_URL + "app/upgrade?";
    private String POST_XG_TOKEN_BASE_URL = GlobalParameter.Base_URL + "gulu/xgtoken?";
    private String POST_XG_TOKEN_PARAMETER = "";
    /**
     * Starts at 1, and handler case 0 raises it to 2, so the silent update result shows a dialog
     * at most once per activity instance.
     */
    private int IS_REMIND_UPDATE = 1;
    /**
     * Counts every call to postXGToken, including handler retries and title taps; nothing resets
     * it.
     */
    private int POST_TOKEN = 0;
    private String token = " ", appid = "100000", sid, mobile = "";
    /**
     * Running total of downloaded bytes, added to on every chunk and read by handler case 3 as the
     * progress value.
     */
    private int total = 0;       // 接受字节数量
    private String XGTOKEN_ERROR_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.acyivity_operate);
        connectionUtil = new ConnectionUtil();
        utils = new Utils();
        gson = new Gson();
        // The cached sid, token and mobile must be read before postXGToken and checkUpdate start,
        // because their threads build query strings from these fields.
        sid = utils.getCache("sid", this, "SID_MOBILE_TOKEN");

        token = utils.getCache("token", this, "SID_MOBILE_TOKEN");
        mobile = utils.getCache("mobile", this, "SID_MOBILE_TOKEN");
        // Runs before init; its thread touches only fields and the handler, not views, so view
        // setup is not needed first.
        postXGToken();//首先向后台提交信鸽
        init();
        setSupportActionBar(toolbar);
        // Code 0 selects silent handling: a dialog appears only when the server reports a new
        // version.
        checkUpdate(0);
        // Built here because onStart, which connects it, always runs after onCreate.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void init() {
        // Any exception is only printed, and every field assigned after the failing step stays
        // null.
        try {
            list_fragment = new ArrayList<>();
            list_fragment.add(new Fragmnet_dashboard());
            list_fragment.add(new Fragment_RC());
            list_fragment.add(new Fragment_carInfomation());


            pd = new ProgressDialog(this);//下载Apk进度条
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("正在下载更新");

            meterBtn = findViewById(R.id.operate_bottom_meter_img);
            rcBtn = findViewById(R.id.operate_bottom_rc_img);
            userBtn = findViewById(R.id.operate_bottom_carinfo_img);

            meterText = findViewById(R.id.operate_bottom_meter_text);
            carInfoText = findViewById(R.id.operate_bottom_carinfo_text);

            meters = findViewById(R.id.operate_bottom_meter);
            carinfos = findViewById(R.id.operate_bottom_userinfo);


            toolbar = findViewById(R.id.toolbar);
            Toolbar_title = findViewById(R.id.toolbar_text);
            push_notification = findViewById(R.id.push_notification);
            push_notification.setOnClickListener(this);

            viewPager = findViewById(R.id.viewPager);
            // A limit of 1 keeps the neighbours of the current page alive; with page 1 current,
            // all three fragments stay loaded.
            viewPager.setOffscreenPageLimit(1);
            adapter = new FragmentsAdapter(getSupportFragmentManager(), this, list_fragment);
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(this);
            // Opens on the remote control page; the title set below matches that page's label.
            viewPager.setCurrentItem(1);

            rcBtn.setOnClickListener(this);
            meters.setOnClickListener(this);
            carinfos.setOnClickListener(this);

            toolbar.setTitle("");
            toolbar.setTitleTextColor(Color.WHITE);
            Toolbar_title.setText("反控");
            Toolbar_title.setOnClickListener(this);
            // getStringExtra returns null when the launching intent carries no "DrawerLayout"
            // extra.
            Log.e("tag", "呵呵呵呵：" + this.getIntent().getStringExtra("DrawerLayout"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields from init; the remote control target
        // is the image itself, while the other two are whole layouts.
        if (v == rcBtn) {
            viewPager.setCurrentItem(1);
        } else if (v == carinfos) {
            viewPager.setCurrentItem(2);
        } else if (v == meters) {
            viewPager.setCurrentItem(0);
        } else if (v == push_notification) {
            Intent intent = new Intent(this, XGActivity.class);
            startActivity(intent);
            // The activity finishes after starting XGActivity, so it is not on the back stack when
            // that screen closes.
            finish();
        } else if (v == Toolbar_title) {// 点击标题，提交信鸽
            // Each tap counts toward the four-post limit in postXGToken, so taps after the limit
            // is reached do nothing.
            postXGToken();//向后台提交信鸽
        }
    }

    /**
     * 检查版本更新与获取更新信息，what 为结果交给 handler 处理时的消息类型
     */
    public void checkUpdate(final Integer what) {
        this.WHAT = what;
        new Thread(new Runnable() {
            @Override
            public void run() {
                message = new Message();
                try {
                    // Query built from the cached token and sid, plus the "code" form of the
                    // installed version.
                    String pas = "token=" + token + "&appid=" + appid + "&sid=" + sid + "&os=0" + "&ver=" + utils.getVersionName(OperateActivity.this, "code");
                    Log.e("tag", "检查更新的地址：" + QueryVersion_urls);
                    message.what = WHAT;
                    // Get runs on this worker thread, and its result, which may be null, is
                    // checked by the handler. If any step throws, no message is sent and the check
                    // ends silently.
                    message.obj = connectionUtil.Get(QueryVersion_urls + pas);
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always opens this dialog instead of being passed on, and the method returns
        // false for every key. The negative button labelled "是" (yes) leaves, and the positive "否"
        // (no) only closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//复写返回键监听
            new MaterialDialog.Builder(OperateActivity.this)
                    .content("是否离开应用")
                    .negativeText("是")
                    .positiveText("否")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                            // finish alone would leave the process alive; System.exit ends it
                            // right after.
                            System.exit(0);
                        }
                    }).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                }
            }).show();
        }
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.e("tag", "position------" + position);
        // Positions match the list_fragment order; only the meter and car-info labels change
        // colour here.
        if (position == 0) {
            meterBtn.setImageResource(R.mipmap.meter_btn_focus);
            rcBtn.setImageResource(R.mipmap.rc_btn_normal);
            userBtn.setImageResource(R.mipmap.my_unselect);

            meterText.setTextColor(getResources().getColor(R.color.foucs));
            carInfoText.setTextColor(getResources().getColor(R.color.normal));


            Toolbar_title.setText("仪表");
        } else if (position == 1) {
            meterBtn.setImageResource(R.mipmap.meter_btn_normal);
            rcBtn.setImageResource(R.mipmap.rc_btn_focus);
            userBtn.setImageResource(R.mipmap.my_unselect);

            meterText.setTextColor(getResources().getColor(R.color.normal));
            carInfoText.setTextColor(getResources().getColor(R.color.normal));
            Toolbar_title.setText("反控");


        } else if (position == 2) {
            meterBtn.setImageResource(R.mipmap.meter_btn_normal);
            rcBtn.setImageResource(R.mipmap.rc_btn_normal);
            userBtn.setImageResource(R.mipmap.my_select);

            meterText.setTextColor(getResources().getColor(R.color.normal));
            carInfoText.setTextColor(getResources().getColor(R.color.foucs));

            Toolbar_title.setText("车况");


        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    public void postXGToken() {
        // The counter is raised before the test, so calls one through four start a thread and
        // every later call does nothing.
        POST_TOKEN++;
        if (POST_TOKEN < 5) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Message message = new Message();
                        // Built on the worker thread from the cached session fields and the push
                        // library's current device token.
                        POST_XG_TOKEN_PARAMETER = "token=" + token + "&appid=" + appid + "&mobile=" + mobile + "&sid=" + sid + "&xgtoken=" + XGPushConfig.getToken(OperateActivity.this);
                        Log.e("tag", "post ：" + POST_XG_TOKEN_BASE_URL);
                        // The POST response string goes to handler code 5, which parses error_code
                        // and retries on failure.
                        message.obj = connectionUtil.Post(POST_XG_TOKEN_BASE_URL, POST_XG_TOKEN_PARAMETER);
                        message.what = 5;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * A Handler made with no Looper argument binds to the thread that creates it, here the main
     * thread, so dialogs and progress updates below run on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        // The first code-0 message raises the counter from 1 to 2; any later
                        // code-0 result is skipped.
                        if (IS_REMIND_UPDATE < 2) {
                            IS_REMIND_UPDATE++;
                            if (msg.obj != null) {
                                update = gson.fromJson(msg.obj.toString(), Update.class);
                                // Error code "0" means a newer version exists. The size is parsed
                                // as bytes and integer-divided, so "15728640" shows as 15 M. A
                                // non-numeric size throws, which the catch prints, and no dialog
                                // appears.
                                if (update.getError_code().equals("0")) {
                                    new MaterialDialog.Builder(OperateActivity.this)
                                            .title("检查到新版本")
                                            .content("当版本为\n" + utils.getVersionName(OperateActivity.this, "name") + "--" + utils.getVersionName(OperateActivity.this, "code") + "\n" +
                                                    "检测到新版本了哦！本次更新的APK大小为" + Integer.parseInt(update.getResult().get(0).getSize()) / 1000000 + "M\n建议您在WIFI环境下更新")
                                            .negativeText("更新").onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Goes through the permission check first rather than
                                            // straight to the download.
                                            getSDcard();
                                        }
                                    })
                                            .show();
                                    Log.e("tag", "" + update.getError_msg());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        if (msg.obj != null) {
                            update = gson.fromJson(msg.obj.toString(), Update.class);
                            if (update.getError_code().equals("0")) {
                                new MaterialDialog.Builder(OperateActivity.this)
                                        .title("检查到新版本")
                                        .content("当版本为\n" + utils.getVersionName(OperateActivity.this, "name") + "--" + utils.getVersionName(OperateActivity.this, "code") + "\n" +
                                                "检测到新版本了哦！本次更新的APK大小为" + Integer.parseInt(update.getResult().get(0).getSize()) / 1000000 + "M\n建议您在WIFI环境下更新")
                                        .negativeText("更新").onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        getSDcard();
                                    }
                                })
                                        .show();
                                Log.e("tag", update.getError_msg());
                            } else if (update.getError_code().equals("1014")) {
                                new MaterialDialog.Builder(OperateActivity.this)
                                        .title("检查更新成功")
                                        .content("当前为最新版本\n" + utils.getVersionName(OperateActivity.this, "name") + "--" + utils.getVersionName(OperateActivity.this, "code"))
                                        .negativeText("知道了")
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    if (msg.obj != null) {
                        File file = (File) msg.obj;
                        // Only a file whose package name and signing certificates match this app
                        // is installed; otherwise it is deleted and the progress dialog, still
                        // open, shows an error message.
                        if (isSignedLikeThisApp(file)) {
                            utils.installApk(file, OperateActivity.this);
                            pd.dismiss();
                        } else {
                            file.delete();
                            pd.setMessage("未能获取到服务器资源，我们正在紧急排查");
                        }
                    }
                    break;
                case 3:
                    // Sent once per chunk read; the maximum is set again from the reported size,
                    // in bytes, like total.
                    pd.setProgress(total);
                    pd.setMax(Integer.parseInt(update.getResult().get(0).getSize()));
                    break;
                case 5:
                    if (msg.obj != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            XGTOKEN_ERROR_CODE = jsonObject.getString("error_code");
                            // A non-zero code retries through postXGToken, whose counter stops the
                            // retries after the fourth post overall.
                            if (XGTOKEN_ERROR_CODE.equals("0")) {
                                Log.e("tag", "信鸽token post成功: " + msg.obj.toString());
                            } else {
                                postXGToken();//重新提交
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // 404 is a local code sent from the catch block of getFileFromServer, not an HTTP
                // status read from a response.
                case 404:
                    try {
                        pd.setMessage("未能获取到服务器资源，我们正在紧急排查");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * 更新版本执行的方法
     */
    public void downLoadApk(String DownloadUrl) {
        DOWNLOAD_BASE_URL = DownloadUrl;
        Log.e("tag", "版本更新地址" + DownloadUrl);
        // The maximum is in bytes, the same unit as total, so progress ends at the reported size.
        pd.setMax(Integer.parseInt(update.getResult().get(0).getSize()));
        pd.show();
        new Thread() {
            public void run() {
                try {
                    // Runs off the main thread; all UI changes go back through sendMsg and the
                    // handler.
                    getFileFromServer(DOWNLOAD_BASE_URL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 下载更新文件
     */

    public void getFileFromServer(String path) {
        try {
            // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                InputStream is = connectionUtil.downLoad(path);

                File file = new File(

                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS), "demoapp.apk");
                FileOutputStream fos = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int len;

                BufferedInputStream bis = new BufferedInputStream(is);

                // Each read returns up to 1024 bytes; for a 3000-byte body the reads give 1024,
                // 1024 and 952, which sends three progress messages and leaves total at 3000.
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    sendMsg(3, null);
                }

                fos.close();
                bis.close();
                is.close();
                // The streams are closed before the file is handed over, so the signature check
                // and the installer read the complete file.
                sendMsg(2, file);
            }
        } catch (Exception e) {
            // Any failure in downloading, opening or writing reports code 404, which only changes
            // the progress dialog message.
            Message message = new Message();
            message.what = 404;
            handler.sendMessage(message);
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the archive parses, carries at least one signature, has this app's
     * package name, and its signature array equals the installed one element by element. Any
     * exception gives false.
     */
    public boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void sendMsg(Integer tag, File files) {
        // Reuses the shared message field; each call still sends a fresh Message object.
        message = new Message();
        message.what = tag;
        message.obj = files;
        handler.sendMessage(message);
    }

    protected void onDestroy() {
        super.onDestroy();
    }


    private GoogleApiClient client;

    /**
     * The same view action is built for both start and end, so the two App Indexing calls describe
     * one page.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Operate Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        // The client connects before the indexing session starts, matching the reverse order in
        // onStop.
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // The indexing session ends before the client disconnects.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }


    /**
     * EasyPermissions calls this method again once request code 2 is granted, so the download
     * starts without another tap.
     */
    @AfterPermissionGranted(2)
    public void getSDcard() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Uses the first result entry of the update parsed by handler case 0 or 1, which must
            // have run before this.
            downLoadApk(update.getResult().get(0).getUrl());
        } else {
            Toast.makeText(this, "没获取读取权限", Toast.LENGTH_SHORT).show();
            EasyPermissions.requestPermissions(this, "这个权限，是APP版本更新的必要，请点击确定", 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and then the annotated getSDcard.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // After a denial, "重新获取" asks again through getSDcard, and "拒绝" finishes the activity and
        // ends the process.
        Toast.makeText(this, "请不要拒绝该权限，这样会APK版本升级会失败", Toast.LENGTH_SHORT).show();
        new AlertDialog.Builder(this)
                .setMessage("请不要拒绝该权限，这样会影响APk版本升级")
                .setPositiveButton("重新获取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getSDcard();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        System.exit(0);
                    }
                })
                .show();
    }
}
