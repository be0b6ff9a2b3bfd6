package com.nornenix

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.BeansLib.AppInfo
import com.nornenix.adpter.TransactionAdapter

/** Lists the transactions that the report left in AppInfo; page_type ("aeps" or "matm") picks the rows' kind. */
class NPAepsrptlist : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = TransactionAdapter(AppInfo.getTransactionList(), this, intent.getStringExtra("page_type") ?: "aeps")
        setContentView(list)
    }
}
