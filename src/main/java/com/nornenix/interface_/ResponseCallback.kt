package com.nornenix.interface_

import org.json.JSONObject

/** Receives the server's reply object of a request. */
interface ResponseCallback {
    fun onResponse(obj: JSONObject) {}
}
