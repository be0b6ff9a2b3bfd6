package com.nornenix.adpter

import android.content.Context
import android.widget.ArrayAdapter

/** A spinner adapter: each item's text goes in the text view textViewId of the row layout. */
class StateListAdapter(context: Context, layout: Int, textViewId: Int, items: List<String>) :
    ArrayAdapter<String>(context, layout, textViewId, items)
