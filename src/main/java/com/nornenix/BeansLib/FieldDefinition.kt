package com.nornenix.BeansLib

/** One field of a biller's form as the field list describes it. */
class FieldDefinition {
    var fieldId = ""
    var fieldName = ""
    var fieldType = ""
    var maxLength = 0
    /** 1 when the field must be filled to verify the bill. */
    var ispf = 0
    /** 1 for the field that takes the bill amount. */
    var isaf = 0
    var isMandatory = false
}
