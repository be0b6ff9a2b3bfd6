package com.selsatix;

import android.app.Activity;
import android.os.Bundle;

import com.nornenix.NPHomePage;

/** The home screen under the name this package uses: hands its intent, flags and all, on to NPHomePage. */
public class HomePage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(getIntent().setClass(this, NPHomePage.class));
        finish();
    }
}
