/*
 * Adapts the NPP beneficiary list to the NTD send screen. The parent does the list work, and this
 * subclass sends its callbacks (row selected, reload, delete result) to the NTD screen, casting
 * the beneficiary list to recipients on the way out.
 */
package com.solritra.ntdmoneytransfer.adapter;

import com.solritra.nppmoneytransfer.Beans.Beneficiary;
import com.solritra.nppmoneytransfer.adapter.BeneficiaryAdapter;
import com.solritra.ntdmoneytransfer.Beans.Recipient;
import com.solritra.ntdmoneytransfer.Interface.RecipientListener;
import com.solritra.ntdmoneytransfer.NTDMTSend;

import java.util.ArrayList;

/** The NPP screen's recipient list, sending this screen's operations and answering under its names. */
public class RecipientAdapter extends BeneficiaryAdapter {

    public RecipientAdapter(NTDMTSend screen) {
        // The activity is cast to NTDMTSend for reloads and to RecipientListener for selection and
        // deletion, so the screen passed here must be both.
        super(screen, "NTD_");
    }

    public void setupItems() {
        prepareItems();
    }

    public void setupLayout() {
        prepareView();
    }

    @Override
    protected void selected(int position) {
        ((RecipientListener) activity).onSendMoney(position);
    }

    @Override
    protected void reload() {
        ((NTDMTSend) activity).reloadRecipients();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void deleteResult(String otpReference, int stcode, String otp, ArrayList<Beneficiary> list) {
        ((RecipientListener) activity).onDeleteRecipient(otpReference, stcode, otp, (ArrayList<Recipient>) (ArrayList<?>) list);
    }
}
