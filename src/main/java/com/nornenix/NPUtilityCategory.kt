/*
 * Lists the billers of npbillerName; a tap starts NPUtilityDetails with that biller's id and name
 * and this screen's page name.
 */
package com.nornenix

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

/** The billers shipped in res/values; a tap opens the biller's form. */
class NPUtilityCategory : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent without a page name passes an empty one on.
        val pageName = intent.getStringExtra("pagenm") ?: ""
        val names = resources.getStringArray(R.array.npbillerName)
        val ids = resources.getStringArray(R.array.npbillerID)
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        list.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, NPUtilityDetails::class.java)
            // ids and names pair by index, so both arrays must hold the same billers in one order:
            // tapping row 2 sends ids[2] with names[2].
            intent.putExtra("serid", ids[position])
            intent.putExtra("sernm", names[position])
            intent.putExtra("pagenm", pageName)
            startActivity(intent)
        }
        setContentView(list)
    }
}
