/*
 * Callback given to the enrollment success dialog. When a() runs it puts the enrolled mobile into
 * the sender field, starts the submit button's loading state and logs that customer in through
 * fetchCustomer, whose reply ends the loading.
 */
package com.solritra.ntdmoneytransfer;

class EnrollOkListener implements com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a {
    final EnrollResponseListener responseListener;

    EnrollOkListener(EnrollResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    @Override
    public void a() {
        responseListener.clickListener.outer.submitButton.startLoading();
        responseListener.clickListener.outer.senderMobileInput.setText(responseListener.mobile);
        responseListener.clickListener.outer.fetchCustomer(responseListener.mobile);
    }
}
