/*
 * Shows a menu list whose rows open account screens or start an in-app update, and carries that
 * update from version check to APK install. onCreateView reads sid, token and mobile from the
 * SID_MOBILE_TOKEN cache before init wires the list, so the update query carries them. Network and
 * file work run on plain threads that report back only through handler: what 0 carries the version
 * reply, 3 a progress tick, 2 the finished file and 404 a failure. The update field is set when a
 * what 0 reply parses, and it must be set before getSDcard, downLoadApk or a progress tick, since
 * all of them read its first result.
 */
package com.elveren.guluyizhan.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.elveren.guluyizhan.MainActivity;
import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.activity.FAQActivity;
import com.elveren.guluyizhan.activity.FeedBackActivity;
import com.elveren.guluyizhan.activity.OperateActivity;
import com.elveren.guluyizhan.activity.ResetPwdActivity;
import com.elveren.guluyizhan.activity.UserInfoActivity;
import com.elveren.guluyizhan.adapter.NaviMenuAdapter;
import com.elveren.guluyizhan.bean.Update;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class Fragment_carInfomation extends Fragment implements AdapterView.OnItemClickListener, EasyPermissions.PermissionCallbacks {
    private ListView listView;
    private String[] strs = {"胎压", "油耗", "水温", "发动机转速", "制动状态", "车门状态", "车内外温度", "发动机状态", "中控状态", "空调状态", "后备箱状态", "车子连线状态", "车子上电状态", "车灯状况", " "};
    private NaviMenuAdapter naviMenuAdapter;
    private View parentView;
    private Intent intent;
    private ProgressDialog pd;
    private Update update;
    private Gson gson;
    private Utils utils;
    private String BaseUrl = GlobalParameter.Base_URL + "vehicle/query/";
    private String QueryVersion_urls = GlobalParameter.Base_URL + "app/upgrade?";
    private String DOWNLOAD_BASE_URL;
    private ConnectionUtil connectionUtil;

    private int total;
    private String token = " ";
    private String sid = "";
    private String mobile = "";
    //AppID
    private String appid = "100000";

    /**
     * Credentials load before init, so checkUpdate, which only runs after a list click, already
     * sees them; until then token is a single space and sid is empty.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.activity_query, container, false);
        gson = new Gson();
        connectionUtil = new ConnectionUtil();
        utils = new Utils();
        sid = utils.getCache("sid", getActivity(), "SID_MOBILE_TOKEN");
        token = utils.getCache("token", getActivity(), "SID_MOBILE_TOKEN");
        mobile = utils.getCache("mobile", getActivity(), "SID_MOBILE_TOKEN");
        Log.e("tag", "车子信息界面获取sid：" + sid + "车子信息界面获取mobile：" + mobile);
        init();
        return parentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void init() {
        naviMenuAdapter = new NaviMenuAdapter(getActivity());

        // One horizontal progress dialog is built here and reused by the download path, which sets
        // its max, shows it and updates it from handler.
        pd = new ProgressDialog(getActivity());
        //设置进度条的形式为水平进度条
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        listView = parentView.findViewById(R.id.user_info_listview);
        listView.setAdapter(naviMenuAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only positions 0 to 5 act, and any other row is ignored. Each navigating case also
        // finishes the host activity, so Back does not return to it; position 1 stays on this
        // screen and starts the update check.
        switch (position) {
            case 0:
                intent = new Intent(getActivity(), UserInfoActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
            case 1:
                checkUpdate();
                break;
            case 2:
                intent = new Intent(getActivity(), FAQActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
            case 3:
                intent = new Intent(getActivity(), ResetPwdActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
            case 4:
                intent = new Intent(getActivity(), FeedBackActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
            case 5:
                intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
        }
    }

    public void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Built before the try so the catch can still post it: what defaults to 0 and obj
                // stays null, which handler case 0 treats as a network failure.
                Message message = new Message();
                try {
//            检查更新
                    String pas = "token=" + token + "&appid=" + appid + "&sid=" + sid + "&os=0&ver=" + utils.getVersionName(getActivity(), "code");
                    Log.e("tag", "检查更新的地址：" + QueryVersion_urls);
                    message.what = 0;
                    // Get blocks this worker thread; the reply is posted to handler so the dialogs
                    // are built on the handler's thread.
                    message.obj = connectionUtil.Get(QueryVersion_urls + pas);
                    handler.sendMessage(message);
                } catch (Exception e) {
                    handler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Request code 2 ties this method to the request below: once EasyPermissions sees that code
     * granted, it calls getSDcard again and the download starts.
     */
    @AfterPermissionGranted(2)
    public void getSDcard() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Relies on update having been parsed by handler case 0, because the download URL is its
        // first result's url.
        if (EasyPermissions.hasPermissions(getActivity(), perms[0])) {
            //直接进行下载
            downLoadApk(update.getResult().get(0).getUrl());
        } else {
            Toast.makeText(getActivity(), "没获取读取权限", Toast.LENGTH_SHORT).show();
            EasyPermissions.requestPermissions(this, "这个权限，是APP版本更新的必要，请点击确定", 2, perms[0]);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This forwarding lets EasyPermissions route the result to the PermissionCallbacks methods
        // and to the @AfterPermissionGranted(2) method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /*权限请求成功的结果回调函数*/
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /*权限请求失败的结果回调函数*/
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    public void downLoadApk(String DownloadUrl) {
        DOWNLOAD_BASE_URL = DownloadUrl;
        Log.e("tag", "版本更新地址" + DownloadUrl);
        //获取下载文件的size
        pd.setMax(Integer.parseInt(update.getResult().get(0).getSize()));
        pd.show();
        // The worker reads DOWNLOAD_BASE_URL, the field set just above, rather than the parameter.
        new Thread() {
            @Override
            public void run() {
                getFileFromServer(DOWNLOAD_BASE_URL);
            }
        }.start();
    }

    public void getFileFromServer(String path) {
        try {
            // When storage is not mounted, nothing is written and no message is posted, so the
            // progress dialog stays as it is.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                InputStream is = connectionUtil.downLoad(path);
                // Fixed name in the public Downloads folder; opening FileOutputStream on it
                // replaces any earlier file there.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/examplecar.apk");
                FileOutputStream fos = new FileOutputStream(file);
                BufferedInputStream bis = new BufferedInputStream(is);
                byte[] buffer = new byte[1024];
                int len;
                // Each read returns at most 1024 bytes and posts one what 3 tick, so a
                // 2048000-byte file posts at least 2000 ticks.
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    // Running byte count that handler case 3 copies into the dialog's progress.
                    total += len;
                    sendMsg(3, null);
                }
                fos.close();
                bis.close();
                is.close();
                //下载完成
                sendMsg(2, file);
            }
        } catch (Exception e) {
            // Any failure here, such as a failed connection or write, ends as a what 404 message
            // carrying no file.
            Message message = new Message();
            message.what = 404;
            handler.sendMessage(message);
            e.printStackTrace();
        }
    }

    /**
     * obj is null for progress ticks and holds the saved file for the completion message.
     */
    public void sendMsg(Integer tag, File files) {
        Message message = new Message();
        message.what = tag;
        message.obj = files;
        handler.sendMessage(message);
    }

    /**
     * Created with no Looper argument, so handleMessage runs on the looper of the thread that
     * builds this fragment; the worker threads make every UI change through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    try {
                        if (msg.obj != null) {
                            update = gson.fromJson(msg.obj.toString(), Update.class);
                            // Error code 0 means a newer build is offered and 1014 means this one
                            // is current; any other code shows nothing.
                            if (update.getError_code().equals("0")) {
                                // The size shown is bytes divided by 1000000 in integer math, so
                                // 25600000 reads as 25M and anything under 1000000 as 0M; the
                                // update button is the dialog's negative action and leads to
                                // getSDcard.
                                new MaterialDialog.Builder(getActivity())
                                        .title("检查到新版本")
                                        .content("当版本为\n" + utils.getVersionName(getActivity(), "name") + "--" + utils.getVersionName(getActivity(), "code") + "\n检测到新版本了哦！本次更新的APK大小为" + (Integer.parseInt(update.getResult().get(0).getSize())) / 1000000 + "M" + "\n" + "建议您在WIFI环境下更新")
                                        .negativeText("更新")
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                getSDcard();
                                            }
                                        })
                                        .show();
                                Log.e("tag", update.getError_msg());
                            } else if (update.getError_code().equals("1014")) {
                                new MaterialDialog.Builder(getActivity())
                                        .title("检查更新成功")
                                        .content("当前为最新版本\n" + utils.getVersionName(getActivity(), "name") + "--" + utils.getVersionName(getActivity(), "code"))
                                        .negativeText("知道了")
                                        .show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "检查更新失败，请检查您的网络！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Parse and lookup errors, such as a malformed reply or an empty result
                        // list, are only printed, so the user sees no message.
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    if (msg.obj != null) {
                        File file = (File) msg.obj;
                        // Installed only when signed like this app, as OperateActivity does
                        if (((OperateActivity) getActivity()).isSignedLikeThisApp(file)) {
                            utils.installApk(file, getActivity());
                            pd.dismiss();
                        } else {
                            // On this branch the dialog is not dismissed; it stays open showing
                            // the failure text, while a passing file is installed and the dialog
                            // closed.
                            file.delete();
                            pd.setMessage("未能成功获取服务器资源，下载更新未成功");
                        }
                    }
                    break;
                case 3:
                    // Max is set again on every tick from the same parsed size, so the bar keeps
                    // measuring total against the full byte count.
                    pd.setProgress(total);
                    pd.setMax(Integer.parseInt(update.getResult().get(0).getSize()));
                    break;
                case 404:
                    try {
                        // The dialog stays showing with this failure text, since this path never
                        // dismisses it.
                        pd.setMessage("未能成功获取服务器资源，下载更新未成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
}
