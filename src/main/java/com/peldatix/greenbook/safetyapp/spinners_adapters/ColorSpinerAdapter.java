/*
 * Shows one spinner row per entry of an array of resource IDs, with that entry drawn as the
 * background of a TextView. getCount takes its size from the array, and getView builds the row for
 * a position.
 */
package com.peldatix.greenbook.safetyapp.spinners_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldatix.greenbook.safetyapp.R;

public class ColorSpinerAdapter extends BaseAdapter{

    Context context;
    int colors[];
    LayoutInflater inflter;

    public ColorSpinerAdapter(Context applicationContext,int[] colors) {
        this.context = applicationContext;
        this.colors = colors;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = inflter.inflate(R.layout.spinner_colors_item, null);
        TextView textView = (TextView) view.findViewById(R.id.colorTextView);
        // setBackgroundResource expects a resource ID, so each entry must be a color or drawable
        // resource, not a raw ARGB value.
        textView.setBackgroundResource(colors[i]);
        return view;
    }
}
