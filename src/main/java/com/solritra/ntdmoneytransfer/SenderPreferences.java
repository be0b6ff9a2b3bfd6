package com.solritra.ntdmoneytransfer;

import android.content.Context;

/** The NPP screen's sender preferences (the same file), with the customer number under the name this screen reads. */
public class SenderPreferences extends com.solritra.nppmoneytransfer.SenderPreferences {
    public static final String KEY_SENDER_ID = KEY_CUSTOMER_NO;

    public SenderPreferences(Context context) {
        super(context);
    }
}
