/*
 * Shows live vehicle readings (fuel level and rate, speed, rpm, six odometer digits, four doors,
 * parking brake, headlights) fetched from a dashboard query URL built from a cached sid and token.
 * Two paths fetch the data. A TimerTask polls every 6 seconds while the fragment is visible and
 * posts what=1, and a swipe-to-refresh thread posts what=2. A fetch that throws posts 404.
 * mHandler receives these messages, parses the reply with Gson into InnerDashBoard and writes the
 * views. The fields parameter and isrefresh are written from background threads, while dashBoard
 * and list are written in the handler.
 */
package com.elveren.guluyizhan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.elveren.guluyizhan.MainActivity;
import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.bean.InnerDashBoard;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that init can register the fragment itself as the swipe handler.
 */
public class Fragmnet_dashboard extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private View parentView;
    private TextView Time, Fuelvolume, Fuelinst, Rpm, Speed, LeftHeadLightTitle, RightHeadLightTitle, Epb;
    private ImageView RL, RR, FL, FR, one, ten, hundred, thousand, Ten_thousand, hundred_thousand;
    private ImageView LeftHeadLight,RightHeadLight;
    private ConnectionUtil connectionUtil;
    private Gson gson;
    private JSONObject jsonObject;
    private InnerDashBoard dashBoard;
    /**
     * Base_url ends in "?" and parameter starts with "&", so each request URL reads Base_url +
     * "&appid=…&token=…&sid=…". token and sid start empty and are filled in onCreateView.
     */
    private String Base_url = GlobalParameter.Base_URL + "vehicle/query/dashboard?", parameter = "", appid = "YOUR_APP_ID",
            token = "", sid = "";
    private Utils utils;
    private List<Integer> list;
    private Timer timer;
    private Mytask mytask;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set to 1 while a manual refresh request is in flight and 0 when idle. It is read and written
     * on a worker thread and on the handler thread.
     */
    private Integer isrefresh = 0;
    /**
     * Holds the error_code of the last short reply from a timer poll. It is only checked for
     * "1019".
     */
    private String DASHBOARD_ERROR_CODE = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // parentView must be inflated before init runs, because init looks up every view through
        // it.
        parentView = inflater.inflate(R.layout.activity_dash_board, container, false);
        utils = new Utils();
        connectionUtil = new ConnectionUtil();
        gson = new Gson();
        // The daemon flag means the timer thread does not keep the process alive. All scheduled
        // tasks share this one timer thread and run one after another.
        timer = new Timer(true);
        // sid and token are read from the "SID_MOBILE_TOKEN" cache only here, so a value stored
        // later is used only after the view is created again.
        sid = utils.getCache("sid", getActivity(), "SID_MOBILE_TOKEN");
        token = utils.getCache("token", getActivity(), "SID_MOBILE_TOKEN");
        // The log shows "***" or "null" instead of the token and sid values.
        Log.e("tag", "车子仪表界面获取token：" + (token == null ? "null" : "***") + "车子信息界面获取sid：" + (sid == null ? "null" : "***"));
        init();
        return parentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The try block also covers a visibility callback that arrives before onCreateView has
        // created timer, or after the timer has been cancelled. In both cases the exception is
        // printed and nothing is scheduled.
        try {
            if (isVisibleToUser) {
                // A new Mytask is built on each call because a TimerTask that has been cancelled
                // cannot be scheduled again.
                mytask = new Mytask();
                // A delay of 0 fetches at once, and a period of 6000 ms repeats the fetch every 6
                // seconds until the task or the timer is cancelled.
                timer.schedule(mytask, 0, 6000);
            } else {
                Log.e("tag", "你看不见我啊");
                if (mytask != null) {
                    // cancel only stops future runs. A fetch that is already running still posts
                    // its message.
                    mytask.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds the views by id and sets up the swipe layout. The fields it fills are used by the
     * handler, so it must run before any message arrives.
     */
    private void init() {
        Time = parentView.findViewById(R.id.meter_times);
        Fuelvolume = parentView.findViewById(R.id.meter_fuelolume_text);
        Fuelinst = parentView.findViewById(R.id.meter_fuelinst_text);
        Rpm = parentView.findViewById(R.id.meter_rpm_text);
        Speed = parentView.findViewById(R.id.meter_speed_text);
        Epb = parentView.findViewById(R.id.meter_erp_text);
        LeftHeadLightTitle = parentView.findViewById(R.id.left_lamp_state_title);
        RightHeadLightTitle = parentView.findViewById(R.id.right_lamp_state_title);

        RL = parentView.findViewById(R.id.left_behind_door_state_img);
        RR = parentView.findViewById(R.id.right_behind_door_state_img);
        FL = parentView.findViewById(R.id.left_door_state_img);
        FR = parentView.findViewById(R.id.right_door_state_img);
        one = parentView.findViewById(R.id.meter_km_ge);
        ten = parentView.findViewById(R.id.meter_km_shi);
        hundred = parentView.findViewById(R.id.meter_km_bai);
        thousand = parentView.findViewById(R.id.meter_km_qian);
        Ten_thousand = parentView.findViewById(R.id.meter_km_wan);
        hundred_thousand = parentView.findViewById(R.id.meter_km_shiwan);
        refreshLayout = parentView.findViewById(R.id.dashboard_swipe_refresh_layout);
        LeftHeadLight = parentView.findViewById(R.id.left_lamp_state_img);
        RightHeadLight = parentView.findViewById(R.id.right_lamp_state_img);
        // Registering this fragment makes a swipe call onRefresh.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.green);
    }

    @Override
    public void onRefresh() {
        // The fetch runs on a new thread because connectionUtil.Get is called synchronously and
        // its result is needed to build the message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only one manual refresh request at a time; reset when the response arrives
                if (isrefresh == 0) {
                    // The flag is set before the request so that further swipes are ignored until
                    // a code-2 reply or a failed request clears it.
                    isrefresh = 1;
                    Message message = new Message();
                    // parameter is rebuilt from the current appid, token and sid, so it holds the
                    // values read at view creation.
                    parameter = "&appid=" + appid + "&token=" + token + "&sid=" + sid;
                    try {
                        message.what = 2;
                        // The raw reply goes into msg.obj. It may be null, and case 2 handles
                        // that.
                        message.obj = connectionUtil.Get(Base_url + parameter);
                        mHandler.sendMessage(message);
                    } catch (Exception e) {
                        isrefresh = 0;
                        Message message1 = new Message();
                        // what=404 shares the failure branch with the timer path, which stops the
                        // spinner and shows a toast.
                        message1.what = 404;
                        mHandler.sendMessage(message1);
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling discards every scheduled task, and the timer cannot be reused afterwards. Any
        // later schedule call in setUserVisibleHint then throws, and that exception is caught.
        if (timer != null) {
            timer.cancel();
        }

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there. Message codes are 1 for a timer poll, 2 for a manual refresh and
     * 404 for a fetch that threw.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        if (msg.obj != null) {
                            // A timer reply also stops the spinner. If it lands during a manual
                            // refresh, the indicator hides while isrefresh stays 1 until the
                            // code-2 reply arrives.
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                            Log.e("tag", "以表数据" + msg.obj.toString());
                            // Replies longer than 200 characters are treated as full data. Shorter
                            // ones are read as an error object that carries error_code.
                            if (msg.obj.toString().length() > 200) {
                                dashBoard = gson.fromJson(msg.obj.toString(), InnerDashBoard.class);
                                // When a long reply's error_code is not "0", no view changes and
                                // no message is shown.
                                if (dashBoard.getError_code().equals("0")) {
                                    Time.setText("刷新于:" + utils.getStrTime(dashBoard.getTs()));
                                    // Each reading keeps only the text before the first ':'. For
                                    // example, a fuelvolume of "45:x" shows "45%". Only the first
                                    // entry of getResult is used.
                                    Fuelvolume.setText(dashBoard.getResult().get(0).getFuelvolume().split(":")[0] + "%");
                                    Speed.setText(utils.handleDate(dashBoard.getResult().get(0).getSpeed().split(":")[0]));
                                    Rpm.setText(utils.handleDate(dashBoard.getResult().get(0).getRpm().split(":")[0]));
                                    Fuelinst.setText(dashBoard.getResult().get(0).getFuelinst().split(":")[0] + "ml/s");
                                    // The list from getIcon must hold at least six resource ids.
                                    // Index 0 feeds the hundred-thousands image and index 5 the
                                    // ones image. A shorter list throws, and the catch skips the
                                    // rest of the update.
                                    list = utils.getIcon(dashBoard.getResult().get(0).getTotalkm().split(":")[0]);
                                    one.setImageResource(list.get(5));
                                    ten.setImageResource(list.get(4));
                                    hundred.setImageResource(list.get(3));
                                    thousand.setImageResource(list.get(2));
                                    Ten_thousand.setImageResource(list.get(1));
                                    hundred_thousand.setImageResource(list.get(0));
                                    // The door string must hold at least four comma-separated
                                    // parts in the order FL, FR, RL, RR, and each part is cut at
                                    // its first '.'. For example, "1.0,0.0,0.0,0.0" passes "1",
                                    // "0", "0", "0" to setDoor.
                                    FL.setImageResource(utils.setDoor("FL", dashBoard.getResult().get(0).getDoor().split(",")[0].split("\\.")[0]));
                                    FR.setImageResource(utils.setDoor("FR", dashBoard.getResult().get(0).getDoor().split(",")[1].split("\\.")[0]));
                                    RL.setImageResource(utils.setDoor("RL", dashBoard.getResult().get(0).getDoor().split(",")[2].split("\\.")[0]));
                                    RR.setImageResource(utils.setDoor("RR", dashBoard.getResult().get(0).getDoor().split(",")[3].split("\\.")[0]));
                                    Epb.setText(utils.getState(dashBoard.getResult().get(0).getParkbrake().split(":")[0], "PARK_BREAK"));
                                    // The headlight value is compared as a whole string without
                                    // splitting. Any value other than "0" or "1" leaves both lamp
                                    // images and titles unchanged.
                                    if (dashBoard.getResult().get(0).getHeadlight().equals("0")){
                                        LeftHeadLight.setImageResource(R.mipmap.left_lamp_close);
                                        RightHeadLight.setImageResource(R.mipmap.right_lamp_close);
                                        LeftHeadLightTitle.setText(R.string.dashboard_head_light_close);
                                        RightHeadLightTitle.setText(R.string.dashboard_head_light_close);
                                    }else if (dashBoard.getResult().get(0).getHeadlight().equals("1")){
                                        LeftHeadLight.setImageResource(R.mipmap.left_lamp_open);
                                        RightHeadLight.setImageResource(R.mipmap.right_lamp_open);
                                        LeftHeadLightTitle.setText(R.string.dashboard_head_light_open);
                                        RightHeadLightTitle.setText(R.string.dashboard_head_light_open);
                                    }
                                }
                            } else {
                                // getString throws when the reply has no error_code, and the catch
                                // below swallows that exception.
                                jsonObject = new JSONObject(msg.obj.toString());
                                DASHBOARD_ERROR_CODE = jsonObject.getString("error_code");
                                // Code 1019 shows a dialog with the error text for that code and a
                                // prompt to log in again. Its button opens MainActivity and
                                // finishes the host activity.
                                if (DASHBOARD_ERROR_CODE.equals("1019")){
                                    new MaterialDialog.Builder(getActivity())
                                            .content(utils.GetErrorMsg(Integer.parseInt(DASHBOARD_ERROR_CODE)) + "请重新登录")
                                            .negativeText("好的")
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    Intent intent = new Intent(getActivity(),MainActivity.class);
                                                    startActivity(intent);
                                                    getActivity().finish();
                                                }
                                            })
                                            .show();
                                    // Cancelling the timer stops polling for good in this fragment
                                    // instance. A swipe still works because it uses its own
                                    // thread.
                                    timer.cancel();
                                }else{
                                    Toast.makeText(getActivity(), "没能获取到实时数据，请重新登录", Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Both the timer and the manual path send 404. isrefresh is not touched here,
                // because onRefresh clears it before posting.
                case 404:
                    try {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        Toast.makeText(getActivity(), "没能获取到实时数据，正在重新获取", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        if (msg.obj != null) {
                            // isrefresh is cleared on every code-2 reply, null or not, and in
                            // onRefresh when the request throws.
                            isrefresh = 0;
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                            // The manual path treats a reply as full data above 100 characters.
                            // Shorter replies are dropped without a dialog or toast.
                            if (msg.obj.toString().length() > 100) {
                                dashBoard = gson.fromJson(msg.obj.toString(), InnerDashBoard.class);
                                if (dashBoard.getError_code().equals("0")) {
                                    Time.setText("刷新于:" + utils.getStrTime(dashBoard.getTs()));
                                    Fuelvolume.setText(dashBoard.getResult().get(0).getFuelvolume().split(":")[0] + "%");
                                    Speed.setText(utils.handleDate(dashBoard.getResult().get(0).getSpeed().split(":")[0]));
                                    Rpm.setText(utils.handleDate(dashBoard.getResult().get(0).getRpm().split(":")[0]));
                                    Fuelinst.setText(dashBoard.getResult().get(0).getFuelinst().split(":")[0] + "ml/s");
                                    list = utils.getIcon(dashBoard.getResult().get(0).getTotalkm().split(":")[0]);
                                    one.setImageResource(list.get(5));
                                    ten.setImageResource(list.get(4));
                                    hundred.setImageResource(list.get(3));
                                    thousand.setImageResource(list.get(2));
                                    Ten_thousand.setImageResource(list.get(1));
                                    hundred_thousand.setImageResource(list.get(0));
                                    FL.setImageResource(utils.setDoor("FL", dashBoard.getResult().get(0).getDoor().split(",")[0].split("\\.")[0]));
                                    FR.setImageResource(utils.setDoor("FR", dashBoard.getResult().get(0).getDoor().split(",")[1].split("\\.")[0]));
                                    RL.setImageResource(utils.setDoor("RL", dashBoard.getResult().get(0).getDoor().split(",")[2].split("\\.")[0]));
                                    RR.setImageResource(utils.setDoor("RR", dashBoard.getResult().get(0).getDoor().split(",")[3].split("\\.")[0]));
                                    Epb.setText(utils.getState(dashBoard.getResult().get(0).getParkbrake().split(":")[0], "PARK_BREAK"));
                                    if (dashBoard.getResult().get(0).getHeadlight().equals("0")){
                                        LeftHeadLight.setImageResource(R.mipmap.left_lamp_close);
                                        RightHeadLight.setImageResource(R.mipmap.right_lamp_close);
                                        LeftHeadLightTitle.setText(R.string.dashboard_head_light_close);
                                        RightHeadLightTitle.setText(R.string.dashboard_head_light_close);
                                    }else if (dashBoard.getResult().get(0).getHeadlight().equals("1")){
                                        LeftHeadLight.setImageResource(R.mipmap.left_lamp_open);
                                        RightHeadLight.setImageResource(R.mipmap.right_lamp_open);
                                        LeftHeadLightTitle.setText(R.string.dashboard_head_light_open);
                                        RightHeadLightTitle.setText(R.string.dashboard_head_light_open);
                                    }
                                }
                            }
                        } else {
                            // A null reply still clears the flag and the spinner, so the next
                            // swipe can send a new request.
                            isrefresh = 0;
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    };

    /**
     * Runs on the timer thread. Each run rebuilds parameter, calls Get and posts the reply as
     * what=1, or posts 404 if the call throws.
     */
    class Mytask extends TimerTask {
        @Override
        public void run() {
            try {
                Message message = new Message();

                // parameter is shared with the onRefresh thread, and both write the same value.
                parameter = "&appid=" + appid + "&token=" + token + "&sid=" + sid;
                message.what = 1;
                // Because all tasks share the single timer thread, a slow Get delays the next
                // scheduled run.
                message.obj = connectionUtil.Get(Base_url + parameter);
                mHandler.sendMessage(message);
            } catch (Exception e) {
                Message message = new Message();
                message.what = 404;
                mHandler.sendMessage(message);
                e.printStackTrace();
            }

        }
    }

    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                Message message = new Message();

                parameter = "&appid=" + appid + "&token=" + token + "&sid=" + sid;
                message.what = 1;
                message.obj = connectionUtil.Get(Base_url + parameter);
                mHandler.sendMessage(message);
            } catch (Exception e) {
                Message message = new Message();
                message.what = 404;
                mHandler.sendMessage(message);
                e.printStackTrace();
            }

        }
    };
}
