package com.solritra.ntdmoneytransfer.Beans;

import com.solritra.nppmoneytransfer.Beans.Beneficiary;

/** The NPP screen's recipient under this screen's name. */
public class Recipient extends Beneficiary {
}
