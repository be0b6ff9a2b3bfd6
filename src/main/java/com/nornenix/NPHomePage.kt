/*
 * Builds the launcher in code with no layout file: a vertical list inside a scroll view, with one
 * button for each entry of the screens table. Each button shows the entry's string resource and
 * starts the paired activity with an explicit intent, so adding or removing a screen means editing
 * only that table.
 */
package com.nornenix

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity

/** The launcher: one button for each screen of the program. */
class NPHomePage : AppCompatActivity() {
    /**
     * Pairs of label resource and activity class, in the order the buttons appear. Every class
     * must be declared in the manifest for startActivity to reach it.
     */
    private val screens: List<Pair<Int, Class<*>>> = listOf(
        R.string.npbill_payment to NPUtilityCategory::class.java,
        R.string.npmatm_title to FinoMATM::class.java,
        R.string.npreports_title to NPReportList::class.java,
        R.string.npscreen_profile to NPEditeProfile::class.java,
        R.string.npp_screen to com.solritra.nppmoneytransfer.NPPMTSend::class.java,
        R.string.lbl_fancynumber to com.selsatix.FancyNumber::class.java,
        R.string.lbl_fancynumber_report to com.selsatix.FancyNumberReport::class.java,
        R.string.ntd_screen to com.solritra.ntdmoneytransfer.NTDMTSend::class.java,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        for ((label, screen) in screens) {
            val button = Button(this)
            button.setText(label)
            button.setOnClickListener { startActivity(Intent(this, screen)) }
            list.addView(button)
        }
        val scroll = ScrollView(this)
        scroll.addView(list)
        setContentView(scroll)
    }
}
