/*
 * Pages come from a list the caller supplies: the page at each position is that index of the list,
 * and the page count is the list size. The list is kept by reference, so later changes to it show
 * up here.
 */
package com.elveren.guluyizhan.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentsAdapter extends FragmentPagerAdapter {
    private Context context;
    private List<Fragment> list_fragment;

    public FragmentsAdapter(FragmentManager fm, Context context, List<Fragment> list_fragment) {
        super(fm);
        this.context = context;
        this.list_fragment = list_fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return list_fragment.get(position);
    }

    @Override
    public int getCount() {
        return list_fragment.size();
    }
}
