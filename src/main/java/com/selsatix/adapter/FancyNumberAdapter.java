/*
 * Shows each FancyNumberBean of the list it is given as a row with its mobile number, operator
 * name and amount.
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

/** The numbers a search found: number, operator and price per row. */
public class FancyNumberAdapter extends RecyclerView.Adapter<FancyNumberAdapter.Row> {

    private final Context context;
    private final int layout;
    /**
     * This is the caller's list itself, not a copy, so rows follow its changes once the caller
     * notifies the adapter.
     */
    private final ArrayList<FancyNumberBean> numbers;

    public FancyNumberAdapter(Context context, int layout, ArrayList<FancyNumberBean> numbers) {
        this.context = context;
        this.layout = layout;
        this.numbers = numbers;
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView mobile, operator, amount;

        Row(View view) {
            super(view);
            // Looked up once per holder, so binding only sets text.
            mobile = view.findViewById(R.id.fancy_mobile);
            operator = view.findViewById(R.id.fancy_operator);
            amount = view.findViewById(R.id.fancy_amount);
        }
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches rows itself.
        return new Row(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // position comes from RecyclerView and stays below getItemCount.
        FancyNumberBean number = numbers.get(position);
        row.mobile.setText(number.getMobile());
        row.operator.setText(number.getOperatorName());
        row.amount.setText(number.getAmount());
    }

    @Override
    public int getItemCount() {
        // An empty list gives no rows.
        return numbers.size();
    }
}
