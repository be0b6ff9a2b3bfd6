/*
 * Adapts a list of StateItem objects to a spinner. ArrayAdapter inflates or reuses each row, then
 * both the closed view and the drop-down view overwrite the row's text with the state's name, so
 * StateItem needs no toString. The row layout must be a single TextView, since both views are cast
 * to one.
 */
package com.allmodulelib.AdapterLib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allmodulelib.BeansLib.StateItem;

import java.util.ArrayList;

/** A spinner adapter of states, showing each state's name in the given row layout (a TextView). */
public class StateSpinnerAdapter extends ArrayAdapter<StateItem> {
    public StateSpinnerAdapter(Context context, int layout, ArrayList<StateItem> states) {
        super(context, layout, states);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getStateName());
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getDropDownView(position, convertView, parent);
        row.setText(getItem(position).getStateName());
        return row;
    }
}
