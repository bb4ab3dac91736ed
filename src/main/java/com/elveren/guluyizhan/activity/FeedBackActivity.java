/*
 * Lets a user pick a feedback category and send a text description. onCreate reads sid, token and
 * mobile from the cache, init shows a spinner, and getFeedBackClass fetches the categories on a
 * worker thread. The handler on the main thread parses the reply into two parallel lists and shows
 * them in a list. Choosing a row records its id and swaps the list page for the text page, where
 * the confirm button posts the encoded text on another thread; the handler then reacts to the
 * reply. BACK_TO, set from which page is visible, decides whether back leaves for OperateActivity
 * or returns to the list.
 */
package com.elveren.guluyizhan.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.util.ConnectionUtil;
import com.elveren.guluyizhan.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedBackActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Both URLs end in '?' so query strings can be appended directly. Categories are fetched with
     * GET and feedback is sent with POST.
     */
    private String FeedBack_Class_URL = GlobalParameter.Base_URL + "gulu/feedbackclass?";
    private String FeedBack_URL = GlobalParameter.Base_URL + "gulu/feedback?";
    private View pageOne;
    private View pageTwo;
    private EditText feedback_content;
    private ListView feedback_class;
    private Button feedback_page_confirm_btn;
    private ImageView Back;
    private TextView textView;
    private Intent intent;
    /**
     * 0 means back leaves for OperateActivity; 1 means back returns from the text page to the
     * category list (see startActivity).
     */
    private Integer BACK_TO = 0;
    private String appid = "100000";
    private String token = "";
    private String mobile = "";
    private String sid;
    /**
     * Set by onItemClick to the id of the chosen row and sent as clsid.
     */
    private String cls_id = "";
    private String topic = "";
    private String summary = "";
    private ConnectionUtil connectionUtil;
    private Utils utils;
    private String parameter;
    /**
     * Both lists are filled in the same loop, so index i in FeedbackClassID and FeedbackClassName
     * describes the same category, and the list rows follow the same indexes.
     */
    private List<String> FeedbackClassID;
    private List<String> FeedbackClassName;
    private JSONObject jsonObject;
    /**
     * The category thread writes this field; each submit thread fills a Message of its own.
     */
    private Message message;
    private TextView problem;
    private ProgressDialog pd;//加载框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        connectionUtil = new ConnectionUtil();
        utils = new Utils();
        // Read once here and reused by both the category request and the submit request.
        sid = utils.getCache("sid", FeedBackActivity.this, "SID_MOBILE_TOKEN");
        token = utils.getCache("token", FeedBackActivity.this, "SID_MOBILE_TOKEN");
        mobile = utils.getCache("mobile", FeedBackActivity.this, "SID_MOBILE_TOKEN");
        init();

        // The spinner shown in init stays up until this request's reply or failure comes back.
        getFeedBackClass();
    }

    private void init() {
        pd = new ProgressDialog(FeedBackActivity.this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        pageOne = findViewById(R.id.feedback_activity_step_one);
        pageTwo = findViewById(R.id.feedback_activity_step_two);

        feedback_class = pageOne.findViewById(R.id.feedback_class);

        feedback_content = pageTwo.findViewById(R.id.feedback_content);
        feedback_page_confirm_btn = pageTwo.findViewById(R.id.feedback_page_confirm_btn);
        problem = findViewById(R.id.feedback_page_problem);

        Back = findViewById(R.id.feedback_activity_back);


        feedback_page_confirm_btn.setOnClickListener(this);
        Back.setOnClickListener(this);

        // Dismissed by the category handler, whatever the reply.
        pd.show();
    }

    @Override
    public void onClick(View v) {
        // Empty text only shows a toast; no request is sent.
        if (v == feedback_page_confirm_btn) {
            if (TextUtils.isEmpty(feedback_content.getText().toString())) {
                Toast.makeText(FeedBackActivity.this, "请描述你的问题！", Toast.LENGTH_SHORT).show();
            } else {
                // topic is always sent empty; only summary carries the user's text.
                topic = "";
                summary = feedback_content.getText().toString();
                //发布用户反馈信息的解析（需要将topic和summary用base64加密后，在转百分号编码后再传输）
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        try {
                            // topic and summary are each Base64-encoded and then percent-encoded.
                            // For example, summary "hi" becomes "aGk=\n" with Base64.DEFAULT, then
                            // "aGk%3D%0A" after URLEncoder.
                            String parameter = "token=" + token + "&appid=" + appid + "&sid=" + sid + "&mobile=" + mobile + "&clsid=" + cls_id
                                    + "&topic=" +
                                    URLEncoder.encode(Base64.encodeToString(topic.getBytes(), Base64.DEFAULT), "UTF-8")
                                    + "&summary=" + URLEncoder.encode(Base64.encodeToString(summary.getBytes(), Base64.DEFAULT), "UTF-8");
                            // Runs off the main thread, and the reply goes to the handler as what
                            // 1. If Post throws, the exception is only printed and no message is
                            // sent, so the user sees no toast for this submit.
                            message.obj = connectionUtil.Post(FeedBack_URL, parameter);
                            Log.e("tag", "用户反馈请求：" + FeedBack_URL);
                            message.what = 1;
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else if (v == Back) {
            // If page one is visible, back leaves the screen; otherwise it returns to the category
            // list.
            if (pageOne.getVisibility() == View.VISIBLE) {
                BACK_TO = 0;
            } else {
                BACK_TO = 1;
            }
            startActivity();
        }
    }

    //获取用户反馈分类
    public void getFeedBackClass() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                message = new Message();
                // parameter is a field, and it is written here on the worker thread.
                parameter = "appid=" + appid + "&token=" + token + "&mobile=" + mobile;
                try {
                    message.obj = connectionUtil.Get(FeedBack_Class_URL + parameter);
                    message.what = 2;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    // The catch also posts what 2. If Get threw, obj is left null and the handler
                    // shows the failed-fetch toast.
                    message.what = 2;
                    handler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void showListView() {
        feedback_class.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        feedback_class.setOnItemClickListener(FeedBackActivity.this);
        // The adapter reads the FeedbackClassName field on every call rather than a copy. A fresh
        // adapter is set after each successful fetch.
        feedback_class.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return FeedbackClassName.size();
            }

            @Override
            public Object getItem(int position) {
                return FeedbackClassName.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row inflates the item layout and stores its TextView as the tag. A
                // recycled row takes the TextView back from its tag, so findViewById runs only
                // once per row view.
                if (convertView == null) {
                    convertView = LayoutInflater.from(FeedBackActivity.this).inflate(R.layout.layout_feedback_list_item, parent, false);
                    textView = convertView.findViewById(R.id.feedback_item_text);
                    convertView.setTag(textView);
                } else {
                    textView = (TextView) convertView.getTag();
                }
                textView.setText(FeedbackClassName.get(position));
                return convertView;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes both lists alike, so the id and the shown name belong to the same
        // category.
        cls_id = FeedbackClassID.get(position);
        problem.setText(FeedbackClassName.get(position));
        Log.e("tag", "获取用户反馈分类的ID:" + cls_id);
        // Switching to page two sets BACK_TO to 1, so a later back returns to this list.
        if (pageTwo.getVisibility() == View.GONE) {
            BACK_TO = 1;
            pageTwo.setVisibility(View.VISIBLE);
            pageOne.setVisibility(View.GONE);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 is the submit reply. error_code "0" thanks the user and leaves the screen
            // with BACK_TO 0. Any other code or a null reply shows the failure toast, and
            // unparsable JSON is only printed.
            if (msg.what == 1) {
                if (msg.obj != null) {
                    Log.e("tag", "用户反馈的msg:" + msg.obj.toString());
                    try {
                        jsonObject = new JSONObject(msg.obj.toString());
                        FEEDBACK_POST_ERROR_CODE = jsonObject.getString("error_code");
                        if (FEEDBACK_POST_ERROR_CODE.equals("0")) {//如果错误码为0
                            Toast.makeText(FeedBackActivity.this, "成功提交，谢谢你的反馈，我们会尽快处理！", Toast.LENGTH_SHORT).show();
                            BACK_TO = 0;
                            startActivity();
                        } else {
                            Toast.makeText(FeedBackActivity.this, "用户反馈问题失败，请确认您的手机号以及反馈信息！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    Toast.makeText(FeedBackActivity.this, "用户反馈问题失败，请确认您的手机号以及反馈信息！", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 2) {
                Log.e("tag", "获取用户反馈分类的msg:" + msg.obj);
                pd.dismiss();
                // A null or empty reply counts as a failed fetch. A reply whose error_code is not
                // "0" is reported as an empty category list.
                if (msg.obj != null && msg.obj.toString().length() >= 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        if (jsonObject.getString("error_code").equals("0")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            FeedbackClassID = new ArrayList<>();
                            FeedbackClassName = new ArrayList<>();
                            // Each result entry needs an id and a Base64 clsname; for example,
                            // clsname "aGk=" decodes to "hi". A missing field throws into the
                            // catch below, so showListView is not called.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                FeedbackClassID.add(jsonArray.getJSONObject(i).getString("id"));
                                FeedbackClassName.add(new String(Base64.decode(jsonArray.getJSONObject(i).getString("clsname").getBytes(), Base64.DEFAULT)));
                            }
                            showListView();
                        } else {
                            Toast.makeText(getApplicationContext(), "获取用户反馈分类为空！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    Toast.makeText(FeedBackActivity.this, "获取用户反馈分类失败，请重新获取！", Toast.LENGTH_SHORT).show();
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Holds the error_code of the latest submit reply and is written only by the handler.
     */
    private String FEEDBACK_POST_ERROR_CODE = "";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Makes the same choice as the back arrow in onClick.
            if (pageOne.getVisibility() == View.VISIBLE) {
                BACK_TO = 0;
            } else {
                BACK_TO = 1;
            }
            startActivity();
        }
        // Returns false whatever the key, so the event is reported as not consumed here.
        return false;
    }

    /**
     * A BACK_TO value other than 0 or 1 does nothing. Returning to page one keeps cls_id and the
     * typed text as they were.
     */
    private void startActivity() {
        if (BACK_TO == 0) {
            intent = new Intent(FeedBackActivity.this, OperateActivity.class);
            intent.putExtra("DrawerLayout", "1");
            startActivity(intent);
            finish();
        } else if (BACK_TO == 1) {
            pageTwo.setVisibility(View.GONE);
            pageOne.setVisibility(View.VISIBLE);
        }
    }
}
