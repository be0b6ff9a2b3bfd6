// Stand-in for the Fino micro-ATM SDK's transaction screen, which drives the card device and which
// no registry serves. No card device is attached here, so it answers as the SDK does then: RESULT_OK
// with the "no device" error in ErrorDtls ("code|text").
package com.finopaytech.finosdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainTransactionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("ErrorDtls", "1001|Device not connected"));
        finish();
    }
}
