/*
 * Fills an eight-cell grid of remote-control features, each cell with an icon, a title and a
 * status line. Status text comes from the first ResultBean of the snapshot last passed to refresh.
 * Utils.getState turns each raw field into display text, selected by a category key. Cells 0 and 4
 * get a gray fixed label in every branch. Without a snapshot, or when reading it throws, the other
 * cells show "---".
 */
package com.elveren.guluyizhan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.bean.AIO;
import com.elveren.guluyizhan.util.Utils;

public class RcAdapter extends BaseAdapter {
    private Context context;
    /**
     * Titles and images are parallel by position. titles.length is what getCount returns, so
     * images needs at least as many entries.
     */
    private String[] titles = {"空气净化", "空调", "车窗", "中控", "座椅加热", "后备箱", "远程启停", "寻车"};
    private int[] images = {R.mipmap.rc_item_01, R.mipmap.rc_item_02, R.mipmap.rc_item_03, R.mipmap.rc_item_04, R.mipmap.rc_item_05, R.mipmap.rc_item_06, R.mipmap.rc_item_07, R.mipmap.rc_item_08};
    /**
     * Latest status snapshot. It stays null until refresh is first called, and while null getView
     * takes the branch that shows no live values.
     */
    private AIO aio;
    private String token, sid;
    private Typeface typeFace;
    private Utils utils;

    public RcAdapter(Context context, Utils util) {
        this.context = context;
        this.utils = util;
    }

    /**
     * Replaces the snapshot that getView reads and asks the grid to redraw its cells.
     */
    public void refresh(AIO aios) {
        notifyDataSetChanged();
        this.aio = aios;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is available for reuse, so a new cell is inflated and
        // its three child views are cached in a holder tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.gridview_item, parent, false);
            holder.item_img = convertView.findViewById(R.id.rc_item_image);
            holder.item_title = convertView.findViewById(R.id.rc_item_title);
            holder.item_state = convertView.findViewById(R.id.rc_item_state);
            holder.item_state.setTypeface(typeFace);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception while reading the snapshot lands in the catch block. For example, a null
        // result list gives a NullPointerException and an empty one makes get(0) throw
        // IndexOutOfBoundsException.
        try {
            if (aio != null) {
                // Each data-backed case pairs one ResultBean field with a category key for
                // Utils.getState: 1 acmode with AC_MODEL, 2 iswindowmove with WINDOW_MOVE, 3
                // iscentrallock with CLOCK_UNCLOCK, 5 istrunkopen with OPEN_CLOSE, 6
                // isenginerunning with START_STOP.
                switch (position) {
                    case 0:
                        holder.item_img.setImageResource(images[position]);
                        holder.item_title.setText(titles[position]);
                        // Cell 0 reads no status field. It always gets the fixed label in gray,
                        // whether or not data is present.
                        holder.item_state.setText("（功能未开放）");
                        holder.item_state.setTextColor(Color.GRAY);
                        break;
                    case 1:
                        holder.item_img.setImageResource(images[position]);
                        holder.item_title.setText(titles[position]);
                        holder.item_state.setText(utils.getState(aio.getResult().get(0).getAcmode(), "AC_MODEL"));
                        break;
                    case 2:
                        holder.item_img.setImageResource(images[position]);
                        holder.item_title.setText(titles[position]);
                        holder.item_state.setText(utils.getState(aio.getResult().get(0).getIswindowmove(), "WINDOW_MOVE"));
                        break;
                    case 3:
                        holder.item_img.setImageResource(images[position]);
                        holder.item_title.setText(titles[position]);
                        holder.item_state.setText(utils.getState(aio.getResult().get(0).getIscentrallock(), "CLOCK_UNCLOCK"));
                        break;
                    case 4:
                        holder.item_img.setImageResource(images[position]);
                        holder.item_title.setText(titles[position]);
                        holder.item_state.setText("（功能未开放）");
                        holder.item_state.setTextColor(Color.GRAY);
                        break;
                    case 5:
                        holder.item_img.setImageResource(images[position]);
                        holder.item_title.setText(titles[position]);
                        holder.item_state.setText(utils.getState(aio.getResult().get(0).getIstrunkopen(), "OPEN_CLOSE"));
                        break;
                    case 6:
                        holder.item_img.setImageResource(images[position]);
                        holder.item_title.setText(titles[position]);
                        holder.item_state.setText(utils.getState(aio.getResult().get(0).getIsenginerunning(), "START_STOP"));
                        break;
                    case 7:
                        holder.item_img.setImageResource(images[position]);
                        holder.item_title.setText(titles[position]);
                        // Cell 7 has no status field, so its status line is blanked when data is
                        // present.
                        holder.item_state.setText("");
                        break;
                    default:
                        break;
                }
            } else {
                // No snapshot has arrived yet. The two fixed-label cells still get their gray
                // text, and every other cell shows "---" as an unknown status.
                if (position == 0) {
                    holder.item_img.setImageResource(images[position]);
                    holder.item_title.setText(titles[position]);
                    holder.item_state.setText("（功能未开放）");
                    holder.item_state.setTextColor(Color.GRAY);
                } else if (position == 4) {
                    holder.item_img.setImageResource(images[position]);
                    holder.item_title.setText(titles[position]);
                    holder.item_state.setText("（功能未开放）");
                    holder.item_state.setTextColor(Color.GRAY);
                } else {
                    holder.item_img.setImageResource(images[position]);
                    holder.item_title.setText(titles[position]);
                    holder.item_state.setText("---");
                }
            }
        } catch (Exception e) {
            // The fallback repeats the no-data rendering so that every cell still ends up with
            // icon, title and status. Otherwise a cell would be only partly updated when the
            // snapshot fails midway.
            e.printStackTrace();
            if (position == 0) {
                holder.item_img.setImageResource(images[position]);
                holder.item_title.setText(titles[position]);
                holder.item_state.setText("（功能未开放）");
                holder.item_state.setTextColor(Color.GRAY);
            } else if (position == 4) {
                holder.item_img.setImageResource(images[position]);
                holder.item_title.setText(titles[position]);
                holder.item_state.setText("（功能未开放）");
                holder.item_state.setTextColor(Color.GRAY);
            } else {
                holder.item_img.setImageResource(images[position]);
                holder.item_title.setText(titles[position]);
                holder.item_state.setText("---");
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView item_title;
        private ImageView item_img;
        private TextView item_state;
    }
}
