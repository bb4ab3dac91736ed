/*
 * Supplies a fixed six-row navigation menu to a list view. Two parallel arrays hold each row's
 * label and icon, and getView fills a row from both arrays at the same index. Each row caches its
 * child views in a holder stored in its tag, so a recycled row skips the findViewById lookups.
 */
package com.elveren.guluyizhan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveren.guluyizhan.R;

public class NaviMenuAdapter extends BaseAdapter {
    private Context context;

    public NaviMenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Row labels. Entry i pairs with naviMenuIco[i], and this array's length is what getCount
     * returns, so the icon array must be at least as long.
     */
    private String[] naviMenuText = {
            "我的汉腾",
            "版本更新",
            "常见问题",
            "修改密码",
            "用户反馈",
            "切换账号"
    };

    private int[] naviMenuIco = {
            R.mipmap.navi_menu_main_userinfo,
            R.mipmap.navi_menu_main_update,
            R.mipmap.navi_menu_main_problem,
            R.mipmap.navi_menu_main_change_passward,
            R.mipmap.navi_menu_main_feedback,
            R.mipmap.navi_menu_main_change
    };

    @Override
    public int getCount() {
        return naviMenuText.length;
    }

    @Override
    public Object getItem(int position) {
        return naviMenuText[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means the list has no recycled row to offer. A new row is inflated
        // and its child views are cached in a holder tag; otherwise the holder stored earlier is
        // read back.
        if (convertView == null) {
            holder = new ViewHolder();
            // Passing parent with attachToRoot false lets the row's layout params resolve against
            // the list without adding the row, since the list adds it itself.
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.navi_menu_main_item,parent,false);
            holder.img = convertView.findViewById(R.id.navi_menu_ico);
            holder.tv = convertView.findViewById(R.id.navi_menu_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Icon and text are set on every call because a reused row still shows whichever position
        // it displayed before.
        holder.img.setImageResource(naviMenuIco[position]);
        holder.tv.setText(naviMenuText[position]);
        return convertView;
    }

    static class ViewHolder{
        private TextView tv;
        private ImageView img;
    }
}
