/*
 * Shows the fancy-number results that FancyNumber last stored in the static FancyNumberBean report
 * list, using FancyReportAdapter in a vertical RecyclerView, with no network call of its own. The
 * back key closes an open drawer first, otherwise returns RESULT_OK. The options menu follows the
 * same level rule as FancyNumber.
 */
package com.selsatix;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allmodulelib.BasePage;
import com.allmodulelib.BeansLib.FancyNumberBean;
import com.allmodulelib.GlobalVariables;
import com.selsatix.CrashingReport.CrashReportHandler;
import com.selsatix.adapter.FancyReportAdapter;

public class FancyNumberReport extends BaseActivity {

RecyclerView reportList;

    @Override
    public void onBackPressed() {

        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // The result is set before super.onBackPressed finishes the activity, so a caller that
            // started this screen for a result receives RESULT_OK.
            this.setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fancy_list);

        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
        }

        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        bar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_fancynumber) + "</font>"));

         reportList = findViewById(R.id.listfancy);
        // The dialog is opened and closed within this same synchronous setup, before the adapter
        // is attached.
        BasePage.showProgressDialog(FancyNumberReport.this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        reportList.setLayoutManager(mLayoutManager);
        reportList.setItemAnimator(new DefaultItemAnimator());
        BasePage.closeProgressDialog();

        // The adapter receives the shared list itself. If no search has succeeded yet, the list is
        // empty and no rows appear.
        FancyReportAdapter adapter = new FancyReportAdapter(this, R.layout.fancy_report_custom_row,
                FancyNumberBean.getReportList());
        reportList.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Uses the same rule as FancyNumber: level at or above levelLimit selects menu_rt,
        // otherwise menu_signout.
        if (GlobalVariables.level >= GlobalVariables.levelLimit) {

            inflater.inflate(R.menu.menu_rt, menu);

        } else {
            inflater.inflate(R.menu.menu_signout, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_signout) {
            logout(this);
        } else if (id == R.id.action_recharge_status) {
            showRechargeStatus(this);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any progress dialog still showing when the screen leaves the foreground.
        BasePage.closeProgressDialog();
    }

}
