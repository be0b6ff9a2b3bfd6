/*
 * Fills a spinner with OperatorBean rows, writing each operator's name into spinner_text of the
 * given layout, for the closed spinner and its open list alike.
 */
package com.selsatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allmodulelib.BeansLib.OperatorBean;
import com.selsatix.R;

import java.util.ArrayList;

/** The spinner's rows: one operator's name each. */
public class OperatorAdapter extends ArrayAdapter<OperatorBean> {

    private final int layout;

    public OperatorAdapter(Context context, int layout, ArrayList<OperatorBean> operators, String type) {
        super(context, layout, operators);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; the lookup by id lets the layout hold more
        // than a lone TextView.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ((TextView) row.findViewById(R.id.spinner_text)).setText(getItem(position).getOperatorName());
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The open list uses the closed spinner's row.
        return getView(position, convertView, parent);
    }
}
