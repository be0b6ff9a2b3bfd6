/*
 * Callbacks typed with Recipient: a row index to send money to, a pending delete's reference, flow
 * and OTP, and a new list.
 */
package com.solritra.ntdmoneytransfer.Interface;

import com.solritra.ntdmoneytransfer.Beans.Recipient;

import java.util.ArrayList;

/** What the recipient list tells its screen. */
public interface RecipientListener {
    void onSendMoney(int index);

    void onDeleteRecipient(String pendingRef, int flowType, String otp, ArrayList<Recipient> recipients);

    void onRecipientAdded(ArrayList<Recipient> recipients);
}
