/*
 * Callback given to the charge confirmation dialog: when its a() runs, it starts the transfer
 * through sendMoney with the amount and mode the charge was quoted for.
 */
package com.solritra.ntdmoneytransfer;

class ConfirmSendListener implements com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a {
    final ChargeResponseListener chargeListener;

    ConfirmSendListener(ChargeResponseListener chargeListener) {
        this.chargeListener = chargeListener;
    }

    @Override
    public void a() {
        chargeListener.outer.sendMoney(chargeListener.amount, chargeListener.mode);
    }
}
