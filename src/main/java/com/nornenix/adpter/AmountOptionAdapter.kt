/*
 * Shows each amount option as a named check box beside its value, and keeps the ticked values in
 * one list that outlives row recycling.
 */
package com.nornenix.adpter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.BeansLib.AmountOption
import com.nornenix.R

/** A bill's amount options, one check box each; every tick or untick reports the ticked values. */
class AmountOptionAdapter(
    private val listener: AmountSelectionListener,
    private val options: ArrayList<AmountOption>,
    private val rowLayout: Int
) : RecyclerView.Adapter<AmountOptionAdapter.Holder>() {
    /**
     * Values in tick order: ticking 100 then 50 gives [100, 50], and unticking 100 leaves [50].
     * Options sharing a value tick together on rebind.
     */
    private val selected = ArrayList<String>()

    class Holder(row: View) : RecyclerView.ViewHolder(row) {
        val check: CheckBox = row.findViewById(R.id.amtcheck)
        val value: TextView = row.findViewById(R.id.amtvalue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(rowLayout, parent, false))

    override fun getItemCount() = options.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val option = options[position]
        // Cleared first so that restoring a recycled holder's tick doesn't fire the previous
        // option's listener.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.text = option.amountName
        holder.check.isChecked = selected.contains(option.amountValue)
        holder.value.text = option.amountValue
        holder.check.setOnCheckedChangeListener { _, checked ->
            if (checked) selected.add(option.amountValue) else selected.remove(option.amountValue)
            // The listener gets a copy, so later ticks don't change a list it kept.
            listener.onAmountsSelected(ArrayList(selected))
        }
    }
}
