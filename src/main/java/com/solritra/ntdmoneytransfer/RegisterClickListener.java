/*
 * Validates the registration dialog's fields when its register button is clicked and, if all pass,
 * sends the enrollment request, whose reply EnrollResponseListener handles. Checks run in field
 * order and stop at the first failure, which shows a message and moves focus to that field. The
 * state sent is the name at the spinner's position in the activity's stateList, the same list the
 * spinner's adapter was built from.
 */
package com.solritra.ntdmoneytransfer;

import android.view.View;

import com.allmodulelib.BasePage;
import com.allmodulelib.BeansLib.AppConfig;
import com.allmodulelib.RequestBuilder;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;

class RegisterClickListener implements View.OnClickListener {
    /**
     * The activity whose registration fields, state list and helpers are read;
     * EnrollResponseListener reaches the activity through this field.
     */
    final NTDMTSend outer;

    RegisterClickListener(NTDMTSend ntdmtSend) {
        this.outer = ntdmtSend;
    }

    @Override
    public void onClick(View v) {
        // All fields are read as typed; no trimming is done, so a field holding only spaces counts
        // as filled.
        String regMobileNo = outer.regMobileInput.getText().toString();
        String firstName = outer.firstNameInput.getText().toString();
        String lastName = outer.lastNameInput.getText().toString();
        String addr1 = outer.addressLine1Input.getText().toString();
        String addr2 = outer.addressLine2Input.getText().toString();
        String addr3 = outer.addressLine3Input.getText().toString();
        String pincode = outer.pincodeInput.getText().toString();
        String city = outer.cityInput.getText().toString();

        if (regMobileNo.isEmpty()) {
            outer.ntdPage.showErrorDialog(outer, "Kindly Provide Sender Mobile No.");
            outer.regMobileInput.requestFocus();
        } else if (regMobileNo.length() != 10) {
            outer.ntdPage.showErrorDialog(outer, "Kindly Provide 10 Digit Sender Mobile No.");
            outer.regMobileInput.requestFocus();
        } else if (firstName.isEmpty()) {
            outer.ntdPage.showErrorDialog(outer, "Kindly Provide Sender Name");
            outer.firstNameInput.requestFocus();
        } else if (lastName.isEmpty()) {
            outer.ntdPage.showErrorDialog(outer, "Kindly Provide Sender Name");
            outer.lastNameInput.requestFocus();
        } else if (addr1.isEmpty()) {
            outer.ntdPage.showErrorDialog(outer, "Kindly Provide Sender Address");
            outer.addressLine1Input.requestFocus();
        } else if (addr2.isEmpty()) {
            outer.ntdPage.showErrorDialog(outer, "Kindly Provide Sender Address");
            outer.addressLine2Input.requestFocus();
        } else if (addr3.isEmpty()) {
            outer.ntdPage.showErrorDialog(outer, "Kindly Provide Sender Address");
            outer.addressLine3Input.requestFocus();
        } else if (pincode.isEmpty()) {
            outer.ntdPage.showErrorDialog(outer, "Kindly Provide Sender Pincode");
            outer.pincodeInput.requestFocus();
        } else if (city.isEmpty()) {
            outer.ntdPage.showErrorDialog(outer, "Kindly Provide Sender City");
            outer.cityInput.requestFocus();
        } else if (outer.stateSpinner.getSelectedItemPosition() < 0) {
            outer.ntdPage.showErrorDialog(outer, "Kindly Select Sender State");
            outer.stateSpinner.requestFocus();
        } else {
            String inputXML = RequestBuilder.buildEnrollRequest("NCENR", regMobileNo,
                    firstName, lastName, addr1, addr2, addr3, pincode, city,
                    outer.stateList.get(outer.stateSpinner.getSelectedItemPosition()).getStateName());
            String sData = outer.basePage.buildSoapRequest(inputXML, "NTD_CustomerEnroll");
            // The progress dialog is shown before sending; EnrollResponseListener hides it on
            // every path.
            BasePage.showProgressDialog(outer);
            ANRequest.j af = AndroidNetworking.b(AppConfig.getBaseUrl()
                    + "DMRService.asmx");
            af.w("application/soap+xml");
            af.addByteBody(sData.getBytes());
            af.z("NTD_CustomerEnroll");
            af.setPriority(Priority.HIGH);

            // This listener and the mobile are passed along so the reply can reach the activity
            // through outer and later log the new customer in.
            af.v().getAsString(new EnrollResponseListener(this, regMobileNo));
        }
    }
}
