package com.nornenix.BeansLib

/** One amount a bill offers to pay (AMTOPT): its name and value. */
class AmountOption {
    var amountName = ""
    var amountValue = ""
}
