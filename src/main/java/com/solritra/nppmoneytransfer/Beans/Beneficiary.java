package com.solritra.nppmoneytransfer.Beans;

/** A sender's recipient as the server lists it (RNO, RID, RNM, RMNO, RBNM, RIFSC, RACNO, ASTATUS). */
public class Beneficiary {
    private String recipientNo, recipientId, recipientName, recipientMobile, bankName, ifsc, accountNo;
    private int accountStatus;

    public String getRecipientNo() { return recipientNo; }
    public void setRecipientNo(String recipientNo) { this.recipientNo = recipientNo; }
    public String getRecipientId() { return recipientId; }
    public void setRecipientId(String recipientId) { this.recipientId = recipientId; }
    public String getRecipientName() { return recipientName; }
    public void setRecipientName(String recipientName) { this.recipientName = recipientName; }
    public String getRecipientMobile() { return recipientMobile; }
    public void setRecipientMobile(String recipientMobile) { this.recipientMobile = recipientMobile; }
    public String getBankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName; }
    public String getIfsc() { return ifsc; }
    public void setIfsc(String ifsc) { this.ifsc = ifsc; }
    public String getAccountNo() { return accountNo; }
    public void setAccountNo(String accountNo) { this.accountNo = accountNo; }
    public int getAccountStatus() { return accountStatus; }
    public void setAccountStatus(int accountStatus) { this.accountStatus = accountStatus; }

    /** The number a transfer names the recipient by: the recipient number (the NTD twin sends getRecipientNo()). */
    public String getBeneficiaryId() { return recipientNo; }
}
