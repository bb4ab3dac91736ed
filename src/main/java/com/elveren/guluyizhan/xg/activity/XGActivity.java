/*
 * Shows the push-message screen, whose only exit opens OperateActivity with the extra
 * "DrawerLayout" set to "1" and then finishes this screen. Tapping the Back image and pressing the
 * back key both lead to that exit.
 */
package com.elveren.guluyizhan.xg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.activity.OperateActivity;

/**
 * 推送消息
 */
public class XGActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView Back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xg);
        Back = findViewById(R.id.xg_activity_back);
        Back.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == Back) {
            startActivity();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity();
        }
        // Returning false reports every key as not consumed, including back after navigation has
        // already started.
        return false;
    }

    private void startActivity() {
        Intent intent = new Intent(XGActivity.this, OperateActivity.class);
        intent.putExtra("DrawerLayout", "1");
        startActivity(intent);
        // finish takes this screen off the stack, so backing out of OperateActivity does not
        // return here.
        finish();
    }
}
