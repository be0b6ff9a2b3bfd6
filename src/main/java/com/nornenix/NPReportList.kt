/*
 * Builds its screen in code: a vertical layout holding one button, labelled from a string
 * resource, that starts NPAEPSReport with an explicit intent and no extras. Unlike the home page,
 * no scroll view wraps it.
 */
package com.nornenix

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/** The reports: a plain list whose button opens the AEPS report. */
class NPReportList : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        val aeps = Button(this)
        aeps.setText(R.string.npaeps_report)
        aeps.setOnClickListener { startActivity(Intent(this, NPAEPSReport::class.java)) }
        list.addView(aeps)
        setContentView(list)
    }
}
