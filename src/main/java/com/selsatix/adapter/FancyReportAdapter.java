/*
 * Shows each FancyNumberBean as a two-line row: the mobile number, then one line joining its ANO,
 * operator name, MNP flag and amount.
 */
package com.selsatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allmodulelib.BeansLib.FancyNumberBean;
import com.selsatix.R;

import java.util.ArrayList;

/** The report's rows: the number, then its ANO, operator, MNP flag and price. */
public class FancyReportAdapter extends RecyclerView.Adapter<FancyReportAdapter.Row> {

    private final Context context;
    private final int layout;
    /**
     * Kept as given, not copied, so the caller's later changes show once it notifies the adapter.
     */
    private final ArrayList<FancyNumberBean> numbers;

    public FancyReportAdapter(Context context, int layout, ArrayList<FancyNumberBean> numbers) {
        this.context = context;
        this.layout = layout;
        this.numbers = numbers;
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView mobile, detail;

        Row(View view) {
            super(view);
            mobile = view.findViewById(R.id.report_mobile);
            detail = view.findViewById(R.id.report_detail);
        }
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but left unattached, since RecyclerView
        // attaches rows itself.
        return new Row(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        FancyNumberBean number = numbers.get(position);
        row.mobile.setText(number.getMobile());
        // The parts are joined with " | ": ANO 7, operator Alpha, MNP N and amount 99 give "ANO 7
        // | Alpha | MNP N | 99". A null field prints as null.
        row.detail.setText("ANO " + number.getAno() + " | " + number.getOperatorName() + " | MNP " + number.getMnp()
                + " | " + number.getAmount());
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }
}
