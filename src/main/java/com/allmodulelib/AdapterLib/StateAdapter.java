package com.allmodulelib.AdapterLib;

import android.content.Context;

import com.allmodulelib.BeansLib.StateItem;

import java.util.ArrayList;

/** StateSpinnerAdapter under the name the NTD screens use. */
public class StateAdapter extends StateSpinnerAdapter {
    public StateAdapter(Context context, int layout, ArrayList<StateItem> states) {
        super(context, layout, states);
    }
}
