package com.nornenix.adpter

import android.content.Context
import android.widget.ArrayAdapter

/** A spinner adapter that shows each string in the text view of the row layout. */
class StateListAdapter(context: Context, layout: Int, textViewId: Int, items: List<String>) :
    ArrayAdapter<String>(context, layout, textViewId, items)
