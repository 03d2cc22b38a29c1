/*
 * Shows one spinner row per entry of an array of drawable resource IDs, with that drawable placed
 * in an ImageView. getCount takes its size from the array, and getView builds the row for a
 * position.
 */
package com.peldatix.greenbook.safetyapp.spinners_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.peldatix.greenbook.safetyapp.R;

public class CustomSpinnerAdapter extends BaseAdapter{

    Context context;
    int drawables[];
    LayoutInflater inflter;

    public CustomSpinnerAdapter(Context applicationContext,int[] drawables) {
        this.context = applicationContext;
        this.drawables = drawables;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return drawables.length;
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
        view = inflter.inflate(R.layout.spinner_images_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.spinImageView);
        // Position i maps straight to drawables[i], so the spinner only asks for positions 0 to
        // length minus one.
        icon.setImageResource(drawables[i]);
        return view;
    }
}
