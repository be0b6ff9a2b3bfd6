/*
 * Lists the saved sender's recipients and calls into the hosting activity when a row is tapped,
 * when a pull asks for a reload, or when a delete request returns. A delete posts an NDB SOAP
 * request naming the sender's customer number and the recipient number. A zero STCODE hands the
 * screen the OTP reference, flow 1 and the OTP, while the row stays until the list is refilled.
 */
package com.solritra.nppmoneytransfer.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.allmodulelib.BasePage;
import com.allmodulelib.BeansLib.AppConfig;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.solritra.nppmoneytransfer.Beans.Beneficiary;
import com.solritra.nppmoneytransfer.NPPBasePage;
import com.solritra.nppmoneytransfer.NPPMTSend;
import com.solritra.nppmoneytransfer.R;
import com.solritra.nppmoneytransfer.SenderPreferences;
import com.solritra.nppmoneytransfer.Interface.TransferEventListener;

import org.json.JSONObject;

import java.util.ArrayList;

/** The sender's recipients, one row each: a tap picks the row for a transfer, its button asks the server to delete it. */
public class BeneficiaryAdapter extends RecyclerView.Adapter<BeneficiaryAdapter.Row> {
    /**
     * Used as context and cast for every call back into the screen.
     */
    protected final Activity activity;
    private final String prefix;
    /**
     * The adapter's own list: setItems copies entries in, and the caller's list is not kept.
     */
    private final ArrayList<Beneficiary> items = new ArrayList<>();
    /**
     * Set only on attach; prepareItems and prepareView need it, so calling them before the adapter
     * is set on a list throws NullPointerException.
     */
    private RecyclerView recyclerView;

    public BeneficiaryAdapter(NPPMTSend screen) {
        // reload's cast needs an NPPMTSend, which this constructor guarantees.
        this(screen, "NPP_");
    }

    /** prefix: the operations' prefix ("NPP_"; the NTD twin's "NTD_"). */
    protected BeneficiaryAdapter(Activity activity, String prefix) {
        this.activity = activity;
        this.prefix = prefix;
    }

    public void setItems(ArrayList<? extends Beneficiary> beneficiaries) {
        // Appends rather than replaces: setting 3 recipients, then 2, shows 5 rows unless
        // clearItems runs between.
        items.addAll(beneficiaries);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Shows the items set, from the first. */
    public void prepareItems() {
        notifyDataSetChanged();
        // Jumps back to the first row after the list is refilled.
        recyclerView.scrollToPosition(0);
    }

    /** Sets the rows apart with a divider, once for the list however often the screen sets it up. */
    public void prepareView() {
        // Any decoration already present, divider or not, stops a second one being added.
        if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
    }

    /** A pull: the screen asks the server again for the sender's recipients; count is the number of the pull, which they don't depend on. */
    public void refresh(int count) {
        reload();
    }

    /** The screen's answers, which the NTD twin gives under its own names. */
    protected void selected(int position) {
        ((TransferEventListener) activity).onBeneficiarySelected(position);
    }

    /**
     * An activity given to the protected constructor that isn't an NPPMTSend fails here with
     * ClassCastException, and only when a pull happens.
     */
    protected void reload() {
        ((NPPMTSend) activity).reloadBeneficiaries();
    }

    protected void deleteResult(String otpReference, int stcode, String otp, ArrayList<Beneficiary> list) {
        ((TransferEventListener) activity).onBeneficiaryDeleteResult(otpReference, stcode, otp, list);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(activity).inflate(R.layout.npp_beneficiary_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        Beneficiary beneficiary = items.get(position);
        // Rows read "Name - Mobile" and "Bank - Account - IFSC"; a null field prints as null.
        row.name.setText(beneficiary.getRecipientName() + " - " + beneficiary.getRecipientMobile());
        row.account.setText(beneficiary.getBankName() + " - " + beneficiary.getAccountNo() + " - " + beneficiary.getIfsc());
        // The position is read at click time, so a row moved after binding reports its current
        // index.
        row.itemView.setOnClickListener(v -> selected(row.getAdapterPosition()));
        row.delete.setOnClickListener(v -> delete(items.get(row.getAdapterPosition())));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void delete(Beneficiary beneficiary) {
        BasePage.showProgressDialog(activity);
        String customerNo = new SenderPreferences(activity).getString(SenderPreferences.KEY_CUSTOMER_NO, "");
        // RNO carries the recipient number, the same value getBeneficiaryId returns.
        String request = "<WAREQ><REQTYPE>NDB</REQTYPE><CNO>" + customerNo + "</CNO><RNO>" + beneficiary.getRecipientNo() + "</RNO></WAREQ>";
        String operation = prefix + "DeleteRecipient";
        // Posted with the SOAP media type, the operation name and high priority; the listener gets
        // the reply as a string.
        AndroidNetworking.b(AppConfig.getServiceUrl() + "DMRService.asmx")
                .w("application/soap+xml")
                .u(new BasePage().buildSoapEnvelope(request, operation).getBytes())
                .z(operation)
                .y(Priority.HIGH)
                .v()
                .p(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        BasePage.closeProgressDialog();
                        try {
                            // The JSON is cut from the first { to the last } of the SOAP reply
                            // before MRRESP is read.
                            JSONObject obj = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1)).getJSONObject("MRRESP");
                            // optString yields an empty string when the reply has no OTP, and the
                            // list passed is null. Nothing is removed here, so the row stays until
                            // the screen refills the list.
                            if (obj.getInt("STCODE") == 0) {
                                // flow 1: the server sent the sender an OTP that confirms the delete
                                deleteResult(obj.getString("OTPREF"), 1, obj.optString("OTP"), null);
                            } else {
                                // A non-zero STCODE shows the server's STMSG and leaves the list
                                // as it is.
                                new NPPBasePage().showError(activity, obj.getString("STMSG"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new NPPBasePage().showError(activity, activity.getString(R.string.common_error));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d("BeneficiaryAdapter", "onError errorDetail : " + anError.c());
                        // The progress dialog is closed on every outcome, since it opened before
                        // sending.
                        BasePage.closeProgressDialog();
                        new NPPBasePage().showError(activity, activity.getString(R.string.common_error));
                    }
                });
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView name, account;
        final Button delete;

        Row(View view) {
            super(view);
            name = view.findViewById(R.id.row_name);
            account = view.findViewById(R.id.row_account);
            delete = view.findViewById(R.id.row_delete);
        }
    }
}
