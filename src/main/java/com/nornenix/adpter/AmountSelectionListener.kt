package com.nornenix.adpter

/** Told the values of the ticked amount options, in the order they were ticked. */
interface AmountSelectionListener {
    fun onAmountsSelected(selectedAmounts: ArrayList<String>)
}
