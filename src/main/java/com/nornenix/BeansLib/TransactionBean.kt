package com.nornenix.BeansLib

/**
 * One AEPS or micro-ATM transaction of the report. NPAEPSReport sets each value under the report's
 * field name and TransactionAdapter reads it under its own: one value, two names.
 */
class TransactionBean {
    var transactionId = ""
    var transactionDate = ""
    var transactionType = ""
    var uid = ""
    var mobileNo = ""
    var bankRefNo = ""
    var member = ""
    var serviceCharge = ""
    var availableBalance = ""
    // Set and read under one name each; fields, so that their setters below can take that name.
    @JvmField var bankName = ""
    @JvmField var amount = ""
    @JvmField var status = ""

    fun setTrnId(value: String) { transactionId = value }
    fun setTrnDate(value: String) { transactionDate = value }
    fun setTrnType(value: String) { transactionType = value }
    fun setUidVid(value: String) { uid = value }
    fun setCustMobile(value: String) { mobileNo = value }
    fun setBrNo(value: String) { bankRefNo = value }
    fun setFrName(value: String) { member = value }
    fun setCcf(value: String) { serviceCharge = value }
    fun setAbl(value: String) { availableBalance = value }
    fun setBankName(value: String) { bankName = value }
    fun setAmount(value: String) { amount = value }
    fun setStatus(value: String) { status = value }
}
