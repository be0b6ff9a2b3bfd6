package com.solritra.ntdmoneytransfer;

import com.solritra.nppmoneytransfer.NPPAddRecipient;

/** The NPP add-recipient screen, sending this screen's operation. */
public class NTDAddRecipient extends NPPAddRecipient {
    @Override
    protected String prefix() {
        return "NTD_";
    }
}
