/*
 * The screen hosting BeneficiaryAdapter implements this; the adapter casts its activity to this
 * type to report a tapped row and a delete's result.
 */
package com.solritra.nppmoneytransfer.Interface;

import com.solritra.nppmoneytransfer.Beans.Beneficiary;

import java.util.ArrayList;

/** What the recipient list tells its screen. */
public interface TransferEventListener {
    void onBeneficiarySelected(int position);

    void onBeneficiaryAdded(ArrayList<Beneficiary> beneficiaries);

    void onBeneficiaryDeleteResult(String otpReference, int stcode, String data, ArrayList<Beneficiary> beneficiaries);
}
