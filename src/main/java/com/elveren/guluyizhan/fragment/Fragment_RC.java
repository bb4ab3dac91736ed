/*
 * Runs a vehicle remote-control page: while the page is visible, three TimerTasks on one timer
 * poll the online state, the vehicle status and the AC state. Button taps send control commands by
 * POST on worker threads. Every network result comes back as a Message to the handler field, which
 * parses the JSON, fills the status views, toggles the spinner through setAnimotion and reports
 * outcomes through Tip and showToast. IS_ONLINE is written by the online poll and read by onClick
 * to choose between the wake-up dialog and the command itself. CONTROL_TYPE, WINDOW_TYPE and
 * IS_ONWAKE block repeated taps until a sleeping thread or a reply clears them. onAttach must run
 * before showToast, and init must run in onCreateView before any reply reaches the handler,
 * because both use the fields they set.
 */
package com.elveren.guluyizhan.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.bean.AIO;
import com.elveren.guluyizhan.bean.UserPermission;
import com.elveren.guluyizhan.bean.carInfomatipon.Acstate;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.singleton_pattern.RequestUtil;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Fragment_RC extends Fragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; init looks up every widget from it, so it must be set before
     * init runs.
     */
    private View parentView;

    private String TAG = "Fragment_RC";

    /**
     * animotionText is the label shown beside the spinner. The three AC views are filled from the
     * AC poll reply (message code 2).
     */
    private TextView animotionText, acModel, acTemp, acState;

    /**
     * Filled from the vehicle status poll reply (message code 1), or set to "---" when that reply
     * carries a non-zero error_code.
     */
    private TextView centrolLockModel, findCarModel, windowModel;

    /**
     * Digital-style font loaded from assets in init and applied to acTemp each time an AC reply
     * updates it.
     */
    private Typeface typeface;

    /**
     * Busy indicator container, switched only between GONE and VISIBLE by setAnimotion.
     */
    private LinearLayout spinKitView;

    private ImageView centrolLockBtn, findCarBtn, closeWindowBtn;

    private ImageButton maxCoolBtn, maxHotBtn;

    private ImageView closeAcBtn;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the current one
     * instead of queueing another toast. It is cancelled when the page is hidden.
     */
    private Toast toast;

    private Utils util;

    private Gson gson;

    private Activity activity;

    private UserPermission userPermission;

    /**
     * IS_ONLINE 1 lets onClick dispatch commands, 0 sends every tap to doWake, and any other value
     * makes taps do nothing. WINDOW_TYPE and CONTROL_TYPE are 1 when ready and 0 during a
     * cooldown. All three start at 1, so a tap before the first poll reply goes straight to the
     * command.
     */
    private Integer IS_ONLINE = 1, WINDOW_TYPE = 1, CONTROL_TYPE = 1;

    private Boolean SHOW_DIALOG = true, IS_REFRESH = true;

    /**
     * 1 while a wake-up request is in flight, which stops doWake from opening a second dialog. The
     * wake-up reply (code 10) and the wake-up failure (code 0x194) reset it to 0.
     */
    private Integer IS_ONWAKE = 0;

    /**
     * Last error_code read from a control or wake-up reply and handed to Tip.
     */
    private String error_code = "";

    private String ISONLINE_CODE = "";

    private ConnectionUtil connectionUtil;

    /**
     * Latest vehicle status reply, parsed by Gson in handler case 1.
     */
    private AIO aio;

    /**
     * Latest AC reply, parsed by Gson in handler case 2.
     */
    private Acstate acBean;

    /**
     * Shared by handler cases 3 to 10. Cases 0 to 2 declare a local jsonObject that shadows it.
     */
    private JSONObject jsonObject;

    /**
     * Query URLs end in "?", so each task appends its query string directly. Control_Url ends in
     * "/" and postService appends the command path. For example, Control_Url + AC_MODEL gives
     * Base_URL + "vehicle/remote/v2/acmode?". Request strings are rebuilt on each run from the
     * current token, appid and sid.
     */
    private String sid = " ", token = "", appid = "APP_ID_PLACEHOLDER", Control_Url = GlobalParameter.Base_URL + "vehicle/remote/v2/",
            Query_AIO = GlobalParameter.Base_URL + "vehicle/query/aio?", QUERY_ONLINE = GlobalParameter.Base_URL + "vehicle/query/isonline?",
            QUERY_AC_STATE = GlobalParameter.Base_URL + "vehicle/query/acstate?", WAKE_UP = GlobalParameter.Base_URL + "vehicle/remote/wakeup?",
            QUERY_AC_PARAMETER = "", AC_MODEL = "acmode?", ONLINE_PARAMETER = "", parameter = " ", ONLINE_ERROR_CODE = "", WAKE_CODE = "";

    /**
     * Permission flags filled by initPermission. onClick reads only CAN_CENTROL_LOCK, CAN_TRACKING
     * and CAN_WINDOW_UP: "1" sends the command, "0" shows a not-supported dialog, and any other
     * value shows a device-fault dialog. They stay "1" if initPermission throws before assigning
     * them.
     */
    private String CAN_CENTROL_LOCK = "1", CAN_ENGINE = "1", CAN_AC = "1", CAN_AC_PM = "1", CAN_AC_SEAT = "1", CAN_WINDOW_UP = "1", CAN_WINDOW_DOWN = "1", CAN_TRACKING = "1", CAN_TRUNK_OPEN = "1", CAN_TRUNK_CLOSE = "1";

    /**
     * A single daemon timer thread runs all three polling tasks one after another, so a slow
     * blocking Get in one task delays the others. Being a daemon thread, it does not keep the
     * process alive.
     */
    private Timer timer;

    /**
     * Kept so the task can be cancelled later. A TimerTask can be scheduled only once, so a new
     * instance is created each time polling starts.
     */
    private QueryOnline queryOnline;

    private QueryAIO queryAIO;

    private QueryAC queryAC;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        parentView = inflater.inflate(R.layout.activity_rc, container, false);
        connectionUtil = RequestUtil.getConnectionUtil();
        util = new Utils();
        gson = new Gson();
        // Created here, so a view recreated after onDestroyView has cancelled the old timer gets a
        // fresh one.
        timer = new Timer(true);
        // Uses getActivity for the cache, so it relies on the fragment already being attached.
        // This holds in onCreateView.
        initPermission();
        // sid and token are read only once per view creation. Every poll and command uses these
        // cached values until the view is created again.
        sid = util.getCache("sid", getActivity(), "SID_MOBILE_TOKEN");
        token = util.getCache("token", getActivity(), "SID_MOBILE_TOKEN");
        // Must come after parentView is inflated, since every lookup in init goes through it.
        init();
        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is assumed to be an Activity; any other Context would throw ClassCastException
        // here. showToast uses this field as the Toast context.
        activity = (Activity) context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // All three queries run at once with no delay. AC and vehicle status repeat every 5000
            // ms and the online check every 15000 ms. A page made while hidden starts them when
            // it is shown, in setUserVisibleHint.
            if (getUserVisibleHint()) {
                queryAIO = new QueryAIO();
                queryOnline = new QueryOnline();
                queryAC = new QueryAC();
                timer.schedule(queryAC, 0, 5000);
                timer.schedule(queryAIO, 0, 5000);
                timer.schedule(queryOnline, 0, 15000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // super is called first so the fragment's stored visibility hint is updated before polling
        // starts or stops.
        super.setUserVisibleHint(isVisibleToUser);
        try {
            // Each time the page becomes visible, new tasks are scheduled on the same timer. If
            // this runs before onCreateView has created the timer, schedule throws, the catch
            // below swallows it, and onViewCreated starts polling later instead.
            if (isVisibleToUser) {
                Log.e("tag", "你看见我了,我在反控界面");
                queryAIO = new QueryAIO();
                queryOnline = new QueryOnline();
                queryAC = new QueryAC();
                timer.schedule(queryAC, 0, 5000);
                timer.schedule(queryAIO, 0, 5000);
                timer.schedule(queryOnline, 0, 15000);
            } else {
                Log.e("tag", "你看不见我啊,我在反控界面");
                // Keeps a pending message from this page from staying on screen over another page.
                if(toast!=null)
                {
                    toast.cancel();
                }
                // cancel stops future runs only; a run already in progress still finishes and
                // posts its message to the handler.
                if (queryAIO!=null&&queryOnline!=null)
                {
                    queryAC.cancel();
                    queryAIO.cancel();
                    queryOnline.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deserializes the cached permission record. When its error_code is "0", the ten flags are
     * copied from the first result entry. Any other code sets every flag to "2", so the lock,
     * find-car and window buttons show the device-fault dialog. A missing cache or an empty result
     * list throws, and the exception is caught, leaving the flags at their earlier values.
     */
    private void initPermission() {
        try {
            Log.e("tag","userpermission获取的本地缓存："+util.getCache("permission", getActivity(), "USER_PERMISSION"));
            userPermission = util.deserialize(util.getCache("permission", getActivity(), "USER_PERMISSION"));
            if (userPermission.getError_code().equals("0")) {
                CAN_CENTROL_LOCK = userPermission.getResult().get(0).getCENTRAL_LOCK();
                CAN_ENGINE = userPermission.getResult().get(0).getENGINE();
                CAN_AC = userPermission.getResult().get(0).getAC();
                CAN_AC_PM = userPermission.getResult().get(0).getAC_PM();
                CAN_AC_SEAT = userPermission.getResult().get(0).getAC_SEAT();
                CAN_WINDOW_UP = userPermission.getResult().get(0).getWINDOW_UP();
                CAN_WINDOW_DOWN = userPermission.getResult().get(0).getWINDOW_DOWN();
                CAN_TRACKING = userPermission.getResult().get(0).getTRACKING();
                CAN_TRUNK_OPEN = userPermission.getResult().get(0).getTRUNK_OPEN();
                CAN_TRUNK_CLOSE = userPermission.getResult().get(0).getTRUNK_CLOSE();
            } else {
                CAN_CENTROL_LOCK = "2";
                CAN_ENGINE = "2";
                CAN_AC = "2";
                CAN_AC_PM = "2";
                CAN_AC_SEAT = "2";
                CAN_WINDOW_UP = "2";
                CAN_WINDOW_DOWN = "2";
                CAN_TRACKING = "2";
                CAN_TRUNK_OPEN = "2";
                CAN_TRUNK_CLOSE = "2";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void init() {
        // Asset fonts are loaded from the activity's AssetManager, which is why getActivity must
        // be non-null here.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "font/DS-DIGI.TTF");
        spinKitView = parentView.findViewById(R.id.rc_spin_kit);
        animotionText = parentView.findViewById(R.id.rc_animotion_text);
        maxHotBtn = parentView.findViewById(R.id.ac_control_max_hot);
        maxCoolBtn = parentView.findViewById(R.id.ac_control_max_cool);
        closeAcBtn = parentView.findViewById(R.id.ac_control_close_ac);
        centrolLockBtn = parentView.findViewById(R.id.rc_control_centrol_clock);
        findCarBtn = parentView.findViewById(R.id.rc_control_find_car);
        closeWindowBtn = parentView.findViewById(R.id.rc_control_window);
        acModel = parentView.findViewById(R.id.ac_control_acstate_model);
        acTemp = parentView.findViewById(R.id.ac_control_acstate_temps);
        acState = parentView.findViewById(R.id.ac_control_acstate_ac_state);
        centrolLockModel = parentView.findViewById(R.id.rc_control_centrol_clock_state);
        findCarModel = parentView.findViewById(R.id.rc_control_find_car_state);
        windowModel = parentView.findViewById(R.id.rc_control_window_state);
        // All six buttons share this fragment's onClick, which switches on the view id.
        maxHotBtn.setOnClickListener(this);
        maxCoolBtn.setOnClickListener(this);
        centrolLockBtn.setOnClickListener(this);
        findCarBtn.setOnClickListener(this);
        closeWindowBtn.setOnClickListener(this);
        closeAcBtn.setOnClickListener(this);
    }

    /**
     * Runs on the timer thread every 15 s and posts the blocking GET result as message code 0. If
     * the request throws, no message is sent, and IS_ONLINE keeps its last value.
     */
    private class QueryOnline extends TimerTask {
        public void run() {
            Message message = new Message();
            try {
                // Rebuilt on every run and written from the timer thread, so the latest token and
                // sid fields are used.
                ONLINE_PARAMETER = "token=" + token + "&appid=" + appid + "&sid=" + sid;
                Log.e("tag", "QUERY_ONLINE：" + QUERY_ONLINE);
                // The result may be null; handler case 0 checks for that before parsing.
                message.obj = connectionUtil.Get(QUERY_ONLINE + ONLINE_PARAMETER);
                message.what = 0;
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the vehicle status reply as message code 1 every 5 s. Handler case 1 has no null
     * check, so a null result throws inside its try and leaves the views unchanged.
     */
    private class QueryAIO extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            // Starts with "&", and is appended right after the "aio?" of Query_AIO.
            parameter = "&appid=" + appid + "&token=" + token + "&sid=" + sid;
            try {
                message.what = 1;
                Log.e("tag", "Query_AIO：" + Query_AIO);
                message.obj = connectionUtil.Get(Query_AIO + parameter);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the AC state reply as message code 2 every 5 s. A failed GET sends nothing.
     */
    private class QueryAC extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            QUERY_AC_PARAMETER = "token=" + token + "&appid=" + appid + "&sid=" + sid;
            Log.e("tag", "空调查询：" + QUERY_AC_STATE);
            try {
                message.what = 2;
                message.obj = connectionUtil.Get(QUERY_AC_STATE + QUERY_AC_PARAMETER);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Uses the last online poll result. While the car reports 0, every button opens the
        // wake-up dialog instead of running its own command.
        if (IS_ONLINE == 0) {
            doWake();
        } else if (IS_ONLINE == 1) {
            switch (view.getId()) {
                case R.id.ac_control_max_hot: {
                    // CONTROL_TYPE is one cooldown shared by max heat, max cool, AC off and lock.
                    // It is cleared before sending and set back to 1 by setControlType 5 s later,
                    // so a second tap on any of them in that window only shows the "do not operate
                    // frequently" toast.
                    if (CONTROL_TYPE == 1) {
                        try {
                            CONTROL_TYPE = 0;
                            setControlType();
                            // For example, this posts cmd=3 to Control_Url + "acmode?", and the
                            // reply comes back as message code 3.
                            postService(AC_MODEL, 3, 3);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast("请不要频繁操作");
                    }
                }
                break;
                case R.id.ac_control_max_cool: {
                    if (CONTROL_TYPE == 1) {
                        try {
                            CONTROL_TYPE = 0;
                            setControlType();
                            postService(AC_MODEL, 2, 4);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        showToast("请不要频繁操作");
                    }
                }
                break;
                case R.id.ac_control_close_ac: {
                    try {
                        if (CONTROL_TYPE == 1) {
                            try {
                                CONTROL_TYPE = 0;
                                setControlType();
                                postService(AC_MODEL, 15, 8);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast("请不要频繁操作");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case R.id.rc_control_centrol_clock: {
                    try {
                        if (CONTROL_TYPE == 1) {
                            // The lock uses three permission outcomes: "0" shows the not-supported
                            // dialog, "1" sends the command, and anything else shows the
                            // device-fault dialog. Only the "1" branch starts the cooldown.
                            if (CAN_CENTROL_LOCK.equals("0")) {
                                MaterialDialog mdButtons = new MaterialDialog.Builder(getActivity())
                                        .content("您的爱车不支持中控落锁功能")
                                        .negativeText("知道了")
                                        .negativeColor(Color.rgb(6, 174, 255))
                                        .show();
                            } else if (CAN_CENTROL_LOCK.equals("1")) {
                                CONTROL_TYPE = 0;
                                setControlType();
                                postService("ctrllock?", 2, 5);
                            } else {
                                MaterialDialog mdButtons = new MaterialDialog.Builder(getActivity())
                                        .title("提示")
                                        .content("您好，设备故障，系统正在为您排查")
                                        .negativeText("知道了")
                                        .negativeColor(Color.rgb(6, 174, 255))
                                        .show();
                            }
                        } else {
                            showToast("请不要频繁操作");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case R.id.rc_control_find_car: {
                    try {
                        // Find car has no cooldown flag, so every tap with permission "1" sends
                        // another tracking request.
                        if (CAN_TRACKING.equals("1")) {
                            postService("tracking?", 1, 6);
                        } else if (CAN_TRACKING.equals("0")) {
                            MaterialDialog mdButtons = new MaterialDialog.Builder(getActivity())
                                    .title("您好")
                                    .content("亲！您的车型不支持一键寻车操作")
                                    .negativeText("知道了")
                                    .negativeColor(Color.rgb(6, 174, 255))
                                    .show();
                        } else {
                            MaterialDialog mdButtons = new MaterialDialog.Builder(getActivity())
                                    .title("您好")
                                    .content("您好，设备故障，系统正在为您排查")
                                    .negativeText("知道了")
                                    .negativeColor(Color.rgb(6, 174, 255))
                                    .show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case R.id.rc_control_window: {
                    try {
                        // The window has its own 15 s cooldown, separate from CONTROL_TYPE, so a
                        // window command can be sent while the other controls are cooling down.
                        if (WINDOW_TYPE == 1) {
                            if (CAN_WINDOW_UP.equals("1")) {
                                // The flag is cleared only after postService returns. Both steps
                                // run on the UI thread, so no second tap can get between them.
                                postService("window?", 1, 7);
                                WINDOW_TYPE = 0;
                                setWindowType();
                            } else if (CAN_WINDOW_UP.equals("0")) {
                                MaterialDialog mdButtons = new MaterialDialog.Builder(getActivity())
                                        .content("很抱歉，您的爱车不支持升起车窗")
                                        .positiveText("知道了")
                                        .positiveColor(Color.rgb(6, 174, 255))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            // The callback does nothing; the button only closes
                                            // the dialog.
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            }
                                        })
                                        .show();
                            } else {
                                MaterialDialog mdButtons = new MaterialDialog.Builder(getActivity())
                                        .title("提示")
                                        .content("您好，设备故障，系统正在为您排查")
                                        .negativeText("知道了")
                                        .negativeColor(Color.rgb(6, 174, 255))
                                        .show();
                            }
                        } else {
                            showToast("请不要频繁操作车窗，等待车窗动作完成");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Sends a remote-control command on a new thread and shows the busy spinner. `cmd` goes into
     * the request as `cmd=`, and `what` is the message code the reply is delivered under. The
     * callers use these pairs: max heat `acmode?` cmd 3 → 3, max cool `acmode?` cmd 2 → 4, AC off
     * `acmode?` cmd 15 → 8, lock `ctrllock?` cmd 2 → 5, find car `tracking?` cmd 1 → 6, window
     * `window?` cmd 1 → 7.
     */
    private void postService(String model, Integer cmd, Integer what) {
        // Shows the spinner with the remote-control label before the request starts. Each reply
        // code 3 to 8, and the 0x195 failure, hides it again.
        setAnimotion(1, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message message = new Message();
                    // For example, the AC-off tap gives "cmd=15&token=…&appid=…&sid=…", posted as
                    // the body to Control_Url + "acmode?".
                    String CONTROL_PARAMETER = "cmd=" + String.valueOf(cmd) + "&token=" + token + "&appid=" + appid + "&sid=" + sid;
                    Log.e("tag", "RC:" + Control_Url + model);
                    Log.e("tag", "RC:" + String.valueOf(what));
                    // Post blocks this worker thread. A null result still produces a message, and
                    // the handler then only hides the spinner.
                    message.obj = connectionUtil.Post(Control_Url + model, CONTROL_PARAMETER);
                    message.what = what;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A new Message is built because the one above may already have been sent
                    // before the exception was thrown.
                    Message message = new Message();
                    message.what = 0x195;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    // Re-enables the window button after the window has had time to move
    private void setWindowType() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Until this sleep ends, window taps show the wait toast. An interrupt skips
                    // the reset and leaves WINDOW_TYPE at 0.
                    Thread.sleep(15000);
                    WINDOW_TYPE = 1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Re-enables the control buttons after a short cooldown
    public void setControlType() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // CONTROL_TYPE is written from this background thread and read by onClick on
                    // the UI thread. An interrupt leaves it at 0.
                    Thread.sleep(5000);
                    CONTROL_TYPE = 1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The dialog appears only when no wake-up is in flight. Pressing "wake" shows the spinner with
     * the wake-up label, sets IS_ONWAKE, and posts to WAKE_UP on a worker thread, replying with
     * code 10 or, on an exception, 0x194. Closing the dialog any other way leaves IS_ONWAKE at 0,
     * so the next tap shows it again.
     */
    private void doWake() {
        if (IS_ONWAKE == 0) {
            MaterialDialog mdButtons = new MaterialDialog.Builder(getActivity())
                    .title("您的爱车处于休眠状态，请唤醒")
                    .positiveText("唤醒")
                    .positiveColor(Color.rgb(6, 174, 255))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            setAnimotion(0, 1);
                            IS_ONWAKE = 1;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Message message = new Message();
                                        // Begins with "&" like the AIO query string, and is sent
                                        // as the POST body to WAKE_UP.
                                        String parameters = "&token=" + token + "&appid=" + appid + "&sid=" + sid;
                                        Log.e("tag", "唤醒设备的地址：" + WAKE_UP);
                                        message.obj = connectionUtil.Post(WAKE_UP, parameters);
                                        message.what = 10;
                                        handler.sendMessage(message);
                                    } catch (Exception e) {
                                        Message message = new Message();
                                        message.what = 0x194;
                                        handler.sendMessage(message);
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    })
                    .show();
        }
    }

    /**
     * `tag` picks the label text (0 wake-up, 1 remote control) and `show` hides the spinner on 0
     * and shows it otherwise. The text changes only when visibility actually flips. For example,
     * calling (1, 1) while the spinner is already visible leaves the wake-up text in place.
     */
    private void setAnimotion(Integer tag, Integer show) {
        if (tag == 0) {
            if (show == 0) {
                // The visibility check makes repeated calls harmless. The handler's control cases
                // call this twice in a row, and the second call finds the spinner already GONE and
                // does nothing.
                if (spinKitView.getVisibility() == View.VISIBLE) {
                    animotionText.setText(R.string.rc_page_animotion_text_wakeup);
                    spinKitView.setVisibility(View.GONE);
                }

            } else {
                if (spinKitView.getVisibility() == View.GONE) {
                    animotionText.setText(R.string.rc_page_animotion_text_wakeup);
                    spinKitView.setVisibility(View.VISIBLE);
                }

            }
        } else if (tag == 1) {
            if (show == 0) {
                if (spinKitView.getVisibility() == View.VISIBLE) {
                    animotionText.setText(R.string.rc_page_animotion_text_rc);
                    spinKitView.setVisibility(View.GONE);
                }

            } else {
                if (spinKitView.getVisibility() == View.GONE) {
                    animotionText.setText(R.string.rc_page_animotion_text_rc);
                    spinKitView.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Gets every reply from the timer tasks and request threads and applies it to the views. This
     * Handler is bound to the looper of the thread that created the fragment. Codes: 0 online
     * state, 1 vehicle status, 2 AC state, 3–8 control replies, 10 wake-up reply, 0x194 wake-up
     * failure, 0x195 control failure.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0: {
                    try {
                        // A null reply leaves IS_ONLINE unchanged, so the buttons keep their
                        // current behaviour.
                        if (msg.obj != null) {
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            ONLINE_ERROR_CODE = jsonObject.getString("error_code");
                            if (ONLINE_ERROR_CODE.equals("0")) {
                                // For example, a reply with error_code "0" and result
                                // [{"isonline":"0"}] sets IS_ONLINE to 0, and the next tap opens
                                // the wake-up dialog. A non-numeric value throws
                                // NumberFormatException, which is caught, leaving the old state.
                                IS_ONLINE = Integer.parseInt(jsonObject.getJSONArray("result").getJSONObject(0).getString("isonline"));
                            } else if (ONLINE_ERROR_CODE.equals("1019")) {
                                showToast("您等操作权限超时，请重新登录获取");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 1:
                    try {
                        // A null msg.obj throws NullPointerException here, which is caught,
                        // leaving the three status views as they were.
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        if (jsonObject.getString("error_code").equals("0")) {
                            aio = gson.fromJson(msg.obj.toString(), AIO.class);
                            // util.getState turns the raw code into display text, using the second
                            // argument to pick the kind of state.
                            centrolLockModel.setText(util.getState(aio.getResult().get(0).getIscentrallock(), "CLOCK_UNCLOCK"));
                            // Always shows the fixed "not in find-car state" text; the reply has
                            // no field read for it.
                            findCarModel.setText("非寻车状态");
                            // iswindowopen is a comma-separated list, and only its first element
                            // is shown. For example, "1,0,0,0" is looked up as "1".
                            windowModel.setText(util.getState(aio.getResult().get(0).getIswindowopen().split(",")[0], "OPEN_CLOSE"));
                        } else {
                            centrolLockModel.setText("---");
                            findCarModel.setText("---");
                            windowModel.setText("---");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 2: {
                    if (msg.obj != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(msg.obj.toString());
                            if (jsonObject.getString("error_code").equals("0")) {
                                acBean = gson.fromJson(msg.obj.toString(), Acstate.class);
                                // Shows the AC mode and on/off state as text mapped by
                                // util.getState, and the temperature string as received.
                                acModel.setText("空调模式：" + util.getState(acBean.getResult().get(0).getAcmode(), "AC_MODEL"));
                                acTemp.setText(acBean.getResult().get(0).getActemp());
                                acState.setText("空调状态：" + util.getState(acBean.getResult().get(0).getAcstate(), "OPEN_CLOSE"));
                                acTemp.setTypeface(typeface);
                            } else if (jsonObject.getString("error_code").equals("1009")) {
                                showToast("您的身份验证超时，请重新登录");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

                case 3: {
                    try {
                        // Cases 3 to 8 share the same steps and differ only in their log text.
                        // setAnimotion(0, 0) hides the spinner whatever label it showed, so a null
                        // reply still ends the busy state, but no toast appears.
                        setAnimotion(0, 0);
                        if (msg.obj != null) {
                            setAnimotion(0, 0);
                            Log.e("tag", msg.obj.toString());
                            jsonObject = new JSONObject(msg.obj.toString());
                            error_code = jsonObject.getString("error_code");
                            // Tip turns the reply's error_code into the user message.
                            Tip(error_code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 4: {
                    try {
                        setAnimotion(0, 0);
                        if (msg.obj != null) {
                            setAnimotion(0, 0);
                            Log.e("tag", msg.obj.toString());
                            jsonObject = new JSONObject(msg.obj.toString());
                            error_code = jsonObject.getString("error_code");
                            Tip(error_code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 5: {
                    try {
                        setAnimotion(0, 0);
                        if (msg.obj != null) {
                            setAnimotion(0, 0);
                            Log.e("tag", msg.obj.toString());
                            jsonObject = new JSONObject(msg.obj.toString());
                            error_code = jsonObject.getString("error_code");
                            Tip(error_code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 6: {
                    try {
                        setAnimotion(0, 0);
                        if (msg.obj != null) {
                            setAnimotion(0, 0);
                            Log.e("tag", msg.obj.toString());
                            jsonObject = new JSONObject(msg.obj.toString());
                            error_code = jsonObject.getString("error_code");
                            Tip(error_code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
                break;

                case 7: {
                    try {
                        setAnimotion(0, 0);
                        if (msg.obj != null) {
                            setAnimotion(0, 0);
                            Log.e("tag", "一键寻车" + msg.obj.toString());
                            jsonObject = new JSONObject(msg.obj.toString());
                            error_code = jsonObject.getString("error_code");
                            Tip(error_code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 8: {
                    try {
                        setAnimotion(0, 0);
                        if (msg.obj != null) {
                            setAnimotion(0, 0);
                            Log.e("tag", "空调关闭" + msg.obj.toString());
                            jsonObject = new JSONObject(msg.obj.toString());
                            error_code = jsonObject.getString("error_code");
                            Tip(error_code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 9:
                case 10: {
                    try {
                        // Clearing IS_ONWAKE lets doWake show the wake-up dialog again on the next
                        // click while the car is still offline.
                        IS_ONWAKE = 0;
                        setAnimotion(0, 0);
                        if (msg.obj != null) {
                            setAnimotion(0, 0);
                            Log.e("tag", "唤醒" + msg.obj.toString());
                            jsonObject = new JSONObject(msg.obj.toString());
                            error_code = jsonObject.getString("error_code");
                            // A wake-up reply only shows a toast. IS_ONLINE changes when the next
                            // online poll reports it, up to 15 s later, so taps until then still
                            // go to doWake.
                            Tip(error_code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 0x194: {
                    try {
                        IS_ONWAKE = 0;
                        // Hides the spinner after a wake-up exception and asks the user to tap
                        // again. IS_ONWAKE has already been reset, so the next tap reopens the
                        // dialog.
                        setAnimotion(1, 0);
                        showToast("未能成功唤醒，请点击任意按钮 重新唤醒");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                // Sent by postService when its request throws.
                case 0x195: {
                    // Hides the spinner after a failed control request. The CONTROL_TYPE and
                    // WINDOW_TYPE cooldowns still run to their end.
                    setAnimotion(1, 0);
                    showToast("操作未成功，请稍候再试！");
                }
                break;
            }
            // The base Handler implementation is called after the switch for every code, including
            // ones no case handles.
            super.handleMessage(msg);
        }
    };

    /**
     * Codes handled: "0" success, 1010 try again later, 1017 remote control not allowed, 1018
     * device not powered, 2000 wake-up failed. Any other code is shown with its value, e.g. "5000"
     * gives the unknown-error toast ending in 5000.
     */
    public void Tip(String error_code) {
        if (error_code.equals("0")) {
            showToast("操作成功！");
        } else if (error_code.equals("1010")) {
            showToast("操作未成功，请稍候再试！");
        } else if (error_code.equals("1017")) {
            showToast("禁止操作，请确认车子是否允许反控!");
        } else if (error_code.equals("1018")) {
            showToast("设备未上电，请上电后再操作!");
        } else if (error_code.equals("2000")) {
            showToast("未能成功唤醒您的爱车，请稍后重试");
        } else showToast("出现未知错误，错误码：" + error_code);
    }

    /**
     * Uses the activity stored in onAttach as the context. Any exception while building or showing
     * the toast is caught, so a message from a detached page does not crash.
     */
    public void showToast(String text) {
        try {
            if (toast == null) {
                // Created on first use only. Later calls change the text and duration of the same
                // Toast, then show it again.
                toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
            } else {
                toast.setText(text);
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops all three polling tasks and their timer's thread once the view is gone, so that later
     * replies do not try to update released views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // queryAC has its own null check because the first check covers only the other two tasks.
        if (queryAIO!=null&&queryOnline!=null)
        {

            queryAIO.cancel();
            queryOnline.cancel();
        }
        if (queryAC != null) {
            queryAC.cancel();
        }
        // Ends the timer's thread. A cancelled Timer cannot schedule again, which is why
        // onCreateView creates a new one.
        timer.cancel();
    }
}
